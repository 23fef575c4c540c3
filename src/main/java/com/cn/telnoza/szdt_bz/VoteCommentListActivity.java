/*
 * Shows a 评论 screen whose body names the vote by its voteId extra.
 */
package com.cn.telnoza.szdt_bz;

import android.os.Bundle;

/** 投票的评论 */
public class VoteCommentListActivity extends PlainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show("评论", "投票 " + getIntent().getStringExtra("voteId"));
	}
}
