/*
 * Main-screen 社区 tab, a TitleFragment that shows only its title.
 */
package com.cn.telnoza.szdt_v2.fragment;

/** 社区 */
public class CommunityFragment extends TitleFragment {

	public CommunityFragment() {
		super("社区");
	}
}
