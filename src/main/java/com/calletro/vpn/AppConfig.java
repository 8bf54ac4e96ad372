/*
 * Loads static app settings from an asset that holds a Base64-encoded JSON object. After parsing,
 * it replaces appId and appKey with values from ServerConfigManager.readMetaData. It must run
 * before anything reads the static fields. If an I/O error occurs, the fields keep their previous
 * values, which are null at first.
 */
package com.calletro.vpn;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class AppConfig {

    public static String token;
    public static String appId;
    public static String appKey;
    public static String group;

    public static void loadConfig(Context ctx) {
        final String configName = "u" + 'S' + 'B' + ".apk";
        try {
            // read JSON
            AssetManager asetmngr = ctx.getAssets();
            InputStream is1 = asetmngr.open(configName);
                String g = org.apache.commons.io.IOUtils.toString(is1, "UTF-8");
                // Flag 0 is Base64.DEFAULT. A payload that is not valid Base64 throws
                // IllegalArgumentException, which the catch below does not handle.
                String v = new String(Base64.decode(g,0));
                JsonReader reader = new JsonReader(new StringReader(v));
                reader.beginObject();
                // Every value is read as a string, and the keys "i", "t2", "s", "s1", "b" and "se"
                // are read and discarded. A key not listed here leaves its value unread, so the
                // next nextName call throws IllegalStateException. The object must therefore hold
                // only these keys, each with a string value.
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("a")) {
                        AppConfig.token = reader.nextString();
                    } else if (key.equals("t")) {
                        appId = reader.nextString();
                    } else if (key.equals("i")) {
                        reader.nextString();
                    } else if (key.equals("g")) {
                        AppConfig.group = reader.nextString();
                    } else if (key.equals("t1")) {
                        appKey = reader.nextString();
                    } else if (key.equals("t2")) {
                        reader.nextString();
                    } else if (key.equals("s")) {
                        reader.nextString();
                    } else if (key.equals("s1")) {
                        reader.nextString();
                    } else if (key.equals("b")) {
                        reader.nextString();
                    } else if (key.equals("se")) {
                        reader.nextString();
                    }
                }
                // These assignments overwrite the values just read from "t" and "t1", so the
                // asset's values for those keys never survive. The third result is discarded.
                appId = ServerConfigManager.readMetaData(ctx, "TapjoyAppId");
                appKey = ServerConfigManager.readMetaData(ctx, "TapjoyAppKey");
                ServerConfigManager.readMetaData(ctx, "TapjoyCurrencyId");
                reader.endObject();
                reader.close();
        } catch (IOException e) {
            Log.d("Ocvpn", "ERROR: io when atig");
            e.printStackTrace();
        }
    }

}
