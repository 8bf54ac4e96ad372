package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {
    static final String PAY_PACKAGE = "com.calletro.ocvpnaio.allpay.archie";

    /** The pay package, as the device would have it installed, answering the pay screens' actions. */
    static void installPayScreens() {
        String[][] screens = {{"googlewallet", "GoogleWalletActivity"}, {"paypal", "PaypalActivity"},
                {"pingpppay", "PingppActivity"}, {"wapspay", "WapsActivity"}, {"fortumo", "FortumoActivity"}};
        for (String[] screen : screens) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = PAY_PACKAGE;
            info.activityInfo.name = "com.calletro.vpn." + screen[1];
            shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                    new Intent("com.calletro.ocvpnaio.pay." + screen[0]).setPackage(PAY_PACKAGE), info);
        }
    }

    static PayActivity payScreen() throws Exception {
        PointsAndBonusTest.registered("ivy@mail.example");
        AioApplication.aioActivity.onOptionsItemSelected(new RoboMenuItem(R.id.buy_menu_item));
        Intent open = shadowOf(AioApplication.aioActivity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), open.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, open).setup().get();
        waitFor("pay items", () -> PayActivity.payItems != null && pay.itemHolders.get(0).sku != null);
        return pay;
    }

    /** Picks the pay type and confirms; returns the intent PayActivity hands to the pay screen. */
    static Intent pay(PayActivity pay, int payType) throws Exception {
        ViewGroup types = pay.findViewById(R.id.payTypeWrap);
        for (int i = 0; i < types.getChildCount(); i++) {
            if (Integer.valueOf(payType).equals(types.getChildAt(i).getTag())) {
                types.getChildAt(i).performClick();
            }
        }
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] screen = new Intent[1];
        waitFor("pay screen", () -> {
            Intent next = shadowOf(pay).getNextStartedActivity();
            if (next != null && String.valueOf(next.getAction()).startsWith("com.calletro.ocvpnaio.pay.")) {
                screen[0] = next;
            }
            return screen[0] != null;
        });
        return screen[0];
    }

    @Test
    public void payItemsShowDiscountedPricesAndEachPayScreenEndsUnpaid() throws Exception {
        installPayScreens();
        PayActivity pay = payScreen();
        PayActivity.PayItemHolder month = pay.itemHolders.get(0);
        assertEquals("vip_all_1_month", month.sku);
        assertTrue(month.price.getText().toString(), month.price.getText().toString().endsWith("$4.0"));
        assertEquals("$5.0", month.priceOrg.getText().toString());

        Intent wallet = pay(pay, 0);
        assertEquals("com.calletro.ocvpnaio.pay.googlewallet", wallet.getAction());
        assertEquals("vip_all_12_month", IntentArgs.getPayItem(wallet).sku);
        assertEquals("ivy@mail.example", IntentArgs.getUserName(wallet));
        assertNotNull(IntentArgs.getPayload(wallet));
        GoogleWalletActivity walletScreen = Robolectric.buildActivity(GoogleWalletActivity.class, wallet).setup().get();
        shadowOf(walletScreen.getMainLooper()).idle();
        Button buy = walletScreen.findViewById(R.id.buyLayoutParent).findViewById(R.id.buyItemButton);
        assertEquals("n/a", buy.getText().toString());
        buy.performClick();
        waitFor("purchase token", () -> server.log.stream().filter(l -> l.contains("/payload")).count() == 2);

        Intent paypal = pay(pay, 1);
        Activity paypalScreen = Robolectric.buildActivity(PaypalActivity.class, paypal).setup().get();
        waitFor("PayPal answer", () -> String.format(pay.getString(R.string.pay_error), "PP-035").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(paypalScreen.isFinishing());

        assertTrue(requested("/ocvpnaiomaster/braintree/receivenonce"));

        Intent alipay = pay(pay, 2);
        Activity pingpp = Robolectric.buildActivity(PingppActivity.class, alipay).setup().get();
        Intent[] charge = new Intent[1];
        waitFor("charge", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(pingpp).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().endsWith("PaymentActivity")) {
                charge[0] = next.intent;
            }
            return charge[0] != null;
        });
        assertTrue(server.log.stream().anyMatch(l -> l.contains("/pingppcharge") && l.contains("channel=alipay")));
        Intent paymentScreen = charge[0];
        Activity payment = Robolectric.buildActivity(com.pingplusplus.android.PaymentActivity.class, paymentScreen).setup().get();
        shadowOf(pingpp).receiveResult(paymentScreen, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals("fail", shadowOf(payment).getResultIntent().getStringExtra("pay_result"));
        assertTrue(pingpp.isFinishing());

        Intent waps = pay(pay, 7);
        Robolectric.buildActivity(WapsActivity.class, waps).setup();
        assertEquals(pay.getString(R.string.pay_deprecated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePayPackageTheInstallDialogOffersTheStore() throws Exception {
        PayActivity pay = payScreen();
        ViewGroup types = pay.findViewById(R.id.payTypeWrap);
        types.getChildAt(0).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("install dialog", () -> pay.getString(R.string.payment_install_msg).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(pay.getMainLooper()).idle();
        assertEquals("market://details?id=" + PAY_PACKAGE, shadowOf(pay).getNextStartedActivity().getDataString());
    }

    @Test
    public void pendingPaypalPaymentsAreSentAgainAndStayPendingWhileUnpaid() throws Exception {
        AccountTest.account();
        AioApplication.instance.savePrefString("pending_payments",
                "[{\"paymentId\":\"PAY-1\",\"currency\":\"USD\",\"payload\":\"p\",\"userName\":\"ivy@mail.example\"}]");
        Robolectric.buildActivity(AccountActivity.class).setup();
        waitFor("resent", () -> server.log.stream().anyMatch(l -> l.contains("/paypal") && l.contains("paymentId=PAY-1")));
        shadowOf(context().getMainLooper()).idle();
        assertEquals(1, SessionStore.loadPending().size());
    }
}
