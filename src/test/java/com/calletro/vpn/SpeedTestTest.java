package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SpeedTestTest extends AppTestBase {
    ServiceController<SpeedTestService> service;

    /** Stops a run that is still going, so that none of it reaches the next test. */
    @org.junit.After
    public void stopService() throws Exception {
        if (service != null) {
            service.destroy();
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        }
    }

    AioActivity mainWithServers() throws Exception {
        pastFirstRun();
        AioActivity activity = launchMain().get();
        waitFor("servers", () -> activity.serverAdapter.getCount() == 4 && activity.serverFetched);
        return activity;
    }

    ServiceController<SpeedTestService> start(AioActivity activity) {
        activity.findViewById(R.id.speedTestButton).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(SpeedTestService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SpeedTestService.class, started).create().startCommand(0, 1);
        return service;
    }

    void measuresEveryServer(boolean antiObstruction) throws Exception {
        AioActivity activity = mainWithServers();
        AioApplication.instance.setAntiObstruction(antiObstruction);
        start(activity);
        Button button = activity.findViewById(R.id.speedTestButton);
        waitFor("all servers measured", () -> button.getText().toString().equals(activity.getString(R.string.speed_test)));
        for (ShadowSocksServer s : ServerConfigManager.servers) {
            assertTrue(s + " speed " + s.speed, s.speed > 0);
            assertTrue(s + " ping " + s.ping, s.ping >= 0 && s.ping < 999);
            assertEquals(100f, s.reachRatePercentage, 0.01f);
        }
        TextView speed = activity.serverAdapter.getView(0, null, activity.findViewById(R.id.serverListView)).findViewById(R.id.speedValue);
        assertEquals(ServerConfigManager.servers.get(0).speed + " KB/s", speed.getText().toString());
        assertTrue(AioApplication.instance.getCurrentServer().contains("\"speed\":" + ServerConfigManager.servers.get(0).speed));
    }

    @Test
    public void antiObstructionTesterMeasuresEveryServer() throws Exception {
        measuresEveryServer(true);
    }

    @Test
    public void httpTesterMeasuresEveryServer() throws Exception {
        measuresEveryServer(false);
    }

    @Test
    public void stopEndsARunMidway() throws Exception {
        AioActivity activity = mainWithServers();
        start(activity);
        activity.findViewById(R.id.speedTestButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(service.get().stopRequested);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void waitsForTheServerList() throws Exception {
        pastFirstRun();
        AioActivity activity = Robolectric.buildActivity(AioActivity.class).create().start().get();
        activity.findViewById(R.id.speedTestButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wait_server_fetch), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
