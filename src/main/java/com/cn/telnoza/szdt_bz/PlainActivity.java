/*
 * Base for screens that have only a title bar and a text body. onCreate sets up the shared layout
 * and back button, then a subclass calls show with its title and text; back finishes the screen.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 只有标题栏和一段文字的界面，子类给出标题和内容
 */
public abstract class PlainActivity extends Activity {
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.iv_back)// 返回
	private ImageView iv_back;
	@ViewInject(R.id.tv_plain_content)// 内容
	private TextView tv_plain_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.activity_plain);
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
	}

	/** 显示标题和内容 */
	protected void show(String title, String content) {
		// The views are injected in onCreate, so subclasses call show only after super.onCreate.
		tv_main_title.setText(title);
		tv_plain_content.setText(content);
	}

	@OnClick(R.id.iv_back)
	public void onClick(View v) {
		finish();
	}
}
