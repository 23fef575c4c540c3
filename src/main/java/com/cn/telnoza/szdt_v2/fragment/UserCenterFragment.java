/*
 * Main-screen 我的 tab, a TitleFragment that shows only its title.
 */
package com.cn.telnoza.szdt_v2.fragment;

/** 我的 */
public class UserCenterFragment extends TitleFragment {

	public UserCenterFragment() {
		super("我的");
	}
}
