/*
 * Shows the item passed in the intent extras on PlainActivity's screen: title, date, then the 顶, 踩
 * and comment counts on one line.
 */
package com.cn.telnoza.szdt_bz;

import android.os.Bundle;

/** 动态的评论 */
public class HomeItemCommentActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing int extras print as 0, and a missing string extra is concatenated as the text
		// "null".
		show("评论", getIntent().getStringExtra("itemTitle") + "\n" + getIntent().getStringExtra("itemDate")
				+ "\n顶 " + getIntent().getIntExtra("itemd", 0) + "    踩 " + getIntent().getIntExtra("itemc", 0)
				+ "    评论 " + getIntent().getIntExtra("itemCommentCount", 0));
	}
}
