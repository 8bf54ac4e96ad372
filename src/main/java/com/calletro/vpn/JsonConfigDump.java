package com.calletro.vpn;

import com.google.gson.JsonObject;

/** One log entry, or with an activity the session's settings, as JSON fields. */
public class JsonConfigDump {
    JsonObject dump = new JsonObject();

    public JsonConfigDump() {
    }

    public JsonConfigDump(AioActivity activity) {
        load(activity);
    }

    public void load(AioActivity activity) {
        AioApplication app = AioApplication.instance;
        putString("uid", app.getUid());
        putString("sessionId", app.getRandomDigits());
        putString("rootUrl", ServerConfigManager.rootUrl);
        putString("resFlag", app.getResFlag());
        putString("user", AioApplication.accountName);
        putInt("vipState", AioApplication.vipState);
        putInt("points", AioApplication.pingResult);
        putInt("sortType", app.getSortType());
        putInt("speedTestAccu", app.getSpeedTestAccu());
        putInt("speedTestThreads", app.getSpeedTestThreads());
        putInt("servers", ServerConfigManager.servers.size());
        putString("server", AioActivity.selectedServer == null ? null : AioActivity.selectedServer.displayName);
        putString("connected", "" + AioActivity.connected);
        putString("activity", activity == null ? null : activity.getLocalClassName());
    }

    public void putInt(String key, int value) {
        dump.addProperty(key, value);
    }

    public void putString(String key, String value) {
        dump.addProperty(key, value);
    }
}
