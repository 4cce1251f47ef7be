/*
 * Lets a signed-in user look up or register a remitter by ten-digit mobile number under one of
 * their baskets, then confirm it with a one-time code. onCreate reads the banking type from the
 * intent, fills the basket spinner and restricts the mobile field to digits. onNonVerifyRemitter
 * validates the input, then sends either a remitter-details lookup (EKO type) or an OTP request
 * (any other type, including a missing one) through the app-wide Volley queue. Each request has
 * its own listener class, and the EKO lookup listener opens a code-entry dialog whose submit and
 * resend buttons send further requests handled by RemitterVerificationListener and
 * ResendOtpPinListener. All listeners share the activity's progressDialog field, which each new
 * request replaces and each callback dismisses or passes to the failure dialogs.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.BankingOtp;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class NonVerifiedRemitterActivity extends RoboHoloActivity {

	/**
	 * Taken from AddDepositorActivity's simple name, so log lines from this screen appear under
	 * that tag.
	 */
	private static final String TAG = AddDepositorActivity.class.getSimpleName();

	/**
	 * Shared by every request path: each send overwrites it with a new dialog, and the listeners
	 * read it through the outer instance at callback time rather than using the copy handed to
	 * their constructors.
	 */
	private ProgressDialog progressDialog;

	@InjectView(R.id.mobile_number)
	
	private EditText mobileNumber;

	@InjectView(R.id.spinner_basket_name)
	private Spinner basketName;

	/**
	 * Read from the launching intent's extras under the key vendorId and sent as vendorId in both
	 * the verification and the resend requests.
	 */
	@InjectExtra(value = "vendorId")
	private int vendorId;

	@InjectView(R.id.toolbar)
	private Toolbar toolbar;

	@Inject
	private ProfileService profileService;

	@Inject
	private DeviceInfoProvider deviceInfoProvider;

	@Inject
	private VendorDataService vendorDataService;

	/**
	 * Chooses the request path in onNonVerifyRemitter and gates
	 * GetRemitterDetailsListener.onResponse; it is null when the intent has no type extra, which
	 * sends the request down the non-EKO path.
	 */
	private Constants.BankingViewType currentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views marked @InjectView are filled by RoboGuice once the layout is set, so this must
		// come before setupActionBar and setupView, which use the toolbar and the spinner.
		this.setContentView(R.layout.non_verify_remitter);

		currentView = (Constants.BankingViewType) getIntent()
				.getSerializableExtra("type");
		LogUtil.d(TAG, "Banking Type is " + currentView);

		setupActionBar();
		setupView();
		attachInputFilters();
	}

	/**
	 * Inflates the shared user menu, which supplies the logout, change password and contact us
	 * items handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.default_user_menu, menu);
		return true;
	}

	/**
	 * Up closes the screen; logout ends the profile session and replaces the task with the login
	 * screen; change password and contact us open their screens; any other id goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();

			return true;
		case R.id.menu_logout:

			profileService.logout();

			// The current screen is finished before the login screen starts, so it is not left
			// behind in the back stack.
			finish();

			final Intent loginIntent = new Intent(this, LoginActivity.class);

			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so newer devices clear the whole
			// task for the login screen and older ones fall back to CLEAR_TOP.
			loginIntent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					: Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);

			// Logout leaves the switch here and reaches the final return true below.
			break;
		case R.id.menu_change_password:
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
			return true;
		case R.id.menu_contact_us:
			// Contact us opens OffersActivity with a fixed page address and a title passed as
			// extras.
			intent = new Intent(this, OffersActivity.class);
			intent.putExtra("link",
					"http://shop.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
			intent.putExtra("title", getString(R.string.label_contact_us));
			startActivity(intent);
			return true;

		default:
			LogUtil.d(TAG, "What? " + item.getTitle());
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * getSupportActionBar returns the toolbar only after setSupportActionBar has installed it, so
	 * the order of these two calls matters.
	 */
	private void setupActionBar() {
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.label_verify_remitter);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Fills the spinner with basket names while the session is active; otherwise it shows the
	 * session-expired dialog and logs out.
	 */
	private void setupView() {
		if (profileService.isSessionActive()) {

			String selectedBasket = profileService.getActiveBasket().name;
			List<Basket> baskets = this.vendorDataService.getAllBaskets();
			List<String> basketNameList = new ArrayList<String>();
			int selectedPosition = 0;
			// Keeps the first occurrence of each name in list order, so baskets named A, B, A give
			// the list [A, B].
			for (int i = 0; i < baskets.size(); i++) {
				if (!basketNameList.contains(baskets.get(i).name))
					basketNameList.add(baskets.get(i).name);
			}
			// Finds the index of the active basket's name; with [A, B] and active basket B the
			// selection is 1, and if no name matches, the first entry stays selected.
			for (int j = 0; j < basketNameList.size(); j++) {
				if (basketNameList.get(j).equals(selectedBasket)) {
					selectedPosition = j;
				}
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, R.layout.simple_spinner_item, basketNameList);
			spinnerArrayAdapter
					.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			basketName.setAdapter(spinnerArrayAdapter);
			basketName.setSelection(selectedPosition);

			// With zero or one name there is nothing to choose, so the spinner is locked.
			if (basketNameList.size() < 2) {
				basketName.setEnabled(false);
			}
		} else {
			LogUtil.d(TAG, "Session expired.");
			// No progress dialog exists during setup, so null is passed in its place.
			CommonUtil
					.showFailureDialogAndLogout(
							null,
							this,
							profileService,
							true,
							getResources()
									.getString(R.string.label_session_expired));
		}

	}

	/**
	 * Handles the resend-OTP request sent from the code dialog's neutral button; on success it
	 * only shows a toast, and the code dialog stays open for the new code.
	 */
	private class ResendOtpPinListener extends BaseRequestListener implements
			DataResponseJson.ErrorListener {

		public ResendOtpPinListener(Activity parent,
				ProgressDialog progressDialog,
				DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(DataResponse response) {

			// The field is read when the callback runs, so this dismisses the progress dialog that
			// the resend click created.
			if (NullChecker.isNotNull(NonVerifiedRemitterActivity.this.progressDialog)
					&& NonVerifiedRemitterActivity.this.progressDialog.isShowing()) {
				NonVerifiedRemitterActivity.this.progressDialog.dismiss();
			}

			// Only status "1" counts as sent; any other status, or a null response, just closes
			// the progress dialog without a message.
			if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("1")) {
				Toast.makeText(NonVerifiedRemitterActivity.this, "Otp sent",
						Toast.LENGTH_LONG).show();

			}

		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			String message;
			// Timeouts and missing connectivity get their own messages; every other Volley error
			// gets the generic one.
			if (error instanceof TimeoutError) {
				message = "Network request timed out";
			} else if (error instanceof NoConnectionError) {
				message = "No internet Access, Check your internet connection.";
			} else {
				message = "Something went wrong. Please try after sometime.";
			}
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					message);

		}

		/**
		 * Server, auth and parsing failures all show fixed string resources, while
		 * onErrorCodeFailure below passes the server's own message through.
		 */
		@Override
		public void onServerFailure(ParsedError parsedError) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError parsedError) {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));

		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					message);
		}
	}

	/**
	 * Handles the OTP request used for every banking type except EKO.
	 */
	private class NonVerifyRemitterListener extends BaseRequestListener
			implements DataResponseJson.ErrorListener {

		public NonVerifyRemitterListener(Activity parent,
				ProgressDialog progressDialog,
				DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(DataResponse response) {
			if (NullChecker.isNotNull(NonVerifiedRemitterActivity.this.progressDialog)
					&& NonVerifiedRemitterActivity.this.progressDialog.isShowing()) {
				NonVerifiedRemitterActivity.this.progressDialog.dismiss();
			}

			// Any non-null response whose status is not "0" is treated as success, so both "1" and
			// "2" open the OTP dialog.
			if (NullChecker.isNotNull(response) && !(response.status.equalsIgnoreCase("0"))) {
				// BankingOtp receives the selected basket name, the trimmed mobile number and the
				// server response, and drives the OTP entry from here with the NONVERIFY_REMITTER
				// type.
				BankingOtp bankingOtp = new BankingOtp(NonVerifiedRemitterActivity.this.progressDialog,
						profileService, false, "Remitter Successfully added.",
						null, basketName.getSelectedItem().toString());
				bankingOtp.showOtpDialog(NonVerifiedRemitterActivity.this,
						"your", "request", mobileNumber.getText().toString()
								.trim(), response,
						Constants.BankingOTPType.NONVERIFY_REMITTER);
			}
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Unlike the other listeners, this one gives a NoConnectionError the generic message.
			if (error instanceof TimeoutError) {
				CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
						NonVerifiedRemitterActivity.this, profileService,
						false, "Network request timed out");
			} else {
				CommonUtil
						.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
								NonVerifiedRemitterActivity.this,
								profileService, false,
								"Something went wrong. Please try after sometime.");
			}
		}

		@Override
		public void onServerFailure(ParsedError parsedError) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError parsedError) {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));

		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					message);
		}
	}

	/**
	 * Handles the EKO remitter-details lookup; when the remitter exists but is not activated, it
	 * builds the code-entry dialog that sends the verification and resend requests.
	 */
	private class GetRemitterDetailsListener extends BaseRequestListener
			implements DataResponseJson.ErrorListener {

		public GetRemitterDetailsListener(Activity parent,
				ProgressDialog progressDialog,
				DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(final DataResponse response) {
			if (NullChecker.isNotNull(NonVerifiedRemitterActivity.this.progressDialog)
					&& NonVerifiedRemitterActivity.this.progressDialog.isShowing()) {
				NonVerifiedRemitterActivity.this.progressDialog.dismiss();
			}
			// Only the EKO path sends this request, so for other types this callback does nothing
			// beyond closing the progress dialog.
			if (currentView == Constants.BankingViewType.EKO) {

				// There are three outcomes: no remitterId means the depositor is unknown,
				// isActivated equal to 1 means it is already verified and OK closes the screen,
				// and anything else opens the code dialog.
				if (NullChecker.isNull(response.remitterId)) {

					CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, "Depositor does not exists.");
				}

				else if (response.isActivated == 1)

				{
					CommonUtil
							.showInternalDialog(NonVerifiedRemitterActivity.this.progressDialog,
									NonVerifiedRemitterActivity.this,
									"Depositor is already verified.",
									R.string.label_verify_remitter,
									android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();

										}
									});

				}

				else {

					// A plain EditText serves as the dialog body so the button listeners below can
					// read the typed code through the final input variable.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NonVerifiedRemitterActivity.this);

					builder.setTitle(R.string.label_verify_remitter);

					final EditText input = new EditText(
							NonVerifiedRemitterActivity.this);
					input.setHint(R.string.label_enter_otp);
					builder.setView(input);

					// Buttons are added with null listeners and wired in onShow instead, because
					// getButton only returns them once the dialog is shown. A click listener set
					// there replaces the default close-on-click, which keeps the dialog open when
					// the code is empty.
					builder.setPositiveButton(R.string.label_submit, null);

					builder.setNegativeButton(android.R.string.cancel, null);

					builder.setNeutralButton(R.string.label_resend_otp, null);

					final AlertDialog codeInputDialog = builder.create();

					codeInputDialog
							.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface dialog) {

									Button button = codeInputDialog
											.getButton(AlertDialog.BUTTON_POSITIVE);
									button.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											// An empty or whitespace-only code shows a toast and
											// sends nothing.
											if (NullChecker.isEmpty(input
													.getText().toString()
													.trim())) {
												Toast.makeText(
														NonVerifiedRemitterActivity.this,
														"Enter a valid otp",
														Toast.LENGTH_LONG)
														.show();

											} else {

												// Replaces the shared progressDialog before the
												// request is queued, so RemitterVerificationListener
												// dismisses this one.
												NonVerifiedRemitterActivity.this.progressDialog = ProgressDialog
														.show(NonVerifiedRemitterActivity.this,
																DradaTroApp
																		.string(R.string.label_verify_remitter),
																DradaTroApp
																		.string(R.string.label_loading),
																true, false);

												// The body is {"request": {...}} with the same
												// fields as the resend request plus verificationKey,
												// which holds the trimmed code.
												JSONObject reqJson = new JSONObject();
												try {
													JSONObject request = new JSONObject();
													request.put("vendorId",
															vendorId);

													// The spinner holds only names, so the basket id is
													// looked up by the selected name at send time.
													request.put(
															"basketId",
															profileService
																	.getBasketByName(
																			basketName
																					.getSelectedItem()
																					.toString())
																	.id);
													request.put(
															"registerMobileNo",
															profileService
																	.getUserMobile());
													request.put(
															"remitterMobileNo",
															mobileNumber
																	.getText()
																	.toString()
																	.trim());
													// remitterName comes from the lookup response this
													// listener received, not from anything the user
													// typed.
													request.put(
															"remitterName",
															response.remitterName);

													request.put(
															"deviceId",
															deviceInfoProvider
																	.deviceId());
													request.put(
															"sessionId",
															profileService
																	.getSessionKey());
													request.put("mediumId", 11);
													request.put("verificationKey",
															input.getText()
																	.toString()
																	.trim());

													reqJson.put("request",
															request);
												} catch (JSONException e) {

												}
												RequestInfo requestInfo = RequestFactory.remitterRemitterVerification(reqJson
														.toString());

												// The result of this request arrives in
												// RemitterVerificationListener; its click listener
												// shows the verification-failed dialog with the flag
												// set to true.
												DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(
														requestInfo,
														new RemitterVerificationListener(
																NonVerifiedRemitterActivity.this,
																NonVerifiedRemitterActivity.this.progressDialog,
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		CommonUtil
																				.showFailureDialog(
																						NonVerifiedRemitterActivity.this.progressDialog,
																						NonVerifiedRemitterActivity.this,
																						profileService,
																						true,
																						getString(R.string.error_failed_to_verify));
																	}
																}));

												DradaTroApp.volleyQueue
														.add(request);

											}
										}

									});

									Button negativeButton = codeInputDialog
											.getButton(AlertDialog.BUTTON_NEGATIVE);
									// Cancel must dismiss the dialog itself, because its default
									// close-on-click was replaced along with the others.
									negativeButton
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View view) {
													codeInputDialog.dismiss();

												}

											});

									Button neutralButton = codeInputDialog
											.getButton(AlertDialog.BUTTON_NEUTRAL);
									neutralButton
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View view) {
													// Resend puts its own progress dialog in the shared
													// field, and ResendOtpPinListener dismisses it
													// later.
													NonVerifiedRemitterActivity.this.progressDialog = ProgressDialog
															.show(NonVerifiedRemitterActivity.this,
																	DradaTroApp
																			.string(R.string.label_resending_otp),
																	DradaTroApp
																			.string(R.string.label_loading),
																	true, false);

													// Same fields as the verification body, minus
													// verificationKey.
													JSONObject reqJson = new JSONObject();
													try {
														JSONObject request = new JSONObject();

														request.put(
																"vendorId",
																vendorId);

														request.put(
																"basketId",
																profileService
																		.getBasketByName(
																				basketName
																						.getSelectedItem()
																						.toString())
																		.id);
														request.put(
																"registerMobileNo",
																profileService
																		.getUserMobile());
														request.put(
																"remitterMobileNo",
																mobileNumber
																		.getText()
																		.toString()
																		.trim());
														request.put(
																"remitterName",
																response.remitterName);

														request.put(
																"deviceId",
																deviceInfoProvider
																		.deviceId());
														request.put(
																"sessionId",
																profileService
																		.getSessionKey());
														request.put("mediumId",
																11);

														reqJson.put("request",
																request);
													} catch (JSONException e) {

													}
													RequestInfo requestInfo = RequestFactory
															.remitterResendOtp(reqJson
																	.toString());

													DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(
															requestInfo,
															new ResendOtpPinListener(
																	NonVerifiedRemitterActivity.this,
																	NonVerifiedRemitterActivity.this.progressDialog,
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			CommonUtil
																					.showFailureDialog(
																							NonVerifiedRemitterActivity.this.progressDialog,
																							NonVerifiedRemitterActivity.this,
																							profileService,
																							true,
																							getString(R.string.error_failed_to_verify));
																		}
																	}));
													DradaTroApp.volleyQueue
															.add(request);
												}
											});

								}

							});

					// Showing the dialog triggers onShow above, which wires the three buttons.
					codeInputDialog.show();

				}
			}

		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			String message;
			if (error instanceof TimeoutError) {
				message = "Network request timed out";
			} else if (error instanceof NoConnectionError) {
				message = "No internet Access, Check your internet connection.";
			} else {
				message = "Something went wrong. Please try after sometime.";
			}
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					message);

		}

		@Override
		public void onServerFailure(ParsedError parsedError) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError parsedError) {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));

		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));
		}

		/**
		 * Any error code from the lookup is reported as a missing depositor, and the server's
		 * message is not shown.
		 */
		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					"Depositor does not exists.");
		}
	}

	/**
	 * Handles the EKO verification request sent from the code dialog's submit button.
	 */
	private class RemitterVerificationListener extends BaseRequestListener
			implements DataResponseJson.ErrorListener {

		public RemitterVerificationListener(Activity parent,
				ProgressDialog progressDialog,
				DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(DataResponse response) {
			if (NullChecker.isNotNull(NonVerifiedRemitterActivity.this.progressDialog)
					&& NonVerifiedRemitterActivity.this.progressDialog.isShowing()) {
				NonVerifiedRemitterActivity.this.progressDialog.dismiss();
			}
			// Success needs remitterId to be both non-null and non-empty. Otherwise the failure
			// dialog is shown with its kill flag set.
			if (NullChecker.isNotNull(response.remitterId)
					&& NullChecker.isNotEmpty(response.remitterId)) {
				// The success dialog's OK button finishes this screen.
				CommonUtil.showInternalDialog(NonVerifiedRemitterActivity.this.progressDialog,
						NonVerifiedRemitterActivity.this,
						"Depositor added successfully.",
						R.string.label_add_depositor, android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();

							}
						});
			} else {
				CommonUtil.showFailureDialogActivityKill(NonVerifiedRemitterActivity.this.progressDialog,
						NonVerifiedRemitterActivity.this, profileService, false, true,
						"Could not add depositior");

			}

		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			String message;
			if (error instanceof TimeoutError) {
				message = "Network request timed out";
			} else if (error instanceof NoConnectionError) {
				message = "No internet Access, Check your internet connection.";
			} else {
				message = "Something went wrong. Please try after sometime.";
			}
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					message);

		}

		@Override
		public void onServerFailure(ParsedError parsedError) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError parsedError) {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));

		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil
					.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
							NonVerifiedRemitterActivity.this, profileService,
							false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(NonVerifiedRemitterActivity.this.progressDialog,
					NonVerifiedRemitterActivity.this, profileService, false,
					message);
		}
	}

	/**
	 * Limits the mobile field to digits and at most ten characters; the array form lets more
	 * fields share the same filters.
	 */
	private void attachInputFilters() {

		EditText[] inputs = { mobileNumber };

		for (EditText et : inputs) {
			// setFilters replaces any filters set in the layout, so the digit filter and the
			// length cap are installed together.
			InputFilter[] filters = new InputFilter[] { onlyNumberFilter,
					new InputFilter.LengthFilter(10) };
			et.setFilters(filters);
		}
	}

	/**
	 * Validates the input, shows the progress dialog, then sends one request chosen by
	 * currentView; with no active session it shows the session-expired dialog and logs out
	 * instead.
	 */
	public void onNonVerifyRemitter(View v) {
		if (profileService.isSessionActive()) {

			if (validated()) {

				// The dialog is stored in the shared field before the listener is built, so the
				// listener receives it and later dismisses it.
				progressDialog = ProgressDialog.show(
						NonVerifiedRemitterActivity.this,
						DradaTroApp.string(R.string.label_verify_remitter_title),
						DradaTroApp.string(R.string.label_please_wait), true, false);
				if (currentView == Constants.BankingViewType.EKO) {
					// The names are inverted here: reqJson holds the fields and request is the
					// outer wrapper, so the body is sent as {"request": {...}}.
					JSONObject reqJson = new JSONObject();
					JSONObject request = new JSONObject();
					try {

						reqJson.put("remitterMobileNo", mobileNumber.getText()
								.toString().trim());

						reqJson.put("sessionId", profileService.getSessionKey());
						reqJson.put("deviceId", deviceInfoProvider.deviceId());
						reqJson.put(
								"basketId",
								profileService.getBasketByName(
										basketName.getSelectedItem().toString())
										.id);
						reqJson.put("mediumId", 11);
						reqJson.put("registerMobileNo",
								profileService.getUserMobile());

						request.put("request", reqJson);
					} catch (JSONException e) {

					}
					RequestInfo requestInfo = RequestFactory
							.getRemitterDetailsEko(request.toString());

					// The click listener handed to BaseRequestListener shows the
					// verification-failed dialog with its flag set to true.
					DataRequestBanking<DataResponse> requestVolley = new DataRequestBanking<DataResponse>(
							requestInfo,
							new GetRemitterDetailsListener(this,
									progressDialog,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											CommonUtil
													.showFailureDialog(
															progressDialog,
															NonVerifiedRemitterActivity.this,
															profileService,
															true,
															getString(R.string.error_failed_to_verify));
										}
									}));

					DradaTroApp.volleyQueue.add(requestVolley);

					// Call EKO API

				}

				else {
					// The non-EKO path sends the body built by collect to the OTP endpoint.
					RequestInfo requestInfo = RequestFactory
							.otpRemitter(collect());

					DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(
							requestInfo,
							new NonVerifyRemitterListener(this,
									progressDialog,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											CommonUtil
													.showFailureDialog(
															progressDialog,
															NonVerifiedRemitterActivity.this,
															profileService,
															true,
															getString(R.string.error_failed_to_verify));
										}
									}));

					DradaTroApp.volleyQueue.add(request);
				}
			}

		} else {
			LogUtil.d(TAG, "Session expired.");
			CommonUtil
					.showFailureDialogAndLogout(
							null,
							this,
							profileService,
							true,
							getResources()
									.getString(R.string.label_session_expired));
		}
	}

	/**
	 * Builds the non-EKO body from mobileNo and the banking data that profileService holds for the
	 * selected basket name.
	 */
	private String collect() {

		JSONObject reqJson = new JSONObject();

		try {

			reqJson.put("mobileNo", mobileNumber.getText().toString().trim());
			reqJson.put("data",
					profileService.getBankingData(basketName.getSelectedItem()
							.toString()));
		} catch (JSONException e) {

		}
		return reqJson.toString();

	}

	/**
	 * Returns false if the mobile field is empty or is not exactly ten characters after trimming,
	 * and shows the error on the field.
	 */
	private boolean validated() {

		boolean validationStatus = true;

		EditText[] inputs = { mobileNumber };

		for (EditText et : inputs) {
			String input = et.getText().toString();
			// This check uses the untrimmed text, while the length check below trims it.
			if (NullChecker.isEmpty(input)) {
				validationStatus = setErrorAndFocus(et,
						DradaTroApp.string(R.string.label_invalid_entry),
						validationStatus);
			}
		}

		// Check if mobile no is of 10 digits for bank details

		if (mobileNumber.getText().toString().trim().length() != 10) {
			// For an empty field both checks fail. The first call sets the error and focus and
			// returns false, so this second call sets the error again without moving focus.
			validationStatus = setErrorAndFocus(mobileNumber,
					DradaTroApp.string(R.string.label_invalid_entry),
					validationStatus);
		}

		return validationStatus;
	}

	/**
	 * Always returns false so callers can assign the result to their running status. Focus is
	 * requested only while that status is still true, so only the first failing field takes focus.
	 */
	private boolean setErrorAndFocus(EditText et, String message,
			boolean requestFocus) {
		et.setError(message);
		if (requestFocus) {
			et.requestFocus();
		}
		return false;
	}

	/**
	 * Accepts or rejects each inserted chunk of text as a whole.
	 */
	InputFilter onlyNumberFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Any non-digit rejects the whole insertion, so pasting "98 76" inserts nothing rather
			// than "9876".
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(source.charAt(i))) {
					return "";
				}
			}
			// Returning null keeps the source unchanged, which the framework treats as accepting
			// the insertion.
			return null;
		}
	};
}
