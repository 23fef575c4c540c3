/*
 * Main-screen 孩子 tab, a TitleFragment that shows only its title.
 */
package com.cn.telnoza.szdt_v2.fragment;

/** 孩子 */
public class ChildFragment extends TitleFragment {

	public ChildFragment() {
		super("孩子");
	}
}
