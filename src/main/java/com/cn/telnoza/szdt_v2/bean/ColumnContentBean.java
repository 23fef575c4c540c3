package com.cn.telnoza.szdt_v2.bean;

/** 动态详情 */
public class ColumnContentBean {
	public String url;
	public String isGood;// 0未投 1顶 2踩
	public String isCollection;// 0未收藏 1已收藏
	public int latestTopCount;// 顶数
	public int latestStepCount;// 踩数
}
