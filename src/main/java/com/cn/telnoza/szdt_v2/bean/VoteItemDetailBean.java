/*
 * Vote detail with its options list; the bean and its nested classes are Serializable, so the
 * whole object can be passed as a Serializable extra.
 */
package com.cn.telnoza.szdt_v2.bean;

import java.io.Serializable;
import java.util.List;

/** 投票详情 */
public class VoteItemDetailBean implements Serializable {
	public String id;
	public String title;
	public String content;
	public String begintime;
	public String endtime;
	public String votetype;
	public String optiontype;
	public String votemodel;
	public String canVote;// 1可以投票
	public String process;// 进行中 已结束
	public List<Options> options;

	/**
	 * Also Serializable, because serializing the outer bean writes each element of options.
	 */
	public static class Options implements Serializable {
		public String oId;
		public String oImage;
		public String oDescript;
		public String count;
		public String cOptionId;// 1已投此项
	}

	public static class CommentList implements Serializable {
	}
}
