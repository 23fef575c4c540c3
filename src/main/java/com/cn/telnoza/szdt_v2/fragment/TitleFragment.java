/*
 * Main-screen tab whose whole view is one horizontally centered TextView holding the title given
 * to the constructor.
 */
package com.cn.telnoza.szdt_v2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** 主界面的标签页，显示页面标题 */
public class TitleFragment extends Fragment {
	private String title;

	/**
	 * Each subclass passes a fixed title from its own no-argument constructor.
	 */
	public TitleFragment(String title) {
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv_title = new TextView(getActivity());
		tv_title.setText(title);
		// The size is 20 sp, the default unit of setTextSize.
		tv_title.setTextSize(20);
		tv_title.setGravity(Gravity.CENTER_HORIZONTAL);
		return tv_title;
	}
}
