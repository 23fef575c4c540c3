/*
 * Confirms a finished password change or recovery, branching on the "flag" extra. Flag "0" (sent
 * by ChangePass2Activity) shows change wording and a personal-center button; "1" shows recovery
 * wording and a login button. Before starting MainActivity, the home paths store an rb_nav value
 * in shared preferences, then call exit() on the shared application instance.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.telnoza.szdt_v2.base.MyApplication;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ChangePassSuccessActivity extends Activity {

	@ViewInject(R.id.tv_cgs_1)// 恭喜，密码修改成功
	private TextView tv_cgs_1;
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.tv_gt_uc)// 进入个人中心或登陆页
	private TextView tv_gt_uc;
	@ViewInject(R.id.tv_backhome)// 返回首页
	private TextView tv_backhome;
	@ViewInject(R.id.iv_back)// 返回
	private ImageView iv_back;
	private String flag;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.cgpass_success);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		// The extra must be present, since equals is called on it directly. A value other than "0"
		// or "1" leaves both texts as the layout defines them.
		flag = getIntent().getStringExtra("flag");
		if (flag.equals("0")) {// 个人中心
			tv_cgs_1.setText("恭喜，您的密码修改成功");
			tv_gt_uc.setText("进入个人中心");
		} else if (flag.equals("1")) {// 忘记密码
			tv_cgs_1.setText("恭喜，您的密码找回成功");
			tv_gt_uc.setText("进入登陆页");
		}
	}

	@OnClick({ R.id.tv_gt_uc, R.id.tv_backhome, R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_gt_uc:// 进入个人中心或登陆页
			// Any flag other than "0" takes the login branch.
			if (flag.equals("0")) {
				// rb_nav "4" is saved for the personal-center button and "0" for the home button;
				// both then open the same MainActivity.
				SharedPreferencesUtil.saveStringData(getApplicationContext(), "rb_nav", "4");
				intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				// exit() is called after startActivity, so the new MainActivity is already
				// requested when the shared instance is told to exit.
				MyApplication.getInstance().exit();
			} else {
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_backhome:// 返回首页
			SharedPreferencesUtil.saveStringData(getApplicationContext(), "rb_nav", "0");
			intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			MyApplication.getInstance().exit();
			break;
		case R.id.iv_back:// 返回
			finish();
			break;
		default:
			break;
		}
	}
}
