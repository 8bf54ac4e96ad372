/*
 * Builds dialogs that show a bonus code, copy it to the clipboard and offer ways to share it.
 * createBonusCodeDialog is the common builder behind the promo and receive-bonus variants. Its
 * copy button calls copyBonusCode, which then opens the share dialog. That dialog's buttons either
 * open the market rating flow or a system share chooser whose text comes from a configurable
 * template, and each path sends a share log naming its channel, "store" or "direct".
 */
package com.calletro.vpn;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calletro.archievpnfree.go.R;

public class BonusCodeDialogs {
    /**
     * A null or empty code hides the code text and icon, and the copy button then only closes the
     * dialog. The dialog is returned unshown, so callers must call show().
     */
    public static AlertDialog createBonusCodeDialog(final Context context, String title, String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);

        final boolean codeMissing = (code == null) || (code.equals(""));

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_bonus_code, null);
        TextView bonusCode = (TextView) layout.findViewById(R.id.bonusCodeValue);
        ImageView bonusCodeIcon = (ImageView) layout.findViewById(R.id.bonusCodeIcon);
        if (codeMissing) {
            bonusCode.setVisibility(View.GONE);
            bonusCodeIcon.setVisibility(View.GONE);
        } else {
            // Every text view in the layout is given the application typeface.
            bonusCode.setTypeface(AioApplication.instance.getTypeface());
            bonusCode.setText(code);
            bonusCode.setVisibility(View.VISIBLE);
            bonusCodeIcon.setVisibility(View.VISIBLE);
        }
        TextView bonusCodeInfo = (TextView) layout.findViewById(R.id.bonusCodeInfo);
        bonusCodeInfo.setTypeface(AioApplication.instance.getTypeface());

        TextView bonusInfo1 = (TextView) layout.findViewById(R.id.bonusInfo1);
        bonusInfo1.setTypeface(AioApplication.instance.getTypeface());

        TextView bonusInfo2 = (TextView) layout.findViewById(R.id.bonusInfo2);
        bonusInfo2.setTypeface(AioApplication.instance.getTypeface());

        TextView bonusInfo3 = (TextView) layout.findViewById(R.id.bonusInfo3);
        bonusInfo3.setTypeface(AioApplication.instance.getTypeface());

        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setPositiveButton(R.string.copy_to_clipboard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!codeMissing) {
                    copyBonusCode(context, code);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    /**
     * The promo dialog shows AioApplication.serverConfig as its code, so an empty value gives the
     * code-less layout.
     */
    public static AlertDialog createPromoDialog(Context context) {
        return createBonusCodeDialog(context, context.getString(R.string.bonus_code_promo_title),
                AioApplication.serverConfig);
    }

    public static AlertDialog createReceiveBonusDialog(Context context, String code) {
        return BonusCodeDialogs.createBonusCodeDialog(context, context.getString(R.string.receive_bonus_title), code);
    }

    /**
     * The two buttons are plain view listeners, not dialog buttons, so tapping one does not
     * dismiss the dialog.
     */
    public static AlertDialog createShareDialog(final Context context, String title, final String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_share, null);
        Button shareToMarketButton = (Button) layout.findViewById(R.id.shareToMarketButton);
        shareToMarketButton.setTypeface(AioApplication.instance.getTypeface());
        shareToMarketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialog rateDialog = new RateDialog(context, false);
                rateDialog.openMarket();
                ApiRequests.sendShareLog("store");
            }
        });

        Button shareDirectlyButton = (Button) layout.findViewById(R.id.shareDirectlyButton);
        shareDirectlyButton.setTypeface(AioApplication.instance.getTypeface());
        shareDirectlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareBonusCode(context, code);
            }
        });

        builder.setView(layout);
        return builder.create();
    }

    /**
     * After copying the code and showing a toast, the share dialog opens at once, so every copy
     * leads into sharing.
     */
    public static void copyBonusCode(final Context context, String code) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getString(R.string.bonus_code_title), code);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, context.getString(R.string.bonus_copy_success), Toast.LENGTH_SHORT).show();

        AlertDialog alertDialog = BonusCodeDialogs.createShareDialog(context, context.getString(R.string.share), code);
        alertDialog.show();
    }

    /**
     * Prefers the server-provided "shareText" string and falls back to the bundled resource when
     * it is null or blank. The "app_name" and "bonus_code" placeholders are then filled in. The
     * log is sent once the chooser starts, whether or not the user completes a share.
     */
    public static void shareBonusCode(final Context context, final String code) {
        String configShareText = AioApplication.instance.getI18nString("shareText");
        if (configShareText == null || configShareText.trim().equals("")) {
            configShareText = context.getString(R.string.share_text);
        }
        String shareText = AioApplication.replacePlaceholder(configShareText, "app_name",
                context.getString(R.string.app_name));
        shareText = AioApplication.replacePlaceholder(shareText, "bonus_code", code);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share)));
        ApiRequests.sendShareLog("direct");
    }
}
