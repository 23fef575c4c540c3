/*
 * Holds the single application instance and a list of registered activities that exit() finishes
 * together. onCreate also copies addmore.png from the assets into the header folder once.
 */
package com.cn.telnoza.szdt_v2.base;

import android.app.Activity;
import android.app.Application;

import com.cn.telnoza.szdt_v2.util.CommenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：记录打开的界面，exit()时全部关闭
 */
public class MyApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 回复界面的添加图片按钮
		File addMore = new File(CommenUtil.headerImgPath(), "addmore.png");
		// The copy runs only while the file is missing, and moves the data in 1024-byte chunks.
		if (!addMore.exists()) {
			try {
				InputStream in = getAssets().open("addmore.png");
				FileOutputStream out = new FileOutputStream(addMore);
				byte[] buff = new byte[1024];
				int len;
				while ((len = in.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
				in.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 添加Activity到容器中 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有已添加的Activity */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared so finished activities are neither kept nor finished a second time.
		activityList.clear();
	}
}
