/*
 * Main-screen 首页 tab, a TitleFragment that shows only its title.
 */
package com.cn.telnoza.szdt_v2.fragment;

/** 首页 */
public class HomeFragment extends TitleFragment {

	public HomeFragment() {
		super("首页");
	}
}
