/*
 * Preference row that either logs the backup account out or opens a dialog to log in or register
 * one. A click while an account is stored clears it at once; otherwise the dialog opens,
 * onCreateDialogView caches its fields and wires the login and register radio buttons to
 * updateFormForMode, and showDialog replaces the positive button's handler. Login needs a
 * non-empty email and password; registration also checks, in this order, that the passwords match,
 * are at least 8 characters and that the email matches the platform email pattern. A successful
 * server call goes through saveAccount, which stores the account and switches the row to its
 * logout title.
 */
package com.evrifen.naw.view.android.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.news.feed2.SettingsManager;
import app.news.feed2.Sha1Hasher;
import app.auth.model.Credentials;
import app.network.PreferencesSync;

import com.evrifen.android.nawnry.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class BackupAccountPreference extends DialogPreference {
	public static final Logger logger = LoggerFactory.getLogger(BackupAccountPreference.class);

	/**
	 * Set in onCreateDialogView and null until the dialog view is first built; updateFormForMode
	 * and the positive button handler depend on them.
	 */
	public EditText emailField, passwordField, confirmPasswordField;
	public LinearLayout confirmPasswordRow;
	public RadioGroup loginRegisterGroup;


	public BackupAccountPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_account_setup);
	}

	public BackupAccountPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.preference_account_setup);
	}

	@Override
	public void onClick() {
		// The logged-in state is just whether SettingsManager returns a stored backup account.
		final boolean isLoggedIn = new SettingsManager(getContext()).getBackupAccount() != null;

		// Logging out needs no dialog or confirmation: the account is cleared and the row text
		// goes back to the login wording.
		if (isLoggedIn) {
			logger.trace("logoutUser()");
			new SettingsManager(getContext()).setBackupAccount(null);
			setTitle(R.string.preferences_setupAccountLogin_title);
			setSummary(R.string.preferences_setupAccountLogin_summary);
		} else {
			// Only in the logged-out state does the default behaviour open the dialog.
			super.onClick();
		}
	}

	@Override
	public View onCreateDialogView() {
		logger.trace("onCreateDialogView()");

		final View view = super.onCreateDialogView();
		loginRegisterGroup = (RadioGroup) view.findViewById(R.id.radioLoginRegister);
		RadioButton registerButton = (RadioButton) view.findViewById(R.id.radioRegister);
		RadioButton loginButton = (RadioButton) view.findViewById(R.id.radioLogin);

		emailField = (EditText) view.findViewById(R.id.email);
		passwordField = (EditText) view.findViewById(R.id.password);
		confirmPasswordField = (EditText) view.findViewById(R.id.confirmPassword);
		confirmPasswordRow = (LinearLayout) view.findViewById(R.id.confirmPasswordRow);

		// Both radio buttons call the same method, which reads the group's checked id itself
		// rather than which button was clicked.
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.trace("registerRadioButton.onClick()");
				updateFormForMode();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.trace("loginRadioButton.onClick()");
				updateFormForMode();
			}
		});

		return view;
	}

	/**
	 * Login mode hides the confirm row; any other state, register or nothing checked, shows it.
	 * The stored positive text and the live button1 text are both set because the dialog is
	 * already showing; getDialog must be non-null here.
	 */
	public final void updateFormForMode() {
		final boolean isLoginMode = loginRegisterGroup.getCheckedRadioButtonId() == R.id.radioLogin;
		if (isLoginMode) {
			confirmPasswordRow.setVisibility(View.GONE);
			setPositiveButtonText(R.string.setup_account_login);
			((Button) getDialog().findViewById(android.R.id.button1)).setText(R.string.setup_account_login);
		} else {
			confirmPasswordRow.setVisibility(View.VISIBLE);
			setPositiveButtonText(R.string.setup_account_register);
			((Button) getDialog().findViewById(android.R.id.button1)).setText(R.string.setup_account_register);
		}
	}

	/**
	 * Both getters trim, so a field of only spaces counts as empty and " abc " is read as "abc".
	 */
	public final String getPassword() {
		return passwordField.getText().toString().trim();
	}

	public final String getEmail() {
		return emailField.getText().toString().trim();
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		logger.trace("onPrepareDialogBuilder()");
		builder.setTitle(R.string.preferences_setupAccountLogin_title);
	}

	@Override
	public void showDialog(Bundle state) {
		logger.trace("showDialog()");
		super.showDialog(state);

		final AlertDialog dialog = (AlertDialog) getDialog();
		// Called after super.showDialog so the dialog and its buttons exist; it sets the form for
		// the radio state the dialog opened with.
		updateFormForMode();
		// Replacing the positive button's listener after show means the AlertDialog no longer
		// closes itself on that button; it is dismissed only after a successful login or
		// registration.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean isLoginMode = loginRegisterGroup.getCheckedRadioButtonId() == R.id.radioLogin;
				boolean valid = false;
				if (isLoginMode) {
					// Login only checks that both fields are non-empty; length and email format
					// are not checked in this mode.
					valid = !getEmail().isEmpty() && !getPassword().isEmpty();
					if (valid) {
						PreferencesSync.LoginTask loginTask = new PreferencesSync.LoginTask(new PreferencesSync.LoginTask.LoginListener() {
							@Override
							public void onLoginStarted() {
								logger.info("Logging in...");
							}

							@Override
							public void onLoginResult(boolean success) {
								logger.info("Login complete, success: " + success);
								if (success) {
									saveAccount(getEmail(), getPassword());
									dialog.dismiss();
								} else {
									// A failed login keeps the dialog open so the user can edit
									// and resubmit.
									Toast.makeText(getContext(), "Login unsuccessful. Please try again.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
						loginTask.execute(new Credentials(getEmail(), getPassword()));
					} else {
						Toast.makeText(getContext(), R.string.setup_account_error_empty_fields,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// If neither radio button is checked, pressing the positive button does
					// nothing.
					if (loginRegisterGroup.getCheckedRadioButtonId() == R.id.radioRegister) {
						final String confirmPassword = confirmPasswordField.getText().toString().trim();

						// Any empty field among email, password and confirmation gives the
						// empty-fields toast before other rules are checked.
						valid = !getEmail().isEmpty() &&
								!(getPassword().isEmpty() || confirmPassword.isEmpty());
						if (valid) {
							// Check that the passwords match
							valid = getPassword().equals(confirmPassword);
							if (!valid) {
								Toast.makeText(getContext(), R.string.setup_account_register_error_passwords_mismatch,
										Toast.LENGTH_SHORT).show();
							} else {
								// Check that the password length is at least 8
								valid = getPassword().length() >= 8;
								// For example "secret1" (7 characters) is rejected and "secret12"
								// (8) is accepted.
								if (!valid) {
									Toast.makeText(getContext(), R.string.setup_account_register_error_bad_password,
											Toast.LENGTH_SHORT).show();
								} else {
									// Check that email is valid
									valid = !getEmail().isEmpty()
											&& Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();
									// The email format is checked only after the password rules
									// pass, so only the first failing rule's toast is shown.
									if (!valid) {
										Toast.makeText(getContext(), R.string.setup_account_register_error_bad_email,
												Toast.LENGTH_SHORT).show();
									} else {
										PreferencesSync.RegisterTask registerTask = new PreferencesSync.RegisterTask(
												new PreferencesSync.RegisterTask.RegisterListener() {
											@Override
											public void onRegisterStarted() {
												logger.info("Registering...");
											}

											@Override
											public void onRegisterResult(JSONObject jsonResponse) {
												logger.info("Register call complete, response: " + jsonResponse);
												// Success needs a non-null response whose "success"
												// is true; a missing key reads as false.
												if (jsonResponse != null && jsonResponse.optBoolean("success")) {
													saveAccount(getEmail(), getPassword());
													dialog.dismiss();
												} else {
													// Status 1, 2 and 3 map to email taken, bad email
													// and bad password; anything else, including a
													// missing status or a null response (both -1), shows
													// the unknown error.
													final int status = jsonResponse != null
															? jsonResponse.optInt("status", -1)
															: -1;
													int msgRes = R.string.setup_account_register_error_unknown;
													if (status == 1)
														msgRes = R.string.setup_account_register_error_email_already_taken;
													else if (status == 2)
														msgRes = R.string.setup_account_register_error_bad_email;
													else if (status == 3)
														msgRes = R.string.setup_account_register_error_bad_password;
													Toast.makeText(getContext(), msgRes,
															Toast.LENGTH_SHORT).show();
												}
											}
										});
										registerTask.execute(new Credentials(getEmail(),
												getPassword()));
									}
								}
							}
						} else {
							Toast.makeText(getContext(), R.string.setup_account_error_empty_fields,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	/**
	 * The password is passed through Sha1Hasher.sha1 before being serialized, so the stored value
	 * is that result, not the field text.
	 */
	public final void saveAccount(String email, String password) {
		Credentials credentials = new Credentials();
		credentials.email = email;
		credentials.password = Sha1Hasher.sha1(password);
		SettingsManager settingsManager = new SettingsManager(getContext());
		String serialized = Credentials.toJson(credentials);
		// Writes under the key "backupAccount" with apply, which returns without waiting for the
		// write to reach storage.
		settingsManager.prefs.edit().putString("backupAccount", serialized).apply();
		setTitle(R.string.preferences_setupAccountLogout_title);
		// The summary then shows the logged-in email in place of the login hint.
		setSummary(email);
	}
}
