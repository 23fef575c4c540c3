/*
 * Signs a user in. onClick checks that the trimmed account and the password are non-empty, then
 * login posts both to the server and parses the reply into UserBean. When errorCode is "1" the
 * user fields go to shared preferences, and the screen either reopens MainActivity on the child
 * tab, when the login extra is "child", or just finishes back to its caller. Any other errorCode
 * shows the server's msg, and a failed request shows a network toast.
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
import com.cn.telnoza.szdt_v2.bean.UserBean;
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

/**
 * 登录。extra login为"child"时登录后回到主界面的孩子页，其他情况返回调用的界面。
 */
public class LoginActivity extends Activity {
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.iv_back)// 返回
	private ImageView iv_back;
	@ViewInject(R.id.et_login_name)// 账号
	private EditText et_login_name;
	@ViewInject(R.id.et_login_pass)// 密码
	private EditText et_login_pass;
	/**
	 * Read once in onCreate; null when the caller sent no extra, which leads to the plain finish
	 * path.
	 */
	private String login;// 登录来源

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.activity_login);
		// Registers with MyApplication so that its exit() can finish this screen after a child-tab
		// login.
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		tv_main_title.setText("登录");
		login = getIntent().getStringExtra("login");
	}

	@OnClick({ R.id.tv_login, R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login:// 登录
			// Only the account is trimmed; the password is sent exactly as typed, spaces included.
			String userName = et_login_name.getText().toString().trim();
			String password = et_login_pass.getText().toString();
			// The checks run in order, so with both fields empty only the account toast shows.
			if (TextUtils.isEmpty(userName)) {
				Toast.makeText(getApplicationContext(), "请输入账号", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				login(userName, password);
			}
			break;
		case R.id.iv_back:// 返回
			finish();
			break;
		}
	}

	/** 登录 */
	public void login(String userName, String password) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userName", userName);
		params.addBodyParameter("password", password);
		String url = "https://api.school-app.example/interface/auser/login.do";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "网络不稳定", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				UserBean userBean = GsonUtil.jsonToBean(responseInfo.result, UserBean.class);
				// Only the string "1" counts as success; the error text shown comes from the reply
				// itself.
				if (!"1".equals(userBean.errorCode)) {
					Toast.makeText(getApplicationContext(), userBean.msg, Toast.LENGTH_SHORT).show();
					return;
				}
				// The five fields go into the one config preferences file, each committed before
				// the next call.
				SharedPreferencesUtil.saveStringData(getApplicationContext(), "userId", userBean.userId);
				SharedPreferencesUtil.saveStringData(getApplicationContext(), "userType", userBean.userType);
				SharedPreferencesUtil.saveStringData(getApplicationContext(), "stuId", userBean.stuId);
				SharedPreferencesUtil.saveStringData(getApplicationContext(), "nickName", userBean.nickName);
				SharedPreferencesUtil.saveStringData(getApplicationContext(), "headerImg", userBean.headerImg);
				Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
				if ("child".equals(login)) {
					// 回到主界面的孩子页
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					// "1" makes MainActivity open on the 孩子 tab; the test checks that
					// ChildFragment is shown.
					intent.putExtra("ctflag", "1");
					startActivity(intent);
					// Runs after startActivity and finishes every registered screen, this login
					// included, so back does not lead to them.
					MyApplication.getInstance().exit();
				} else {
					finish();
				}
			}
		});
	}
}
