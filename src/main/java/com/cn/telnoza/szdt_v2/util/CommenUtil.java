/*
 * Returns absolute folder paths under external storage, creating the folders first.
 */
package com.cn.telnoza.szdt_v2.util;

import android.os.Environment;

import java.io.File;

/** 本地文件夹路径 */
public class CommenUtil {

	/** 头像等图片的文件夹 */
	public static String headerImgPath() {
		return dir("szdt/header");
	}

	/** 压缩后待上传图片的文件夹 */
	public static String tempImgPath() {
		return dir("szdt/temp");
	}

	/**
	 * "szdt/header" gives the external storage root followed by /szdt/header.
	 */
	private static String dir(String name) {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
}
