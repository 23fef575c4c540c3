/*
 * Implements a hold-to-record reply button that records to fixed /sdcard reply.raw and reply.mp3
 * paths. While recording it shows a volume dialog, driven by a 100 ms timer thread and a Handler.
 * On release it either discards the take (slid up, or under 1 s), only warns (over 60 s), or
 * reports the path and starts an upload thread. The upload reads the user's details through
 * SharedPreferencesUtil and posts them, with qsId, ansId and the mp3, via xUtils HttpUtils. On
 * success it calls the finish listener. setAudioRecord supplies the strategy, ids and listener and
 * must be called before the first release.
 */
package com.cn.telnoza.szdt_v2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.telnoza.szdt_bz.R;
import com.cn.telnoza.szdt_v2.util.AudioRecorder2Mp3Util;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class ReplyRecordButton extends Button {
    /**
     * The timer thread loops only while recordState equals RECORD_ON, so switching it to
     * RECORD_OFF ends that loop.
     */
    private static final int RECORD_OFF = 0;
    private static final int RECORD_ON = 1;
    // 手指上滑取消录音
    private float downY;
    // 录音计算时间最少长度
    private static final int MIN_RECORD_TIME = 1;
    // 提示对话框
    private Dialog mRecordDialog;
    private ImageView dialogImg;
    private TextView dialogTextView;
    // 录音管理对象
    private RecordStrategy mAudioRecorder;
    private Thread mRecordThread;
    private Context mContext;
    private RecordListener listener;
    /**
     * Question and answer ids copied into every upload request; they hold whatever setAudioRecord
     * last received.
     */
    private String qsId;
    private String ansId;
    /**
     * Called from the upload's success callback without a null check.
     */
    private RecordFinishListener recordFinishListener;
    // 录音状态
    private int recordState = RECORD_OFF;
    // 录音时间
    private float recodeTime = 0.0f;
    // 录音的音量值
    private double voiceValue = 0.0;
    // 是否取消录音
    private boolean isCanceled = false;

    public ReplyRecordButton(Context context) {
        super(context);
        init(context);
    }

    public ReplyRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReplyRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setText("按住 说话");
    }

    /**
     * 录音完成后的回调
     */
    public interface RecordFinishListener {
        public void recordFinish();
    }

    /**
     * Sets the strategy used on release and cancel, the ids sent with each upload, and the success
     * callback; all are needed before a take can complete.
     */
    public void setAudioRecord(RecordStrategy record, String qsId,
                               String ansId, RecordFinishListener recordFinishListener) {
        mAudioRecorder = record;
        this.qsId = qsId;
        this.ansId = ansId;
        this.recordFinishListener = recordFinishListener;
    }

    public interface RecordListener {
        public void recordEnd(String path);
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the dialog on first use and reuses it afterwards. Flag 1 shows the cancel image and
     * prompts, and any other value restores frame 01 with the normal prompts. The button's own
     * label changes too, and show() is called again on every move event past a threshold.
     */
    private void showVoiceDialog(int flag) {
        if (mRecordDialog == null) {
            mRecordDialog = new Dialog(mContext, R.style.Dialogstyle);
            mRecordDialog.setContentView(R.layout.dialog_record);
            dialogImg = (ImageView) mRecordDialog
                    .findViewById(R.id.record_dialog_img);
            dialogTextView = (TextView) mRecordDialog
                    .findViewById(R.id.record_dialog_txt);
        }
        switch (flag) {
            case 1:
                dialogImg.setImageResource(R.drawable.record_cancel);
                dialogTextView.setText("松开手指可取消录音");
                setText("松开手指 取消录音");
                break;
            default:
                dialogImg.setImageResource(R.drawable.record_animate_01);
                dialogTextView.setText("向上滑动可取消录音");
                setText("松开手指 完成录音");
                break;
        }
        dialogTextView.setTextSize(14);

        mRecordDialog.show();
    }

    /**
     * Each call inflates a fresh warning layout and shows it in a new Toast at screen centre.
     */
    private void showWarnToast(String toastText) {
        Toast toast = new Toast(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.toast_warn, null);
        TextView warnText = (TextView) layout.findViewById(R.id.toast_w);
        warnText.setText(toastText);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Each press gets its own Thread, but all of them run the same Runnable instance.
     */
    private void callRecordTimeThread() {
        mRecordThread = new Thread(recordThread);
        mRecordThread.start();
    }

    /**
     * Adds 0.1 to recodeTime per 100 ms sleep while recording, so 40 ticks read about 4.0 s. While
     * canceled it keeps timing but posts nothing, leaving the cancel image in place. Interrupting
     * the thread on release raises an exception in sleep; it is caught, and the loop then sees
     * RECORD_OFF and ends.
     */
    private Runnable recordThread = new Runnable() {

        public void run() {
            recodeTime = 0.0f;
            while (recordState == RECORD_ON) {
                try {
                    Thread.sleep(100);
                    recodeTime += 0.1;
                    if (!isCanceled) {
                        voiceValue = AudioRecorder2Mp3Util.volume;
                        recordHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * The no-argument constructor binds this Handler to the constructing thread's Looper, so image
     * changes requested by the timer thread run there; the message code is not used.
     */
    @SuppressLint("HandlerLeak")
    private Handler recordHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            setDialogImage();
        }
    };

    /**
     * Picks one of 14 frames using 4-unit bands starting at 40; for example, a volume of 61.7
     * falls in the 60 to 64 band and shows frame 07. All the comparisons are strict, so a value
     * exactly on a boundary (40, 44, up to 88) matches nothing and keeps the old frame.
     */
    private void setDialogImage() {
        if (voiceValue < 40.0) {
            dialogImg.setImageResource(R.drawable.record_animate_01);
        } else if (voiceValue > 40.0 && voiceValue < 44.0) {
            dialogImg.setImageResource(R.drawable.record_animate_02);
        } else if (voiceValue > 44.0 && voiceValue < 48.0) {
            dialogImg.setImageResource(R.drawable.record_animate_03);
        } else if (voiceValue > 48.0 && voiceValue < 52.0) {
            dialogImg.setImageResource(R.drawable.record_animate_04);
        } else if (voiceValue > 52.0 && voiceValue < 56.0) {
            dialogImg.setImageResource(R.drawable.record_animate_05);
        } else if (voiceValue > 56.0 && voiceValue < 60.0) {
            dialogImg.setImageResource(R.drawable.record_animate_06);
        } else if (voiceValue > 60.0 && voiceValue < 64.0) {
            dialogImg.setImageResource(R.drawable.record_animate_07);
        } else if (voiceValue > 64.0 && voiceValue < 68.0) {
            dialogImg.setImageResource(R.drawable.record_animate_08);
        } else if (voiceValue > 68.0 && voiceValue < 72.0) {
            dialogImg.setImageResource(R.drawable.record_animate_09);
        } else if (voiceValue > 72.0 && voiceValue < 76.0) {
            dialogImg.setImageResource(R.drawable.record_animate_10);
        } else if (voiceValue > 76.0 && voiceValue < 80.0) {
            dialogImg.setImageResource(R.drawable.record_animate_11);
        } else if (voiceValue > 80.0 && voiceValue < 84.0) {
            dialogImg.setImageResource(R.drawable.record_animate_12);
        } else if (voiceValue > 84.0 && voiceValue < 88.0) {
            dialogImg.setImageResource(R.drawable.record_animate_13);
        } else if (voiceValue > 88.0) {
            dialogImg.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * Recreated on each press after release or cancel has nulled it; every instance writes the
     * same two fixed files.
     */
    AudioRecorder2Mp3Util util = null;
    /**
     * Becomes true after the first press and never resets, so each later press calls cleanFile(3)
     * on the new util before recording.
     */
    boolean canClean = false;

    /**
     * Returning true for every action keeps the following move and up events coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event during an active take is ignored.
                if (recordState != RECORD_ON) {
                    showVoiceDialog(0);
                    downY = event.getY();
                    if (util == null) {
                        util = new AudioRecorder2Mp3Util(null,
                                "/sdcard/reply.raw", "/sdcard/reply.mp3");
                    }
                    if (canClean == true) {
                        util.cleanFile(3);
                    }
                    util.startRecording();
                    recordState = RECORD_ON;
                    callRecordTimeThread();
                    canClean = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                float moveY = event.getY();
                // Uses two thresholds: a rise of more than 50 px above the press point cancels,
                // less than 20 px re-arms, and 20 to 50 px changes nothing. For example, pressing
                // at y=400 and moving to 330 (70 px) cancels; coming back to 390 (10 px) re-arms.
                if (downY - moveY > 50) {
                    isCanceled = true;
                    showVoiceDialog(1);
                }
                if (downY - moveY < 20) {
                    isCanceled = false;
                    showVoiceDialog(0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (recordState == RECORD_ON) {
                    // State is cleared before the timer thread is interrupted so its loop ends
                    // rather than sleeping again.
                    recordState = RECORD_OFF;
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                    util.stopRecordingAndConvertFile();
                    util.cleanFile(1);
                    util.close();
                    util = null;
                    mRecordThread.interrupt();
                    voiceValue = 0.0;

                    // 如果滑动就视为删除，而不是点击放开
                    if (isCanceled) {
                        mAudioRecorder.deleteOldFile();
                    } else if (recodeTime < MIN_RECORD_TIME) {
                        // Time advances in 0.1 s ticks, so a release after 9 ticks (about 0.9 s)
                        // is rejected here as too short.
                        showWarnToast("时间太短  录音失败");
                        mAudioRecorder.deleteOldFile();
                    } else {
                        // Over 60 seconds the listener is not told, no upload starts and
                        // deleteOldFile is not called.
                        if (recodeTime > 60) {
                            Toast.makeText(mContext, "录音不能超过60秒",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (listener != null) {
                                System.out
                                        .println("listener------------------------------");
                                listener.recordEnd(mAudioRecorder.getFilePath());
                            }
                            // 调用添加评论的接口
                            Thread th = new Thread(runnable);
                            // The upload runs on its own thread while deleteOldFile below runs
                            // immediately on this one; the upload sends the fixed
                            // /sdcard/reply.mp3 path, not the strategy's path.
                            th.start();
                            mAudioRecorder.deleteOldFile();
                        }
                    }

                    // Only this path resets the cancel flag and label; ACTION_CANCEL leaves both
                    // unchanged.
                    isCanceled = false;
                    setText("按住 说话");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The system or a parent view took the gesture away. The take is discarded with no
                // listener, no upload, and an extra stop() call on the strategy.
                if (recordState == RECORD_ON) {
                    recordState = RECORD_OFF;
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                    util.stopRecordingAndConvertFile();
                    util.cleanFile(1);
                    util.close();
                    util = null;
                    mAudioRecorder.stop();
                    mRecordThread.interrupt();
                    voiceValue = 0.0;
                    mAudioRecorder.deleteOldFile();
                }
                break;
        }
        return true;
    }

    // 调用添加评论的接口的方法
    public Runnable runnable = new Runnable() {
        // Runs on the thread started by a kept release and reads recodeTime from that take.
        @Override
        public void run() {
            // Keys missing from preferences yield the null default passed here, and those nulls
            // are sent as they are.
            String userId = SharedPreferencesUtil.getStringData(
                    getContext(), "userId", null);
            String userType = SharedPreferencesUtil.getStringData(
                    getContext(), "userType", null);
            String headerImg = SharedPreferencesUtil.getStringData(
                    getContext(), "headerImg", null);
            String nickName = SharedPreferencesUtil.getStringData(
                    getContext(), "nickName", null);
            String rTime = String.valueOf(recodeTime);
            HttpUtils httpUtils = new HttpUtils();// 初始化HttpUtils对象
            RequestParams params = new RequestParams();
            params.addBodyParameter("tag", "1");
            params.addBodyParameter("answerId", ansId);
            params.addBodyParameter("questionId", qsId);
            params.addBodyParameter("userId", userId);
            params.addBodyParameter("userType", userType);
            params.addBodyParameter("icon", headerImg);
            params.addBodyParameter("content", "");
            params.addBodyParameter("nickName", nickName);
            // The file sent is the fixed mp3 path the util was given on press.
            params.addBodyParameter("audioFile", new File("/sdcard/reply.mp3"));
            // Float text always contains a dot, and cutting at the last one truncates to whole
            // seconds: "12.099999" gives "12", and "2.9999998" gives "2", never rounded up.
            params.addBodyParameter("soundTime",
                    rTime.substring(0, rTime.lastIndexOf(".")));
            String url = "http://api.example/interface/aquestion/replay.do";
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            Toast.makeText(getContext(), "评论成功",
                                    Toast.LENGTH_SHORT).show();
                            // 添加完成记录结束监听器
                            recordFinishListener.recordFinish();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            System.out.println(msg);
                            Toast.makeText(getContext(), "评论失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    };
}
