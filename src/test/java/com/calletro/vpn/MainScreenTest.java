package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startFillsSortsSelectsAndCachesTheServerList() throws Exception {
        pastFirstRun();
        ActivityController<AioActivity> first = launchMain();
        AioActivity activity = first.get();
        waitFor("servers", () -> activity.serverAdapter.getCount() == 4);
        assertTrue(requested("/ocvpnaiomaster/portal"));

        activity.findViewById(R.id.sortByCountryButton).performClick();
        assertEquals("cn", activity.serverAdapter.getItem(0).country);
        assertEquals("Japan - Tokyo", activity.serverAdapter.getItem(1).displayName);

        android.widget.Spinner spinner = activity.findViewById(R.id.speedTestSpinner);
        spinner.setSelection(1);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(3, AioApplication.instance.getSortType());
        // rates a fraction of a percent apart still put the steadier server first
        for (ShadowSocksServer s : ServerConfigManager.servers) {
            s.reachRatePercentage = s.country.equals("us") ? 99.9f : 99.5f;
            s.ping = s.country.equals("us") ? 50 : 10;
        }
        spinner.setSelection(2);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("us", activity.serverAdapter.getItem(0).country);
        activity.findViewById(R.id.sortByCountryButton).performClick();

        ListView list = activity.findViewById(R.id.serverListView);
        list.performItemClick(null, 2, 2);
        assertEquals("sg", AioActivity.selectedServer.country);
        first.pause().stop().destroy();

        // the next start shows the saved list, in the saved order, before any server answers
        ServerConfigManager.servers.clear();
        server.log.clear();
        AioActivity second = Robolectric.buildActivity(AioActivity.class).create().start().get();
        shadowOf(second.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(4, second.serverAdapter.getCount());
        assertEquals("cn", second.serverAdapter.getItem(0).country);
        assertFalse(requested("/ocvpnaiomaster/config"));
    }

    @Test
    public void unreachablePortalFallsBackToTheCachedOne() throws Exception {
        pastFirstRun();
        AioApplication.init((android.app.Application) context());
        AioApplication.instance.savePortalCache("http://127.0.0.1:18080/ocvpnaiomaster");
        ApplicationInfo info = context().getPackageManager().getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
        info.metaData.putString("RootInit", "http://127.0.0.1:9/ocvpnaiomaster");

        AioActivity activity = launchMain().get();
        waitFor("servers through plan B", () -> activity.serverAdapter.getCount() == 4);
        assertEquals("http://127.0.0.1:18080/ocvpnaiomaster", ServerConfigManager.rootUrl);
    }

    @Test
    public void firstStartShowsTheIntroOnce() throws Exception {
        AioActivity main = launchMain().get();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(requested("/ocvpnaiomaster/portal"));

        ActivityController<IntroActivity> introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup();
        assertNotNull(((android.widget.ImageView) introScreen.get().findViewById(R.id.appIntroIcon)).getBackground());
        introScreen.get().findViewById(R.id.startNowButton).performClick();
        introScreen.pause();
        assertFalse(AioApplication.instance.isFirstRun());
    }

    @Test
    public void termsOpenTheConfiguredPageAndPrivacyWaits() throws Exception {
        pastFirstRun();
        AioActivity activity = launchMain().get();
        waitFor("remote config", () -> AioApplication.instance.getTosUrl() != null);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.tos_item));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/tos.html", page.getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.privay_item));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.stay_tuned), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
