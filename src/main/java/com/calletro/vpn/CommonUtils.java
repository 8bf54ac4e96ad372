/*
 * Builds device identifiers from a phone id and a Wi-Fi MAC address. The phone id is used only
 * when READ_PHONE_STATE is granted. The MAC comes from the wlan0 interface, then from WifiManager,
 * then from a fixed default. getDeviceKey joins the two, removes colons and lowercases the result.
 * Lookups log their failures instead of throwing, so callers get null or a fallback value.
 */
package com.calletro.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class CommonUtils {

    /**
     * Returns false both when the permission is denied and when the check itself throws.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        try {
            if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName())) {
                result = true;
            }
        } catch (Throwable er) {
            Log.e("CommonUtils", "checkPermission error", er);
        }
        return result;
    }

    /**
     * Null when the permission is missing, when SaltProvider.getPhoneId returns null, or when
     * anything throws.
     */
    public static String getDeviceId(Context context) {
        String result = null;
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                result = SaltProvider.getPhoneId();
                if (result != null) {
                    return result;
                }

            } else {
                Log.e("CommonUtils", "Could not get permission of " + "android.permission.READ_PHONE_STATE");
            }
        } catch (Throwable er) {
            Log.e("CommonUtils", "get device id error", er);
        }
        return result;
    }

    /**
     * Scans only an interface named wlan0, in any letter case. Returns null when none exists, when
     * it has no hardware address, or on SocketException. Bytes are written as upper-case hex pairs
     * joined by colons; for example 0x0A, 0x1B give "0A:1B".
     */
    private static String getInterfaceMacAddress(Context context){
        String result = null;
        try{
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:",b));
                }

                // Removes the trailing colon; an empty address array skips this and yields "".
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        }catch (SocketException ex){
            Log.e("CommonUtils", "getMacAddrByInterface error", ex);
        }
        return result;
    }

    /**
     * Without a phone id, a random int from 0 to Integer.MAX_VALUE - 1 is used, so the key then
     * differs between calls. Example: id "123" and MAC "0A:1B:2C:3D:4E:5F" give "1230a1b2c3d4e5f".
     */
    public static String getDeviceKey(Context context){
        String devId = getDeviceId(context);
        if(devId == null){
            devId = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
        }

        return (devId + getMacAddressOrDefault(context)).replace(":", "").toLowerCase();
    }

    /**
     * Tries the interface scan first and WifiManager only if that returned null and
     * ACCESS_WIFI_STATE is granted. Returns "" when the service is absent. On denial or an
     * exception it returns null, the scan's value.
     */
    private static String getWifiMacAddress(Context context){
        String enumAddr = getInterfaceMacAddress(context);
        if(enumAddr != null){
            return enumAddr;
        }

        if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            try {
                WifiManager wifiMgr = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr == null) {
                    return "";
                }

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                return wifiInfo.getMacAddress();
            } catch (Exception er) {
                Log.e("CommonUtils", "get wifi address error", er);
            }
        } else {
            Log.e("CommonUtils", "Could not get permission of " + "android.permission.ACCESS_WIFI_STATE");
        }
        return enumAddr;
    }

    /**
     * Only null is replaced by the default; an empty string from getWifiMacAddress is returned as
     * is.
     */
    public static String getMacAddressOrDefault(Context context){
        String result = getWifiMacAddress(context);
        if(result != null){
            return result;
        }

        return "02:00:00:00:00:00";
    }
}
