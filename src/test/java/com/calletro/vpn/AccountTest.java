package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    static AlertDialog fill(AccountActivity activity, int button, String name, String password, String confirm) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(activity.getMainLooper()).idle();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.accountNameValue)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.passwordValue)).setText(password);
        ((EditText) dialog.findViewById(R.id.passwordConfirmValue)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    static String toast(AccountActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The account screen as the main screen opens it, once the start-up has found the servers. */
    static AccountActivity account() throws Exception {
        pastFirstRun();
        AioActivity main = launchMain().get();
        waitFor("servers", () -> main.serverFetched);
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    @Test
    public void registerLogoutLoginChangePasswordAndRestart() throws Exception {
        AccountActivity activity = account();
        fill(activity, R.id.registerButton, "ann@mail.example", "first", "first");
        waitFor("registered", () -> AioApplication.loggedIn && AioApplication.expireTime != null && AioApplication.expireTime > 1);
        assertEquals("ann@mail.example", ((TextView) activity.findViewById(R.id.accountName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bonusCodeWrap).getVisibility());
        assertFalse(AioApplication.instance.needsRegistration());

        activity.findViewById(R.id.logoutButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.accountNameWrap).getVisibility());

        fill(activity, R.id.loginButton, null, "wrong", "");
        waitFor("refusal", () -> activity.getString(R.string.wrong_password).equals(toast(activity)));
        assertFalse(AioApplication.loggedIn);

        fill(activity, R.id.loginButton, null, "first", "");
        waitFor("login", () -> AioApplication.loggedIn);

        activity.findViewById(R.id.changePwdBtn).performClick();
        AlertDialog change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.passwordValue)).setText("second");
        ((EditText) change.findViewById(R.id.passwordConfirmValue)).setText("second");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("password changed", () -> activity.getString(R.string.account_update_success).equals(toast(activity)));
        activity.findViewById(R.id.logoutButton).performClick();
        fill(activity, R.id.loginButton, null, "second", "");
        waitFor("login with the new password", () -> AioApplication.loggedIn);
        long expire = AioApplication.expireTime;

        // a restart of the app restores and syncs the saved account
        newProcess();
        launchMain();
        waitFor("account synced", () -> AioApplication.loggedIn && AioApplication.expireTime != null && AioApplication.expireTime == expire);
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("ann@mail.example", ((TextView) again.findViewById(R.id.accountName)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.expireValue).getVisibility());
    }

    @Test
    public void registerDialogChecksItsFieldsBeforeSending() throws Exception {
        AccountActivity activity = account();
        AlertDialog dialog = fill(activity, R.id.registerButton, "not-an-address", "a", "a");
        assertEquals(activity.getString(R.string.invalid_email_addr), toast(activity));
        ((EditText) dialog.findViewById(R.id.accountNameValue)).setText("bob@mail.example");
        ((EditText) dialog.findViewById(R.id.passwordValue)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.empty_password), toast(activity));
        ((EditText) dialog.findViewById(R.id.passwordValue)).setText("a");
        ((EditText) dialog.findViewById(R.id.passwordConfirmValue)).setText("b");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.password_enter_not_match), toast(activity));
        assertTrue(dialog.isShowing());
        assertFalse(requested("/ocvpnaiomaster/user/register"));
    }

    @Test
    public void serverErrorCodesShowTheirMessages() throws Exception {
        AccountActivity activity = account();
        fill(activity, R.id.loginButton, "nobody@mail.example", "x", "");
        waitFor("no such user", () -> activity.getString(R.string.user_not_exist).equals(toast(activity)));
        fill(activity, R.id.registerButton, "cat@mail.example", "x", "x");
        waitFor("registered", () -> AioApplication.loggedIn);

        // the password was changed on another device, so the server refuses this change
        ApiRequests.changePassword(ApiRequests.encodePassword("elsewhere"), new ResponseHandler());
        waitFor("changed elsewhere", () -> requested("/ocvpnaiomaster/user/changepwd"));
        String saved = AioApplication.accountPassword;
        fill(activity, R.id.changePwdBtn, null, "y", "y");
        waitFor("change refused", () -> activity.getString(R.string.wrong_password).equals(toast(activity)));
        assertEquals(saved, AioApplication.accountPassword);
        activity.findViewById(R.id.logoutButton).performClick();
        fill(activity, R.id.registerButton, "cat@mail.example", "x", "x");
        waitFor("user exists", () -> activity.getString(R.string.user_exist).equals(toast(activity)));
    }

    @Test
    public void passwordResetIsSentAtMostOnceInFiveSeconds() throws Exception {
        AccountActivity activity = account();
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.loginButton).performClick();
            AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.accountNameValue)).setText("dan@mail.example");
            login.findViewById(R.id.pwdResetLink).performClick();
            AlertDialog reset = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("reset request", () -> requested("/ocvpnaiomaster/sendpwdreset"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.try_pwd_reset)));
        assertEquals(1, server.log.stream().filter(l -> l.contains("/sendpwdreset")).count());
    }
}
