// Stand-in for ShareSDK's ShareSDK, written for this project from the app's calls:
// initSDK(Context) is taken; sharing goes through Android's own share sheet (see OnekeyShare).
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }
}
