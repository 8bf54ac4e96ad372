/*
 * Shows a dialog holding the description of AioApplication.singleCoupon; OK calls the activity's
 * onBuyClicked and Cancel only closes the dialog.
 */
package com.calletro.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calletro.archievpnfree.go.R;

public class CouponDialog {

    public static void showCouponDialog(final AioActivity activity){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.coupon_title);

        alertDialogBuilder.setIcon(R.drawable.money_saving72);
        // singleCoupon must be set before this is called, because getDesc is read without a null
        // check.
        alertDialogBuilder
                .setMessage(AioApplication.singleCoupon.getDesc())
                .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.onBuyClicked();
                    }
                })
                .setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
