/*
 * Gathers the client's HTTP calls to the root server and seed hosts as static, fire-and-forget
 * requests built with AioHttp.RequestBuilder. Each method fills a parameter map from its arguments
 * and shared static state in AioApplication and ServerConfigManager, sets its own retry and
 * timeout, and sends asynchronously. Replies reach either a ResponseHandler the caller supplies or
 * an inline JsonCallback. An inline callback writes static fields (pay items, coupon, expiry,
 * points) or posts UI work to the main looper. Root-server URLs are built from
 * ServerConfigManager.rootUrl at call time, which prepareData overwrites from manifest meta-data.
 * Speak commands take a separate path: scrambled JSON sent over UDP.
 */
package com.calletro.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.calletro.archievpnfree.go.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
    /**
     * Sends no request of its own: it seeds a map with credentials, root URL and package name and
     * passes it to sendAliveLog, which adds the server fields and posts to /alivelog.
     */
    public static void reportLogin(String serverName, String userName, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("userName", userName);
        params.put("password", password);
        params.put("rootServer", ServerConfigManager.rootUrl);
        params.put("packageName", AioApplication.getPackageName());
        sendAliveLog(serverName, userName, password, params);
    }

    /**
     * Asks the root server to mail a password reset to the address, sending the device locale,
     * package name and app name; the activity only sees a toast, one for success and one for
     * failure after three retries spaced 3000 apart with a 120 * 1000 timeout.
     */
    public static void requestPasswordReset(String email, final AccountActivity accountActivity) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(3, 3000);
        builder.setTimeout(120 * 1000);
        Map<String, String> params = new HashMap<>();
        params.put("mailAddr", email);
        params.put("locale", Locale.getDefault().toString());
        params.put("packageName", AioApplication.getPackageName());
        params.put("appName", accountActivity.getResources().getString(R.string.app_name));
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/sendpwdreset", params, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {
                // Posted to the main looper so showToast runs on the UI thread whatever thread
                // delivers the callback; the failure branch below does the same.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        accountActivity.showToast(R.string.pwd_reset_sent);
                    }
                });
            }
        }, new ResponseHandler.FailureCallback() {
            @Override
            public void onFailure() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        accountActivity.showToast(R.string.try_pwd_reset);
                    }
                });
            }
        }));
    }

    /**
     * Builds a JSON command tagged with the app uid, a session id and the client time, scrambles
     * it and sends it by UDP to the host and port stored under the speakH and speakP stat values;
     * if either value is missing, nothing is sent.
     */
    public static void sendSpeakCommand(String command, String content) {
        JsonObject cmdObj = new JsonObject();
        cmdObj.addProperty("uid", AioApplication.instance.getUid());
        cmdObj.addProperty("sessionId", AioApplication.instance.getRandomDigits());
        cmdObj.addProperty("cmd", command);
        cmdObj.addProperty("clientTs", System.currentTimeMillis());
        cmdObj.addProperty("content", content);
        String h = AioApplication.instance.getStatValue("speakH");
        String p = AioApplication.instance.getStatValue("speakP");
        if (h != null && p != null) {
            try {
                String jsonString = new Gson().toJson(cmdObj);
                String scrambled = Scrambler.scrambleText(jsonString);
                ScrambleDecoder.decode(scrambled);
                // Host and port are trimmed first; a non-numeric port throws
                // NumberFormatException, which the catch below logs together with the raw host and
                // port.
                UdpSender.send(h.trim(), Integer.parseInt(p.trim()), scrambled);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AioAuth", "speak err" + h + p);
            }
        }
    }

    /**
     * Sends only the account name; the caller's handler receives the raw reply.
     */
    public static void requestBonusUsage(ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/bonususe", params, responseHandler);
    }

    static String buildUrl(String host, String actPath) {
        String portSuffix = ServerConfigManager.getPortSuffix(host);
        return "http://" + host + portSuffix + "/ocvpnaio" + actPath;
    }

    public static void fetchAnnouncement(final AioActivity activity) {
        // Returns before any network traffic when the app reports the announcement dialog
        // disabled.
        if (AioApplication.instance.isAnnouncementDialogDisabled()) {
            return;
        }
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(3, 3000);
        builder.setTimeout(120 * 1000);
        Map<String, String> params = new HashMap<>();
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/announcement", params, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {
                Gson gson = new Gson();
                // Gson maps the whole reply object onto Announcement; the dialog is then shown
                // from the main looper.
                final Announcement announce = gson.fromJson(jsonObject.toString(), Announcement.class);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AnnouncementDialog.showAnnouncement(announce, activity);
                    }
                });
            }
        }));
    }

    public static void fetchCoupon(final AioActivity activity) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(3, 3000);
        builder.setTimeout(120 * 1000);
        Map<String, String> params = new HashMap<>();
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/coupon", params, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {
                Gson gson = new Gson();
                final SingleCoupon coupon = gson.fromJson(jsonObject.toString(), SingleCoupon.class);
                // The coupon is stored and an open PayActivity refreshed on each reply, before the
                // expiry check, so pay items pick up the coupon even when no dialog follows.
                AioApplication.singleCoupon = coupon;
                PayActivity payActivity = AioApplication.payActivity;
                if (payActivity != null) {
                    payActivity.refreshPayItems();
                }

                Long expireTime = AioApplication.expireTime;
                // Prompts appear only when the expiry is known and falls within 30 days of now;
                // 30L * 24 * 3600 * 1000 is 2,592,000,000 ms, beyond int range, hence the long
                // literal. A null expiry shows nothing.
                if (expireTime != null
                        && expireTime <= System.currentTimeMillis() + 30L * 24 * 3600 * 1000) {
                    // shouldSkipCoupon suppresses both the dialog and the delayed notification.
                    if (AioApplication.instance.shouldSkipCoupon(coupon))
                        return;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CouponDialog.showCouponDialog(activity);
                        }
                    });
                    // The dialog is posted at once, and the notification follows delayShowSeconds
                    // later; for example, 5 gives a delay of 5000 ms.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.showCouponNotification();
                        }
                    }, coupon.delayShowSeconds * 1000);
                }
            }
        }));
    }

    /**
     * Reports a completed payment with up to ten retries and a 500000 timeout. Only a reply whose
     * res equals success, ignoring case, marks the payment paid in SessionStore. A reply without
     * res throws JSONException, which is logged, and the payment stays unmarked.
     */
    public static void submitPaypalPayment(final SessionStore.PaymentRequest request) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(10, 2000);
        Map<String, String> params = new HashMap<>();
        params.put("paymentId", request.paymentId);
        params.put("currency", request.currency);
        params.put("payload", request.payload);
        params.put("userName", request.userName);
        builder.setTimeout(500000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/paypal", params, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject data) {
                try {
                    if (data != null && data.getString("res").equalsIgnoreCase("success")) {
                        SessionStore.markPaid(request.paymentId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Tells the seed host directly that the user is disconnecting. It uses builderForUrl with
     * query parameters, no retries and 30000 on all timeouts, and ignores the reply. The password
     * is added only while logged in.
     */
    public static void sendDisconnect(String host, String user) {
        AioHttp.RequestBuilder builder = AioHttp.builderForUrl(buildUrl(host, "/disconnect"));
        builder.enableCache();
        builder.setAllTimeouts(30000);
        builder.applyRetry(0, 0);
        if (AioApplication.loggedIn) {
            builder.addQueryParam("password", AioApplication.accountPassword);
        }
        builder.addQueryParam("userName", user);
        builder.addQueryParam("rootServer", ServerConfigManager.rootUrl);
        builder.addQueryParam("packageName", AioApplication.getPackageName());
        builder.executeAsync(new ResponseHandler());
    }

    /**
     * Sends the same disconnect notice to the root server instead, naming the seed host in
     * seedServer.
     */
    public static void sendDisconnectRoot(String host, String user) {
        AioHttp.RequestBuilder builder = AioHttp.builderForUrl(ServerConfigManager.rootUrl + "/disconnectroot");
        builder.enableCache();
        builder.setAllTimeouts(30000);
        builder.applyRetry(0, 0);
        if (AioApplication.loggedIn) {
            builder.addQueryParam("password", AioApplication.accountPassword);
        }
        builder.addQueryParam("userName", user);
        builder.addQueryParam("seedServer", host);
        builder.addQueryParam("rootServer", ServerConfigManager.rootUrl);
        builder.addQueryParam("packageName", AioApplication.getPackageName());
        builder.executeAsync(new ResponseHandler());
    }

    /**
     * Sends the stored credentials along with the new password; nothing here updates
     * AioApplication.accountPassword, so any such change is left to the handler.
     */
    public static void changePassword(String newPassword, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        params.put("password", AioApplication.accountPassword);
        params.put("newPassword", newPassword);
        builder.setRetry(3, 20);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/user/changepwd", params, responseHandler);
    }

    /**
     * Returns the Base64 of the password's bytes in the platform default charset, read back as
     * UTF-8 text; for example, abc becomes YWJj. A null password throws NullPointerException.
     */
    public static String encodePassword(String password) {
        byte[] encoded = org.apache.commons.net.util.Base64.encodeBase64(password.getBytes());
        String encodedString = new String(encoded, org.apache.commons.net.util.Charsets.toCharset("UTF-8"));
        return encodedString;
    }

    /**
     * The currency argument is sent as bonusCode and the exchange type as its decimal string, with
     * five retries spaced 2 * 1000 apart.
     */
    public static void exchangeBonus(String androidId, int exchangeType, String currency, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        params.put("exchangeType", "" + exchangeType);
        params.put("androidId", androidId);
        params.put("bonusCode", currency);
        builder.setRetry(5, 2 * 1000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/exchange", params, responseHandler);
    }

    /**
     * Asks the seed host for a connection with no retries and a 30 * 1000 timeout. Here the port
     * suffix comes from getCnSeedPortSuffix for any host, whereas buildUrl adds it only for CN
     * hosts.
     */
    public static void requestConnection(ShadowSocksServer server, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        if (AioApplication.loggedIn) {
            params.put("userName", AioApplication.accountName);
            params.put("password", AioApplication.accountPassword);
        }
        params.put("rootServer", ServerConfigManager.rootUrl);
        params.put("packageName", AioApplication.getPackageName());
        builder.setRetry(0, 0);
        builder.setTimeout(30 * 1000);
        String portSuffix = ServerConfigManager.getCnSeedPortSuffix();
        builder.getAsyncWithParams("http://" + server.hostName + portSuffix + "/ocvpnaio/conn", params, responseHandler);
    }

    /**
     * Root-server counterpart of requestConnection: the seed host is named in seedServer and the
     * request goes to rootUrl/connroot.
     */
    public static void requestRootConnection(ShadowSocksServer server, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        if (AioApplication.loggedIn) {
            params.put("userName", AioApplication.accountName);
            params.put("password", AioApplication.accountPassword);
        }
        params.put("seedServer", server.hostName);
        params.put("rootServer", ServerConfigManager.rootUrl);
        params.put("packageName", AioApplication.getPackageName());
        builder.setRetry(0, 0);
        builder.setTimeout(30 * 1000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/connroot", params, responseHandler);
    }

    /**
     * Loads pay items into the static PayActivity.payItems. The payItems field holds a JSON string
     * that Gson parses a second time as a list of AioPayItem. If the field is missing, the
     * JSONException is logged and payItems is set to null, replacing any earlier list.
     */
    public static void fetchPayItems() {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(3, 1000);
        builder.setTimeout(120 * 1000);
        builder.getAsync(ServerConfigManager.rootUrl + "/payitems", new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {
                Type listType = new TypeToken<List<AioPayItem>>() {
                }.getType();
                List<AioPayItem> items = null;
                try {
                    String payItemsStr = jsonObject.getString("payItems");
                    Gson gson = new Gson();
                    items = gson.fromJson(payItemsStr, listType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PayActivity.payItems = items;
            }
        }));
    }

    /**
     * Makes the same request as fetchPayItems but hands the reply to the caller instead of storing
     * it.
     */
    public static void requestPayItems(ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(3, 1000);
        builder.setTimeout(120 * 1000);
        builder.getAsync(ServerConfigManager.rootUrl + "/payitems", responseHandler);
    }

    /**
     * Reads the integer points field and passes it to AioApplication.setPingResult; a missing or
     * non-integer field is only logged.
     */
    public static void fetchPoints(String androidId) {
        requestPoints(androidId, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject data) {
                try {
                    int points = data.getInt("points");
                    AioApplication.setPingResult(points);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Keyed by device id alone; no account name is sent.
     */
    public static void requestPoints(String androidId, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        builder.setRetry(3, 1000);
        Map<String, String> params = new HashMap<>();
        params.put("androidId", androidId);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/points", params, responseHandler);
    }

    public static void requestUserBonus(ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/userbonus", params, responseHandler);
    }

    /**
     * Passes the reply's userExpire to setExpireTime; a missing field is logged and nothing is
     * set.
     */
    public static void fetchUserExpire() {
        requestUserExpire(new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject data) {
                try {
                    long userExpire = data.getLong("userExpire");
                    AioApplication.setExpireTime(userExpire);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public static void requestUserExpire(ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        params.put("password", AioApplication.accountPassword);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/user/expire", params, responseHandler);
    }

    /**
     * Adds the server name under both serverIp and seedServer, plus the account name as user and
     * the password, directly into the caller's map, overwriting any password already there. Uses
     * six retries spaced 1500 apart and ignores the reply.
     */
    public static void sendAliveLog(String serverName, String userName, String password, Map<String, String> params) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        params.put("serverIp", serverName);
        params.put("seedServer", serverName);
        params.put("user", AioApplication.accountName);
        params.put("password", password);
        builder.setRetry(6, 1500);
        builder.setTimeout(30 * 1000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/alivelog", params, new ResponseHandler());
    }

    /**
     * Logs a connection to the root server with two retries; the reply is ignored.
     */
    public static void sendConnLog(String serverName) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("serverIp", serverName);
        params.put("user", AioApplication.accountName);
        builder.setRetry(2, 1500);
        builder.setTimeout(30 * 1000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/connlog", params, new ResponseHandler());
    }

    /**
     * Records the share type with the account, package and device locale, using a single retry.
     */
    public static void sendShareLog(String shareType) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        params.put("packageName", AioApplication.getPackageName());
        params.put("shareType", shareType);
        params.put("locale", Locale.getDefault().toString());
        builder.setRetry(1, 1500);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/logshare", params, new ResponseHandler());
    }

    /**
     * packageName and fromPackageName both come from fromApk; toApk supplies only the target
     * version code.
     */
    public static void sendApkUpdateLog(ApkUpdateInfo toApk, ApkUpdateInfo fromApk) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", AioApplication.accountName);
        params.put("packageName", fromApk.packageName);
        params.put("fromVersionCode", "" + fromApk.versionCode);
        params.put("toVersionCode", "" + toApk.versionCode);
        params.put("fromPackageName", fromApk.fromPackageName);
        builder.setRetry(1, 1500);
        builder.setTimeout(30 * 1000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/logapkupdate", params, new ResponseHandler());
    }

    /**
     * Wraps the credentials and rootUrl as JSON and sends them as the content of a regSpeak
     * command, so nothing goes out unless speakH and speakP are set.
     */
    public static void registerSpeak() {
        JsonObject cmdObj = new JsonObject();
        cmdObj.addProperty("userName", AioApplication.accountName);
        cmdObj.addProperty("password", AioApplication.accountPassword);
        cmdObj.addProperty("rootUrl", ServerConfigManager.rootUrl);
        sendSpeakCommand("regSpeak", new Gson().toJson(cmdObj));
    }

    public static void registerUser(boolean rawPassword, String userName, String password, boolean needRegister, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        // androidId is sent only when the caller asks to register and the app still reports that
        // it needs registration. A registering call adds the locale; any other call sends the
        // local host under ip instead.
        if (needRegister && AioApplication.instance.needsRegistration()) {
            params.put("androidId", AioApplication.instance.getDeviceId());
        }
        if (needRegister) {
            params.put("locale", Locale.getDefault().toString());
        } else {
            params.put("ip", AioApplication.instance.getLocalHost());
        }
        // register carries needRegister as the string true or false.
        params.put("register", needRegister + "");
        params.put("userName", userName);
        // With rawPassword true the password goes as given; with false it goes in encodePassword's
        // Base64 form.
        if (rawPassword) {
            params.put("password", password);
        } else {
            params.put("password", encodePassword(password));
        }
        params.put("packageName", AioApplication.getPackageName());
        params.put("uid", AioApplication.instance.getUid());
        params.put("sessionId", AioApplication.instance.getRandomDigits());
        builder.setTimeout(120 * 1000);
        builder.setRetry(3, 2000);
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/user/register", params, responseHandler);
    }

    /**
     * bonus is dropped when null or empty, but couponCode only when null, so an empty coupon code
     * is still sent.
     */
    public static void requestPayload(String sku, String bonus, String couponCode, ResponseHandler responseHandler) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        if (bonus != null && !bonus.equals("")) {
            params.put("bonusCode", bonus);
        }
        params.put("userName", AioApplication.accountName);
        if (couponCode != null) {
            params.put("couponCode", couponCode);
        }
        params.put("packageName", AioApplication.getPackageName());
        builder.getAsyncWithParams(ServerConfigManager.rootUrl + "/payload", params, responseHandler);
    }

    /**
     * Keeps the session alive on the seed host with up to ten retries and a 5 * 60 * 1000 timeout,
     * then reports the same event to the root server.
     */
    public static void sendAlive(String hostName, String userAccount, String passWord) {
        AioHttp.RequestBuilder builder = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("userName", userAccount);
        params.put("password", passWord);
        params.put("rootServer", ServerConfigManager.rootUrl);
        params.put("packageName", AioApplication.getPackageName());
        builder.setRetry(10, 1500);
        builder.setTimeout(5 * 60 * 1000);
        builder.getAsyncWithParams(buildUrl(hostName, "/alive"), params, new ResponseHandler());
        // Reuses the same map: sendAliveLog adds serverIp, seedServer and user to it after the
        // alive request has been handed to the builder.
        sendAliveLog(hostName, userAccount, passWord, params);
    }
}
