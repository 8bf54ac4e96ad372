/*
 * Holds the server list and config state in static fields and fills it in stages. prepareData
 * reads the root URL from manifest meta-data and starts server discovery. continuePrepare requests
 * /config unless the activity already has servers, and applyConfig, run on the main looper,
 * decodes the reply, reloads the list and sets limits and ports. loadServers parses server JSON,
 * drops switched-off servers, copies speed, ping and reach rate from serverCache entries with the
 * same groupId and builds display names. showCachedServers fills the adapter from the saved copy,
 * and ApiRequests reads rootUrl and the port helpers from here.
 */
package com.calletro.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calletro.archievpnfree.go.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigManager {
    /**
     * Default root URL; prepareData overwrites it with the RootInit meta-data value, and
     * ApiRequests builds its root-server URLs from whatever it holds at call time.
     */
    static String rootUrl = "http://master.example/ocvpnaiomaster";
    static List<ShadowSocksServer> servers = new ArrayList<>();

    static List<TapjoyExchangeConfig> exchangeConfigs = new ArrayList<>();
    /**
     * Defaults until applyConfig replaces them from freeLimitSeconds and aliveRateSeconds.
     */
    static long freeLimitMillis = 5 * 60 * 1000;
    static long aliveIntervalMillis = 10 * 60 * 1000;

    static int speedTestPort = 218;

    /**
     * Kept as a string; the value 80 means URLs get no port suffix.
     */
    static String cnSeedPort = "80";

    /**
     * Holds the previous list's measurements keyed by groupId; it is filled from the saved servers
     * and cleared after each fresh load.
     */
    static Map<String, ShadowSocksServer> serverCache = new HashMap<>();

    static boolean initialized = false;
    static Gson gson = new Gson();

    static int initCount = 0;

    /**
     * Skips the config request once serverFetched is set, which applyConfig does first thing.
     */
    public static void continuePrepare(AioActivity activity) {
        Log.d("AioData", "continue to prepare aiodata");
        if (activity.serverFetched)
            return;

        requestConfig(activity);
    }

    private static void requestConfig(final AioActivity activity) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setTimeout(30 * 1000);//设置超时
        builder.setRetry(3, 2 * 1000);//设置重试
        Map<String, String> params = new HashMap<>();
        params.put("resFlag", AioApplication.instance.getResFlag());
        builder.getAsyncWithParams(rootUrl + "/config",
                params,
                new ResponseHandler(new ResponseHandler.JsonCallback() {
                    @Override
                    public void onJson(final JSONObject jsonObject) {
                        // applyConfig changes the adapter and views, so it runs on the main
                        // looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyConfig(activity, jsonObject);
                            }
                        });
                    }
                }));
    }

    /**
     * Example: cnSeedPort 80 gives an empty suffix, and 8080 gives :8080.
     */
    public static String getCnSeedPortSuffix() {
        return cnSeedPort.equals("80") ? "" : ":" + cnSeedPort;
    }

    /**
     * Returns the manifest meta-data string for key, or an empty string when the application info
     * or its meta-data bundle can't be read. A key absent from a present bundle yields
     * Bundle.getString's null.
     */
    public static String readMetaData(Context context, String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null && appInfo.metaData != null) {
            return appInfo.metaData.getString(key);
        }
        return "";
    }

    /**
     * Non-CN hosts always get an empty suffix; CN hosts get :cnSeedPort unless it is 80.
     */
    public static String getPortSuffix(final String hostName) {
        if (!AioApplication.instance.isCnServer(hostName)) {
            return "";
        }
        return cnSeedPort.equals("80") ? "" : ":" + cnSeedPort;
    }

    /**
     * isCached true fills serverCache from the saved list. isCached false treats the list as
     * fresh: it carries measurements over from the cache, then empties it. Both modes remove
     * servers that are off and set display names.
     */
    static List<ShadowSocksServer> loadServers(final AioActivity activity, final String serverJson, boolean isCached) {
        Type listType = new TypeToken<List<ShadowSocksServer>>() {
        }.getType();
        List<ShadowSocksServer> serversToLoad = gson.fromJson(serverJson, listType);
        AioResServer ars = activity.getAppState().getResServer();
        Log.d("AioData", "loadServers ars " + ars.toString());
        Iterator<ShadowSocksServer> it = null;
        try {
            if (!isCached) {
                activity.beforeServersReload();
            }
            it = serversToLoad.iterator();
            // On a fresh load with an empty cache, the saved list is read first. That nested call
            // runs with isCached true and fills serverCache, so the measurements below can be
            // copied.
            if (!isCached && serverCache.isEmpty()) {
                loadCachedServers(activity);
            }
            while (it != null && it.hasNext()) {
                ShadowSocksServer server = it.next();
                // Servers with on false are removed from the returned list and never cached.
                if (!server.on) {
                    it.remove();
                    continue;
                }
                if (isCached) {
                    // When two saved servers share a groupId, the later one wins.
                    serverCache.put(server.groupId, server);
                } else {
                    if (serverCache.containsKey(server.groupId)) {
                        ShadowSocksServer cacheServer = serverCache.get(server.groupId);
                        server.speed = cacheServer.speed;
                        server.ping = cacheServer.ping;
                        server.reachRatePercentage = cacheServer.reachRatePercentage;
                    }
                }
                fillDisplayName(activity, server, ars);
            }
            if (!isCached) {
                // Cleared so the next fresh load re-reads the saved list, which applyConfig
                // updates after each load.
                serverCache.clear();
            }
        } catch (Exception e) {
            Log.e("AioData", "loadServers error due to cache or return data");
            e.printStackTrace();
        }
        return serversToLoad;
    }

    /**
     * Reads the saved server JSON; with none saved, an empty list is returned and serverCache is
     * untouched.
     */
    public static List<ShadowSocksServer> loadCachedServers(AioActivity activity) {
        String cachedServers = AioApplication.instance.getCurrentServer();
        if (cachedServers != null) {
            Log.d("AioData", "load servers cache");
            return loadServers(activity, cachedServers, true);
        }
        return new ArrayList<>();
    }

    /**
     * Overwrites rootUrl from RootInit and then starts discovery: the portal search while
     * initialized is false, otherwise plan B, but only if servers are still missing.
     */
    public static void prepareData(AioActivity activity) {
        Log.d("AioData", "start to prepare aiodata");
        ++initCount;
        logCurrentTime();
        rootUrl = readMetaData(activity, "RootInit");

        if (!initialized) {
            ServerDiscovery.startPortalSearch();
        } else {
            if (!activity.serverFetched)
                ServerDiscovery.startPlanBSearch();
        }
    }

    /**
     * Decodes the config reply and rebuilds the adapter from it before reading the timing and port
     * values.
     */
    protected static void applyConfig(AioActivity activity, JSONObject jsonObject) {
        try {
            Log.d("AioData", "prepareConfig: ");
            // Set before parsing, so continuePrepare won't request again even if this reply fails
            // to parse.
            activity.serverFetched = true;

            JsonObject retObj = null;
            JsonParser parser = new JsonParser();
            String encryptRet = jsonObject.getString("res");
            // res holds Base64 text of a JSON object, which is decoded as UTF-8 and parsed.
            retObj = parser.parse(new String(org.apache.commons.net.util.Base64.decodeBase64(encryptRet), org.apache.commons.io.Charsets.UTF_8)).getAsJsonObject();
            if (retObj.has("serverRes")) {
                String serverRes = retObj.get("serverRes").getAsString();
                if (serverRes != null) {
                    AioApplication.instance.setResValue(serverRes);
                }
            }

            // servers is itself a JSON string inside the object, and loadServers parses it again.
            String serverJson = retObj.get("servers").getAsString();
            servers = loadServers(activity, serverJson, false);
            ServerListAdapter serverAdapter = activity.serverAdapter;
            // The adapter is emptied and refilled with the fresh list, sorted by the saved sort
            // type, and the list is then saved for later cached loads.
            serverAdapter.resLoaded = false;
            serverAdapter.clear();
            serverAdapter.addAll(servers);
            serverAdapter.applySortMode(AioApplication.instance.getSortType());
            AioApplication.instance.saveServers(servers);

            freeLimitMillis = retObj.get("freeLimitSeconds").getAsInt() * 1000;
            aliveIntervalMillis = retObj.get("aliveRateSeconds").getAsInt() * 1000;
            // Halves the alive rate after removing two minutes, with a floor of one minute: 600 s
            // gives (600000 - 120000) / 2 = 240000 ms, while 200 s gives 40000, which is raised to
            // 60000.
            aliveIntervalMillis = Math.max(60 * 1000, (aliveIntervalMillis - 2 * 60 * 1000) / 2);

            // Optional keys sit in their own try, so a bad value only skips the ones after it, and
            // exchangeConfigs is still read.
            try {
                if (retObj.has("isRateToPromoApp")) {
                    boolean isRateToPromo = retObj.get("isRateToPromoApp").getAsBoolean();
                    AioApplication.instance.setRateToPromo(isRateToPromo);
                }
                if (retObj.has("speedTestServerPort")) {
                    speedTestPort = retObj.get("speedTestServerPort").getAsInt();
                }
                if (retObj.has("cnSeedSvcPort")) {
                    cnSeedPort = retObj.get("cnSeedSvcPort").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Type pointCouponListType = new TypeToken<List<TapjoyExchangeConfig>>() {
            }.getType();
            // exchangeConfigs is also a JSON string, parsed here as a list of
            // TapjoyExchangeConfig.
            exchangeConfigs = gson.fromJson(retObj.get("exchangeConfigs").getAsString(), pointCouponListType);
            ProgressWheelStyles.applyLargeRed(activity.progressWheel);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sets server.displayName to "country - city", localizing each part where possible.
     */
    public static void fillDisplayName(AioActivity activity, ShadowSocksServer server, AioResServer ars) {
        StringBuilder builder = new StringBuilder();
        String countryDisplayName = null;
        try {
            // Locale key such as en_US, looked up in the resource server's per-country values.
            String lookupKey = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

            if (ars != null && ars.countryValues.containsKey(server.country)) {
                countryDisplayName = ars.countryValues.get(server.country).localeValues.get(lookupKey);
            }
            if (countryDisplayName == null || countryDisplayName.equals("")) {
                // Falls back to the platform's display name for the country code, for example JP
                // becoming Japan under an English locale.
                countryDisplayName = new Locale("unknown", server.country).getDisplayCountry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the raw country code when every lookup gave nothing.
        if (countryDisplayName == null || countryDisplayName.equals("")) {
            countryDisplayName = server.country;
        }
        // Ten known city names, matched ignoring case, map to string resources; any other city is
        // shown as given.
        String cityDisplayName = server.city.equalsIgnoreCase("tokyo") ? activity.getString(R.string.city_tokyo)
                : server.city.equalsIgnoreCase("lax") ? activity.getString(R.string.city_lax)
                : server.city.equalsIgnoreCase("buffalo") ? activity.getString(R.string.city_buffalo)
                : server.city.equalsIgnoreCase("chicago") ? activity.getString(R.string.city_chicago)
                : server.city.equalsIgnoreCase("dallas") ? activity.getString(R.string.city_dallas)
                : server.city.equalsIgnoreCase("beijing") ? activity.getString(R.string.city_beijing)
                : server.city.equalsIgnoreCase("shanghai") ? activity.getString(R.string.city_shanghai)
                : server.city.equalsIgnoreCase("fremont") ? activity.getString(R.string.city_fremont)
                : server.city.equalsIgnoreCase("seattle") ? activity.getString(R.string.city_seattle)
                : server.city.equalsIgnoreCase("singapore") ? activity.getString(R.string.city_singapore)
                : server.city;
        server.displayName = builder.append(countryDisplayName).append(" - ").append(cityDisplayName).toString();
    }

    private static void logCurrentTime() {
        System.currentTimeMillis();
    }

    /**
     * Replaces the static server list with the saved copy; the adapter is only refilled when that
     * copy is non-empty.
     */
    public static void showCachedServers(final AioActivity activity) {
        Log.d("AioData", "showCacheServers start");
        servers = loadCachedServers(activity);
        if (!servers.isEmpty()) {
            // Locks the list object while the adapter is cleared, refilled and sorted.
            synchronized (servers) {
                ServerListAdapter serverAdapter = activity.serverAdapter;
                serverAdapter.clear();
                serverAdapter.addAll(servers);
                serverAdapter.applySortMode(AioApplication.instance.getSortType());
            }
        }
        Log.d("AioData", "showCacheServers end");
    }
}
