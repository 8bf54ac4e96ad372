package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PointsAndBonusTest extends AppTestBase {

    static AccountActivity registered(String name) throws Exception {
        AccountActivity activity = AccountTest.account();
        AccountTest.fill(activity, R.id.registerButton, name, "pw", "pw");
        waitFor("registered", () -> AioApplication.loggedIn && AioApplication.serverConfig != null && AioApplication.pingResult == 150);
        return activity;
    }

    /** The dialog the last click showed, once its show listeners have run. */
    static AlertDialog latestDialog(android.app.Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(activity.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void exchangeSpendsPointsOnTheCheckedPlanThenBonusDaysAreAccepted() throws Exception {
        AccountActivity activity = registered("eve@mail.example");
        long before = AioApplication.expireTime;
        activity.findViewById(R.id.exchangePtsBtn).performClick();
        AlertDialog exchange = latestDialog(activity);
        RadioGroup plans = exchange.findViewById(R.id.exchangePlanGroup);
        assertEquals(2, plans.getChildCount());
        assertTrue(plans.getChildAt(0).isEnabled());
        assertFalse("250 points is more than 150", plans.getChildAt(1).isEnabled());
        ((RadioButton) plans.getChildAt(0)).setChecked(true);
        exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("exchange", () -> AioApplication.pingResult == 50);
        assertTrue(requested("/ocvpnaiomaster/exchange") && server.log.stream().anyMatch(l -> l.contains("exchangeType=1")));
        assertEquals(before + 7 * DAY, AioApplication.expireTime, 60000);
        assertEquals("50", ((TextView) activity.findViewById(R.id.ptsNumText)).getText().toString());

        waitFor("bonus days offer", () -> bonusOffer() != null);
        AlertDialog bonus = bonusOffer();
        assertEquals(activity.getString(R.string.user_bonus_content, 3), ((TextView) bonus.findViewById(R.id.userBonusValue)).getText().toString());
        long afterExchange = AioApplication.expireTime;
        bonus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("bonus days used", () -> AioApplication.expireTime > afterExchange);
        assertEquals(afterExchange + 3 * DAY, AioApplication.expireTime, 60000);
    }

    @Test
    public void exchangeSendsTheSecondPlanOnceThePointsAffordIt() throws Exception {
        AccountActivity activity = registered("hal@mail.example");
        activity.findViewById(R.id.exchangePtsBtn).performClick();
        AlertDialog exchange = latestDialog(activity);
        assertFalse(((RadioGroup) exchange.findViewById(R.id.exchangePlanGroup)).getChildAt(1).isEnabled());
        exchange.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        server.points.put(AioApplication.instance.getDeviceId(), 300);
        ApiRequests.fetchPoints(AioApplication.instance.getDeviceId());
        waitFor("points", () -> AioApplication.pingResult == 300);
        // other views took generated ids meanwhile: the plans' ids start at an even number
        if (android.view.View.generateViewId() % 2 == 0) {
            android.view.View.generateViewId();
        }
        activity.findViewById(R.id.exchangePtsBtn).performClick();
        exchange = latestDialog(activity);
        RadioGroup plans = exchange.findViewById(R.id.exchangePlanGroup);
        assertTrue("300 points afford the second plan", plans.getChildAt(1).isEnabled());
        ((RadioButton) plans.getChildAt(1)).setChecked(true);
        exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("exchange", () -> AioApplication.pingResult == 50);
        assertTrue(server.log.stream().anyMatch(l -> l.contains("/exchange") && l.contains("exchangeType=2")));
    }

    static AlertDialog bonusOffer() {
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.userBonusValue) != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static final long DAY = 24L * 3600 * 1000;

    @Test
    public void bonusCodeIsCopiedAndShared() throws Exception {
        AccountActivity activity = registered("fay@mail.example");
        String code = AioApplication.serverConfig;
        assertEquals(code, ((TextView) activity.findViewById(R.id.bonusCodeValue)).getText().toString());

        activity.findViewById(R.id.copyBonusCodeBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog share = latestDialog(activity);
        share.findViewById(R.id.shareDirectlyButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get Archie VPN with my code " + code, sent.getStringExtra(Intent.EXTRA_TEXT));
        waitFor("share log", () -> requested("/ocvpnaiomaster/logshare"));

        activity.findViewById(R.id.bonusCodeInfoBtn).performClick();
        AlertDialog promo = latestDialog(activity);
        assertEquals(code, ((TextView) promo.findViewById(R.id.bonusCodeValue)).getText().toString());
    }

    @Test
    public void freePointsOpenTheOfferWallForThisDevice() throws Exception {
        AccountActivity activity = registered("gil@mail.example");
        activity.findViewById(R.id.getPtsButton).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TapjoyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TapjoyService.class, started).create().startCommand(0, 1);
        assertEquals(AioApplication.instance.getDeviceId(), TapjoyConnect.getTapjoyConnectInstance().getUserID());
        assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getOffersShown());
    }

    @Test
    public void couponAndAnnouncementFollowTheirRules() throws Exception {
        // installed a day ago, so the announcement's install-day window holds
        context().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putLong("first_1", System.currentTimeMillis() - 24L * 3600 * 1000).commit();
        AioActivity activity = launchMain().get();
        waitFor("coupon", () -> AioApplication.singleCoupon != null);
        waitFor("announcement", () -> ShadowAlertDialog.getShownDialogs().size() >= 2);
        AlertDialog coupon = null;
        AlertDialog announcement = null;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) d).getMessage();
            coupon = "20% off every plan".contentEquals(message) ? (AlertDialog) d : coupon;
            announcement = "Please rate us in the store".contentEquals(message) ? (AlertDialog) d : announcement;
        }
        assertNotNull(coupon);
        announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("market://details?id=" + context().getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.rateButton).performClick();
        assertEquals("market://details?id=" + context().getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("coupon notification", () -> shadowOf(notifications).getNotification(212) != null);

        // the same announcement stays away for its duration
        Announcement again = new com.google.gson.Gson().fromJson(
                new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/announcement.json"))), Announcement.class);
        assertFalse(AioApplication.instance.shouldShowAnnouncement(again));
    }
}
