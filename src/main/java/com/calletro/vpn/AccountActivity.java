/*
 * Runs the account screen, where a user registers, logs in, logs out, changes or resets a
 * password, exchanges points for a plan and copies a bonus code, with all shared account state
 * read from static fields on AioApplication. Dialogs collect input and pass it to ApiRequests with
 * a ResponseHandler wrapping a callback. Callbacks that touch the UI post to the main looper, save
 * the account and then redraw the screen through refreshAccountState and refreshExpiry. onCreate
 * must run first because it sets appState, the date format and the layout that every other method
 * looks up by id.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calletro.archievpnfree.go.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {

	/**
	 * Set in onCreate to the "yyyy-MM-dd HH:mm:ss" pattern in the default locale; refreshExpiry
	 * relies on it being non-null.
	 */
	SimpleDateFormat dateFormat;
	/**
	 * intent extra, if set, open the purchase screen once authentication succeeds
	 */
	public static String autoBuyExtra = "autoBuy";
	/**
	 * intent extra, if set, show login dialog if an account name is known.
	 * Otherwise, show registration dialog
	 */
	public static String autoShowLoginExtra = "autoShowLogin";
	/**
	 * The same object getSession returns, cached in onCreate; methods that use it directly
	 * (bindButtons, onAuthSuccess, logout) need onCreate to have run first.
	 */
	AioApplication appState;

	/**
	 * Handles the server reply to both login and registration; isRegister only changes the toast
	 * and whether the session is marked registered. The plain password is kept here so it is
	 * encoded only once the server accepts it.
	 */
	class RegisterHandler implements ResponseHandler.JsonCallback {
		String accountName;
		String password;
		boolean isRegister;

		public RegisterHandler(String accountName, String password, boolean isRegister) {
			super();
			this.accountName = accountName;
			this.password = password;
			this.isRegister = isRegister;
		}

		@Override
		public void onJson(final JSONObject object) {
			// The reply can arrive off the UI thread, so all view work is posted to the main
			// looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						if (object != null) {
							Gson gson = new Gson();
							final AioResult result = gson.fromJson(object.toString(), AioResult.class);
							if (result.isSuccess()) {
								// Saves the account and redraws the screen before the new expiry
								// is stored on the line below.
								onAuthSuccess(accountName, ApiRequests.encodePassword(password));

								getSession().applyBonusCode(result.bonusCode, AccountActivity.this, true);

								if (isRegister) {
									showToast(R.string.success_register);
									getSession().markRegistered();

								} else {
									showToast(R.string.success_login);
								}

								// A missing "userExpire" key throws JSONException, which is only
								// logged, so no toast about it is shown.
								AioApplication.setExpireTime(object.getLong("userExpire"));
							} else {
								// On failure only the server error code reaches the user, mapped
								// to a message by showErrorCode.
								showErrorCode(result.errCode);
							}

						} else {
							showToast(R.string.error_occurred);
						}
					} catch (JSONException e) {
						Log.e("Account", "RegisterHandler error", e);
					}
				}

			});

		}
	}

	/**
	 * Handles the reply to a points exchange; any reply other than res "ok" (case ignored),
	 * including null, shows the generic error toast.
	 */
	class ExchangeCallback implements ResponseHandler.JsonCallback {

		@Override
		public void onJson(JSONObject json) {
			try {
				if (json != null && json.getString("res").equalsIgnoreCase("ok")) {

					// Both the new expiry and the remaining points come from the same reply and
					// are stored before the bonus is applied.
					AioApplication.setExpireTime(json.getLong("userExpire"));
					AioApplication.setPingResult(json.getInt("points"));

					getSession().applyBonus(json, AccountActivity.this);
					UserBonusUtils.checkBonus(AccountActivity.this);

				} else {
					showToast(R.string.error_occurred);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Relies on the platform email pattern; the whole string must match, not just part of it.
	 */
	final boolean isValidEmail(String target) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	Typeface typeface;

	private void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the shared account form (name, password, confirm, link) with the session typeface;
	 * the login, reset and change-password dialogs reuse it and hide the fields they do not need.
	 */
	private View inflateRegisterView() {
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_account_register, null);

		EditText name = (EditText) view.findViewById(R.id.accountNameValue);
		name.setTypeface(getSession().getTypeface());

		EditText password = (EditText) view.findViewById(R.id.passwordValue);
		password.setTypeface(getSession().getTypeface());

		EditText passwordConfirm = (EditText) view.findViewById(R.id.passwordConfirmValue);
		passwordConfirm.setTypeface(getSession().getTypeface());

		TextView pwdRestLink = (TextView) view.findViewById(R.id.pwdResetLink);
		pwdRestLink.setTypeface(getSession().getTypeface());

		return view;
	}

	AlertDialog dialog;

	/**
	 * Adds one radio button per exchange config, in list order, each tagged with its exchange type,
	 * which onExchangeConfirmed sends for the checked button.
	 */
	private void populatePlans(RadioGroup group) {
		for (TapjoyExchangeConfig config : ServerConfigManager.exchangeConfigs) {
			RadioButton rb = new RadioButton(group.getContext());
			rb.setTypeface(getSession().getTypeface());
			rb.setText(String.format(getString(R.string.exchange_info), config.points, config.vipDays));
			// A plan costing more than the current points is shown but disabled; for example 50
			// points against a 100 point plan.
			if (AioApplication.pingResult < config.points) {
				rb.setEnabled(false);
			}

			// The tag is later cast to Integer and sent as the exchange type, so exchangeType must
			// box to Integer.
			rb.setTag(config.exchangeType);
			group.addView(rb);
		}

	}

	private void bindButtons() {
		final Button logoutButton = (Button) findViewById(R.id.logoutButton);

		final Button loginButton = (Button) findViewById(R.id.loginButton);

		final Button registerBtn = (Button) findViewById(R.id.registerButton);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRegisterDialog();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoginDialog();
			}
		});

		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		Button buyBtn = (Button) findViewById(R.id.buyButton);
		buyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPurchase();
			}
		});
		// The buy button is hidden when the payment portal flag is true.
		if (appState.isPaymentPortalEnabled()) {
			buyBtn.setVisibility(View.GONE);
		}

		Button getPtsBtn = (Button) findViewById(R.id.getPtsButton);
		getPtsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OfferLauncher.startTapjoyService(AccountActivity.this);
			}
		});
		// The free points button is hidden when the free points flag is true.
		if (appState.isFreePointsDisabled()) {
			getPtsBtn.setVisibility(View.GONE);
		}

		ImageButton changePwdBtn = (ImageButton) findViewById(R.id.changePwdBtn);

		changePwdBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showChangePasswordDialog();

			}
		});

		Button exchangeBtn = (Button) findViewById(R.id.exchangePtsBtn);
		exchangeBtn.setTypeface(getSession().getTypeface());
		exchangeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExchangeDialog();
			}
		});

		Button copyBtn = (Button) findViewById(R.id.copyBonusCodeBtn);
		copyBtn.setTypeface(getSession().getTypeface());
		copyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BonusCodeDialogs.copyBonusCode(AccountActivity.this, AioApplication.serverConfig);

			}
		});

		Button bonusCodeInfoBtn = (Button) findViewById(R.id.bonusCodeInfoBtn);

		bonusCodeInfoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				BonusCodeDialogs.createPromoDialog(AccountActivity.this).show();
			}
		});
	}

	/**
	 * Switches every login-dependent view by AioApplication.loggedIn: logged out shows login and
	 * register and hides name, expiry and bonus code; logged in does the opposite and fills in the
	 * name. It always ends in refreshExpiry.
	 */
	private void refreshAccountState() {
		final boolean loggedIn = AioApplication.loggedIn;

		View accountName = (View) findViewById(R.id.accountNameWrap);

		View expireInfo = (View) findViewById(R.id.expireWrap);
		View bonusCodeWrap = (View) findViewById(R.id.bonusCodeWrap);

		if (!loggedIn) {
			hideView(accountName);
			hideView(expireInfo);
			hideView(bonusCodeWrap);

		} else {
			showView(accountName);
			showView(expireInfo);
			showView(bonusCodeWrap);

		}

		final Button logoutButton = (Button) findViewById(R.id.logoutButton);

		final Button loginButton = (Button) findViewById(R.id.loginButton);

		final Button registerBtn = (Button) findViewById(R.id.registerButton);

		TextView accountNameText = (TextView) findViewById(R.id.accountName);
		accountNameText.setTypeface(getSession().getTypeface());
		TextView accountLabel = (TextView) findViewById(R.id.accountLabel);
		accountLabel.setTypeface(getSession().getTypeface());
		String name = AioApplication.accountName;

		if (!loggedIn) {
			logoutButton.setVisibility(View.GONE);
			registerBtn.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);

			accountLabel.setText(R.string.account_not_login);

		} else {
			logoutButton.setVisibility(View.VISIBLE);
			registerBtn.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);

			accountNameText.setText(name);
			accountLabel.setText(R.string.account);

		}
		refreshExpiry();

	}

	/**
	 * Reuses the register form with both password fields hidden and the link repurposed as a plain
	 * description; the name field is prefilled with the stored account name when one exists.
	 */
	private void showPasswordResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.pwd_reset_title));
		builder.setCancelable(true);
		final View renewW = inflateRegisterView();
		hideView(renewW.findViewById(R.id.passwordValue));
		hideView(renewW.findViewById(R.id.passwordConfirmValue));

		TextView link = (TextView) renewW.findViewById(R.id.pwdResetLink);
		link.setText(R.string.pwd_reset_desc);
		showView(link);

		builder.setView(renewW);
		final EditText accountNameField = (EditText) renewW.findViewById(R.id.accountNameValue);
		String alreadyAccount = AioApplication.accountName;

		if (alreadyAccount != null) {
			accountNameField.setText(alreadyAccount);
		}

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				requestPasswordReset(accountNameField.getText().toString());
			}
		});
		builder.create().show();

	}

	/**
	 * The request goes out only when the application allows a reset now; otherwise the user is
	 * only shown a toast.
	 */
	private void requestPasswordReset(String accountName) {
		if (!AioApplication.instance.canResetPassword()) {
			showToast(R.string.try_pwd_reset);
		} else {
			ApiRequests.requestPasswordReset(accountName, this);
		}

	}

	/**
	 * Called with an already encoded password. After saving and redrawing, the "autoConnect" extra
	 * wins over autoBuyExtra when the launching intent carries both.
	 */
	public void onAuthSuccess(String name, String encodedPassword) {
		appState.saveAccount(name, encodedPassword);

		refreshAccountState();
		if (getIntent().hasExtra("autoConnect")) {
			AioApplication.aioActivity.fetchAndConnect();
		} else if (getIntent().hasExtra(AccountActivity.autoBuyExtra)) {
			openPurchase();
		}
	}

	/**
	 * Posts to the main looper, so it can be called from network callbacks on any thread.
	 */
	public void showToast(final int stringId) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(AccountActivity.this, stringId, Toast.LENGTH_SHORT).show();
			}

		});

	}

	/**
	 * Maps the server error codes the screen knows to their messages; any other code, including
	 * zero, falls back to the generic error.
	 */
	public void showErrorCode(int errorCode) {
		if (errorCode == 215) {
			showToast(R.string.invalid_params);
		} else if (errorCode == 211) {
			showToast(R.string.user_exist);
		} else if (errorCode == 212) {
			showToast(R.string.user_not_exist);
		} else if (errorCode == 213) {
			showToast(R.string.wrong_password);
		} else if (errorCode == 214) {
			showToast(R.string.wrong_password_provide);
		} else {
			showToast(R.string.error_occurred);
		}

	}

	/**
	 * The bonus code row stays hidden while logged out or when the code is null or empty.
	 */
	public void showBonusCode(String bonusCode) {
		View bonusCodeWrap = (View) findViewById(R.id.bonusCodeWrap);
		if (!AioApplication.loggedIn || (bonusCode == null || bonusCode.equals(""))) {
			hideView(bonusCodeWrap);
			return;
		}
		TextView bonusCodeTitle = (TextView) findViewById(R.id.promo_bonus_label);
		bonusCodeTitle.setTypeface(getSession().getTypeface());

		TextView bonusCodeView = (TextView) findViewById(R.id.bonusCodeValue);
		bonusCodeView.setTypeface(getSession().getTypeface());
		bonusCodeView.setText(bonusCode);
		showView(bonusCodeWrap);

	}

	protected void showPoints(final int points) {
		TextView view = (TextView) findViewById(R.id.ptsNumText);
		view.setText("" + points);
	}

	/**
	 * Reuses the register form with the name field hidden, leaving password and confirm for the
	 * new password.
	 */
	public void showChangePasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.edit_account));
		builder.setCancelable(true);
		View renewW = inflateRegisterView();
		View nameV = renewW.findViewById(R.id.accountNameValue);
		hideView(nameV);
		builder.setView(renewW);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				changePassword(dialog);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The two entries are compared after encoding, so a mismatch stops before any request is sent.
	 */
	protected void changePassword(DialogInterface dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		EditText password = (EditText) alertDialog.findViewById(R.id.passwordValue);
		final String encodedPassword = ApiRequests.encodePassword(password.getText().toString());

		EditText passwordConfirm = (EditText) alertDialog.findViewById(R.id.passwordConfirmValue);

		String encodedConfirmPwd = ApiRequests.encodePassword(passwordConfirm.getText().toString());

		if (!encodedPassword.equals(encodedConfirmPwd)) {
			showToast(R.string.password_enter_not_match);
			return;
		}
		// Only a successful reply stores the new encoded password and shows the success toast;
		// a refusal shows the server's error code.
		ApiRequests.changePassword(encodedPassword, new ResponseHandler(new ResponseHandler.JsonCallback() {

			@Override
			public void onJson(JSONObject json) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						AioResult result = new Gson().fromJson(json.toString(), AioResult.class);
						if (!result.isSuccess()) {
							showErrorCode(result.errCode);
							return;
						}
						getSession().savePassword(encodedPassword);
						showToast(R.string.account_update_success);

					}
				});

			}
		}));
	}

	public void redeemCoupon(int type, String couponCode) {
		ApiRequests.exchangeBonus(AioApplication.instance.getDeviceId(), type, couponCode, new ResponseHandler(new ExchangeCallback()));

	}

	/**
	 * The dialog is built once and cached in the field; each later opening rebuilds the plan
	 * buttons, so their enabled state follows the current points.
	 */
	public void showExchangeDialog() {
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.points_exchange));
			builder.setCancelable(true);
			View renewW = getLayoutInflater().inflate(R.layout.dialog_exchange_points, null);

			final RadioGroup group = (RadioGroup) renewW.findViewById(R.id.exchangePlanGroup);

			final EditText codeEdit = (EditText) renewW.findViewById(R.id.couponCodeExchange);
			codeEdit.setTypeface(getSession().getTypeface());
			populatePlans(group);
			builder.setView(renewW);

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onExchangeConfirmed(dialog);
				}
			});
			dialog = builder.create();
		} else {
			RadioGroup group = (RadioGroup) dialog.findViewById(R.id.exchangePlanGroup);
			group.clearCheck();
			group.removeAllViews();
			populatePlans(group);
		}
		dialog.show();

	}

	/**
	 * Needs a logged-in user. Works out which plan is checked from the RadioGroup's checked id and
	 * sends that button's tag together with the typed coupon code.
	 */
	protected void onExchangeConfirmed(DialogInterface dialog) {
		if (!AioApplication.loggedIn) {
			showToast(R.string.buy_login_info);
			return;
		}

		AlertDialog alertDialog = (AlertDialog) dialog;
		RadioGroup group = (RadioGroup) alertDialog.findViewById(R.id.exchangePlanGroup);
		int checked = group.getCheckedRadioButtonId();
		// -1 means no button is checked; the dialog closes without sending anything.
		if (checked == -1) {
			return;
		} else {
			// The checked id is a generated view id, so the button is looked up by it.
			RadioButton rb = (RadioButton) group.findViewById(checked);

			EditText codeEdit = (EditText) alertDialog.findViewById(R.id.couponCodeExchange);
			redeemCoupon((Integer) (rb.getTag()), codeEdit.getText().toString());

		}

	}

	public AioApplication getSession() {
		return AioApplication.instance;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (AioApplication.accountActivity == this) {
			AioApplication.accountActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("Account", "onCreate");
		// The application state is set up before super.onCreate so the typeface can be applied to
		// the action bar first.
		AioApplication.init(getApplication());
		typeface = getSession().getTypeface();
		AioApplication.setActionBarTypeface(AccountActivity.this, typeface);
		super.onCreate(savedInstanceState);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		appState = getSession();
		setContentView(R.layout.activity_account);
		bindButtons();
		refreshAccountState();
		showPoints(AioApplication.pingResult);
		showBonusCode(AioApplication.serverConfig);
		// Registers this instance in a static field so other code can reach the live account
		// screen.
		AioApplication.accountActivity = this;

		// With the extra set, a known account name opens the login dialog and no name opens
		// registration.
		if (getIntent().hasExtra(autoShowLoginExtra)) {
			if (AioApplication.accountName != null) {
				showLoginDialog();
			} else {
				showRegisterDialog();
			}

		}
		// Payment requests left pending are submitted again every time the screen is created.
		for (SessionStore.PaymentRequest request : SessionStore.loadPending()) {
			ApiRequests.submitPaypalPayment(request);
		}

	}

	@Override
	public void onResume() {

		super.onResume();
		// Points and the session are refreshed on every resume, but only after the permission
		// check calls onGranted.
		SaltProvider.checkPermissions(AccountActivity.this, new SaltProvider.PermissionCallback() {

			@Override
			public void onGranted() {
				ApiRequests.fetchPoints(AioApplication.instance.getDeviceId());
				AioApplication.refreshSession();
			}

		});

	}

	/**
	 * Purchases need a logged-in user; otherwise only a toast is shown.
	 */
	protected void openPurchase() {
		if (!AioApplication.loggedIn) {
			showToast(R.string.buy_login_info);
			return;
		}
		startActivity(new Intent(AccountActivity.this, PayActivity.class));

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Reuses the register form without the confirm field; the underlined link opens the password
	 * reset dialog, and the name is prefilled when one is stored.
	 */
	public void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
		builder.setTitle(getString(R.string.login_title));
		builder.setCancelable(true);
		View f = inflateRegisterView();

		View view = f.findViewById(R.id.passwordConfirmValue);
		hideView(view);
		final TextView link = (TextView) f.findViewById(R.id.pwdResetLink);
		SpannableString spanLink = new SpannableString(getString(R.string.forget_pwd));
		spanLink.setSpan(new UnderlineSpan(), 0, spanLink.length(), 0);
		link.setText(spanLink);
		showView(link);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasswordResetDialog();

			}
		});

		builder.setView(f);
		final EditText accountNameField = (EditText) f.findViewById(R.id.accountNameValue);
		String name = AioApplication.accountName;
		if (name != null) {
			accountNameField.setText(name);
		}

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setPositiveButton(R.string.login_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				login(dialog);
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	public void logout() {
		appState.logout();
		refreshAccountState();

	}

	public void showRegisterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);

		builder.setTitle(getString(R.string.register_title));
		builder.setCancelable(true);

		builder.setView(inflateRegisterView());

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// The positive button gets no listener here, because an AlertDialog closes on any button
		// listener set through the builder; RegisterDialogShowListener binds its own handler once
		// the dialog is shown, so failed validation keeps the dialog open.
		builder.setPositiveButton(R.string.register_title, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new RegisterDialogShowListener(this, dialog));

		dialog.show();

	}

	/**
	 * Reads name and plain password from whichever dialog was shown; the password is encoded only
	 * in RegisterHandler after the server accepts it.
	 */
	protected void submitAccount(DialogInterface dialog, boolean isRegister) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		EditText name = (EditText) alertDialog.findViewById(R.id.accountNameValue);
		EditText password = (EditText) alertDialog.findViewById(R.id.passwordValue);

		final String accountName = name.getText().toString();
		final String pwd = password.getText().toString();

		final RegisterHandler callback = new RegisterHandler(accountName, pwd, isRegister);
		ApiRequests.registerUser(false, accountName, pwd, isRegister, new ResponseHandler(callback));
	}

	protected void login(DialogInterface dialog) {
		submitAccount(dialog, false);
	}

	protected void register(DialogInterface dialog) {
		submitAccount(dialog, true);
	}

	/**
	 * Always hides the expiry label and value first, then shows them again only for a logged-in
	 * user with a stored expiry above 0.
	 */
	public void refreshExpiry() {
		TextView expireLabel = (TextView) findViewById(R.id.expireLable);
		expireLabel.setTypeface(getSession().getTypeface());
		TextView t = (TextView) findViewById(R.id.expireValue);
		LinearLayout budgetLayout = (LinearLayout) findViewById(R.id.accountBudget);
		hideView(t);
		hideView(expireLabel);
		
		if (!AioApplication.loggedIn) {
		
			hideView(budgetLayout);
			
		} else {
			// The budget view is removed and rebuilt from vipState on every call, so repeated
			// refreshes never stack copies.
			budgetLayout.removeAllViews();
			budgetLayout.addView(BudgetTextView.create(getLayoutInflater(), budgetLayout, AioApplication.vipState));
			showView(budgetLayout);
			Long expire = AioApplication.expireTime;
			if (expire != null && expire > 0) {
				// expireTime is used as milliseconds since the epoch by Date, then printed with
				// the dateFormat pattern.
				String exp = dateFormat.format(new Date(AioApplication.expireTime)).toString();

				t.setText(exp);
				showView(t);
				showView(expireLabel);
			}

		}

	}


}
