package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;

@Config(shadows = ShadowVpnBuilder.class)
public class SettingsTest extends AppTestBase {

    static AioSettingActivity.PrefFragment settings() {
        AioSettingActivity activity = Robolectric.buildActivity(AioSettingActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return (AioSettingActivity.PrefFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What a user's change of the preference does. */
    static void change(AioSettingActivity.PrefFragment prefs, String key, Object value) {
        Preference pref = prefs.findPreference(key);
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    @Test
    public void preferencesAreKeptAcrossARestart() throws Exception {
        pastFirstRun();
        AioApplication.init((Application) context());
        AioSettingActivity.PrefFragment prefs = settings();
        change(prefs, "speed_test_accu", "2");
        change(prefs, "speed_test_threads_num", "3");
        change(prefs, "speed_test_bypass_isp", true);
        change(prefs, "speed_test_anti_obstruction", false);
        assertEquals(8, SpeedTestService.pingSendCount);
        assertEquals(3, SpeedTestService.speedConnections);

        AioApplication.instance = null;
        AioApplication.init((Application) context());
        prefs = settings();
        assertEquals("2", ((ListPreference) prefs.findPreference("speed_test_accu")).getValue());
        assertEquals("3", ((ListPreference) prefs.findPreference("speed_test_threads_num")).getValue());
        assertTrue(((CheckBoxPreference) prefs.findPreference("speed_test_bypass_isp")).isChecked());
        assertFalse(((CheckBoxPreference) prefs.findPreference("speed_test_anti_obstruction")).isChecked());
    }

    @Test
    public void whitelistOfTwoAppsIsSavedFoundBySearchAndAppliedToTheVpn() throws Exception {
        install("org.example.mail", "Mail Reader");
        install("org.example.maps", "City Maps");
        AioActivity main = ConnectTest.mainWithServers();
        AioSettingActivity.PrefFragment prefs = settings();
        Preference proxy = prefs.findPreference("proxy_settings");
        proxy.getOnPreferenceClickListener().onPreferenceClick(proxy);
        shadowOf(prefs.getActivity().getMainLooper()).idle();
        AioSettingActivity.PrefFragment.ProxySettingsDialog dialog =
                (AioSettingActivity.PrefFragment.ProxySettingsDialog) prefs.getFragmentManager().findFragmentByTag("dialog");
        dialog.rootView.findViewById(R.id.enable_app_whitelist).performClick();
        for (String pkg : new String[]{"org.example.mail", "org.example.maps"}) {
            int position = positionOf(dialog, pkg);
            dialog.appList.scrollToPosition(position);
            dialog.appList.measure(0, 0);
            dialog.appList.layout(0, 0, 480, 4000);
            dialog.appList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.app_item_wrap).performClick();
        }

        ((EditText) dialog.rootView.findViewById(R.id.app_search_text)).setText("city");
        Thread.sleep(1200);
        shadowOf(prefs.getActivity().getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(1, dialog.adapter.getItemCount());
        assertEquals("org.example.maps", dialog.adapter.appList.apps.get(0).info.packageName);

        dialog.dismiss();
        shadowOf(prefs.getActivity().getMainLooper()).idle();
        Settings2 saved = AioApplication.instance.loadObject(Settings2.class);
        assertTrue(saved.vpnAutoStart && saved.notificationsEnabled);
        assertEquals(2, saved.allowedPackages.size());

        ConnectTest.connectWithoutRoot(main);
        ConnectTest.waitForTun2socks();
        assertEquals(2, ShadowVpnBuilder.allowed.size());
        assertTrue(ShadowVpnBuilder.allowed.contains("org.example.mail") && ShadowVpnBuilder.allowed.contains("org.example.maps"));
    }

    @Test
    public void proxyDialogComesBackWhenTheScreenTurns() throws Exception {
        install("org.example.mail", "Mail Reader");
        AioApplication.init((Application) context());
        org.robolectric.android.controller.ActivityController<AioSettingActivity> screen =
                Robolectric.buildActivity(AioSettingActivity.class).setup();
        shadowOf(screen.get().getMainLooper()).idle();
        Preference proxy = ((AioSettingActivity.PrefFragment) screen.get().getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("proxy_settings");
        proxy.getOnPreferenceClickListener().onPreferenceClick(proxy);
        shadowOf(screen.get().getMainLooper()).idle();

        screen.recreate();
        shadowOf(screen.get().getMainLooper()).idle();
        AioSettingActivity.PrefFragment.ProxySettingsDialog dialog =
                (AioSettingActivity.PrefFragment.ProxySettingsDialog) screen.get().getFragmentManager().findFragmentByTag("dialog");
        positionOf(dialog, "org.example.mail");
    }

    static int positionOf(AioSettingActivity.PrefFragment.ProxySettingsDialog dialog, String pkg) {
        for (int i = 0; i < dialog.adapter.appList.apps.size(); i++) {
            if (dialog.adapter.appList.apps.get(i).info.packageName.equals(pkg)) {
                return i;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    public void aboutShowsTheVersionAndQuickTapsShowTheDumpOnce() throws Exception {
        AioActivity main = ConnectTest.mainWithServers();
        AioSettingActivity.PrefFragment prefs = settings();
        Preference about = prefs.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.about_main);
        assertEquals(1, rows.getChildCount());
        for (int i = 0; i < 10; i++) {
            rows.performClick();
        }
        int shown = rows.getChildCount();
        assertTrue(shown > 10);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            text.append(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.key)).getText()).append(' ');
        }
        assertTrue(text.toString(), text.toString().contains("rootUrl"));
        for (int i = 0; i < 5; i++) {
            rows.performClick();
        }
        assertEquals(shown, rows.getChildCount());
    }

    @Test
    public void feedbackWritesTheReportFile() throws Exception {
        AioActivity main = ConnectTest.mainWithServers();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.send_feedback_item));
        File report = new File(context().getFilesDir(), "mail.txt");
        String text = new String(Files.readAllBytes(report.toPath()));
        assertTrue(text, text.contains("version: 222 1.6.22") && text.contains("did: " + AioApplication.instance.getDeviceId()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(report.toString()));
    }

    @Test
    public void updateWithAWrongSignatureIsDeleted() throws Exception {
        ConnectTest.mainWithServers();
        waitFor("update downloaded", () -> requested("/ocvpnaiomaster/update.apk"));
        File dir = new File(context().getFilesDir(), "ocvpnaio/update");
        waitFor("download checked", () -> new File(dir, context().getPackageName() + ".version").exists() == false
                && !new File(dir, context().getPackageName() + ".apk").exists());
        assertTrue(requested("/ocvpnaiomaster/checkupdate"));
    }

    @Test
    public void logsAreSentWithTheSpeakCommandWhenTheScreenStops() throws Exception {
        try (DatagramSocket speak = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            // the speak target is a setting that the app stores; here it points at this machine
            StatService2.state.loaded = true;
            android.content.SharedPreferences stat = context().getSharedPreferences("stat", android.content.Context.MODE_PRIVATE);
            stat.edit().putString("speakH", Scrambler.scrambleText("127.0.0.1"))
                    .putString("speakP", Scrambler.scrambleText("" + speak.getLocalPort())).commit();
            pastFirstRun();
            org.robolectric.android.controller.ActivityController<AioActivity> main = launchMain();
            speak.setSoTimeout(10000);
            LogCenter.addStepLog("connect", 1, "127.0.0.2", "start", "");
            main.pause().stop();
            String cmd = "";
            while (!cmd.contains("\"cmd\":\"connect\"")) {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                speak.receive(packet);
                cmd = ScrambleDecoder.decode(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            }
            assertTrue(cmd, cmd.contains("STEP") && cmd.contains("127.0.0.2"));
        } finally {
            StatService2.state.loaded = false;
        }
    }
}
