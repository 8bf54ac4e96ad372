/*
 * Checks whether a newer build of an installed package is offered, downloads it, and asks the user
 * to install it. checkUpdate reads the local version and calls the primary check endpoint. If that
 * request fails or returns no matching entry, the URLs from getBonusUrls are tried one at a time,
 * each request started from the previous one's callback. A shared ApkUpdateState stops this chain
 * once any source returns an entry for the package. startUpdateIfNewer decides whether to update,
 * downloadApk fetches or reuses a cached APK recorded by a side version file, and showUpdateDialog
 * offers installation only when the archive's signers match the installed package.
 */
package com.calletro.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calletro.archievpnfree.go.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ApkUpdateUtils {

    /**
     * Reuses the cached APK only when the companion version file holds exactly the remote
     * versionCode and the APK file exists. Otherwise the old APK is removed and a fresh one is
     * streamed to disk. For example, if the cached file says 41 and the remote offers 42, the APK
     * is deleted and downloaded again.
     */
    private static void downloadApk(final Context context, final ApkUpdateInfo remoteInfo, final ApkUpdateInfo localInfo) {
        final File versionFile = getVersionFile(context, remoteInfo.packageName);
        final File apkFile = getApkFile(context, remoteInfo.packageName);
        try {
            // The -999 default means a missing version file never equals a real remote code, so
            // the download path is forced.
            int versionCode = -999;
            if (versionFile.exists()) {
                String content = org.apache.commons.io.FileUtils.readFileToString(versionFile);
                versionCode = Integer.parseInt(content);
            }

            // Both conditions are needed: a version file left behind without its APK still
            // triggers a new download.
            if (versionCode == remoteInfo.versionCode && apkFile.exists()) {
                showUpdateDialog(context, apkFile, remoteInfo, localInfo);
            } else {
                // Removes any stale or partial APK before a new one is written to the same path.
                org.apache.commons.io.FileUtils.deleteQuietly(apkFile);
                Log.d("ApkUpdateUtils", "start download ");
                AioHttp.RequestBuilder builder = AioHttp.builder();
                Map<String, String> values = new HashMap<String, String>();
                values.put("uid", AioApplication.instance.getUid());
                values.put("packageName", AioApplication.getPackageName());
                // The body is a whole APK, so the timeout is 7200000 ms (two hours) with three
                // retries 5000 ms apart.
                builder.setTimeout(7200000);
                builder.setRetry(3, 5000);
                builder.getAsyncWithParams(remoteInfo.updateUrl, values,
                        new ResponseHandler(new ResponseHandler.StreamCallback() {
                            @Override
                            public void onStream(InputStream inputStream) {
                                try {
                                    // The version file is written only after the APK copy
                                    // completes. A crash mid-download therefore leaves no matching
                                    // version record, and the next check downloads again.
                                    org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, apkFile);
                                    org.apache.commons.io.FileUtils.writeStringToFile(versionFile, remoteInfo.versionCode + "");
                                    showUpdateDialog(context, apkFile, remoteInfo, localInfo);
                                    Log.d("ApkUpdate", "finish download");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Dropping the version file here keeps a partly written APK
                                    // from being treated as cached on the next check.
                                    org.apache.commons.io.FileUtils.deleteQuietly(versionFile);
                                }
                            }
                        }, new ResponseHandler.FailureCallback() {
                            @Override
                            public void onFailure() {
                                Log.d("ApkUpdate", "onFailure download ");
                            }
                        })
                );
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            Log.e("ApkUpdate", "IOException", e);
            // an unreadable version file would block every later update
            org.apache.commons.io.FileUtils.deleteQuietly(versionFile);
        }
    }

    /**
     * A null packageName means this app checks itself. localInfo is built from PackageManager, and
     * fromPackageName records which app asked. A package that is not installed, or any other
     * exception, ends the check silently.
     */
    public static void checkUpdate(final Context context, String packageName) {
        if (packageName == null) {
            packageName = context.getApplicationContext().getPackageName();
        }
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo(packageName, 0);
            if (info == null) {
                return;
            }
            int versionCode = info.versionCode;
            String versionName = info.versionName;

            final ApkUpdateInfo localInfo = new ApkUpdateInfo();
            localInfo.packageName = packageName;
            localInfo.versionCode = versionCode;
            localInfo.versionName = versionName;
            localInfo.fromPackageName = AioApplication.getPackageName();

            // Each check gets a fresh state, so a match found by an earlier check cannot suppress
            // this one.
            final ApkUpdateState state = new ApkUpdateState();
            checkRemoteUpdate(context, localInfo, state);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Mutable flag shared by the async callbacks of one check. It is set when a source returns an
     * entry whose packageName matches, after which no further fallback URLs are requested.
     */
    static class ApkUpdateState {
        boolean found = false;
    }

    /**
     * Takes one URL from the iterator per call and recurses from the response or failure callback,
     * so URLs are tried strictly one after another. It returns once the iterator is empty. The
     * reply must be a JSON object with an "infos" array; the first element whose trimmed
     * packageName equals the local one, ignoring case, is used.
     */
    private static void checkUpdateBonusSingle(final Context context, final ApkUpdateInfo localInfo,
                                         final Iterator<String> urls,
                                         final ApkUpdateState state) {
        if (!urls.hasNext()) {
            return;
        }
        String url = urls.next();
        Log.d("ApkUpdateUtils", "checkUpdateBonusSingle ");
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setTimeout(300000);
        builder.setRetry(0, 2000);
        builder.getAsync(url, new ResponseHandler(new ResponseHandler.StringCallback() {
            @Override
            public void onString(String s) {
                try {
                    JsonParser jsonParser = new JsonParser();
                    JsonObject obj = jsonParser.parse(s).getAsJsonObject();
                    if (obj.has("infos")) {
                        for (JsonElement jsonElement : obj.get("infos").getAsJsonArray()) {
                            ApkUpdateInfo updateInfo = new Gson().fromJson(jsonElement, ApkUpdateInfo.class);
                            // The state.found test also stops the scan if another path has already
                            // matched.
                            if (!state.found && updateInfo != null && updateInfo.packageName != null
                                    && updateInfo.packageName.trim().equalsIgnoreCase(localInfo.packageName)) {
                                state.found = true;
                                startUpdateIfNewer(context, updateInfo, localInfo);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This sits in finally, so malformed JSON, a missing "infos" key or no
                    // matching element all move on to the next URL.
                    if (!state.found) {
                        checkUpdateBonusSingle(context, localInfo, urls, state);
                    }
                }
            }
        }, new ResponseHandler.FailureCallback() {
            @Override
            public void onFailure() {
                checkUpdateBonusSingle(context, localInfo, urls, state);
            }
        }));
    }

    private static void checkUpdateBonus(final Context context, final ApkUpdateInfo localInfo,
                                         final ApkUpdateState state) {
        Iterator<String> urls = getBonusUrls().iterator();
        checkUpdateBonusSingle(context, localInfo, urls, state);
    }

    /**
     * Sends the local package name, version code and name, and requesting package to rootUrl plus
     * "/checkupdate". The reply is parsed as a single ApkUpdateInfo. There are no retries, and the
     * timeout is 300000 ms (five minutes).
     */
    private static void checkRemoteUpdate(final Context context, final ApkUpdateInfo localInfo,
                                          final ApkUpdateState state) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> values = new HashMap<String, String>();
        values.put("packageName", localInfo.packageName);
        values.put("versionCode", localInfo.versionCode + "");
        values.put("versionName", localInfo.versionName);
        values.put("fromPackageName", localInfo.fromPackageName);
        builder.setTimeout(300000);
        builder.setRetry(0, 2000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl +
                        "/checkupdate", values,
                new ResponseHandler(new ResponseHandler.StringCallback() {
                    @Override
                    public void onString(String s) {
                        try {
                            ApkUpdateInfo updateInfo = new Gson().fromJson(s, ApkUpdateInfo.class);
                            if (updateInfo != null && updateInfo.packageName != null &&
                                    updateInfo.packageName.trim().equalsIgnoreCase(localInfo.packageName)) {
                                // found is set even if startUpdateIfNewer then declines. A
                                // matching reply that is not newer still suppresses the fallback
                                // list.
                                state.found = true;
                                startUpdateIfNewer(context, updateInfo, localInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This sits in finally, so a parse error or a package mismatch also
                            // falls through to the fallback URLs.
                            if (!state.found) {
                                Log.d("ApkUpdateUtils", "remote not found now try bonus");
                                checkUpdateBonus(context, localInfo, state);
                            }
                        }

                    }
                }, new ResponseHandler.FailureCallback() {
                    @Override
                    public void onFailure() {
                        Log.d("ApkUpdateUtils", "remote onFailure now try bonus");
                        checkUpdateBonus(context, localInfo, state);
                    }
                }));
    }

    /**
     * The APK and version files share the directory "/ocvpnaio/update/" under the files dir and
     * are named by package, so each package has one cached APK.
     */
    private static File getApkFile(Context context, String packageName) {
        return new File(SharedUtils.getFilesDirPath(context) + "/ocvpnaio/update/" + packageName + ".apk");
    }

    // Decrypts the embedded RC4 blob into the list of fallback update URLs.
    public static List<String> getBonusUrls() {
        // If any step throws, the caught exception leaves this list empty or partly filled, and
        // callers simply get fewer fallback URLs.
        List<String> bonusUrls = new ArrayList<String>();
        try {
            String key = new StringBuilder("ic").append("omeig").toString() + "o";

            byte[] value = key.getBytes();
            SecretKeySpec secretKeySpec = new SecretKeySpec(value, "RC4");
            // "ARCFOUR" is the standard JCE name for the RC4 cipher, matching the algorithm given
            // to the key spec.
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            String text = "b8f2dc247aa5e6b997f2e1358dbfaa2271ba1ad8bff9578186a5161929f0ad3b694ac2bd42aa822cd0c1a2654a711588e6f41d184b7e148f8f99f6092a86c0af77c1bb4b0c6c107cfd4b6ea860a669fff1c38c89619986a15453a375903810ef2c62196edb9d224fe736150ea47faa2f65942d7a649fd73a264a31679a383ea6f0b2a9f459d9539124eb00ce6bee78";
            char[] chars = text.toCharArray();
            // The hex text is turned into bytes before decryption. The plaintext is then expected
            // to be a JSON object with a "ups" array of strings.
            byte[] plainText = cipher.doFinal(org.apache.commons.codec.binary.Hex.decodeHex(chars));

            JsonParser jsonParser = new JsonParser();
            // The String constructor without a charset uses the platform default to turn the
            // decrypted bytes into text.
            String json = new String(plainText);
            JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();
            for (JsonElement jsonElement : jsonObject.get("ups").getAsJsonArray()) {
                String url = jsonElement.getAsString();
                bonusUrls.add(url);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (org.apache.commons.codec.DecoderException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bonusUrls;
    }

    private static File getVersionFile(Context context, String packageName) {
        return new File(SharedUtils.getFilesDirPath(context) + "/ocvpnaio/update/" + packageName + ".version");
    }

    /**
     * Nothing happens for a null remote entry or when updateEnable is false. Normally a strictly
     * higher versionCode is required. forceUpdate also accepts any different code, including a
     * lower one: with local 50 and remote 48, 48 > 50 fails, but with forceUpdate 48 != 50 so the
     * download starts. Equal codes never update.
     */
    public static void startUpdateIfNewer(final Context context, final ApkUpdateInfo remoteInfo, final ApkUpdateInfo localInfo) {
        if (remoteInfo == null) {
            return;
        }

        if (!remoteInfo.updateEnable) {
            return;
        }

        boolean doUpdate = remoteInfo.versionCode > localInfo.versionCode;
        if (remoteInfo.forceUpdate && localInfo.versionCode != remoteInfo.versionCode) {
            doUpdate = true;
        }
        if (!doUpdate) {
            return;
        }
        try {
            downloadApk(context, remoteInfo, localInfo);
        } catch (Exception e) {
            Log.d("ApkUpdateUtils", "error download apk");
        }
    }

    /**
     * Returns true only when the archive parses, declares the same package name, and both archive
     * and installed package have non-empty signature arrays with equal sets. Comparing sets
     * ignores order and duplicates. Any exception yields false.
     */
    private static boolean hasInstalledSigner(Context context, File apkFile, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || packageName == null || !packageName.equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the file to the system installer through ACTION_VIEW with the APK MIME type. The
     * NEW_TASK flag is needed because the context may not be an Activity.
     */
    private static void installApk(final Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showUpdateDialog(final Context context, final File apkFile,
                                         final ApkUpdateInfo remoteInfo, final ApkUpdateInfo localInfo) {
        // On a signer mismatch both files are deleted, so the next check downloads again instead
        // of reusing the rejected APK.
        if (!hasInstalledSigner(context, apkFile, localInfo.packageName)) {
            Log.d("ApkUpdateUtils", "apk signature mismatch");
            apkFile.delete();
            getVersionFile(context, remoteInfo.packageName).delete();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.apk_update_message);
        // Cancel keeps the cached APK and version file, so a later check shows the dialog again
        // without downloading.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installApk(context, apkFile);
                // The update log is sent as soon as the installer is launched, whether or not the
                // install then succeeds.
                ApiRequests.sendApkUpdateLog(remoteInfo, localInfo);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
