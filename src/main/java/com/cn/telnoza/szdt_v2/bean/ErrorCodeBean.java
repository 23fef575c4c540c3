/*
 * Reply shape that carries just an error code string.
 */
package com.cn.telnoza.szdt_v2.bean;

/** 接口返回的错误码 */
public class ErrorCodeBean {
	public String errorCode;
}
