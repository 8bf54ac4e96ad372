/*
 * The main screen of the VPN client. It lists servers, lets the user pick one, connects or
 * disconnects, runs a speed test, and shows status text in the connectStats view. A connect goes
 * from the button to onConnectClick and then fetchAndConnect, which loads the user expiry once if
 * it is not cached. It then reaches connectServer on the main thread, which checks the server
 * group against vipState, may show a dialog or an ad instead, and starts either AioVpnService
 * (devices without root, after VPN permission) or AioService (rooted devices). The static fields
 * connected, selectedServer, basePath and initialized outlive any one instance. Ads and app data
 * are only set up once ResumeCallback is granted permissions.
 */
package com.calletro.vpn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.baidu.mobstat.StatService;
import com.calletro.archievpnfree.go.R;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;

import org.json.JSONObject;

public class AioActivity extends Activity {


    /**
     * Request code for the VpnService permission screen. requestVpnPermission also passes it to
     * onActivityResult directly when permission is already held, so both paths meet in one place.
     */
    private static int vpnRequestCode = 110;
    /**
     * Message.what tag for status-text messages. StatHandler ignores any message that carries
     * another tag.
     */
    public static int statMessageWhat = 170;
    /**
     * Milliseconds per minute, used by ConnectTimer to split the remaining time into minutes and
     * seconds.
     */
    private static long minuteMillis = 60 * 1000;
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Static, so it keeps its value while the process lives and onFirstRun runs at most once per
     * process, not once per activity.
     */
    static boolean initialized;
    /**
     * Static connection flag. onConnectClick reads it to choose between connecting and
     * disconnecting, and updateConnectButton reads it to pick the button label.
     */
    static boolean connected;
    /**
     * Null until setServer is called. onConnectClick refuses to connect while it is null.
     */
    static ShadowSocksServer selectedServer;
    /**
     * Assigned in initAppData, which runs on an AsyncTask thread, so it may still be unset right
     * after creation.
     */
    static String basePath;     // end with '/'
    /**
     * If true and the user is not logged in, connecting opens the account screen first.
     */
    boolean autoConnect = false;
    /**
     * While false, the speed test refuses to start and ResumeCallback asks ServerConfigManager to
     * prepare server data again on each resume.
     */
    public boolean serverFetched = false;
    /**
     * Reset in onCreate and set at the end of continueCreate, so ResumeCallback runs the deferred
     * setup only once per activity instance.
     */
    boolean createFinished = false;
    ProgressWheel progressWheel;
    Button connectButton;
    ServerListAdapter serverAdapter;
    Handler messageHandler;
    private Menu optionsMenu;
    private Typeface typeface;
    /**
     * The countdown for the current session, cancelled in onVpnDisconnected, where every way of
     * disconnecting ends, so its ticks stop writing to the status line.
     */
    private ConnectTimer countDownTimer;
    /**
     * Wall-clock time in milliseconds before which maybeShowAd shows nothing. onCreate sets it 20
     * minutes ahead on first run and 1 minute ahead otherwise, and each shown ad moves it 3
     * minutes ahead.
     */
    private long nextAdTime;


    public static void killShadowsocksProcesses() {
        // Kills the three native helper binaries by name through RootShell. This runs before each
        // connect, on disconnect, and whenever no connection service is found, so no stale process
        // lingers.
        RootShell.exec("killall -9 libss-local.so");
        RootShell.exec("killall -9 libtun2socks.so");
        RootShell.exec("killall -9 liboverture.so");
    }

    /**
     * Needs interstitialAd to be non-null, which holds only after the delayed runnable in
     * continueCreate has created it.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    /**
     * Builds an email intent with the feedback header text. If ReportUtils cannot create a report
     * file, it returns without opening any email app.
     */
    private void sendFeedbackEmail() {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String[] recipients = {"feedback@mail.example"};
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_header));
        final File reportFile = ReportUtils.createReportFile(this);
        if (reportFile == null) {
            return;
        }
        String[] toScans = {reportFile.toString()};
        String[] mimes = {"*"};
        // The report file is media-scanned first so it gets a content Uri. The attachment,
        // subject, grant flags and startActivity all happen in the scan callback, because the Uri
        // is known only there.
        MediaScannerConnection.scanFile(this, toScans, mimes,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("OcvpnAio", "scanned uri " + path + " , " + uri);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)
                                + getString(R.string.feedback_title));

                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                    }
                }
        );
    }

    private boolean useVpnMode() {
        // Devices without root use the VpnService path through requestVpnPermission. Rooted devices
        // start AioService, whose iptables rules need root.
        return !RootShell.isRooted();
    }

    /**
     * Hides the buy item when isPaymentPortalEnabled is true and the get-points item when
     * isFreePointsDisabled is true. Nothing here makes an item visible again, so a hidden item
     * stays hidden for that Menu.
     */
    private void updateMenuItems(Menu menu) {
        MenuItem item = menu.findItem(R.id.buy_menu_item);
        if (AioApplication.instance.isPaymentPortalEnabled()) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.get_pts_menu_item);
        if (AioApplication.instance.isFreePointsDisabled()) {
            item.setVisible(false);
        }
    }


    private void onSpeedTestClick() {
        Button button = (Button) findViewById(R.id.speedTestButton);

        // The button label holds the speed test state. When it reads speed_test, a test starts
        // only if none is running and servers have been fetched. With any other label, the click
        // stops the test.
        if (button.getText().equals(getString(R.string.speed_test))) {
            if (!isSpeedTestServiceRunning()) {
                if (!serverFetched) {
                    showToast(R.string.wait_server_fetch);
                    return;
                } else {
                    startSpeedTest();
                    setSpeedTestButton(false);
                }
            }
        } else {
            stopSpeedTest();
        }
    }

    private void openAccount(boolean autoConnect) {
        Intent intent = new Intent(this, AccountActivity.class);
        if (autoConnect) {
            intent.putExtra("autoConnect", true);
        }
        startActivity(intent);
    }

    private void openIntro() {
        Intent launchIntent = new Intent(getApplication(), IntroActivity.class);
        startActivity(launchIntent);
    }

    private void startSpeedTest() {
        Intent it = new Intent(this, SpeedTestService.class);
        // The test starts from the server currently selected in the list.
        it.putExtra("idxStart", serverAdapter.selectedPosition);
        startService(it);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void requestVpnPermission() {
        // VpnService.prepare returns null when this app already holds VPN permission, so no system
        // dialog is needed and RESULT_OK is passed straight to onActivityResult.
        Intent calledIntent = VpnService.prepare(this);
        if (calledIntent != null) {
            startActivityForResult(calledIntent, vpnRequestCode);
        } else {
            onActivityResult(vpnRequestCode, Activity.RESULT_OK, null);
        }
    }

    private void sendStatMessage(String stat) {
        // Text is wrapped in a Message and delivered 200 ms later by messageHandler. Because that
        // handler was made on the main thread in onCreate, background callers can use this to
        // update the status TextView.
        Message msg = new Message();
        msg.what = statMessageWhat;
        Bundle data = new Bundle();
        data.putString("stat", stat);
        msg.setData(data);
        messageHandler.sendMessageDelayed(msg, 200);
    }

    private void updateConnectedState() {
        // Sets connected from whether AioService or AioVpnService is actually running. When
        // neither is, it also kills leftover native processes so none outlive the session.
        if (isServiceRunning()) {
            connected = true;
        } else {
            killShadowsocksProcesses();
            connected = false;
        }
        updateConnectButton();
    }

    /**
     * Returns true only when an ad was actually shown, and connectServer then stops the connect.
     * VIP users (vipState above 0) and times before nextAdTime never see an ad.
     */
    private boolean maybeShowAd() {
        if (AioApplication.instance.vipState > 0) {
            return false;
        }

        if (System.currentTimeMillis() < nextAdTime) {
            return false;
        }

        // until continueCreate's delayed runnable has created the ad, the connect goes on
        if (interstitialAd == null) {
            return false;
        }

        // After an ad is shown, the next one is allowed 180,000 ms later, and a fresh load is
        // scheduled 100 s later. If no ad was ready, a load is started and the connect goes on.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            nextAdTime = System.currentTimeMillis() + 3 * 60 * 1000;

            //load new ads later
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadInterstitialAd();
                }
            }, 100 * 1000);

            return true;
        } else {
            loadInterstitialAd();
            return false;
        }
    }

    private void continueCreate() {
        // The ad object is created 15 s after the deferred setup runs. Until then
        // loadInterstitialAd and maybeShowAd have no ad to work with.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Create the interstitial.
                interstitialAd = new com.google.android.gms.ads.InterstitialAd(AioActivity.this);
                interstitialAd.setAdUnitId(AppConfig.token);
                // Set the adListener.
                interstitialAd.setAdListener(new AdEventListener());
                loadInterstitialAd();
            }
        }, 15 * 1000);

        // initAppData reads the files directory and runs app initialization, so it is kept off the
        // UI thread. createFinished is set below without waiting for it.
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                initAppData();
                return true;
            }
        }.execute();

        Log.d("OcvpnAio", "AioActivity continueCreate finished");
        createFinished = true;
    }

    /**
     * @param showMessage if false, will not show the ready-to-connect status
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void disconnectVpn(boolean showMessage) {
        // Teardown order: broadcast the close action, stop AioService, kill the native processes,
        // cancel the keep-alive alarm, report the disconnect to the server, then reset this
        // screen's state and cancel the countdown.

        // Any receiver registered for this action learns of the close before AioService is
        // stopped.
        sendBroadcast(new Intent("ocvpnaio.close"));
        Log.d("OcvpnAio", "disconnect vpn " + isVpnServiceRunning() + ", stopped:");
        boolean stopped = stopService(new Intent(this, AioService.class));

        killShadowsocksProcesses();
        getAppState().cancelAliveAlarm();

        getAppState().reportDisconnect();

        onVpnDisconnected(showMessage);

        Log.d("OcvpnAio", "Disconnect service " + stopped);
    }

    private void connectOnMainThread() {
        // Posts to the main looper so connectServer, which shows toasts and dialogs and touches
        // views, runs on the UI thread whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connectServer();
            }
        });
    }

    private void connectServer() {
        //when connect, stop speed test
        stopSpeedTest();
        AioApplication.scheduleRefresh();

        // Group 1 needs vipState of at least 1 and group 2 needs at least 2; group 0 and any other
        // value pass. For example, vipState 1 on a group 2 server gives 1 < 2, so the premium
        // toast and the user-type dialog appear.
        switch (selectedServer.serverGroup) {
            case 0:
                break;
            case 1:
                if (AioApplication.vipState < selectedServer.serverGroup) {
                    showToast(R.string.server_vip_info);
                    onVpnDisconnected(true);
                    UserTypeDialog.showUserTypeDialogAlways(this);
                    return;
                }
                break;
            case 2:
                if (AioApplication.vipState < selectedServer.serverGroup) {
                    showToast(R.string.server_vip_premium_info);
                    onVpnDisconnected(true);
                    UserTypeDialog.showUserTypeDialogAlways(this);
                    return;
                }
                break;
        }

        // Free users may get the user-type dialog or an interstitial ad instead of a connection.
        // Either case ends this attempt.
        if (AioApplication.vipState < 1) {
            if (UserTypeDialog.showUserTypeDialogIfNeeded(this)) {
                onVpnDisconnected(true);
                return;
            } else if (maybeShowAd()) {
                onVpnDisconnected(true);
                return;
            }

        }

        killShadowsocksProcesses();
        getAppState().cancelAliveAlarm();

        ApiRequests.sendConnLog(selectedServer.address);
        if (useVpnMode()) {
            // A running VPN session is torn down silently first. The button stays disabled until
            // the new session reports back.
            if (isVpnServiceRunning()) {
                disconnectVpn(false);
                disableConnectButton();
            }
            requestVpnPermission();
        } else {
            startService(new Intent(this, AioService.class));
        }
    }

    private void initAppData() {
        // Runs on the AsyncTask thread. onFirstRun runs only once per process, guarded by the
        // static initialized flag.
        basePath = SharedUtils.getFilesDirPath(this) + "/";
        if (!initialized) {
            this.onFirstRun();
            initialized = true;
        }
        AioApplication.instance.ensureInitialized();
    }

    private void onFirstRun() {
        // runs before prepareData, so the root server is read here for the update check
        ServerConfigManager.rootUrl = ServerConfigManager.readMetaData(this, "RootInit");
        ApkUpdateUtils.checkUpdate(this, null);
    }

    /** The server list is about to be replaced; a running speed test indexes it, so it stops. */
    public void beforeServersReload() {
        stopSpeedTest();
    }

    private void updateConnectButton() {
        if (connected) {
            connectButton.setText(R.string.disconnect);
        } else {
            connectButton.setText(R.string.connect);
        }
    }

    private void setupSortButtons() {
        // Both sort buttons share one listener instance bound to serverAdapter.
        ServerListAdapter.ServerSortClickListener sortClickListener = serverAdapter.new ServerSortClickListener();
        Button button;

        button = (Button) findViewById(R.id.sortByGroupButton);
        button.setOnClickListener(sortClickListener);
        button.setTypeface(getAppState().getTypeface());

        button = (Button) findViewById(R.id.sortByCountryButton);
        button.setOnClickListener(sortClickListener);
        button.setTypeface(getAppState().getTypeface());
    }

    public boolean isSpeedTestServiceRunning() {
        // Scans all running services (Integer.MAX_VALUE means no cap) and matches the class name
        // of SpeedTestService.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SpeedTestService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public boolean isVpnServiceRunning() {
        // Same scan as above, but it looks only for AioVpnService and ignores AioService.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public void showConnectedState() {
        showConnectionNotification(true);
    }

    public void sendStatResource(int resId, Object... args) {
        // With no extra arguments, the varargs array is empty rather than null, so String.format
        // still runs. For example, sendStatResource(R.string.conning_server_format, name) fills
        // the server name into the format string.
        if (args != null) {
            sendStatMessage(String.format(getString(resId), args));
        } else {
            sendStatMessage(getString(resId));
        }
    }

    public void showStat(String stat) {
        sendStatMessage(stat);
    }

    public void refreshServerList() {
        serverAdapter.scheduleRefresh();
    }

    public void scrollToServer(final Integer position) {
        // Can be called from any thread; the scroll is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listView = (ListView) findViewById(R.id.serverListView);
                listView.smoothScrollToPosition(position);
            }
        });
    }

    public void setSpeedTestButton(boolean to_start) {
        // The label set here is what onSpeedTestClick compares against, so it must match the
        // actual service state.
        Button btnSpeedTest = (Button) findViewById(R.id.speedTestButton);
        if (to_start) {
            btnSpeedTest.setText(R.string.speed_test);
        } else {
            btnSpeedTest.setText(R.string.stop_speed_test);
        }
    }

    /**
     * Uses notification id 212, which is also the PendingIntent request code. Tapping it reopens
     * this activity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void showCouponNotification() {
        String desc = AioApplication.singleCoupon.getDesc();

        NotificationCompat.Builder noticeBuilder = new NotificationCompat.Builder(this);
        noticeBuilder.setContentTitle(desc);
        noticeBuilder.setSmallIcon(R.drawable.money_saving72);
        noticeBuilder.setContentText(getString(R.string.coupon_title));
        noticeBuilder.setAutoCancel(false);
        noticeBuilder.setTicker(desc);


        Intent notificationIntent = new Intent(this, AioActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 212, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        noticeBuilder.setContentIntent(pendingIntent);
        NotificationManager noticeManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = noticeBuilder.build();
        // Assigning flags directly replaces any flags set by the builder, leaving only lights and
        // auto-cancel on tap.
        notice.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        noticeManager.notify(212, notice);
    }

    /**
     * Passing false shows the connecting text and true shows the connected text. It always uses
     * notification id 211, the same id cancelConnectionNotification removes, so a new call
     * replaces the old one.
     */
    public void showConnectionNotification(boolean status) {
        String statusString, serverInfo;

        if (!status) {
            statusString = getString(R.string.conning);
        } else {
            statusString = getString(R.string.connected);
        }

        serverInfo = String.format(getString(R.string.connected_server), getAppState().getServerDisplay());

        Intent notificationIntent = new Intent(this, AioActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification's disconnect action sends the "delay.stopaio.service.action" broadcast
        // to DelayedDisconnectReceiver instead of opening this activity.
        final Intent delayedIntent = new Intent(this, DelayedDisconnectReceiver.class);
        delayedIntent.setAction("delay.stopaio.service.action");

        PendingIntent delayedPendingIntent = PendingIntent.getBroadcast(this, 0, delayedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder noticeBuilder = new NotificationCompat.Builder(this);
        noticeBuilder.setContentTitle(statusString);
        noticeBuilder.setSmallIcon(R.drawable.ic_launcher);
        noticeBuilder.setContentText(serverInfo);
        noticeBuilder.setAutoCancel(false);
        noticeBuilder.setTicker(serverInfo);
        noticeBuilder.addAction(android.R.drawable.ic_delete, getString(R.string.disconnect), delayedPendingIntent);
        noticeBuilder.setContentIntent(pendingIntent);

        NotificationManager noticeManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = noticeBuilder.build();
        // FLAG_NO_CLEAR replaces the builder's flags, so the user cannot swipe the notification
        // away while connected.
        notice.flags = Notification.FLAG_NO_CLEAR;
        noticeManager.notify(211, notice);
    }

    public void updateServerAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it changes the adapter behind the ListView.
                serverAdapter.applySortMode(AioApplication.instance.getSortType());
            }
        });
    }

    public void onBuyClicked() {
        // A user who is not logged in is sent to AccountActivity with the extras that show login
        // and continue to buying.
        if (AioApplication.loggedIn) {
            Intent payIntent = new Intent(this, PayActivity.class);
            startActivity(payIntent);
        } else {
            showToast(R.string.buy_login_info);
            Intent accountIntent = new Intent(this, AccountActivity.class);
            accountIntent.putExtra(AccountActivity.autoShowLoginExtra, true);
            accountIntent.putExtra(AccountActivity.autoBuyExtra, true);
            startActivity(accountIntent);
        }
    }

    public void startCountdown(long remainTime) {
        // Only sessions whose remaining time is at most freeLimitMillis + 30,000 ms get a
        // countdown. Exactly that limit still starts one; a single millisecond more returns
        // without a timer. It ticks every 1000 ms.
        if (remainTime > ServerConfigManager.freeLimitMillis + 30 * 1000) {
            return;
        }
        countDownTimer = new ConnectTimer(remainTime, 1000);
        countDownTimer.start();
    }

    public void stopSpeedTest() {
        // Broadcasts the speed test close action and also stops SpeedTestService.
        sendBroadcast(new Intent("ocvpnaio.close.speed"));
        stopService(new Intent(this, SpeedTestService.class));
    }

    public void onVpnConnected(Service service) {
        // Marks the session connected, updates the button, notification and progress wheel, and
        // starts the countdown.
        connected = true;

        updateConnectButton();
        showConnectedState();
        enableConnectButton();

        ProgressWheelStyles.applyLargeBlue(progressWheel);
        sendStatResource(R.string.connected);

        // getStopServiceTime is compared on the SystemClock.elapsedRealtime clock. For example, a
        // stop time of 1,900,000 and a current time of 1,000,000 give 900,000 ms, and the first
        // tick shows about "15:00".
        startCountdown(getAppState().getStopServiceTime() - SystemClock.elapsedRealtime());

        // A connect to a paid group (serverGroup above 0) on a server that isCn reports false is
        // recorded through markNonCnVip.
        if (selectedServer != null && !selectedServer.isCn() && selectedServer.serverGroup > 0) {
            AioApplication.instance.markNonCnVip();
        }
    }

    public void onVpnDisconnected(boolean showMessage) {
        // Always resets the flag, cancels the countdown, re-enables the button and removes
        // notification 211. The status text and wheel are reset only when showMessage is true, so
        // disconnectVpn(false) leaves the status line alone.
        connected = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        enableConnectButton();

        updateConnectButton();
        cancelConnectionNotification();

        if (showMessage) {
            sendStatResource(R.string.rdy_conn);
            ProgressWheelStyles.applySmallBlue(progressWheel);
        }
    }

    public void showToast(final int messageResId) {
        // Posts to the main looper so it can be called from network or background callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(AioActivity.this, messageResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setServer(ShadowSocksServer server) {
        // Stores a new ShadowSocksServer built from the argument rather than the same reference.
        selectedServer = new ShadowSocksServer(server);
    }

    public void refreshMenu() {
        // optionsMenu is set only in onPrepareOptionsMenu, so this needs the options menu to have
        // been prepared at least once.
        updateMenuItems(optionsMenu);
        invalidateOptionsMenu();
    }

    public void cancelConnectionNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(211);
    }

    protected void onConnectClick() {
        // The click listener has already disabled the button, so paths that end without starting a
        // connect re-enable it. The no-server branch does this itself.
        if (!connected) {
            if (selectedServer == null) {
                showToast(R.string.select_server_first);
                enableConnectButton();
                return;
            } else if (autoConnect && !AioApplication.loggedIn) {
                openAccount(true);
            } else {
                fetchAndConnect();
            }
        } else {
            disconnectVpn(true);
        }
    }

    public boolean blockIfSpeedTesting() {
        // Returns true and shows a toast while SpeedTestService is running.
        if (isSpeedTestServiceRunning()) {
            showToast(R.string.speed_test_running);
            return true;
        }

        return false;
    }

    protected void fetchAndConnect() {
        // The connecting status and wheel are shown at once. The user expiry is then fetched only
        // if AioApplication.expireTime is not yet cached.
        sendStatResource(R.string.conning_server_format, selectedServer.displayName);
        ProgressWheelStyles.applyConnecting(progressWheel);

        if (AioApplication.expireTime != null) {
            connectOnMainThread();
            return;
        }

        ApiRequests.requestUserExpire(new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    // Expects a numeric "userExpire" field. If it is missing or unparsable, the UI
                    // is reset in the catch, and connectOnMainThread is still called afterwards.
                    long userExpire = object.getLong("userExpire");
                    AioApplication.setExpireTime(userExpire);
                } catch (Exception e) {
                    e.printStackTrace();
                    onVpnDisconnected(true);
                }

                connectOnMainThread();
            }
        }, new ResponseHandler.FailureCallback() {
            @Override
            public void onFailure() {
                // On a network failure the UI returns to ready-to-connect and no connect is
                // attempted.
                onVpnDisconnected(true);
            }
        }));
    }


    @Override
    protected void onActivityResult(int request, int result, Intent response) {
        // Only the VPN permission request is handled. Approval starts AioVpnService; refusal
        // resets the UI to ready-to-connect.
        if (request == vpnRequestCode) {
            if (result == RESULT_OK) {
                startService(new Intent(this, AioVpnService.class));
            } else {
                onVpnDisconnected(true);
            }
        }
    }

    /**
     * Moves the task to the background instead of finishing the activity
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("OcvpnAio", "AioActivity onCreate");
        // Statistics, the app singleton and the static aioActivity reference are set up before
        // super.onCreate. Permission-dependent work is left to ResumeCallback.
        createFinished = false;
        StatService.setAppChannel(this, getPackageName(), false);
        StatService.setAuthorizedState(this, false);
        StatService.setOn(this, 1);
        StatService.enableDeviceMac(this, false);
        StatService.start(this);

        AioApplication.init(getApplication());
        AioApplication.aioActivity = this;

        typeface = getAppState().getTypeface();
        AioApplication.setActionBarTypeface(this, typeface);

        super.onCreate(savedInstanceState);

        serverAdapter = new ServerListAdapter(this, R.layout.ovpn_server_item_layout);
        serverAdapter.setActivity(this);

        // The first run shows the intro and delays ads 20 minutes; later runs delay them 1 minute.
        if (AioApplication.instance.isFirstRun()) {
            openIntro();
            nextAdTime = System.currentTimeMillis() + 20 * 60 * 1000;
        } else {
            nextAdTime = System.currentTimeMillis() + 1 * 60 * 1000;
        }

        // Created on the main thread, so StatHandler updates the status view on that thread.
        messageHandler = new StatHandler(this);

        setContentView(R.layout.activity_aio);

        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        progressWheel.spin();

        ListView listView = (ListView) findViewById(R.id.serverListView);
        listView.setAdapter(serverAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(serverAdapter);

        // A rightward drag opens the account screen. The x position is recorded on
        // ACTION_DRAG_ENTERED and compared on ACTION_DRAG_ENDED. For example, entering at 100 and
        // ending at 140 gives 40 > 30, which opens it.
        listView.setOnDragListener(new View.OnDragListener() {
            float startX;

            @Override
            public boolean onDrag(View view, DragEvent event) {
                Log.d("OcvpnAio", "onDrag " + event.getAction() + " , " + event.getX());

                if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                    startX = event.getX();
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {

                    if (event.getX() - startX > 30) {
                        openAccount(false);
                    }
                }
                return false;
            }
        });

        setupSortButtons();

        Spinner speedTestSpinner = (Spinner) findViewById(R.id.speedTestSpinner);
        CharSequence[] charSequences = getResources().getTextArray(R.array.speed_test_array);
        ArrayAdapter<CharSequence> speedTestAdapter =
                new CenteredArrayAdapter(this, android.R.layout.simple_spinner_item, charSequences);

        speedTestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedTestSpinner.setAdapter(speedTestAdapter);
        // Selections in the speed test spinner go to serverAdapter.
        speedTestSpinner.setOnItemSelectedListener(serverAdapter);

        connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setTypeface(typeface);

        Button btnSpeedTest = (Button) findViewById(R.id.speedTestButton);
        btnSpeedTest.setTypeface(typeface);
        btnSpeedTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSpeedTestClick();
            }
        });

        // Recomputes connected from the running services before the button is wired, so the label
        // is right even when the process restarted with a live service.
        updateConnectedState();

        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled before handling the click so repeated taps cannot start
                // parallel connects. The connect and disconnect paths re-enable it later.
                disableConnectButton();
                onConnectClick();
            }
        });

        ImageButton btnRate = (ImageButton) findViewById(R.id.rateButton);
        btnRate.setOnClickListener(new RateDialog(this, true));

        // Cached servers are shown 100 ms later, after onCreate returns and the layout is in
        // place.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ServerConfigManager.showCachedServers(AioActivity.this);
            }
        }, 100);

        Log.d("OcvpnAio", "AioActivity onCreate finished");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.aio, menu);
        updateMenuItems(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d("OcvpnAio", "AioActivity onDestroy");
        // The speed test is stopped with the screen. The VPN connection is not touched here.
        stopSpeedTest();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only logs. The new intent is not stored, so getIntent still returns the one that created
        // the activity.
        Log.d("OcvpnAio", "AioActivity onNewIntent");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.setting_item:
                Intent intent = new Intent(this, AioSettingActivity.class);
                startActivity(intent);
                return true;
            case R.id.account_settings:
                openAccount(false);
                return true;
            case R.id.send_feedback_item:
                sendFeedbackEmail();
                return true;
            case R.id.buy_menu_item:
                onBuyClicked();
                return true;
            case R.id.share_item:
                BonusCodeDialogs.shareBonusCode(this, AioApplication.serverConfig);
                return true;
            case R.id.get_pts_menu_item:
                OfferLauncher.startTapjoyService(this);
                return true;
            case R.id.tos_item: {
                String url = AioApplication.instance.getTosUrl();
                // The link opens only when it ends with "html"; a null or other URL shows the
                // stay_tuned toast instead.
                if (url != null && url.endsWith("html")) {
                    openUrl(url);
                } else {
                    showToast(R.string.stay_tuned);
                }
                return true;
            }
            case R.id.privay_item: {
                String url = AioApplication.instance.getAopUrl();
                if (url != null && url.endsWith("html")) {
                    openUrl(url);
                } else {
                    showToast(R.string.stay_tuned);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu so refreshMenu can update its items later.
        optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        Log.d("OcvpnAio", "AioActivity onResume");
        super.onResume();

        if (!AioApplication.instance.isFirstRun()) {
            // On the first run, permission checks are skipped, so continueCreate and the server
            // fetch do not run until a later resume.
            SaltProvider.checkPermissions(this, new ResumeCallback());
        }

        // The service may have stopped while the screen was paused, so the button label is
        // resynced with the actual state.
        setSpeedTestButton(!isSpeedTestServiceRunning());
        Log.d("OcvpnAio", "AioActivity onResume finished");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("OcvpnAio", "AioActivity onStop");

        if (!AioApplication.instance.isFirstRun()) {
            // Log flushing is skipped during the first run.
            LogCenter.flushLogs(this);
        }

        super.onStop();
    }

    public void disableConnectButton() {
        connectButton.setEnabled(false);
    }

    public void enableConnectButton() {
        connectButton.setEnabled(true);
    }

    public AioApplication getAppState() {
        return AioApplication.instance;
    }

    public boolean isServiceRunning() {
        // Returns true if either AioService or AioVpnService is running, so either connection mode
        // counts as connected.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }

            if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A static nested handler with an explicit activity reference. It writes the stat text into
     * connectStats and ignores other message types.
     */
    static class StatHandler extends Handler {
        AioActivity activity;

        public StatHandler(AioActivity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message msg) {
            if (msg.what == statMessageWhat) {
                Bundle data = msg.getData();
                String stat = data.getString("stat");
                TextView statView = (TextView) activity.findViewById(R.id.connectStats);
                statView.setText(stat);
            }
        }
    }

    class ContinueCreateCallback implements SaltProvider.PermissionCallback {
        @Override
        public void onGranted() {
            continueCreate();
        }
    }

    class ResumeCallback implements SaltProvider.PermissionCallback {
        @Override
        public void onGranted() {
            // The deferred setup runs once per instance. The server data check and scheduleRefresh
            // run 100 ms later on every granted resume, and prepareData is called only while
            // serverFetched is false.
            if (!createFinished) {
                new ContinueCreateCallback().onGranted();
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!serverFetched) {
                        ServerConfigManager.prepareData(AioActivity.this);
                    }
                    AioApplication.scheduleRefresh();
                }
            }, 100);
        }
    }

    class AdEventListener extends com.google.android.gms.ads.AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    }

    /**
     * Shows the remaining session time as mm:ss in the status line once per second.
     */
    class ConnectTimer extends CountDownTimer {
        public ConnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            this.cancel();
        }

        @Override
        public void onTick(long millisRemaining) {
            // For example, 125,000 ms gives 125000 / 60000 = 2 minutes and (125000 % 60000) / 1000
            // = 5 seconds, which prints "02:05".
            long minutes = millisRemaining / minuteMillis;
            long seconds = (millisRemaining % minuteMillis) / 1000;
            String format = String.format("%02d:%02d", minutes, seconds);
            showStat(format);
        }
    }
}
