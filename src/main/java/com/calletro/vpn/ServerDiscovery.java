package com.calletro.vpn;

import android.util.Log;

import org.json.JSONObject;

/**
 * Finds the root server for ServerConfigManager and carries the start-up on: the root's remote
 * config is applied, the root is kept as the portal cache, the saved account is synced and the
 * server list is requested.
 */
public class ServerDiscovery {

    public static void startPortalSearch() {
        requestPortal(ServerConfigManager.rootUrl, true);
    }

    /** Retries from the portal that answered last time. */
    public static void startPlanBSearch() {
        String cached = AioApplication.instance.getPortalCache();
        if (cached == null) {
            Log.d("ServerDiscovery", "no cached portal for plan B");
            return;
        }
        requestPortal(cached, false);
    }

    private static void requestPortal(final String root, final boolean planBOnFailure) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setTimeout(30 * 1000);
        builder.getAsync(root + "/portal", new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                AioActivity activity = AioApplication.aioActivity;
                try {
                    ServerConfigManager.rootUrl = root;
                    AioApplication.instance.applyRemoteConfig(json);
                    AioApplication.instance.savePortalCache(root);
                    ServerConfigManager.initialized = true;
                } catch (Exception e) {
                    Log.e("ServerDiscovery", "portal config error", e);
                }
                AioApplication.instance.syncAccount();
                ServerConfigManager.continuePrepare(activity);
            }
        }, new ResponseHandler.FailureCallback() {
            @Override
            public void onFailure() {
                Log.d("ServerDiscovery", "portal not reached " + root);
                if (planBOnFailure) {
                    startPlanBSearch();
                }
            }
        }));
    }
}
