package com.calletro.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server once, clears the app's process-wide state before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StandInServer server;

    @Before
    public void startApp() throws Exception {
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = new StandInServer(new File("stubs/server/data"));
                try {
                    server.start(18080, 80);
                } catch (java.net.BindException e) {
                    // the README's stand-in server is running already: use that one
                }
            }
        }
        server.log.clear();
        server.users.clear();
        server.points.clear();
        if (System.getenv("SHOW_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        newProcess();
        useDevice("rooted");
    }

    /** Clears what a new process of the app would not have. */
    static void newProcess() {
        AioApplication.instance = null;
        AioApplication.aioActivity = null;
        AioApplication.accountActivity = null;
        AioApplication.payActivity = null;
        AioApplication.loggedIn = false;
        AioApplication.accountName = null;
        AioApplication.accountPassword = null;
        AioApplication.expireTime = null;
        AioApplication.vipState = 0;
        AioApplication.pingResult = 0;
        AioApplication.serverConfig = null;
        AioApplication.singleCoupon = null;
        AioApplication.typeface = null;
        AioActivity.initialized = false;
        AioActivity.connected = false;
        AioActivity.selectedServer = null;
        ServerConfigManager.initialized = false;
        ServerConfigManager.servers = new ArrayList<>();
        ServerConfigManager.serverCache.clear();
        PayActivity.payItems = null;
    }

    static void useDevice(String kind) {
        System.setProperty("device.bin", new File("stubs/device/" + kind).getAbsolutePath());
        new File("stubs/device/" + kind + "/record.log").delete();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Marks the intro as seen, as leaving IntroActivity does. */
    static void pastFirstRun() {
        context().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("first_1", 1L).commit();
    }

    static ActivityController<AioActivity> launchMain() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(AioActivity.class, launcher).setup();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static boolean requested(String path) {
        synchronized (server.log) {
            return server.log.stream().anyMatch(line -> line.contains(" " + path + " "));
        }
    }
}
