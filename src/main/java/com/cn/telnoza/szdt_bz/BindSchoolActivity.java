/*
 * Shows a plain screen titled 绑定学校 with an empty body, using PlainActivity's layout and back
 * button.
 */
package com.cn.telnoza.szdt_bz;

import android.os.Bundle;

/** 绑定学校 */
public class BindSchoolActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show("绑定学校", "");
	}
}
