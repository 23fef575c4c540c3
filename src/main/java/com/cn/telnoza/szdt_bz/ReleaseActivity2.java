/*
 * Asks how to reply and reports the choice to the caller: 语音输入 puts the extra "yy", 图文输入 puts
 * "tw", each with RESULT_OK, and the screen then closes.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 选择回复方式：返回extra "yy"(语音输入) 或 "tw"(图文输入)
 */
public class ReleaseActivity2 extends Activity {
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.iv_back)// 返回
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.activity_release2);
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		tv_main_title.setText("回复方式");
	}

	@OnClick({ R.id.tv_release_yy, R.id.tv_release_tw, R.id.iv_back })
	public void onClick(View v) {
		// Exactly one key is set, so the caller tells the choice apart by which extra is present.
		Intent data = new Intent();
		switch (v.getId()) {
		case R.id.tv_release_yy:// 语音输入
			data.putExtra("yy", "语音输入");
			setResult(RESULT_OK, data);
			break;
		case R.id.tv_release_tw:// 图文输入
			data.putExtra("tw", "图文输入");
			setResult(RESULT_OK, data);
			break;
		}
		// Reached for all three buttons; back never calls setResult, so the caller gets
		// RESULT_CANCELED.
		finish();
	}
}
