package com.calletro.vpn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/** The device identity pieces: the permission check before start-up, the id salt and the phone id. */
public class SaltProvider {
    static final String[] permissions = {Manifest.permission.READ_PHONE_STATE};

    public interface PermissionCallback {
        void onGranted();
    }

    /** Asks for what is missing; the phone id is optional, so the start goes on either way. */
    public static void checkPermissions(Activity activity, PermissionCallback callback) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, 1);
                break;
            }
        }
        callback.onGranted();
    }

    public static String getSalt() {
        return AioApplication.getPackageName();
    }

    public static String getPhoneId() {
        try {
            Context context = AioApplication.instance.application;
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }
}
