/*
 * Gson target for a class-hour reply, with subject and hour count per row.
 */
package com.cn.telnoza.szdt_v2.bean;

import java.util.List;

/** 课时列表 */
public class ClassHourListBean {
	public List<ClassHourListItems> data;

	public static class ClassHourListItems {
		public String NAME;// 科目
		public String courseNum;// 课时
	}
}
