package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class ConnectTest extends AppTestBase {

    static String record(String kind) throws Exception {
        File f = new File("stubs/device/" + kind + "/record.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    static AioActivity mainWithServers() throws Exception {
        pastFirstRun();
        // the user-type dialog was shown a moment ago, so this connect goes on
        context().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("last_user_type", System.currentTimeMillis()).commit();
        AioActivity activity = launchMain().get();
        waitFor("servers", () -> activity.serverAdapter.getCount() == 4);
        return activity;
    }

    static void select(AioActivity activity, String country) {
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            if (activity.serverAdapter.getItem(i).country.equals(country)) {
                ((ListView) activity.findViewById(R.id.serverListView)).performItemClick(null, i, i);
            }
        }
    }

    /** Does what the system does with the pending broadcast of a notification action or an alarm. */
    void deliver(android.app.PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals(DelayedDisconnectReceiver.class.getName(), intent.getComponent().getClassName());
        new DelayedDisconnectReceiver().onReceive(context(), intent);
    }

    NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void rootedDeviceConnectsThroughIptablesAndDisconnectsFromTheButton() throws Exception {
        AioActivity activity = mainWithServers();
        ServiceController<AioService> service = connectRooted(activity, "us");
        assertEquals(activity.getString(R.string.disconnect), ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
        assertNotNull(shadowOf(notifications()).getNotification(211));
        String commands = record("rooted");
        assertTrue(commands, commands.contains("iptables -t nat -A OUTPUT -p tcp -d 127.0.0.2 -j RETURN"));
        assertTrue(commands, commands.contains("ss-local -b 127.0.0.1 -s '127.0.0.2' -p \"8388\" -l \"1080\" -k '"));
        assertTrue(commands, commands.contains("-m 'aes-256-cfb'"));
        assertTrue(commands, commands.contains("redsocks -p"));
        assertTrue(commands, commands.contains("ndc resolver flushdefaultif"));

        activity.findViewById(R.id.connectButton).performClick();
        service.destroy();
        waitFor("disconnect report", () -> requested("/ocvpnaiomaster/disconnectroot"));
        assertNull(shadowOf(notifications()).getNotification(211));
        assertTrue(record("rooted").contains("killall -9 libss-local.so"));
    }

    /** Connects to the server of that country on a rooted device, which uses AioService. */
    static ServiceController<AioService> connectRooted(AioActivity activity, String country) throws Exception {
        select(activity, country);
        activity.findViewById(R.id.connectButton).performClick();
        waitFor("connect request", () -> shadowOf(activity).peekNextStartedService() != null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AioService.class.getName(), started.getComponent().getClassName());
        ServiceController<AioService> service = Robolectric.buildService(AioService.class, started).create().startCommand(0, 1);
        waitFor("connected", () -> AioActivity.connected);
        return service;
    }

    /** Connects to the US server on a device without root, through the VPN permission. */
    static ServiceController<AioVpnService> connectWithoutRoot(AioActivity activity) throws Exception {
        useDevice("plain");
        ShadowVpnBuilder.reset();
        select(activity, "us");
        activity.findViewById(R.id.connectButton).performClick();
        waitFor("VPN permission request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AioVpnService.class.getName(), started.getComponent().getClassName());
        ServiceController<AioVpnService> service = Robolectric.buildService(AioVpnService.class, started).create().startCommand(0, 1);
        waitFor("connected", () -> AioActivity.connected);
        return service;
    }

    /** Waits for tun2socks, which AioVpnService starts once the VPN builder is done. */
    static void waitForTun2socks() throws InterruptedException {
        waitFor("tun2socks", () -> {
            try {
                return record("plain").contains("--netif-ipaddr");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A few seconds on, the session's countdown has not overwritten the ready message. */
    static void staysReady(AioActivity activity) {
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.rdy_conn), ((android.widget.TextView) activity.findViewById(R.id.connectStats)).getText().toString());
        assertEquals(activity.getString(R.string.connect), ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
    }

    @Test
    public void deviceWithoutRootConnectsThroughTheVpnAndTheNotificationDisconnects() throws Exception {
        AioActivity activity = mainWithServers();
        ServiceController<AioVpnService> service = connectWithoutRoot(activity);
        waitForTun2socks();
        assertEquals("10.100.0.1/30", ShadowVpnBuilder.address);
        assertTrue(ShadowVpnBuilder.routes.contains("1.1.1.1/32"));
        assertTrue(ShadowVpnBuilder.routes.contains("126.0.0.0/8") && !ShadowVpnBuilder.routes.contains("10.0.0.0/8"));
        String commands = record("plain");
        assertTrue(commands, commands.contains("libss-local.so' '-u' '-b' '127.0.0.1' '-s' '127.0.0.2' '-p' '8388'"));
        assertTrue(commands, commands.contains("'--acl' '" + context().getFilesDir().getAbsolutePath() + "/bypass-lan.acl.txt'"));
        assertTrue(commands, commands.contains("liboverture.so' '-c'"));
        assertTrue(new String(Files.readAllBytes(new File(context().getFilesDir(), "bypass-lan.acl.txt").toPath())).contains("127.0.0.2/32"));

        android.app.Notification notice = shadowOf(notifications()).getNotification(211);
        deliver(notice.actions[0].actionIntent);
        service.destroy();
        waitFor("disconnected", () -> !AioActivity.connected && requested("/ocvpnaiomaster/disconnectroot"));
        assertNull(shadowOf(notifications()).getNotification(211));
        staysReady(activity);
    }

    @Test
    public void freeSessionEndsWithTheAlarm() throws Exception {
        AioActivity activity = mainWithServers();
        ServiceController<AioService> service = connectRooted(activity, "cn");
        assertTrue(requested("/ocvpnaio/conn"));

        android.app.AlarmManager alarms = (android.app.AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(600 * 1000, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime(), 2000);
        waitFor("free session countdown", () -> ((android.widget.TextView) activity.findViewById(R.id.connectStats))
                .getText().toString().matches("\\d\\d:\\d\\d"));
        deliver(alarm.operation);
        service.destroy();
        waitFor("disconnected", () -> !AioActivity.connected && requested("/ocvpnaio/disconnect"));
        staysReady(activity);
    }

    @Test
    public void payingUserSessionIsKeptAlive() throws Exception {
        AioActivity activity = mainWithServers();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        AccountTest.fill(account, R.id.registerButton, "kim@mail.example", "pw", "pw");
        waitFor("registered", () -> AioApplication.loggedIn);
        UserBonusUtils.useBonus(account);
        waitFor("paying user", () -> AioApplication.vipState == 1);

        connectRooted(activity, "us");
        android.app.AlarmManager alarms = (android.app.AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        waitFor("keep-alive alarm", () -> alive(alarms) != null);
        Intent signal = shadowOf(alive(alarms).operation).getSavedIntent();
        assertEquals("127.0.0.2", signal.getStringExtra("address"));
        new SendAliveSignalReceiver().onReceive(context(), signal);
        waitFor("alive log", () -> requested("/ocvpnaiomaster/alivelog"));
        // a CN seed is told itself
        new SendAliveSignalReceiver().onReceive(context(), new Intent(signal).putExtra("address", "127.0.0.4"));
        waitFor("alive signal to the seed", () -> requested("/ocvpnaio/alive"));
        // the next signal is due after the config's alive rate: (600 s - 120 s) / 2
        assertEquals(240 * 1000, alive(alarms).triggerAtTime - android.os.SystemClock.elapsedRealtime(), 2000);
    }

    static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alive(android.app.AlarmManager alarms) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (a.operation != null && "alive.signal.action".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void replyWithoutAPasswordCannotConnect() throws Exception {
        useDevice("plain");
        AioActivity activity = mainWithServers();
        activity.setServer(new ShadowSocksServer("127.0.0.9", "us", "seattle", "127.0.0.9", 0, "Gone", true, -1, -1, -1, 0, "gone"));
        activity.findViewById(R.id.connectButton).performClick();
        waitFor("VPN permission request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        Robolectric.buildService(AioVpnService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        waitFor("refusal", () -> activity.getString(R.string.cant_conn).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(!AioActivity.connected && activity.findViewById(R.id.connectButton).isEnabled());
        waitFor("ready again", () -> activity.getString(R.string.rdy_conn).contentEquals(((android.widget.TextView) activity.findViewById(R.id.connectStats)).getText()));
    }

    @Test
    public void noTunnelFromTheDeviceEndsTheConnect() throws Exception {
        useDevice("plain");
        AioActivity activity = mainWithServers();
        ShadowVpnBuilder.reset();
        ShadowVpnBuilder.refused = true;
        select(activity, "us");
        activity.findViewById(R.id.connectButton).performClick();
        waitFor("VPN permission request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        AioVpnService service = Robolectric.buildService(AioVpnService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor("ready again", () -> ShadowVpnBuilder.address != null
                && activity.getString(R.string.rdy_conn).contentEquals(((android.widget.TextView) activity.findViewById(R.id.connectStats)).getText()));
        staysReady(activity);
        assertTrue(shadowOf(service).isStoppedBySelf() && !AioActivity.connected && !record("plain").contains("--netif-ipaddr"));
    }

    @Test
    public void stickyRestartAfterTheProcessDiedStopsTheVpnService() {
        // the system starts the service again with no screen and no server chosen
        ServiceController<AioVpnService> service = Robolectric.buildService(AioVpnService.class).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void vipServerRefusesAFreeUser() throws Exception {
        AioActivity activity = mainWithServers();
        select(activity, "jp");
        activity.findViewById(R.id.connectButton).performClick();
        waitFor("refusal", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.server_vip_info), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void noServerSelectedAsksForOne() throws Exception {
        AioActivity activity = mainWithServers();
        activity.findViewById(R.id.connectButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.select_server_first), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.connectButton).isEnabled());
    }
}
