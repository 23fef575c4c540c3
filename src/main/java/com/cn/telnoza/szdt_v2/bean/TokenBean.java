/*
 * Reply that carries the RongCloud token as a string.
 */
package com.cn.telnoza.szdt_v2.bean;

/** 融云token */
public class TokenBean {
	public String token;
}
