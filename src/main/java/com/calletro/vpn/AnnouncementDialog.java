/*
 * Shows an announcement as a dialog, but only if the application allows it for this announcement.
 * The announcement's type sets the layout. Type 0 offers only OK. Type 1 adds an icon and a Cancel
 * button, and its OK calls RateDialog.openMarket. Any other type offers Cancel and an OK that only
 * dismisses the dialog.
 */
package com.calletro.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calletro.archievpnfree.go.R;

public class AnnouncementDialog {
    public static void showAnnouncement(final Announcement announcement, final AioActivity activity) {
        if (!AioApplication.instance.shouldShowAnnouncement(announcement)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The back key can also dismiss the dialog.
                    builder.setCancelable(true);
                    builder.setTitle(CommonDesc.getDesc(announcement.titles));
                    if (announcement.type == 1) {
                       builder.setIcon(R.drawable.travelerbag);
                    }
                    if (announcement.type != 0) {
                        // The listener does nothing because the dialog dismisses itself when any
                        // button is pressed.
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                    }
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (announcement.type == 1) {
                                RateDialog rateDialog = new RateDialog(activity, false);
                                rateDialog.openMarket();
                            }
                        }
                    });
                    builder.setMessage(CommonDesc.getDesc(announcement.descs));
                    builder.create().show();
    }


}
