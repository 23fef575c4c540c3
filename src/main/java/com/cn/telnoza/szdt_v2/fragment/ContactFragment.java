/*
 * Main-screen 通讯录 tab, a TitleFragment that shows only its title.
 */
package com.cn.telnoza.szdt_v2.fragment;

/** 通讯录 */
public class ContactFragment extends TitleFragment {

	public ContactFragment() {
		super("通讯录");
	}
}
