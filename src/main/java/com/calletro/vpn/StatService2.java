/*
 * Fetches two config strings from a list of URLs and stores them in the "stat" shared preferences
 * under "speakH" and "speakP". fetchSpeakConfig requests each URL in turn. The first JSON reply is
 * mapped onto SpeakConfig and sets the static loaded flag, which makes later replies and later
 * calls do nothing. If no URL answered, built-in values are stored instead.
 */
package com.calletro.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatService2 {

    static class StatState {
        boolean loaded = false;
    }

    /**
     * This process-wide flag is never reset, so one successful load lasts for the life of the
     * process.
     */
    final static StatState state = new StatState();

    private static void saveStat(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("stat", Context.MODE_PRIVATE);
        // commit writes the preference to storage synchronously before returning.
        sp.edit().putString(key, value).commit();
    }

    public static void fetchSpeakConfig(final Context context) {
        Log.d("StatMtaService", "readSpeak");

        if (state.loaded) {
            return;
        }

        // The loop does not break after a success; the remaining URLs are still requested, and
        // their replies are dropped by the loaded check.
        for (String url : UserBonusUtils.decryptStringList("confs",
                        "b8f2dc247aa5e6b981edfc71c4bdcb0f20be19f3deaf4b8581ef4a0c61b6be377808c0b001e6873496c8ae6e4c690499a8e01d44007d0a80c48ffd1c2a99c0ab2cc9a8170d791171b2290ac71aa62d868fbaf69126c295b85305ed38d9320be766260f68d5cb2a5fef26185dee79ad362e9733752f89dc2f26553163c1302dfaf1a7a8f937bc1dd777e950c941b37889bb8d26be98")) {
            AioHttp.RequestBuilder builder = AioHttp.builder();
            Map<String, String> params = new HashMap<>();

            // Each URL gets a 6000 ms timeout and three retries 2000 ms apart.
            builder.setTimeout(6000);
            builder.setRetry(3, 2000);
            builder.getSync(url, params, new ResponseHandler(new ResponseHandler.JsonCallback() {
                @Override
                public void onJson(JSONObject jsonObject) {
                    if (state.loaded) {
                        return;
                    }
                    SpeakConfig cfg = new Gson().fromJson(jsonObject.toString(), SpeakConfig.class);
                    // Field a is stored as "speakH" and b as "speakP".
                    StatService2.saveStat(context, "speakH", cfg.a);
                    StatService2.saveStat(context, "speakP", cfg.b);
                    state.loaded = true;
                }
            }));
        }
        // The fallback values are written only when no URL produced a reply, so values from a
        // successful load are never overwritten.
        if (!state.loaded) {
            StatService2.saveStat(context, "speakH", "Gcul2Zh1mLvx3ZxFmLvNQb==");
            StatService2.saveStat(context, "speakP", "zNwOTM==");
        }
    }

    // Field names are the JSON keys read by Gson.
    public static class SpeakConfig {
        public String a;
        public String b;
    }
}
