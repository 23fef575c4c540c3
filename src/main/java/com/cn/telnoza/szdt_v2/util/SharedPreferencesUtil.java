/*
 * Reads, writes and removes string settings, all in one private preferences file named config.
 */
package com.cn.telnoza.szdt_v2.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地配置存取，所有数据保存在同一个文件中 */
public class SharedPreferencesUtil {
	private static final String NAME = "config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getStringData(Context context, String key, String defValue) {
		// defValue comes back when the key is absent; the tests pass null to detect a key that was
		// never saved.
		return getSp(context).getString(key, defValue);
	}

	public static void saveStringData(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored before this method returns.
		getSp(context).edit().putString(key, value).commit();
	}

	public static void removeStringData(Context context, String key) {
		getSp(context).edit().remove(key).commit();
	}
}
