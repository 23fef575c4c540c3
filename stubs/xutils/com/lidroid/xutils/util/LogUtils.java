// Stand-in for xUtils 2's LogUtils, written for this project from the app's calls:
// static i(String) and e(String), written to android.util.Log under a fixed tag.
package com.lidroid.xutils.util;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "xUtils";

    private LogUtils() {
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
