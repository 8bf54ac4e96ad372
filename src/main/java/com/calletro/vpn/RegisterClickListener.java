/*
 * Validates the registration dialog before anything is sent: the name must be a valid email, the
 * password non-empty and equal to the confirmation. Any failure shows a toast and returns, leaving
 * the dialog open; only on success is registration submitted and the dialog dismissed.
 */
package com.calletro.vpn;

import android.view.View;
import android.widget.EditText;

import com.calletro.archievpnfree.go.R;

class RegisterClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		EditText name = (EditText) listener.dialog.findViewById(R.id.accountNameValue);

		String email = name.getText().toString();
		if (!listener.activity.isValidEmail(email)) {
			listener.activity.showToast(R.string.invalid_email_addr);
			return;
		}

		EditText password = (EditText) listener.dialog.findViewById(R.id.passwordValue);
		EditText passwordConfirm = (EditText) listener.dialog.findViewById(R.id.passwordConfirmValue);

		String pwdText = password.getText().toString();
		String confirmText = passwordConfirm.getText().toString();

		if (pwdText == null || pwdText.equals("")) {
			listener.activity.showToast(R.string.empty_password);
			return;
		} else if (!pwdText.equals(confirmText)) {
			listener.activity.showToast(R.string.password_enter_not_match);
			return;
		} else {
			/**
			 * validation success. Dismiss dialog
			 */
		}

		// Registration is started before the dismiss, since register reads the fields from the
		// still open dialog.
		listener.activity.register(listener.dialog);
		listener.dialog.dismiss();
	}

	final RegisterDialogShowListener listener;

	RegisterClickListener(RegisterDialogShowListener listener) {
		this.listener = listener;
	}
}
