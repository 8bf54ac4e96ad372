package com.calletro.vpn;

/** Keeps the user's bonus code, which AioApplication.serverConfig holds while the app runs. */
public class ConfigStore {
    static final String KEY = "bonus_code";

    public static String getServerConfig() {
        return AioApplication.instance.getPrefString(KEY, null);
    }

    public static void saveBonusCode(String code) {
        AioApplication.instance.savePrefString(KEY, code);
        AioApplication.serverConfig = code;
    }
}
