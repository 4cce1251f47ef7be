/*
 * Screen where a user with an active session changes either an SMS or a web password. The two
 * radio buttons pick the type, and each change swaps the three fields between numeric and text
 * password input. On submit, the input is checked in stages, a cancelable progress dialog is
 * shown, and a change-password request built from the session key and form values is queued on the
 * shared Volley queue. The dialog click handler given to SimpleListener closes the screen, and for
 * a web password it also logs out and opens login.
 */
package in.co.dradatro.app.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.network.SimpleListener;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import roboguice.inject.InjectView;

public class ChangePasswordActivity extends RoboHoloActivity {

	private static final String logTag = ChangePasswordActivity.class
			.getSimpleName();

	@InjectView(R.id.radio_password_type_sms)
	RadioButton sms;
	@InjectView(R.id.radio_password_type_web)
	RadioButton web;
	@InjectView(R.id.text_old_password)
	EditText oldPassword;
	@InjectView(R.id.text_new_password)
	EditText newPassword;
	@InjectView(R.id.text_confirm_new_password)
	EditText confirmNewPassword;

	@Inject
	private ProfileService profileService;

	@Inject
	private DeviceInfoProvider deviceInfoProvider;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		// One listener serves both radios and runs on both checking and unchecking. It clears the
		// errors inputValid put on the radios and reapplies the input types.
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				sms.setError(null);
				web.setError(null);
				attachInputFilters();
			}
		};
		sms.setOnCheckedChangeListener(checkedChangeListener);
		web.setOnCheckedChangeListener(checkedChangeListener);
		// Sets the initial input types; if neither radio is checked, nothing changes and the
		// fields keep their layout input types.
		attachInputFilters();
	}

	@SuppressLint("InlinedApi")
	private void attachInputFilters() {
		if (web.isChecked()) {
			setFilterAsText();
		} else if (sms.isChecked()) {
			// TYPE_NUMBER_VARIATION_PASSWORD exists only from API 11 (Honeycomb), so older devices
			// get text password input even for SMS; hence the InlinedApi suppression.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				setFilterAsText();
			} else {
				oldPassword.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				newPassword.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				confirmNewPassword.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}
		}
	}

	private void setFilterAsText() {
		oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	/**
	 * Has the public (View) signature that Android's android:onClick expects. An expired session
	 * skips validation and shows the failure dialog with logout instead.
	 */
	public void onSubmit(View v) {
		if (profileService.isSessionActive()) {
			if (inputValid()) {
				// Indeterminate and cancelable; cancelling only dismisses the dialog, and the
				// queued request is not cancelled here.
				progressDialog = ProgressDialog.show(this,
						getString(R.string.label_change_password_in_progress),
						getString(R.string.label_please_wait), true, true,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								progressDialog.dismiss();
							}
						});

				RequestInfo requestInfo = RequestFactory.changePassword(
						profileService.getSessionKey(), buildRequest());

				SimpleListener listener = new SimpleListener(this,
						progressDialog, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The screen always closes; only the web type also ends the
								// session and starts login in a cleared task, while the SMS type
								// just returns.
								finish();
								if (web.isChecked()) {
									profileService.logout();
									Intent i = new Intent(
											ChangePasswordActivity.this,
											LoginActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
								}
							}
						});

				DataRequest<DataResponse> request = new DataRequest<DataResponse>(
						requestInfo, listener);

				// onSubmit returns right away; the result is delivered to the listener.
				DradaTroApp.volleyQueue.add(request);
			}
		} else {
			LogUtil.d(logTag, "Session expired.");
			CommonUtil.showFailureDialogAndLogout(null, this, profileService,
					true, getResources()
							.getString(R.string.label_session_expired));
		}
	}

	/**
	 * Stages run in order, and each is guarded by valid, so later stages are skipped once one
	 * fails. Example: new "12345" and confirm "1234" mark only the length error on the confirm
	 * field.
	 */
	private boolean inputValid() {
		boolean valid = true;
		// valid is still true here; with neither radio checked, both radios get the error and
		// every later stage is skipped.
		if (valid && !web.isChecked() && !sms.isChecked()) {
			web.setError(getString(R.string.error_invalid_password_type));
			sms.setError(getString(R.string.error_invalid_password_type));
			valid = false;
		}

		if (valid) {
			// check fields are empty
			valid = setIfError(oldPassword,
					R.string.error_invalid_old_password, valid);

			// check fields are empty
			valid = setIfError(newPassword,
					R.string.error_invalid_new_password, valid);

			// check fields are empty
			valid = setIfError(confirmNewPassword,
					R.string.error_invalid_new_confirm_password, valid);
		}

		// check new and confirm password length
		// confirm password length is decided by new password
		if (valid
				&& newPassword.getText().toString().length() != confirmNewPassword
						.getText().toString().length()) {
			// Lengths are compared before content, so unequal lengths get their own message and
			// the match check below is skipped.
			confirmNewPassword
					.setError(getString(R.string.error_invalid_confirm_password_length));
			valid = false;
		}

		// check new and confirm password should match
		if (valid
				&& !newPassword.getText().toString()
						.equals(confirmNewPassword.getText().toString())) {
			confirmNewPassword
					.setError(getString(R.string.error_invalid_password_match));
			valid = false;
		}

		// for sms password new and confirm password should have length
		// from 4 to 8
		if (valid
				&& sms.isChecked()
				&& (newPassword.getText().toString().length() < 4 || newPassword
						.getText().toString().length() > 8)) {
			// SMS passwords must be 4 to 8 characters: "123" (3) and "123456789" (9) fail, while
			// "1234" passes. Only new is checked because confirm already equals it; old gets no
			// length check.
			newPassword
					.setError(getString(R.string.error_invalid_password_length));
			valid = false;
		}

		// for sms password fields must be numeric
		if (valid && sms.isChecked()) {
			// matches needs the whole string to be digits, so "12a4" fails. The three checks are
			// not chained, so each non-numeric field gets its own error.
			if (!oldPassword.getText().toString().matches("[0-9]+")) {
				oldPassword
						.setError(getString(R.string.error_invalid_password_sms));
				valid = false;
			}

			if (!newPassword.getText().toString().matches("[0-9]+")) {
				newPassword
						.setError(getString(R.string.error_invalid_password_sms));
				valid = false;
			}

			if (!confirmNewPassword.getText().toString().matches("[0-9]+")) {
				confirmNewPassword
						.setError(getString(R.string.error_invalid_password_sms));
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Returns false if this field is empty or the incoming valid was already false; focus moves
	 * here only when valid was still true on entry.
	 */
	private boolean setIfError(EditText editText, int msgId, boolean valid) {
		if (!NullChecker.isNotEmpty(editText.getText().toString())) {
			editText.setError(getString(msgId));
			if (valid) {
				editText.requestFocus();
			}
			valid = false;
		}

		return valid;
	}

	private List<NameValuePair> buildRequest() {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		// inputValid ensures a radio is checked, so "2" here always means SMS.
		nvp.add(new BasicNameValuePair("PasswordType", web.isChecked() ? "1"
				: "2"));
		// The values are trimmed only here; validation saw untrimmed text, so for the web type,
		// leading or trailing spaces pass and are stripped before sending. The confirm field is
		// not sent.
		nvp.add(new BasicNameValuePair("OldPassword", oldPassword.getText()
				.toString().trim()));
		nvp.add(new BasicNameValuePair("NewPassword", newPassword.getText()
				.toString().trim()));
		nvp.add(new BasicNameValuePair("UserName", profileService.getUsername()));

		return nvp;
	}
}
