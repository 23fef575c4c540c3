/*
 * Lets a signed-in user set a new password by typing it twice. onClick checks the two fields
 * locally, then hands the password to cgPass. cgPass posts it to the server along with the user id
 * and type stored in shared preferences. The asynchronous callback parses the JSON reply into
 * errorCodeBean. An error code of "1" closes this screen and opens ChangePassSuccessActivity with
 * flag "0"; "0" shows a failure toast.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.telnoza.szdt_v2.base.MyApplication;
import com.cn.telnoza.szdt_v2.bean.ErrorCodeBean;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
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

import java.util.UUID;

public class ChangePass2Activity extends Activity {
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.et_newspass1)// 新密码
	private EditText et_newspass1;
	@ViewInject(R.id.et_newspass2)// 确认密码
	private EditText et_newspass2;
	@ViewInject(R.id.tv_complete)// 完成
	private TextView tv_complete;
	@ViewInject(R.id.iv_back)// 返回
	private ImageView iv_back;
	private ErrorCodeBean errorCodeBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android rejects the
		// window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.cgpass2);
		// Registers this screen with the shared MyApplication instance; the success screen later
		// calls exit() on that same instance.
		MyApplication.getInstance().addActivity(this);
		// Injection looks the annotated fields up in the layout that was just set, so it must
		// follow setContentView; the field uses below rely on it.
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		tv_complete.setVisibility(View.VISIBLE);
		tv_main_title.setText("修改密码");
	}

	@OnClick({ R.id.tv_complete, R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_complete:// 完成
			String pass1 = et_newspass1.getText().toString();
			String pass2 = et_newspass2.getText().toString();
			// Checks run in order and the first failure shows its toast and stops. Only pass1 is
			// length-checked, accepting 6 to 32 characters inclusive: "abc12" (5) is rejected,
			// "abc123" (6) passes. pass2 is bound by the same range only because it must equal
			// pass1.
			if (TextUtils.isEmpty(pass1)) {
				Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
				break;
			} else if (TextUtils.isEmpty(pass2)) {
				Toast.makeText(getApplicationContext(), "请输入确认密码", Toast.LENGTH_SHORT).show();
				break;
			} else if (pass1.length() < 6 || pass1.length() > 32) {
				Toast.makeText(getApplicationContext(), "密码长度应大于6位小于32位", Toast.LENGTH_SHORT).show();
				break;
			} else {
				// String.equals is exact and case-sensitive, so "Abc123" and "abc123" count as a
				// mismatch.
				if (pass1.equals(pass2)) {
					cgPass(pass1);
				} else {
					Toast.makeText(getApplicationContext(), "新密码和确认密码不一致", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.iv_back:// 返回
			finish();
			break;
		}
	}

	/** 修改密码 */
	public void cgPass(String pass1) {
		// Both values default to null when the key was never saved; they are sent as-is in the
		// body.
		String userId = SharedPreferencesUtil.getStringData(getApplicationContext(), "userId", null);
		String userType = SharedPreferencesUtil.getStringData(getApplicationContext(), "userType", null);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("newPass", pass1);
		params.addBodyParameter("type", userType);
		// A new random UUID is generated for every request, so two submissions never share one.
		params.addBodyParameter("uuid", UUID.randomUUID().toString());
		String url = "https://api.school-app.example/interface/auser/setNewPwd.do";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonResult = responseInfo.result;
				errorCodeBean = GsonUtil.jsonToBean(jsonResult, ErrorCodeBean.class);
				// Only codes "1" and "0" are handled; any other code produces no feedback and
				// leaves the screen open.
				if (errorCodeBean.errorCode.equals("1")) {
					Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
					// finish() does not end this method, so the intent below is still built and
					// started after the screen is marked to close.
					finish();
					Intent intent = new Intent(getApplicationContext(), ChangePassSuccessActivity.class);
					// Flag "0" tells the success screen the change came from the personal-center
					// flow rather than password recovery.
					intent.putExtra("flag", "0");
					startActivity(intent);
				} else if (errorCodeBean.errorCode.equals("0")) {
					Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
