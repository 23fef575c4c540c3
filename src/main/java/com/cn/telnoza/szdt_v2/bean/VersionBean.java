/*
 * Version-update reply made of a message, a description and a url.
 */
package com.cn.telnoza.szdt_v2.bean;

/** 版本更新 */
public class VersionBean {
	public String msg;
	public String versionDes;
	public String url;
}
