/*
 * Helpers that copy a bundled asset into app storage and pick that storage directory by Android
 * version. The copy writes under the asset's own name and returns the absolute path, or null if
 * reading or writing fails.
 */
package com.calletro.vpn;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SharedUtils {
    //copy assets file to internal store
    public static String copyAssetToFiles(Context context, String assetName) {
        String resultPath = null;
        InputStream is = null;
        try {
            AssetManager assets = context.getAssets();
            is = assets.open(assetName);

            // The target keeps the asset's name, so an asset "a/b.txt" lands in the subdirectory a
            // of the files directory.
            File target = new File(getFilesDirPath(context), assetName);

            // commons-io creates missing parent directories and overwrites an existing file, so
            // repeated calls refresh the copy.
            org.apache.commons.io.FileUtils.copyInputStreamToFile(is, target);
            resultPath = target.getAbsolutePath();
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyAssetTo", e);
        }
        // Null signals failure, so callers must check it before using the path.
        return resultPath;
    }

    public static String getFilesDirPath(Context ctx) {
        // On API 19 and above this is the app's private files directory; below that it falls back
        // to the device's data directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return ctx.getFilesDir().getAbsolutePath();
        return Environment.getDataDirectory().getAbsolutePath();
    }
}
