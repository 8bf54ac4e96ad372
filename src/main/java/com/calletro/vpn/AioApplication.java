/*
 * Keeps the app-wide state of the VPN client. It combines a singleton created once by init with
 * static session fields (login flag, credentials, expiry, VIP tier) and references to open
 * activities that it calls back into. Most instance methods read and write the "app"
 * SharedPreferences file, some objects as Gson JSON and a few strings Base64-encoded. The server
 * list lives in the single ClientConfig row of the Room database "aio". A typical path runs from
 * syncAccount, which loads credentials and asks the server for the expiry, to setExpireTime, which
 * posts updateVipState to the main thread; that recomputes vipState and refreshes the account
 * screen. Instance methods need attach to have run first, because appPrefs dereferences
 * application.
 */
package com.calletro.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calletro.archievpnfree.go.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AioApplication {

    /**
     * Filled from ConfigStore by loadServerConfig at the end of syncAccount.
     */
    public static String serverConfig;
    /**
     * Mirrors the "account_login" preference; loadSettings, saveAccount and logout keep the two in
     * step.
     */
    public static boolean loggedIn;
    public static String accountName;
    public static String accountPassword;
    /**
     * Expiry as epoch milliseconds. It stays null until first set, and while null updateVipState
     * does nothing; the logged-out paths store 1L, an instant in the past, so the tier becomes 0.
     */
    public static Long expireTime;
    /**
     * Static, so the digits are generated at most once per process.
     */
    private static String randomDigits;
    /**
     * Set once by init; static helpers such as getPackageName and the disconnect Runnable
     * dereference it.
     */
    static AioApplication instance;
    static Typeface typeface;
    /**
     * applyRemoteConfig and markRegistered's delayed task use this without a null check, so it
     * must be set before they run.
     */
    static AioActivity aioActivity = null;
    static AccountActivity accountActivity = null;
    public static PayActivity payActivity = null;
    public static SingleCoupon singleCoupon = null;
    Application application;
    /**
     * These Boolean flags stay null until applyRemoteConfig sets them; while null, the isXxx
     * getters fall back to manifest meta-data read through ServerConfigManager.
     */
    private Boolean noPaymentPortal = null;
    private Boolean noFreePoints = null;
    private String ratePkgName = null;
    private Boolean noCouponDialog = null;
    private Boolean noAnnouncementDialog = null;
    private String testFilePath = null;
    private Boolean onlyShowCn = null;
    private String tosUrl = null;
    private String aopUrl = null;

    // 0: not vip, 1: expires within 150 days, 2: expires later than that
    public static int vipState;
    /**
     * Pushed to the account screen's points view by setPingResult.
     */
    public static int pingResult;

    /**
     * Reloads only the login flag and credentials from preferences; expireTime and vipState are
     * left to the caller.
     */
    private void loadSettings() {
        loggedIn = appPrefs().getBoolean("account_login", false);
        accountName = appPrefs().getString("account", null);
        accountPassword = appPrefs().getString("account_pwd", null);
        if (accountName != null) {
            // baidu stat tracking user
            StatService.setUserId(application, accountName);
        }
    }

    /**
     * Looked up on every call, so all callers share one preferences file; this throws if attach
     * has not set application.
     */
    private SharedPreferences appPrefs() {
        return application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private void reportDeviceId() {
        ApiRequests.fetchPoints(getDeviceId());
    }

    /**
     * When logged out, this sets the expiry marker directly without posting a VIP-state update;
     * when logged in, the server call is responsible for the new value.
     */
    public static void refreshSession() {
        if (!loggedIn) {
            expireTime = 1L;
        } else {
            ApiRequests.fetchUserExpire();
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread while the accountActivity
     * refresh inside updateVipState still runs on the UI thread.
     */
    public static void scheduleRefresh() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateVipState();
            }
        });
    }

    /**
     * The 150-day threshold is computed in long: 150*24*3600*1000 = 12,960,000,000 ms, which
     * exceeds the int maximum of 2,147,483,647. Example: an expiry 200 days ahead gives 2, one 10
     * days ahead gives 1, and 1L or any past time gives 0.
     */
    public static void updateVipState() {
        long now = System.currentTimeMillis();
        if (expireTime == null) {
            return;
        }
        if (!loggedIn) {
            vipState = 0;
        } else {
            if (expireTime > now + 150L * 24 * 3600 * 1000) {
                vipState = 2;
            } else {
                if (expireTime > now) {
                    vipState = 1;
                } else {
                    vipState = 0;
                }
            }
        }
        if (accountActivity != null)
            accountActivity.refreshExpiry();
    }

    public static void setActionBarTypeface(Activity activity, Typeface font) {
        // getIdentifier returns 0 when the platform title id is absent, findViewById then yields
        // null, and the typeface is skipped.
        TextView tv = (TextView) activity.findViewById(activity.getResources().getIdentifier("action_bar_title", "id", "android"));
        if (tv != null) {
            tv.setTypeface(font);
        }
    }

    /**
     * Replaces every "${key}" occurrence, and a null value counts as empty; e.g. ("Hi ${name}",
     * "name", null) gives "Hi ".
     */
    public static String replacePlaceholder(String text, String key, String value) {
        if (text == null) {
            return text;
        }
        if (value == null) {
            value = "";
        }
        return text.replace("${" + key + "}", value);
    }

    /**
     * Idempotent: only the first call creates and attaches the singleton and returns true; later
     * calls return false and leave the first Application attached.
     */
    public static boolean init(Application application) {
        Log.d("AioApplication", "init");
        if (instance != null) {
            Log.d("AioApplication", "skip init");
            return false;
        }
        Log.d("AioApplication", "start init");
        instance = new AioApplication();
        instance.attach(application);
        return true;
    }

    /**
     * The context is cast to Activity, so any other Context type throws here; the dialog is
     * skipped once the activity is finishing.
     */
    private void showDialog(Context context, String bonusCode) {
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            BonusCodeDialogs.createReceiveBonusDialog(context, bonusCode).show();
        }
    }

    /**
     * Callable from any thread because the toast is built and shown on the main looper.
     */
    public static void showToastAsync(Context context, int resId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Storing the value first matters, since the posted updateVipState reads the static field when
     * it runs.
     */
    public static void setExpireTime(long time) {
        expireTime = time;
        scheduleRefresh();
    }

    public static void setPingResult(int result) {
        pingResult = result;
        if (accountActivity != null)
            accountActivity.showPoints(result);
    }

    /**
     * Records the id and time that shouldShowAnnouncement compares against; commit writes
     * synchronously, so the next check sees them.
     */
    private void saveAnnounceRecord(Announcement currentAnnouncement) {
        appPrefs().edit().putString("last_announce_id", currentAnnouncement.id)
                .putLong("last_announce_time", System.currentTimeMillis()).commit();
    }

    public static String getPackageName() {
        return instance.application.getPackageName();
    }

    private void loadServerConfig() {
        serverConfig = ConfigStore.getServerConfig();
    }

    public String getResValue() {
        return appPrefs().getString("res_value", null);
    }

    /**
     * The key is the class's simple name, matching saveObject.
     */
    public <T> T loadObject(Class<T> tClass) {
        return loadObjectByKey(tClass.getSimpleName(), tClass);
    }

    public String getCurrentServer() {
        return getServerEntity().getServerCache();
    }

    /**
     * When nothing is stored this returns a fresh instance from the no-argument constructor; if
     * that constructor fails, control falls through to Gson with a null string, which returns
     * null.
     */
    public <T> T loadObjectByKey(String key, Class<T> tClass) {
        String json = appPrefs().getString(key, null);
        if (json == null) {
            try {
                return tClass.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        return (new Gson()).fromJson(json, tClass);
    }

    /**
     * Produces ten independent decimal digits, e.g. "0381927465"; leading zeros are kept because
     * the value is a string.
     */
    public String getRandomDigits() {
        if (randomDigits != null) {
            return randomDigits;
        }
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 10; i += 1) {
            char ch = (char) ('0' + random.nextInt(10));
            builder.append(ch);
        }
        randomDigits = builder.toString();
        return randomDigits;
    }

    public int getSpeedTestAccu() {
        return appPrefs().getInt("speed_test_accu", 0);
    }

    /**
     * Picks the region's payment block first. An install younger than its validSecondsSinceInstall
     * forces the payment portal off: with 86400 and an install 2 hours old, isInstallOlderThan is
     * false, so noPaymentPortal becomes true. Required keys read with get* throw JSONException and
     * abort every later step.
     */
    public void applyRemoteConfig(JSONObject jsonObject) throws JSONException {
        JSONObject paymentCfg2;
        if (isChinaRegion()) {
            paymentCfg2 = jsonObject.getJSONObject("paymentCfgCn");
        } else {
            paymentCfg2 = jsonObject.getJSONObject("paymentCfg");
        }
        boolean validScsInstall = instance.isInstallOlderThan(paymentCfg2.getInt("validSecondsSinceInstall"));
        noPaymentPortal = jsonObject.getBoolean("noPaymentPortal")
                || !validScsInstall;
        noFreePoints = jsonObject.getBoolean("noFreePoints");
        // Posted to the main looper so the menu change runs on the UI thread whatever thread
        // delivered the config.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                aioActivity.refreshMenu();
            }
        });
        // Only the coupon and announcement steps are guarded, so a missing flag there is logged
        // and the remaining fields are still applied.
        try {
            noCouponDialog = jsonObject.getBoolean("noCouponDialog");
            if (!noCouponDialog) {
                ApiRequests.fetchCoupon(aioActivity);
            }

            noAnnouncementDialog = jsonObject.getBoolean("noAnnoucementDialog");
            if (!noAnnouncementDialog) {
                ApiRequests.fetchAnnouncement(aioActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The rating package name is replaced only when the remote side asks for it; otherwise the
        // earlier value stays.
        if (jsonObject.getBoolean("ratePkgNameRemote")) {
            ratePkgName = jsonObject.getString("ratePkgName");
        }

        // isNull is also true for absent keys, so each optional field keeps its previous value
        // when the config omits it.
        if (!jsonObject.isNull("testFilePath")) {
            testFilePath = jsonObject.getString("testFilePath");
        }

        if (!jsonObject.isNull("resFlag")) {
            setResFlag(jsonObject.getString("resFlag"));
        }

        if (!jsonObject.isNull("onlyShowCn")) {
            onlyShowCn = jsonObject.getBoolean("onlyShowCn");
            // The server adapter is refreshed only when the CN-only filter is switched on, not
            // when it is switched off.
            if (onlyShowCn) {
                aioActivity.updateServerAdapter();
            }
        }

        if (!jsonObject.isNull("tosUrl")) {
            tosUrl = jsonObject.getString("tosUrl");
        }

        if (!jsonObject.isNull("aopUrl")) {
            aopUrl = jsonObject.getString("aopUrl");
        }

        // store promo text
        if (!jsonObject.isNull("shareTextCn")) {
            saveI18n("shareText", "cn", jsonObject.getString("shareTextCn"));
        }
        if (!jsonObject.isNull("shareTextTw")) {
            saveI18n("shareText", "tw", jsonObject.getString("shareTextTw"));
        }
        if (!jsonObject.isNull("shareTextEn")) {
            saveI18n("shareText", "en", jsonObject.getString("shareTextEn"));
        }

        // The raw payment blocks are persisted as JSON text under their own key names, readable
        // later through getPrefString.
        if (jsonObject.has("paymentCfgCn")) {
            savePrefString("paymentCfgCn", jsonObject.getJSONObject("paymentCfgCn").toString());
        }

        if (jsonObject.has("paymentCfg")) {
            savePrefString("paymentCfg", jsonObject.getJSONObject("paymentCfg").toString());
        }
    }

    public int getSpeedTestThreads() {
        return appPrefs().getInt("speed_test_threads_num", 1);
    }

    /**
     * Reads from a separate "stat" preferences file and passes stored values through
     * ScrambleDecoder; an absent key yields null without decoding.
     */
    public String getStatValue(String key) {
        SharedPreferences preferences = application.getSharedPreferences("stat", Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        return value == null ? null : ScrambleDecoder.decode(value);
    }

    public long getStopServiceTime() {
        return appPrefs().getLong("stop_service_next_time", 0L);
    }

    public String getLoginAccount() {
        // Reads preferences rather than the static fields, so it reflects the last committed login
        // state.
        if (appPrefs().getBoolean("account_login", false)) {
            return appPrefs().getString("account", null);
        }
        return null;
    }

    /**
     * Either marker suppresses registration: the preference flag or the marker file under the
     * files directory.
     */
    public boolean needsRegistration() {
        if (appPrefs().getBoolean("registerred", false))
            return false;
        File file = new File(SharedUtils.getFilesDirPath(application) + "/.ocvpnaio/mustregisterred");
        return !file.exists();
    }

    public String getTestFilePath() {
        if (testFilePath == null) {
            return "/test.bin";
        }
        return testFilePath;
    }

    /**
     * Only a first registration calls registerSpeak and schedules the bonus check 5000 ms later.
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread. The marker file and the flag are written in every case.
     */
    public void markRegistered() {
        if (needsRegistration()) {
            ApiRequests.registerSpeak();
            // process pending bonus
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserBonusUtils.checkBonus(aioActivity);
                }
            }, 5000);
        }
        File file = new File(SharedUtils.getFilesDirPath(application) + "/.ocvpnaio/mustregisterred");
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, "register success");
        } catch (IOException e) {
            e.printStackTrace();
        }
        appPrefs().edit().putBoolean("registerred", true).commit();
    }

    /**
     * Loaded from assets on first use and cached statically, so every caller shares one Typeface.
     */
    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(application.getAssets(), "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }

    /**
     * Opens a short-lived Room instance with main-thread queries allowed, updates the row and
     * closes it, so the call blocks the caller until the write finishes.
     */
    public void saveServer(ClientConfig config) {
        androidx.room.RoomDatabase.Builder<ClientDatabase> builder = androidx.room.Room.databaseBuilder(application.getApplicationContext(), ClientDatabase.class, "aio");
        builder.allowMainThreadQueries();
        ClientDatabase clientDb = builder.build();
        clientDb.clientDao().update(config);
        clientDb.close();
    }

    public String getTosUrl() {
        return tosUrl;
    }

    /**
     * Generated once from CommonUtils.getDeviceKey and persisted, so later calls return the same
     * value.
     */
    public String getUid() {
        String uid = appPrefs().getString("uid", null);
        if (uid == null) {
            uid = CommonUtils.getDeviceKey(application);
            appPrefs().edit().putString("uid", uid).commit();
            return uid;
        }
        return uid;
    }

    /**
     * Applies the gates in order: first run, install age, days until expiry, then the repeat
     * window. A missing install time defaults to now, i.e. day 0. A null expiry makes expDays
     * equal now divided by a day (days since the epoch), so only a very large maxExpireDays
     * passes. A past expiry clamps to 0. Returning true also records the show.
     */
    public boolean shouldShowAnnouncement(Announcement currentAnnouncement) {
        if (isFirstRun() && !currentAnnouncement.firstRunShow) {
            Log.d("showAnno", "1");
            return false;
        }
        // only show it when installation day match
        long now = System.currentTimeMillis();
        // Dividing by 24 and then by 3,600,000 divides by 86,400,000 ms, one day; integer division
        // rounds partial days down.
        long days = (now - appPrefs().getLong("first_1", now)) / 24 / 3600000;
        if (days > currentAnnouncement.maxInstallDays
                || days < currentAnnouncement.minInstallDays) {
            Log.d("showAnno", "2");
            return false;
        }
        long expDays = 0;
        if (expireTime == null) {
            expDays = now;
        } else {
            expDays = expireTime - now;
        }
        // only show it when the days until expiry match
        expDays = expDays / 24 / 3600000;
        if (expDays < 0) {
            expDays = 0;
        }
        if (expDays > currentAnnouncement.maxExpireDays
                || expDays < currentAnnouncement.minExpireDays) {
            Log.d("showAnno", "3");
            return false;
        }

        String lastAnnId = appPrefs().getString("last_announce_id", null);
        if (!currentAnnouncement.id.equals(lastAnnId)) {
            saveAnnounceRecord(currentAnnouncement);
            Log.d("showAnno", "4");
            return true;
        } else {
            // Example: with durationHours 24, an announcement last shown 10 hours ago stays
            // hidden, while one shown 25 hours ago is shown again.
            if (now > appPrefs().getLong("last_announce_time", 0L) + currentAnnouncement.durationHours * 3600000L) {
                saveAnnounceRecord(currentAnnouncement);
                Log.d("showAnno", "5");
                return true;
            } else {
                Log.d("showAnno", "6");
                return false;
            }
        }
    }

    /**
     * Allows at most one report per 4-hour window; a true result stamps the current time, so the
     * next call within 4 hours returns false.
     */
    public boolean shouldReportUserType() {
        long now = System.currentTimeMillis();
        if (now < appPrefs().getLong("last_user_type", 0L) + 4L * 3600000) {
            return false;
        } else {
            appPrefs().edit().putLong("last_user_type", now).commit();
            return true;
        }
    }

    /**
     * Must precede any instance method, since appPrefs and every file path depend on application.
     */
    public void attach(Application application) {
        this.application = application;
        AppConfig.loadConfig(application);
        Log.d("AioApplication", "init");
    }

    /**
     * Arms a one-shot broadcast 30 s from now on the elapsed-realtime clock, which does not wake
     * the device. It runs only for logged-in users with vipState 1 or 2. FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent so the new credentials and address take effect.
     */
    @SuppressLint("NewApi")
    public void scheduleAlive(String address) {

        if (!loggedIn) {
            return;
        }

        if (vipState < 1) {
            return;
        }

        final Intent intent = new Intent(application, SendAliveSignalReceiver.class);
        intent.putExtra("password", accountPassword);
        intent.putExtra("userName", accountName);
        intent.putExtra("address", address);
        intent.putExtra("ALIVE_RATE_MS", ServerConfigManager.aliveIntervalMillis);
        intent.setAction("alive.signal.action");


        final PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) application
                .getSystemService(Context.ALARM_SERVICE);

        final long ALIVE_ALARM_DELAY_MS = 30 * 1000L; // 30s delayed

        final int ALARM_TYPE = AlarmManager.ELAPSED_REALTIME;
        final long firstDelayedTimeMs = SystemClock.elapsedRealtime() + ALIVE_ALARM_DELAY_MS;

        // Before KitKat, set is already exact; from KitKat on, set may be batched, so setExact
        // keeps the 30 s delay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(ALARM_TYPE, firstDelayedTimeMs, pendingIntent);
        } else {
            alarmMgr.setExact(ALARM_TYPE, firstDelayedTimeMs, pendingIntent);
        }
    }

    /**
     * On the first call per process, generates the digits and starts the LogCenter session; later
     * calls do nothing because the digits are cached.
     */
    public void ensureInitialized() {
        if (randomDigits == null) {
            getRandomDigits();
            LogCenter.startSession();
        }
    }

    /**
     * Removing the stop-service time resets it to the default 0 read by getStopServiceTime; the
     * static session fields are updated after the commit.
     */
    public void saveAccount(String accountName, String accountPassword) {
        appPrefs().edit().putString("account", accountName)
                .putString("account_pwd", accountPassword)
                .putBoolean("account_login", true)
                .remove("stop_service_next_time")
                .commit();
        loggedIn = true;
        this.accountName = accountName;
        this.accountPassword = accountPassword;
    }

    /**
     * Reloads the stored credentials. A logged-in account is re-registered with the server, and
     * its expiry, or its error, arrives later in the callback. Device-id reporting and
     * server-config loading run in both branches.
     */
    public void syncAccount() {
        loadSettings();
        if (loggedIn && accountName != null) {
            ApiRequests.registerUser(true, accountName, accountPassword, false, new ResponseHandler(
                    new ResponseHandler.JsonCallback() {
                        @Override
                        public void onJson(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                try {
                                    AioResult result = new Gson().fromJson(jsonObject.toString(), AioResult.class);
                                    if (result.isSuccess()) {
                                        // success
                                        setExpireTime(jsonObject.getLong("userExpire"));
                                    } else {
                                        int errCode = result.errCode;
                                        // Error 213 and 214 pick different toasts; any
                                        // unsuccessful result, including other codes, logs the
                                        // user out.
                                        if (errCode == 213) {
                                            Toast.makeText(application, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                                        } else if (errCode == 214) {
                                            Toast.makeText(application, R.string.wrong_password_provide, Toast.LENGTH_SHORT).show();
                                        }
                                        logout();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
            ));
        } else {
            // The logged-out path stores the past-instant marker and posts a VIP update, which
            // yields vipState 0.
            expireTime = 1L;
            setExpireTime(expireTime);
        }
        reportDeviceId();
        loadServerConfig();
    }

    public boolean isAntiObstruction() {
        return appPrefs().getBoolean("speed_test_anti_obstruction", true);
    }

    public boolean isFirstRun() {
        return !appPrefs().contains("first_1");
    }

    public void saveServerDisplay(String server) {
        appPrefs().edit().putString("server_display", server).commit();
    }

    /**
     * Defaults to disabled until remote config has supplied a value.
     */
    public boolean isAnnouncementDialogDisabled() {
        if (noAnnouncementDialog != null) {
            return noAnnouncementDialog;
        }
        return true;
    }

    /**
     * Meta-data "off" caches false; any other value returns true without caching, so the meta-data
     * is read again on the next call until remote config sets the field.
     */
    public boolean isFreePointsDisabled() {
        if (noFreePoints != null) {
            return noFreePoints;
        }
        String noFreePointsStr = ServerConfigManager.readMetaData(application, "noFreePoints");
        if (noFreePointsStr.equalsIgnoreCase("off")) {
            noFreePoints = false;
        } else {
            return true;
        }
        return noFreePoints;
    }

    public void savePassword(String newPwd) {
        appPrefs().edit().putString("account_pwd", newPwd).commit();
        accountPassword = newPwd;
    }

    /**
     * Returns the cached noPaymentPortal value when set; otherwise meta-data "off" caches and
     * returns false, and any other value returns true uncached.
     */
    public boolean isPaymentPortalEnabled() {
        if (noPaymentPortal != null) {
            return noPaymentPortal;
        }
        String noPaymentPortalStr = ServerConfigManager.readMetaData(application, "noPaymentPortal");
        if (noPaymentPortalStr.equalsIgnoreCase("off")) {
            noPaymentPortal = false;
        } else {
            return true;
        }
        return noPaymentPortal;
    }

    public boolean isNonCnVipConnected() {
        // The marker is written by markNonCnVip; only its existence matters, not its contents.
        File file = new File(SharedUtils.getFilesDirPath(application) + "/ocvpnaio/meta/nonCnVipConnected");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Precedence runs from the non-CN VIP marker (always false), to the remote value, then to
     * meta-data equal to "on".
     */
    public boolean isOnlyShowCn() {
        if (isNonCnVipConnected()) {
            return false;
        }
        if (onlyShowCn != null)
            return onlyShowCn;
        String onlyShowCnStr = ServerConfigManager.readMetaData(application, "onlyShowCn");
        if (onlyShowCnStr.equalsIgnoreCase("on")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: seconds 3600 and an install 2 hours ago gives 7,200,000 > 3,600,000, so true. A
     * missing install time counts as 0, so any non-negative threshold passes; 1000L keeps the
     * product in long.
     */
    public boolean isInstallOlderThan(int seconds) {
        return System.currentTimeMillis() - appPrefs().getLong("first_1", 0L) > 1000L * seconds;
    }

    /**
     * PendingIntent matching ignores extras, so the same component, action and request code 0
     * identify the alarm armed by scheduleAlive.
     */
    public void cancelAliveAlarm() {
        AlarmManager alarmMgr = (AlarmManager) application
                .getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(application, SendAliveSignalReceiver.class);

        intent.setAction("alive.signal.action");

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(pendingIntent);
    }

    public boolean isRateToPromo() {
        return appPrefs().getBoolean("rate_to_promo", false);
    }

    /**
     * Null or empty codes are ignored. Otherwise the code is persisted, shown on the account
     * screen if that screen is open, and optionally shown in a dialog.
     */
    public void applyBonusCode(String bonusCode, Context context, boolean showDialog) {
        if (bonusCode == null || bonusCode.equals("")) {
            return;
        }
        ConfigStore.saveBonusCode(bonusCode);
        if (accountActivity != null) {
            accountActivity.showBonusCode(bonusCode);
        }
        if (showDialog) {
            showDialog(context, bonusCode);
        }
    }

    /**
     * Compares trimmed addresses case-insensitively against the list saved by saveServers.
     */
    public boolean isCnServer(String address) {
        if (address == null) {
            return false;
        }
        for (String str : getCnServers()) {
            if (str.trim().equalsIgnoreCase(address.trim())) {
                return true;
            }
        }
        return false;
    }

    public void applyBonus(JSONObject jsonObject, Context context) {
        applyBonusWithFlag(jsonObject, context, true);

    }

    public boolean isBypassIsp() {
        return appPrefs().getBoolean("speed_test_bypass_isp", false);
    }

    /**
     * A response without "bonusCode" is only logged; nothing is applied.
     */
    public void applyBonusWithFlag(JSONObject jsonObject, Context context, boolean showDialog) {
        try {
            applyBonusCode(jsonObject.getString("bonusCode"), context, showDialog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the saved account name and password and clears only the login flag, so a later login
     * form can be prefilled.
     */
    public void logout() {
        appPrefs().edit().putBoolean("account_login", false)
                .putLong("stop_service_next_time", 0L)
                .commit();
        loggedIn = false;
        scheduleRefresh();
    }

    /**
     * Returns false and stamps the time once the coupon's window has passed, so within
     * durationHours of the last display the coupon is skipped.
     */
    public boolean shouldSkipCoupon(SingleCoupon singleCoupon) {
        long now = System.currentTimeMillis();
        if (now < appPrefs().getLong("last_coupon_show", 0L) + singleCoupon.durationHours * 3600000) {
            return true;
        } else {
            appPrefs().edit().putLong("last_coupon_show", now).commit();
            return false;
        }
    }

    /**
     * Throttles resets to one per 5 seconds; an allowed call records its own time.
     */
    public boolean canResetPassword() {
        long now = System.currentTimeMillis();
        if (now < appPrefs().getLong("pwd_reset", 0L) + 5000L) {
            return false;
        } else {
            appPrefs().edit().putLong("pwd_reset", now).commit();
            return true;
        }
    }

    public void setAntiObstruction(boolean b) {
        appPrefs().edit().putBoolean("speed_test_anti_obstruction", b).commit();
    }

    /**
     * Uses substring checks on the lowercased country code and treats Hong Kong and Taiwan as
     * China region too.
     */
    public boolean isChinaRegion() {
        String country = Locale.getDefault().getCountry().toLowerCase();
        if (country.contains("cn")) {
            return true;
        }
        if (country.contains("hk")) {
            return true;
        }
        if (country.contains("tw")) {
            return true;
        }
        return false;
    }

    public void saveCnServers(List<String> servers) {
        appPrefs().edit().putString("cn_servers", new Gson().toJson(servers)).commit();
    }

    /**
     * Both the CN check and the request run on the UI thread; nothing is sent while no main
     * activity reference is held.
     */
    public void reportDisconnect() {
        if (aioActivity != null) {
            aioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance.isCnServer(getLastConnHost())) {
                        ApiRequests.sendDisconnect(getLastConnHost(), getLastConnUser());
                    } else {
                        ApiRequests.sendDisconnectRoot(getLastConnHost(), getLastConnUser());
                    }
                }
            });
        }
    }

    /**
     * Keys take the form "i18n_<key>_<country>", e.g. "i18n_shareText_cn", matching what
     * getI18nString looks up.
     */
    public void saveI18n(String key, String country, String value) {
        appPrefs().edit().putString("i18n_" + key + "_" + country, value).commit();
    }

    /**
     * Written asynchronously with apply; any later call overwrites the stored install time.
     */
    public void markFirstRun() {
        appPrefs().edit().putLong("first_1", System.currentTimeMillis())
                .apply();
    }

    public void saveObject(Object object) {
        saveObjectByKey(object, object.getClass().getSimpleName());
    }

    /**
     * Hashes ANDROID_ID plus a salt with MD5, hex-encodes the 16-byte digest into 32 characters,
     * keeps the first 16 and caches them, so later calls skip the hashing.
     */
    public String getDeviceId() {
        String pref = appPrefs().getString("did", null);
        if (pref != null) {
            return pref;
        }
        String did = Settings.Secure.getString(application.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        byte[] digest = org.apache.commons.codec.digest.DigestUtils.md5(did + SaltProvider.getSalt());
        did = new String(org.apache.commons.codec.binary.Hex.encodeHex(digest));
        did = did.substring(0, 16);
        appPrefs().edit().putString("did", did).commit();
        return did;
    }

    public void saveObjectByKey(Object object, String key) {
        appPrefs().edit().putString(key, new Gson().toJson(object)).commit();
    }

    public String getAopUrl() {
        return aopUrl;
    }

    public void saveLastConnection(String server, String account) {
        appPrefs().edit().putString("last_conn_user", account)
                .putString("last_conn_host", server).commit();
    }

    /**
     * Guarantees exactly one row to work with: an empty table gets a new config with uid 1, which
     * is returned; otherwise the first stored row is returned.
     */
    public ClientConfig getServerEntity() {
        androidx.room.RoomDatabase.Builder<ClientDatabase> builder = androidx.room.Room.databaseBuilder(application.getApplicationContext(), ClientDatabase.class, "aio");
        builder.allowMainThreadQueries();
        ClientDatabase clientDb = builder.build();
        List<ClientConfig> all = clientDb.clientDao().getAll();
        if (all == null || all.isEmpty()) {
            ClientConfig config = new ClientConfig();
            config.setUid(1);
            clientDb.clientDao().insert(config);
            clientDb.close();
            return config;
        }
        clientDb.close();
        return all.get(0);
    }

    public void setSortType(int sortType) {
        appPrefs().edit().putInt("last_sort_type", sortType).commit();
    }

    /**
     * Returns an empty list when nothing has been saved yet.
     */
    public List<String> getCnServers() {
        ArrayList<String> array = new ArrayList<String>();
        String servers = appPrefs().getString("cn_servers", null);
        if (servers == null) {
            return array;
        } else {
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> cnServers = new Gson().fromJson(servers, type);
            return cnServers;
        }
    }

    /**
     * Writes the marker only once; its existence alone makes isOnlyShowCn return false from then
     * on.
     */
    public void markNonCnVip() {
        try {
            File file = new File(SharedUtils.getFilesDirPath(application) + "/ocvpnaio/meta/nonCnVipConnected");
            if (file.exists()) {
                return;
            }
            org.apache.commons.io.FileUtils.writeStringToFile(file, "1");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses exact country matches: cn maps to _cn, tw and hk to _tw, and everything else to _en. A
     * missing entry returns "".
     */
    public String getI18nString(String key) {
        Locale current = Locale.getDefault();
        String prefKey = "i18n_" + key;
        if (current != null) {
            if (current.getCountry().toLowerCase().equals("cn")) {
                prefKey += "_cn";
            } else if (current.getCountry().toLowerCase().equals("tw")) {
                prefKey += "_tw";
            } else if (current.getCountry().toLowerCase().equals("hk")) {
                prefKey += "_tw";
            } else {
                prefKey += "_en";
            }
        }
        return appPrefs().getString(prefKey, "");
    }

    /**
     * Stored as Base64 of the platform-default-charset bytes; getIpb reverses it, and null input
     * is ignored.
     */
    public void saveIpb(String ipb) {
        if (ipb == null)
            return;
        ipb = new String(org.apache.commons.codec.binary.Base64.encodeBase64(ipb.getBytes()));
        appPrefs().edit().putString("ipb", ipb).commit();
    }

    public void savePortalCache(String ie) {
        if (ie == null)
            return;
        ie = new String(org.apache.commons.codec.binary.Base64.encodeBase64(ie.getBytes()));
        appPrefs().edit().putString("portal_cache_ie", ie).commit();
    }

    public String getLastConnHost() {
        return appPrefs().getString("last_conn_host", null);
    }

    public void setRateToPromo(boolean b) {
        appPrefs().edit().putBoolean("rate_to_promo", b).commit();
    }

    public String getLastConnUser() {
        return appPrefs().getString("last_conn_user", null);
    }

    public void setResFlag(String s) {
        appPrefs().edit().putString("res_flag", s).commit();
    }

    public int getSortType() {
        return appPrefs().getInt("last_sort_type", 2);
    }

    public void setResValue(String value) {
        appPrefs().edit().putString("res_value", value).commit();
    }

    /**
     * Falls back to the localized server string resource when nothing has been saved.
     */
    public String getServerDisplay() {
        return appPrefs().getString("server_display", application.getString(R.string.server));
    }

    /**
     * Read-modify-write of the single config row, so the other fields in that row are preserved.
     */
    public void saveServerEntity(String config) {
        ClientConfig clientConfig = getServerEntity();
        clientConfig.setServerCache(config);
        saveServer(clientConfig);
    }

    /**
     * Stores the full list as JSON and, separately, the addresses of CN servers, which isCnServer
     * checks.
     */
    public void saveServers(List<ShadowSocksServer> servers) {
        saveServerEntity(new Gson().toJson(servers));
        List<String> cnServers = new ArrayList<String>();
        for (ShadowSocksServer srv : servers) {
            if (srv.isCn()) {
                cnServers.add(srv.address);
            }
        }
        saveCnServers(cnServers);
    }

    public String getIpb() {
        String ipb = appPrefs().getString("ipb", null);
        if (ipb == null) {
            return null;
        }
        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(ipb.getBytes()));
    }

    /**
     * The speed-test service reloads its settings right after the commit, so it reads the new
     * value.
     */
    public void setSpeedTestAccu(int accu) {
        appPrefs().edit().putInt("speed_test_accu", accu).commit();
        SpeedTestService.loadSpeedSettings();
    }

    public String getPortalCache() {
        String ip = appPrefs().getString("portal_cache_ie", null);
        if (ip == null) {
            return null;
        }
        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(ip.getBytes()));
    }

    public void setBypassIsp(boolean b) {
        appPrefs().edit().putBoolean("speed_test_bypass_isp", b).commit();
    }

    public String getPrefString(String key, String defaultValue) {
        return appPrefs().getString(key, defaultValue);
    }

    public void setSpeedTestThreads(int speedTestThreadsNum) {
        appPrefs().edit().putInt("speed_test_threads_num", speedTestThreadsNum).commit();
        SpeedTestService.loadSpeedSettings();
    }

    public String getRatePkgName() {
        return ratePkgName;
    }

    public void setStopServiceTime(long stopServiceTime) {
        appPrefs().edit().putLong("stop_service_next_time", stopServiceTime).commit();
    }

    /**
     * Precedence runs from the stored flag, to manifest meta-data, then to the empty string.
     */
    public String getResFlag() {
        String resFlag = appPrefs().getString("res_flag", null);
        if (resFlag != null) {
            return resFlag;
        }
        String metaResFlag = ServerConfigManager.readMetaData(application, "resFlag");
        if (metaResFlag != null) {
            return metaResFlag;
        }
        return "";
    }

    public void savePrefString(String key, String value) {
        appPrefs().edit().putString(key, value).commit();
    }

    /**
     * Parses the JSON saved by setResValue; with nothing saved, a default instance is returned.
     */
    public AioResServer getResServer() {
        String resValue = getResValue();
        if (resValue != null) {
            return new Gson().fromJson(resValue, AioResServer.class);
        }
        return new AioResServer();
    }

    public String getLocalHost() {
        return "127.0.0.1";
    }
}
