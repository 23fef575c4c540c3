/*
 * Implements a press-and-hold voice record button. Pressing starts AudioRecorder2Mp3Util writing
 * to fixed /sdcard paths and opens a dialog. A background thread counts elapsed time in 0.1 s
 * steps and posts to a Handler, which swaps the dialog image according to the current volume.
 * Sliding the finger up past a threshold marks the take as canceled, and sliding back re-arms it.
 * Releasing stops the recording and decides, from the slide state and the duration, whether to
 * report the take or discard it. setAudioRecord must be called before the first release, because
 * the release and cancel paths use the strategy and end listener without null checks.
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

//录音音量大小按钮
@SuppressLint("SdCardPath")
public class RecordVisit extends Button {
    /**
     * recordState is the only flag the timer thread polls, so setting it to RECORD_OFF is what
     * ends that thread's loop.
     */
    private static final int RECORD_OFF = 0;
    private static final int RECORD_ON = 1;
    //手指上滑取消录音
    private float downY;
    //录音计算时间最少长度
    private static final int MIN_RECORD_TIME = 1;
    //提示对话框
    private Dialog mRecordDialog;
    private ImageView dialogImg;
    private TextView dialogTextView;
    private TextView toast_w;
    //录音管理对象
    private RecordStrategy mAudioRecorder;
    private Thread mRecordThread;
    private Context mContext;
    private RecordListener listener;
    private RecordListenerEnd recordListenerEnd;
    private AudioRecorder2Mp3Util util = null;
    /**
     * Stays false until the first recording starts and true afterwards, so every later press calls
     * cleanFile(3) on the newly built util before recording.
     */
    boolean canClean = false;
    //录音状态
    private int recordState = RECORD_OFF;
    //录音时间
    private float recodeTime = 0.0f;
    //录音的音量值
    private double voiceValue = 0.0;
    //是否取消录音
    private boolean isCanceled = false;

    public RecordVisit(Context context) {
        super(context);
        init(context);
    }

    public RecordVisit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordVisit(Context context, AttributeSet attrs, int defStyle) {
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
    public interface RecordListenerEnd {
        public void recordEnd();
    }

    /**
     * Supplies the strategy whose path is reported and whose deleteOldFile runs after each
     * release, plus the callback fired after a kept take; both are dereferenced on release without
     * checks.
     */
    public void setAudioRecord(RecordStrategy record, RecordListenerEnd listenerEnd) {
        mAudioRecorder = record;
        recordListenerEnd = listenerEnd;
    }

    public interface RecordListener {
        public void recordEnd(String path);
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }


    /**
     * Builds the dialog once and reuses it. Flag 1 shows the cancel image and prompts, and any
     * other flag resets to the first volume frame and the normal prompts. Each call also rewrites
     * this button's own label and calls show() again, which happens on every move event past a
     * threshold.
     */
    private void showVoiceDialog(int flag) {
        if (mRecordDialog == null) {
            mRecordDialog = new Dialog(mContext,
                    R.style.Dialogstyle);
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
     * Inflates the warning layout into a new Toast centred on screen; toast_w is replaced by the
     * newly inflated view's text on each call.
     */
    private void showWarnToast(String toastText) {
        Toast toast = new Toast(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.toast_warn, null);
        toast_w = (TextView) layout.findViewById(R.id.toast_w);
        toast_w.setText(toastText);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A new Thread is created for each press, and all of them run the one shared Runnable.
     */
    private void callRecordTimeThread() {
        mRecordThread = new Thread(recordThread);
        mRecordThread.start();
    }

    /**
     * Ticks every 100 ms while recording, adding 0.1 to recodeTime, so 25 ticks give about 2.5 s.
     * While canceled it still counts time but stops sampling and posting, so the cancel image
     * stays up. The interrupt from release wakes sleep early; the exception is caught and the loop
     * ends on its next state check.
     */
    private Runnable recordThread = new Runnable() {

        public void run() {
            recodeTime = 0.0f;
            while (recordState == RECORD_ON) {
                try {
                    Thread.sleep(100);
                    recodeTime += 0.1;
                    if (!isCanceled) {
                        // volume is a static field of AudioRecorder2Mp3Util, not a value of the
                        // util instance held here.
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
     * Built with the no-argument constructor, so it is bound to the Looper of the thread
     * constructing the view and runs setDialogImage there; the message code is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler recordHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            setDialogImage();
        }
    };

    /**
     * Maps volume to one of 14 frames in 4-unit bands from 40 upward; for example, 50.3 falls in
     * the 48 to 52 band and shows frame 04. Because every bound is strict, values of exactly 40,
     * 44, and so on up to 88 match no branch and leave the previous image showing.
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
     * Always returns true so the view keeps receiving the move and up events of the same gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second down while a take is running is ignored.
                if (recordState != RECORD_ON) {
                    showVoiceDialog(0);
                    downY = event.getY();
                    if (util == null) {
                        // The util is rebuilt on every press because both release and cancel close
                        // it and set it to null.
                        util = new AudioRecorder2Mp3Util(null,"/sdcard/reply2.raw",
                                "/sdcard/reply2.mp3");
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
                // Uses two thresholds: more than 50 px above the press point cancels, less than 20
                // px re-arms, and anything between keeps the last state. For example, pressing at
                // y=300 and moving to 240 (60 px) cancels; returning to 285 (15 px) re-arms.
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
                // The state is cleared before the timer thread is interrupted, so its loop exits
                // instead of sleeping again.
                if (recordState == RECORD_ON) {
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


                    //如果滑动就视为删除，而不是点击放开
                    if (isCanceled) {
                        mAudioRecorder.deleteOldFile();
                    } else if (recodeTime < MIN_RECORD_TIME) {
                        showWarnToast("时间太短  录音失败");
                        // Under 1 s counts as too short; since time grows in 0.1 s ticks, a
                        // release after 9 ticks (about 0.9 s) lands here.
                        mAudioRecorder.deleteOldFile();
                    } else {
                        // Over 60 seconds neither listener is told and deleteOldFile is skipped.
                        if (recodeTime > 60) {
                            Toast.makeText(mContext, "录音不能超过60秒", Toast.LENGTH_SHORT).show();
                        } else {
                            if (listener != null) {
                                System.out.println("listener------------------------------");
                                // The listener gets the path before deleteOldFile.
                                listener.recordEnd(mAudioRecorder.getFilePath());
                            }

                            //切换消息录音完成
                            recordListenerEnd.recordEnd();
                            mAudioRecorder.deleteOldFile();
                        }
                    }
                    // The cancel flag and label are reset only on this path; ACTION_CANCEL leaves
                    // them as they were.
                    isCanceled = false;
                    setText("按住 说话");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away by the system or a parent view. The take is dropped
                // without telling any listener, and, unlike release, stop() is also called on the
                // strategy.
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


    /**
     * Rounds the elapsed seconds half up, so 3.46 gives "3" and 3.5 gives "4"; before any
     * recording it gives "0".
     */
    public String time() {
        return String.valueOf(Math.round(recodeTime));
    }

    /**
     * Delegates to the strategy, so setAudioRecord must have been called first.
     */
    public String getPath() {
        return mAudioRecorder.getFilePath();
    }


}
