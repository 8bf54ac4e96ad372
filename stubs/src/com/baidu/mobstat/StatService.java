// Stand-in for Baidu's StatService (the stats service is not rebuilt): it records nothing and sends
// nothing, so nothing leaves the device.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void setAppChannel(Context context, String channel, boolean withLast) {
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void setOn(Context context, int flags) {
    }

    public static void enableDeviceMac(Context context, boolean enabled) {
    }

    public static void start(Context context) {
    }

    public static void setUserId(Context context, String id) {
    }
}
