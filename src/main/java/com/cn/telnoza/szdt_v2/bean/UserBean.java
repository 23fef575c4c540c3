/*
 * Login reply parsed in LoginActivity; errorCode "1" means success, and the other fields are then
 * saved.
 */
package com.cn.telnoza.szdt_v2.bean;

/** 登录返回的用户信息 */
public class UserBean {
	public String errorCode;// 1成功 0失败
	public String msg;
	public String userId;
	public String userType;
	public String stuId;
	public String nickName;
	public String headerImg;
}
