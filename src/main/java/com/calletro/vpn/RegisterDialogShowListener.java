/*
 * Replaces the registration dialog's positive button handler once the dialog is shown, so
 * RegisterClickListener decides when the dialog closes.
 */
package com.calletro.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class RegisterDialogShowListener implements DialogInterface.OnShowListener {
	final AlertDialog dialog;
	final AccountActivity activity;

	RegisterDialogShowListener(AccountActivity a, AlertDialog d) {
		activity = a;
		dialog = d;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// The button exists only after the dialog is shown, which is why this runs in onShow.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new RegisterClickListener(RegisterDialogShowListener.this));
	}
}
