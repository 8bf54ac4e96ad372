/*
 * Shows a dialog comparing three user tiers; each row holds a budget view and a coloured
 * upper-case description. Buy appears only when the payment portal is disabled, Get free only when
 * free points are not disabled, and Cancel always. Callers choose whether shouldReportUserType may
 * suppress the dialog.
 */
package com.calletro.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

public class UserTypeDialog {

    /**
     * Types 0, 1 and 2 select the free, vip and pro texts and colours. Any other type still adds a
     * row with its budget view, but the description keeps its inflated text. Inflating with
     * attachToRoot false and then calling addView keeps the parent's layout params on the row.
     */
    private static void addUserTypeItem(LayoutInflater inflater, LinearLayout parent, int type, Context context){
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.user_type_dialog_item, parent, false);

        LinearLayout budgetLayout = (LinearLayout) layout.findViewById(R.id.userTypeBudget);
        BudgetTextView budgetTextView = BudgetTextView.create(inflater, layout, type);
        budgetLayout.addView(budgetTextView);

        TextView descText = (TextView) layout.findViewById(R.id.userTypeDesc);
        descText.setTypeface(AioApplication.instance.getTypeface());
        if(type == 0){
            descText.setText(context.getString(R.string.user_desc_free).toUpperCase());
            descText.setTextColor(context.getResources().getColor(R.color.black_dis2));
        }else if(type == 1){
            descText.setText(context.getString(R.string.user_desc_vip).toUpperCase());
            descText.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
        }else if(type == 2){
            descText.setText(context.getString(R.string.user_desc_pro).toUpperCase());
            descText.setTextColor(context.getResources().getColor(R.color.holo_green_light));
        }

        parent.addView(layout);
    }

    /**
     * @return true when showed
     */
    public static boolean showUserTypeDialogIfNeeded(final AioActivity activity){
        return showUserTypeDialog(activity, true);
    }

    /**
     * @param checkVersion whether to check first if the dialog should be shown
     * @return true when showed
     */
    public static boolean showUserTypeDialog(final AioActivity activity, boolean checkVersion){
        // With checkVersion false the dialog is always shown; the method returns true whenever it
        // reaches show.
        if(checkVersion && !AioApplication.instance.shouldReportUserType()){
            return false;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);

        final LayoutInflater inflater = LayoutInflater.from(activity);

        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.user_type_dialog, null);

        // Rows are added in this order, so the free tier appears first and pro last.
        addUserTypeItem(inflater, layout, 0, activity);
        addUserTypeItem(inflater, layout, 1, activity);
        addUserTypeItem(inflater, layout, 2, activity);

        if(!AioApplication.instance.isPaymentPortalEnabled()){
            alertDialogBuilder.setPositiveButton(activity.getResources().getText(R.string.buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.onBuyClicked();
                }
            });
        }

        if(!AioApplication.instance.isFreePointsDisabled()){
            alertDialogBuilder.setNeutralButton(activity.getResources().getText(R.string.get_free), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OfferLauncher.launch(activity);
                }
            });
        }

        alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.setView(layout);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        return true;
    }

    public static boolean showUserTypeDialogAlways(final AioActivity activity){
        return showUserTypeDialog(activity, false);
    }
}
