// Stand-in for JPush's JPushInterface, written for this project from the app's calls. There is
// no push server here: the client never connects and never gets a registration id.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {

    private JPushInterface() {
    }

    /** Not connected: there is no push server. */
    public static boolean getConnectionState(Context context) {
        return false;
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** "": no registration id exists until a push server assigns one. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
