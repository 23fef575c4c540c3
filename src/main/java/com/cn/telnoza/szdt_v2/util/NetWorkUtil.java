/*
 * Reports whether a network is connected, and of which type.
 */
package com.cn.telnoza.szdt_v2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 网络状态 */
public class NetWorkUtil {

	/**
	 * @return 0 无网络，否则为ConnectivityManager.TYPE_xxx + 1
	 */
	public static int hasNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// The +1 keeps TYPE_MOBILE (0) apart from no network: mobile gives 1, and Wi-Fi (TYPE_WIFI
		// 1) gives 2.
		return info.getType() + 1;
	}
}
