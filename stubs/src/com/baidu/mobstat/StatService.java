// Stand-in for Baidu's StatService (the stats service is not rebuilt): it only keeps what the app
// told it, so nothing leaves the device.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    static String userId;
    static boolean started;

    public static void setAppChannel(Context context, String channel, boolean withLast) {
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void setOn(Context context, int flags) {
    }

    public static void enableDeviceMac(Context context, boolean enabled) {
    }

    public static void start(Context context) {
        started = true;
    }

    public static void setUserId(Context context, String id) {
        userId = id;
    }
}
