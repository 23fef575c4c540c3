/*
 * Gson target for the vote list: id, image, title, creation time and description for each item.
 */
package com.cn.telnoza.szdt_v2.bean;

import java.util.List;

/** 投票列表 */
public class VoteListBean {
	public List<VoteListItem> data;

	public static class VoteListItem {
		public String id;
		public String image;
		public String title;
		public String createTime;
		public String descript;
	}
}
