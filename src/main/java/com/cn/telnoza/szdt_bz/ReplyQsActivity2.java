/*
 * Text-only reply screen that reuses the layout of the photo-and-voice reply screen but hides the
 * photo grid, the add-photo button and both extra layouts. The question and answer ids come from
 * the launching intent, and the user id, type, nickname and avatar come from shared preferences.
 * Tapping send trims the input, checks its length, and posts it as form fields. A successful post
 * closes the screen, and a failed one lets the user send again.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ReplyQsActivity2 extends Activity {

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

	@ViewInject(R.id.rl_reply_qs)
	private RelativeLayout rl_reply_qs;

	@ViewInject(R.id.rl_reply_qs_btm)
	RelativeLayout rl_reply_qs_btm;



	private String answerId; // 回答id

	private String questionId;
	private String userId;
	private String userType;


	private int imgSize; // 显示图片的尺寸
	private String imgWidth;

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
		// Hides the photo and voice parts of the shared layout, so only the text box, title, back
		// button and send button remain.
		rl_reply_qs.setVisibility(View.GONE);
		gv_reply_qs.setVisibility(View.GONE);
		tv_reply_qs_addimg.setVisibility(View.GONE);
		rl_reply_qs_btm.setVisibility(View.GONE);
		tv_main_title.setText("发表回复");


	}

	@OnClick(value = { R.id.iv_back, R.id.tv_send,})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;

			case R.id.tv_send:
				// canSubmit blocks a second send while a request is in flight; it is set back to
				// true on each validation failure and on network failure.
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

	private void postReply() {
		String content = et_reply_qs.getText().toString().trim(); // 回复内容

		String nickName = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "nickName", null);
		String icon = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "headerImg", null);
		// Empty text gets its own toast. Text of 1 to 3 characters, or more than 400, falls
		// through to the length toast; for example "ok" (2 characters) is rejected.
		if (TextUtils.isEmpty(content)) {
			canSubmit = true;
			Toast.makeText(getApplicationContext(), "请输入回复内容", Toast.LENGTH_SHORT).show();
		} else if (content.length() >= 4 && content.length() <= 400) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams requestParams = new RequestParams();
			requestParams.addBodyParameter("tag","0" );
			requestParams.addBodyParameter("answerId", answerId);
			requestParams.addBodyParameter("questionId", questionId);
			requestParams.addBodyParameter("userId", userId);
			requestParams.addBodyParameter("userType", userType);
			requestParams.addBodyParameter("content", content);
			requestParams.addBodyParameter("icon", icon);
			requestParams.addBodyParameter("nickName", nickName);

			// Uses the same endpoint and form fields as the photo version, but sends no original
			// file parts.
			httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.replyqs.example/interface/aquestion/replay.do",
					requestParams, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Toast.makeText(getApplicationContext(), "回复成功",
									Toast.LENGTH_SHORT).show();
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
							// the user can retry; success closes the activity instead.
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



}
