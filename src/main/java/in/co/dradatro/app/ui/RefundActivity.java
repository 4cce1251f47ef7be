/*
 * Runs a two-step refund: onRefund sends the reference number, and a successful reply opens a
 * dialog where the remitter's code is entered and submitted. currentView comes from the launching
 * intent and picks the request kind at both steps. For one view type both steps are session-keyed
 * DataRequests. Every other type posts a JSON body from collect through DataRequestBanking, built
 * with the basket chosen in the spinner. The progressDialog field links the steps: onRefund sets
 * it before RefundRequestListener is built, and that listener dismisses it before the code dialog
 * opens.
 */
package in.co.dradatro.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Refunds a failed transaction by its reference number. The server sends a code to the
 * remitter; the refund goes through once that code is entered. ICICI asks with RefundTransaction
 * and verifies through BankVerify (state 4); RBL asks with Refund/OTP and refunds with Refund.
 */
public class RefundActivity extends RoboHoloActivity {

	private static final String logTag = RefundActivity.class.getSimpleName();

	@InjectView(R.id.toolbar) private Toolbar toolbar;
	@InjectView(R.id.spinner_basket_name) private Spinner basketName;
	@InjectView(R.id.reference_number) private EditText referenceNumber;
	@Inject private ProfileService profileService;
	@Inject private VendorDataService vendorDataService;
	/**
	 * Set by onRefund just before the first listener is constructed. RefundRequestListener passes
	 * the current value to its superclass and dismisses it on success.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read from the "type" extra. If the extra is absent it is null, so every comparison in
	 * onRefund and the code dialog takes the else branch.
	 */
	private Constants.BankingViewType currentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView triggers onContentChanged, where RoboHoloActivity injects the @InjectView
		// fields, so toolbar and the spinner can only be used after this line.
		setContentView(R.layout.refund);
		currentView = (Constants.BankingViewType) getIntent().getSerializableExtra("type");
		LogUtil.d(logTag, "Banking Type is " + currentView);
		setupActionBar();
		setupView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.default_user_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the four ids handled here; any other item's result comes from the
		// superclass.
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.menu_contact_us:
				intent = new Intent(this, OffersActivity.class);
				intent.putExtra("link", "http://a.shop.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
				intent.putExtra("title", getString(R.string.label_contact_us));
				startActivity(intent);
				break;
			case R.id.menu_logout:
				profileService.logout();
				finish();
				// FLAG_ACTIVITY_CLEAR_TASK needs API 11, so newer devices start login in a fresh
				// task with the back stack cleared. Older ones fall back to CLEAR_TOP.
				intent = new Intent(this, LoginActivity.class);
				intent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.menu_change_password:
				startActivity(new Intent(this, ChangePasswordActivity.class));
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				LogUtil.d(logTag, "What? " + item.getTitle());
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.label_perform_refund);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Fills the basket spinner with distinct names in first-seen order and preselects the active
	 * basket. For example, baskets A, B, A with B active give names [A, B] and selection 1. If the
	 * active name is missing or null, selection stays 0.
	 */
	private void setupView() {
		if (profileService.isSessionActive()) {
			String activeBasketName = profileService.getActiveBasket().name;
			List<Basket> baskets = vendorDataService.getAllBaskets();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < baskets.size(); i++) {
				if (!names.contains(baskets.get(i).name)) {
					names.add(baskets.get(i).name);
				}
			}
			int selectionIndex = 0;
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(activeBasketName)) {
					selectionIndex = i;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			basketName.setAdapter(adapter);
			basketName.setSelection(selectionIndex);
			// With zero or one name there is nothing to choose, so the spinner is disabled.
			if (names.size() < 2) {
				basketName.setEnabled(false);
			}
		} else {
			LogUtil.d(logTag, "Session expired.");
			// An inactive session leaves the spinner unfilled and goes straight to the logout
			// flow.
			CommonUtil.showFailureDialogAndLogout(null, this, profileService, true,
					getResources().getString(R.string.label_session_expired));
		}
	}

	/**
	 * Asks the server to refund the transaction with the reference number typed; it answers by
	 * sending the remitter a code.
	 */
	public void onRefund(View view) {
		if (!profileService.isSessionActive()) {
			CommonUtil.showFailureDialogAndLogout(null, this, profileService, true,
					getResources().getString(R.string.label_session_expired));
			return;
		}
		// Trimmed, so a reference of only spaces counts as empty and is flagged on the field
		// without any request.
		String reference = referenceNumber.getText().toString().trim();
		if (NullChecker.isEmpty(reference)) {
			referenceNumber.setError(DradaTroApp.string(R.string.label_invalid_entry));
			referenceNumber.requestFocus();
			return;
		}
		// Indeterminate and not cancelable, so the user cannot act until a listener dismisses it.
		progressDialog = ProgressDialog.show(this, DradaTroApp.string(R.string.label_refund_progress_title),
				DradaTroApp.string(R.string.label_please_wait), true, false);
		if (currentView == Constants.BankingViewType.ICICI) {
			RequestInfo requestInfo = RequestFactory.refund(profileService.getSessionKey(), reference);
			DataRequest<DataResponse<String>> request = new DataRequest<>(requestInfo, new RefundRequestListener(reference));
			DradaTroApp.volleyQueue.add(request);
		} else {
			// The first banking-path body carries only the reference, because collect adds the
			// code and flag only for a non-null code.
			RequestInfo requestInfo = RequestFactory.refundOTP(collect(reference, null));
			DataRequestBanking<DataResponse<String>> request = new DataRequestBanking<>(requestInfo, new RefundRequestListener(reference));
			DradaTroApp.volleyQueue.add(request);
		}
	}

	/**
	 * RBL body: the reference number and, once entered, the code with flag "1" (refund on the
	 * remitter's code).
	 */
	private String collect(String reference, String code) {
		// Builds {"request": {...}, "data": ...}. A JSONException is swallowed, so the body holds
		// whatever was added before the failure.
		JSONObject bankingRequest = new JSONObject();
		try {
			JSONObject request = new JSONObject();
			request.put("channelpartnerrefno", reference);
			if (NullChecker.isNotNull(code)) {
				request.put("verficationcode", code);
				request.put("flag", "1");
			}
			bankingRequest.put("request", request);
			// Uses the spinner's current selection at call time, so a basket changed between the
			// two steps changes the data sent with the code.
			bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
		} catch (JSONException ignored) {
		}
		return bankingRequest.toString();
	}

	/**
	 * Asks for the code; the dialog stays open on a wrong code.
	 */
	private void showCodeDialog(final String reference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_refund_progress_title);
		builder.setMessage(DradaTroApp.string(R.string.label_perform_refund));
		final EditText input = new EditText(this);
		input.setHint(R.string.label_enter_otp);
		builder.setView(input);
		// A null listener here keeps a slot for the button. The real handler is attached in
		// onShow, so a click does not dismiss the dialog and a wrong code can be retyped.
		builder.setPositiveButton(R.string.label_submit, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog codeInputDialog = builder.create();
		// A one-element array lets the anonymous listener change the count. Each submit on the
		// session-keyed path adds one before sending, so the first try sends 1 and the second
		// sends 2.
		final int[] retryCount = {0};
		codeInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				codeInputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String code = input.getText().toString().trim();
						if (NullChecker.isEmpty(code)) {
							Toast.makeText(RefundActivity.this, "Enter a valid otp", Toast.LENGTH_LONG).show();
							return;
						}
						// The dialog's message doubles as status; RefundListener overwrites it
						// with the result or an error.
						codeInputDialog.setMessage(DradaTroApp.string(R.string.label_verifying_code_please_wait));
						if (currentView == Constants.BankingViewType.ICICI) {
							retryCount[0]++;
							RequestInfo requestInfo = RequestFactory.verifyRefund(profileService.getSessionKey(), reference, code, retryCount[0]);
							DataRequest<DataResponse<String>> request = new DataRequest<>(requestInfo, new RefundListener(codeInputDialog));
							DradaTroApp.volleyQueue.add(request);
						} else {
							RequestInfo requestInfo = RequestFactory.refund(collect(reference, code));
							DataRequestBanking<DataResponse<String>> request = new DataRequestBanking<>(requestInfo, new RefundListener(codeInputDialog));
							DradaTroApp.volleyQueue.add(request);
						}
					}
				});
			}
		});
		codeInputDialog.show();
	}

	/**
	 * The refund request was taken and a code sent: ask for it.
	 */
	private class RefundRequestListener extends BaseRequestListener<String> implements DataResponseJson.ErrorListener {

		private final String reference;

		public RefundRequestListener(String reference) {
			// Receives progressDialog as it is when constructed, which onRefund has just assigned.
			super(RefundActivity.this, progressDialog);
			this.reference = reference;
		}

		@Override
		public void onResponse(DataResponse<String> response) {
			if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The code dialog opens only after a successful first reply; failures go to the two
			// overrides below.
			showCodeDialog(reference);
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse<String>>() {}.getType();
		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil.showFailureDialog(progressDialog, RefundActivity.this, profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(progressDialog, RefundActivity.this, profileService, false, message);
		}
	}

	/**
	 * The code's answer: done closes the screen; a wrong code keeps the dialog open.
	 */
	private class RefundListener extends BaseRequestListener<String> implements DataResponseJson.ErrorListener {

		private final AlertDialog codeInputDialog;

		public RefundListener(AlertDialog codeInputDialog) {
			// No progress dialog is passed, because this step reports through the code dialog's
			// message instead.
			super(RefundActivity.this, null);
			this.codeInputDialog = codeInputDialog;
		}

		@Override
		public void onResponse(DataResponse<String> response) {
			// Only a successful reply closes the code dialog. The completion dialog then shows the
			// server's message.
			codeInputDialog.dismiss();
			CommonUtil.showInternalDialog(null, RefundActivity.this, profileService, false, true,
					response.message, R.string.label_completed);
		}

		@Override
		public void onServerFailure(ParsedError error) {
			// Failures write to the dialog's message and leave it open, so the user can submit the
			// code again.
			codeInputDialog.setMessage(String.format(DradaTroApp.string(R.string.format_verification_failed_try_again),
					ParsedError.dataResponse.message));
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			codeInputDialog.setMessage(DradaTroApp.string(R.string.label_internal_error));
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse<String>>() {}.getType();
		}

		@Override
		public void onParsingCodeFailure() {
			codeInputDialog.setMessage(DradaTroApp.string(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			codeInputDialog.setMessage(String.format(DradaTroApp.string(R.string.format_verification_failed_try_again), message));
		}
	}
}
