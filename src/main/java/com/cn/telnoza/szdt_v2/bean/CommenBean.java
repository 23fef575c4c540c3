/*
 * Reply holding only a message and an error code string.
 */
package com.cn.telnoza.szdt_v2.bean;

/** 通用返回结果 */
public class CommenBean {
	public String msg;
	public String errorCode;
}
