/*
 * Collects a reply to a question, either as text with attached photos or as a voice recording, and
 * posts it to the reply endpoint. The mode comes from the text of tex_select, which is set from
 * the result of ReleaseActivity2 and applied in onResume to swap the visible views. Photos chosen
 * in LoadImgActivity arrive in onActivityResult, are recompressed to a temp folder by compressImgs
 * on a background task, and are appended to imgList, which the grid adapter displays. imgList
 * always ends with the add-more placeholder path, so both the grid click handler and the upload
 * loop treat the last entry as "add a photo" rather than as a real image.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.telnoza.szdt_v2.base.MyBaseAdapter;
import com.cn.telnoza.szdt_v2.util.CommenUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.cn.telnoza.szdt_v2.view.AudioRecorder;
import com.cn.telnoza.szdt_v2.view.ReplyRecordButton;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReplyQsActivity extends Activity {

	@ViewInject(R.id.iv_back)
	private ImageView iv_back;

	@ViewInject(R.id.tv_main_title)
	private TextView tv_main_title; // 标题

	@ViewInject(R.id.et_reply_qs)
	private EditText et_reply_qs; // 回复内容

	@ViewInject(R.id.gv_reply_qs)
	private GridView gv_reply_qs; // 图片显示区

	@ViewInject(R.id.tv_reply_qs_addimg)
	private TextView tv_reply_qs_addimg; // 添加照片按钮

	@ViewInject(R.id.tv_send)
	private TextView tv_send; // 发送按钮

	@ViewInject(R.id.rl_reply_qs_btm)
	private RelativeLayout rl_reply_qs_btm; // 底部模式布局

	@ViewInject(R.id.iv_reply_qs_audio)
	private ImageView iv_reply_qs_audio; // 录音按钮

	@ViewInject(R.id.btn_reply_qs_audio)
	private ReplyRecordButton btn_reply_qs_audio; // 录音按钮

	/**
	 * Paths shown in the grid and uploaded: compressed temp images followed by the addMore
	 * placeholder as the last entry. It is shared by the adapter, postReply and the compress task,
	 * which all rely on the placeholder staying last.
	 */
	List<String> imgList = new ArrayList<String>();

	private MyGridViewAdapter adapter;

	private BitmapUtils bitmapUtils;

	Intent intent; // 意图对象

	/**
	 * Side length in pixels of each square grid cell, parsed from imgWidth.
	 */
	private int imgSize; // 显示图片的尺寸

	private String imgWidth;

	private String answerId; // 回答id
	@ViewInject(R.id.txt_select)
	private TextView tex_select;
	private String questionId;
	private String userId;
	private String userType;
	private List<File> fileList = new ArrayList<File>();

	/**
	 * Path of the placeholder image that stands for the "add photo" cell.
	 */
	private String addMore;

	/**
	 * 判断是否加过add图标
	 */
	private boolean isAdded = false;

	/**
	 * Set by the background compress loop when a picked photo is already in imgList, then cleared
	 * in onPostExecute after the toast is shown.
	 */
	private boolean hasDuplicate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reply_qs);
		ViewUtils.inject(this); // view注入框架

		// Expects an integer string saved under "imgWidth"; Integer.parseInt throws if the value
		// is missing or not numeric.
		imgWidth = SharedPreferencesUtil.getStringData(getApplicationContext(), "imgWidth", null);
		imgSize = Integer.parseInt(imgWidth);
		answerId = getIntent().getStringExtra("answerId");
		questionId = getIntent().getStringExtra("questionId");
		userId = SharedPreferencesUtil.getStringData(getApplicationContext(), "userId", null);
		userType = SharedPreferencesUtil.getStringData(getApplicationContext(), "userType", null);
		iv_back.setVisibility(View.VISIBLE);
		tv_send.setVisibility(View.VISIBLE);
		tv_main_title.setText("发表回复");

		bitmapUtils = new BitmapUtils(getApplicationContext());

		// The record button gets the question and answer ids, and the activity closes as soon as
		// it reports that a recording is finished.
		btn_reply_qs_audio.setAudioRecord(new AudioRecorder(),questionId,answerId,new ReplyRecordButton.RecordFinishListener(){

			@Override
			public void recordFinish() {
				finish();
			}
		});

		addMore = CommenUtil.headerImgPath() + "/addmore.png";
		// The list starts empty, so adding at index 0 also makes the placeholder the last entry.
		if (isAdded == false) {
			imgList.add(0, addMore);
			LogUtils.i("add---------------------");
			isAdded = true;
		}
		tv_reply_qs_addimg.setVisibility(View.GONE);

		// 网格中图片的点击事件:点击最后一项添加图片
		gv_reply_qs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Only the last cell, the placeholder, reacts to a tap; taps on real photos do
				// nothing.
				if (position == (imgList.size() - 1)) {

					// The size includes the placeholder, so with 9 photos the size is 10 and the
					// picker is blocked, while with 8 photos (size 9) it still opens.
					if (imgList.size() > 9) {
						Toast.makeText(getApplicationContext(), "图片不能超过9张",
								Toast.LENGTH_SHORT).show();

					} else {
						intent = new Intent(getApplicationContext(),
								LoadImgActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			}
		});
	}

	@OnClick(value = { R.id.img_select, R.id.tv_reply_qs_addimg,
			R.id.iv_back, R.id.tv_send,R.id.iv_reply_qs_audio })
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens the mode picker with request code 2; onActivityResult reads its answer into
			// tex_select, and onResume then applies it.
			case R.id.img_select:
				Intent mid = new Intent(this, ReleaseActivity2.class);
				startActivityForResult(mid, 2);
				break;

			case R.id.tv_reply_qs_addimg: // 点击添加按钮
				intent = new Intent(getApplicationContext(), LoadImgActivity.class);
				startActivityForResult(intent, 0);
				break;

			case R.id.iv_back:
				finish();
				break;

			case R.id.tv_send:
				// canSubmit blocks a second send while a request is in flight; each path in
				// postReply that does not reach onSuccess sets it back to true.
				if (canSubmit) {
					canSubmit = false;
					postReply();
				} else {
					tv_send.setClickable(false);
				}
				break;

		}
	}

	private boolean canSubmit = true; // 是否可以提交

	public void postReply() {
		String content = et_reply_qs.getText().toString().trim(); // 回复内容
		String nickName = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "nickName", null);
		String icon = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "headerImg", null);

		// A size of 1 or less means only the placeholder is left, so there is no photo to send.
		if (imgList.size() <= 1 && TextUtils.isEmpty(content)) {
			canSubmit = true;
			Toast.makeText(getApplicationContext(), "请输入回复内容",
					Toast.LENGTH_SHORT).show();
		} else if (content.length() >= 4 && content.length() <= 400) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams requestParams = new RequestParams();
			requestParams.addBodyParameter("tag", "0");
			requestParams.addBodyParameter("answerId", answerId);
			requestParams.addBodyParameter("questionId", questionId);
			requestParams.addBodyParameter("userId", userId);
			requestParams.addBodyParameter("userType", userType);
			requestParams.addBodyParameter("content", content);
			requestParams.addBodyParameter("icon", icon);
			requestParams.addBodyParameter("nickName", nickName);
			// 最后一项是添加图标，不上传
			for (int i = 0; i < (imgList.size() - 1); i++) {
				requestParams.addBodyParameter("original" + i, new File(
						imgList.get(i)));
			}

			httpUtils.send(HttpRequest.HttpMethod.POST,
					"http://api.replyqs.example/interface/aquestion/replay.do",
					requestParams, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Toast.makeText(getApplicationContext(), "回复成功",
									Toast.LENGTH_SHORT).show();
							// canSubmit is left false here, because the activity is closing.
							finish();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							System.out.println(msg);
							// Sets canSubmit back to true and makes the button clickable again, so
							// the user can retry.
							canSubmit = true;
							tv_send.setClickable(true);
							Toast.makeText(getApplicationContext(), "回复失败",
									Toast.LENGTH_SHORT).show();
						}

					});
		} else {
			canSubmit = true;
			Toast.makeText(getApplicationContext(), "回复内容的长度限制为4-500个字符",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onResume() {
		LogUtils.i("onresume----------------------------");
		// Runs after onActivityResult when returning from the mode picker, so a newly chosen mode
		// takes effect here; any other text leaves the views as they are.
		if ("图文输入".equals(tex_select.getText())) {
			rl_reply_qs_btm.setVisibility(View.GONE);
			et_reply_qs.setVisibility(View.VISIBLE);
			gv_reply_qs.setVisibility(View.VISIBLE);
			tv_send.setVisibility(View.VISIBLE);
		} else {
			if ("语音输入".equals(tex_select.getText())) {
				et_reply_qs.setVisibility(View.INVISIBLE);
				tv_reply_qs_addimg.setVisibility(View.INVISIBLE);
				gv_reply_qs.setVisibility(View.INVISIBLE);
				rl_reply_qs_btm.setVisibility(View.VISIBLE);
				tv_send.setVisibility(View.GONE);

			}
		}

		// The adapter is created on the first resume and only refreshed afterwards, which picks up
		// changes made to imgList while the activity was paused.
		if (adapter == null) {
			adapter = new MyGridViewAdapter(getApplicationContext(), imgList);
			gv_reply_qs.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		super.onResume();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.i("onActivityResult--------------------------------");
		// A result code of 1 from the photo picker is handled whatever the request code was. The
		// placeholder is removed first so that the compressed paths are appended before it, and
		// onPostExecute adds it back; the send button stays disabled until then.
		if (resultCode == 1) {
			tv_reply_qs_addimg.setVisibility(View.GONE);
			imgList.remove((imgList.size() - 1));
			// Holds one or more file paths joined by commas, which compressImgs splits.
			String imgsPath = data.getStringExtra("imgsPath");
			compressImgs(imgsPath);
			tv_send.setText("处理中");
			tv_send.setClickable(false);
		}

		switch (requestCode) {
			case 2:
				if (data != null) {
					String voiceMode = data.getExtras().getString("yy");
					String imageTextMode = data.getExtras().getString("tw");

					// Only one of the two extras is expected to be filled, and the one that is
					// filled becomes the mode text checked in onResume.
					if (TextUtils.isEmpty(voiceMode)) {
						tex_select.setText(imageTextMode);
					}
					if (TextUtils.isEmpty(imageTextMode)) {
						tex_select.setText(voiceMode);
					}

				}
				break;

			default:
				break;
		}

	}

	public class MyGridViewAdapter extends MyBaseAdapter<String> {

		public MyGridViewAdapter(Context context, List<String> list) {
			super(context, list);

		}

		/**
		 * Reuses the recycled ImageView when there is one; otherwise it builds a square cell of
		 * imgSize with centre crop, then loads the path at this position, including the
		 * placeholder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(getApplicationContext());
				imageView.setLayoutParams(new AbsListView.LayoutParams(imgSize,
						imgSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}
			LogUtils.i(position + "----" + list.size());
			bitmapUtils.display(imageView, list.get(position));

			return imageView;
		}

	}

	/**
	 * 压缩图片
	 */
	public void compressImgs(final String imgPath) {
		// 创建Task
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				// Splits the comma-joined list from the picker, so "a.jpg,b.jpg" yields two
				// entries processed in order.
				String[] imgPaths = imgPath.split(",");
				for (int i = 0; i < imgPaths.length; i++) {
					Bitmap bm = BitmapFactory.decodeFile(imgPaths[i]);
					// The name keeps its leading slash: for "/sdcard/DCIM/a.jpg" it is "/a.jpg",
					// so the target becomes the temp folder path + "/a.jpg".
					String fileName = imgPaths[i].substring(
							imgPaths[i].lastIndexOf("/"), imgPaths[i].length());

					File imgFile = new File(CommenUtil.tempImgPath() + fileName);
					// Photos are matched by their temp path, so a file with the same name picked
					// again is skipped and only flagged.
					if (!imgList.contains(CommenUtil.tempImgPath() + fileName)) {
						try {

							FileOutputStream fos = new FileOutputStream(imgFile);
							// Writes the decoded bitmap as JPEG at quality 30 to reduce the upload
							// size; the path is added to imgList only after the file has been
							// written.
							bm.compress(Bitmap.CompressFormat.JPEG, 30, fos);
							fos.flush();
							fos.close();
							imgList.add(CommenUtil.tempImgPath() + fileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (!hasDuplicate) {
							hasDuplicate = true;
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String resultStr) {
				tv_send.setText("发送");
				tv_send.setClickable(true);
				// Restores the placeholder removed in onActivityResult, so it is again the last
				// entry after the new photos.
				imgList.add(addMore);
				if (hasDuplicate) {
					Toast.makeText(getApplicationContext(), "已删除重复照片",
							Toast.LENGTH_SHORT).show();
					hasDuplicate = false;
				}
				adapter.notifyDataSetChanged();
				super.onPostExecute(resultStr);
			}
		};
		// 执行Task
		task.execute();
	}

}
