/*
 * Runs a send-money screen in three stages, each an asynchronous Volley request whose listener
 * starts the next step. onSearch fills the beneficiary spinner, onProceed ends in confirm, and the
 * dialog's OK runs transfer. The "type" extra, held in currentView, selects the request builder,
 * JSON shape and listener at every stage. The fields depositor, remitterId, beneficiaries,
 * recipients and confirmedAmount carry results between stages. The spinner position indexes the
 * same list that filled it. progressDialog is replaced by each new request, and the listeners
 * close the dialog showing at that time.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.Beneficiary;
import in.co.dradatro.app.models.Depositor;
import in.co.dradatro.app.models.Recipient;
import in.co.dradatro.app.models.ServiceCharges;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataRequestBankingArray;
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
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Sends money from the selected basket: looks up the remitter (depositor for ICICI) by mobile
 * number, lets the user pick one of its beneficiaries and an amount, shows the server's charges
 * and, once confirmed, starts the transfer. Each banking type has its own requests.
 */
public class BankingTransactionActivity extends RoboHoloActivity {

	private static final String logTag = BankingTransactionActivity.class.getSimpleName();

	@InjectView(R.id.toolbar) private Toolbar toolbar;
	/**
	 * Injected from the launching intent and sent in the body of EKO, RBL and SPICE transfers.
	 */
	@InjectExtra("vendorId") private int vendorId;
	@InjectView(R.id.spinner_basket_name) private Spinner basketName;
	@InjectView(R.id.mobile_number) private EditText mobileNumber;
	@InjectView(R.id.remitter_name) private TextView remitterName;
	@InjectView(R.id.spinner_beneficiary) private Spinner beneficiarySpinner;
	@InjectView(R.id.amount) private EditText amount;
	@InjectView(R.id.charges) private TextView charges;
	@Inject private ProfileService profileService;
	@Inject private VendorDataService vendorDataService;
	@Inject private DeviceInfoProvider deviceInfoProvider;
	private ProgressDialog progressDialog;
	/**
	 * Compared with == at each stage. ICICI has its own branch everywhere; the other types share
	 * JSON building and differ in request builders and reply fields.
	 */
	private Constants.BankingViewType currentView;

	// Set by the lookup: the ICICI depositor, or the remitter id of the other types.
	private Depositor depositor;
	/**
	 * EKO transfers pass this to Integer.parseInt, so an EKO remitter id that is not a decimal
	 * integer makes transfer throw.
	 */
	private String remitterId;
	/**
	 * Filled by the RBL and SPICE lookup and by EKO respectively, in spinner order. ICICI uses
	 * depositor.beneficiary instead.
	 */
	private List<Beneficiary> beneficiaries = new ArrayList<>();
	private List<Recipient> recipients = new ArrayList<>();
	// The amount and charges last confirmed, so the transfer sends what the user saw.
	private String confirmedAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupActionBar and setupView, which both use views from
		// it.
		setContentView(R.layout.banking_transaction);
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
		// Only unhandled items fall through to the superclass, and its result is returned.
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
				// The screen is closed before login starts. On API 11 and later, CLEAR_TASK also
				// drops the rest of the back stack; older versions only have CLEAR_TOP.
				finish();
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
		actionBar.setTitle(R.string.label_send_money);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void setupView() {
		if (profileService.isSessionActive()) {
			String activeBasketName = profileService.getActiveBasket().name;
			List<Basket> baskets = vendorDataService.getAllBaskets();
			List<String> names = new ArrayList<String>();
			// Duplicate basket names are shown once, in first-seen order. Selecting a name later
			// resolves it through getBasketByName.
			for (int i = 0; i < baskets.size(); i++) {
				if (!names.contains(baskets.get(i).name)) {
					names.add(baskets.get(i).name);
				}
			}
			int selectionIndex = 0;
			// Stays at 0 when the active basket's name is not in the list.
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(activeBasketName)) {
					selectionIndex = i;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			basketName.setAdapter(adapter);
			basketName.setSelection(selectionIndex);
			// With one basket there is nothing to choose, so the spinner is locked.
			if (names.size() < 2) {
				basketName.setEnabled(false);
			}
		} else {
			LogUtil.d(logTag, "Session expired.");
			CommonUtil.showFailureDialogAndLogout(null, this, profileService, true,
					getResources().getString(R.string.label_session_expired));
		}
	}

	/**
	 * Looks up the remitter and its beneficiaries by the mobile number typed.
	 */
	public void onSearch(View view) {
		if (!profileService.isSessionActive()) {
			CommonUtil.showFailureDialogAndLogout(null, this, profileService, true,
					getResources().getString(R.string.label_session_expired));
			return;
		}
		String mobile = mobileNumber.getText().toString().trim();
		// Only the length of exactly 10 characters is checked here; the server judges the content.
		if (mobile.length() != 10) {
			mobileNumber.setError(DradaTroApp.string(R.string.label_invalid_entry));
			mobileNumber.requestFocus();
			return;
		}
		// Indeterminate and not cancelable, so the user waits for the listener to close it.
		progressDialog = ProgressDialog.show(this, DradaTroApp.string(R.string.label_searching_depositor),
				DradaTroApp.string(R.string.label_please_wait), true, false);
		// Clears the previous lookup first, so that a failed or pending search leaves onProceed
		// blocked rather than using an old remitter. The empty spinner also clears the charges
		// text.
		depositor = null;
		remitterId = null;
		showBeneficiaries(new ArrayList<String>());

		if (currentView == Constants.BankingViewType.ICICI) {
			RequestInfo requestInfo = RequestFactory.depositorInformation(profileService.getSessionKey(), mobile);
			DataRequest<DataResponse<Depositor>> request = new DataRequest<>(requestInfo, new DepositorInformationListener(this, progressDialog));
			DradaTroApp.volleyQueue.add(request);
		} else {
			RequestInfo requestInfo;
			JSONObject bankingRequest = new JSONObject();
			try {
				// EKO wraps its fields under "request". RBL and SPICE send the mobile number and
				// the basket's banking data at the top level.
				if (currentView == Constants.BankingViewType.EKO) {
					JSONObject request = new JSONObject();
					request.put("remitterMobileNo", mobile);
					request.put("sessionId", profileService.getSessionKey());
					request.put("deviceId", deviceInfoProvider.deviceId());
					request.put("basketId", selectedBasket().id);
					request.put("mediumId", 11);
					request.put("registerMobileNo", profileService.getUserMobile());
					bankingRequest.put("request", request);
				} else {
					bankingRequest.put("mobileNo", mobile);
					bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
				}
			} catch (JSONException ignored) {
			}
			// RBL and SPICE share a body shape but use different endpoints. Every other non-ICICI
			// type goes to the EKO endpoint.
			if (currentView == Constants.BankingViewType.RBL) {
				requestInfo = RequestFactory.remitterBeneficiaryDetails(bankingRequest.toString());
			} else if (currentView == Constants.BankingViewType.SPICE) {
				requestInfo = RequestFactory.getRemitterDetailsSpice(bankingRequest.toString());
			} else {
				requestInfo = RequestFactory.getRemitterDetailsEko(bankingRequest.toString());
			}
			DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new RemitterDetailsListener(this, progressDialog));
			DradaTroApp.volleyQueue.add(request);
		}
	}

	/**
	 * Checks the amount, asks the server for the charges on it, and shows them for confirmation.
	 */
	public void onProceed(View view) {
		if (!profileService.isSessionActive()) {
			CommonUtil.showFailureDialogAndLogout(null, this, profileService, true,
					getResources().getString(R.string.label_session_expired));
			return;
		}
		// Both fields are null until a lookup succeeds. Either one being set means a remitter was
		// found.
		if (NullChecker.isNull(depositor) && NullChecker.isNull(remitterId)) {
			CommonUtil.showFailureDialog(null, this, profileService, false, getString(R.string.label_search_remitter_first));
			return;
		}
		// An empty spinner reports position -1, so no transfer can go ahead without a beneficiary.
		if (beneficiarySpinner.getSelectedItemPosition() < 0) {
			CommonUtil.showFailureDialog(null, this, profileService, false, getString(R.string.label_no_beneficiaries_added));
			return;
		}
		String amountStr = amount.getText().toString().trim();
		double value;
		try {
			// Unparsable text counts as 0 and gets the same error as zero. For example, "12a"
			// fails the check at value <= 0.
			value = Double.parseDouble(amountStr);
		} catch (NumberFormatException e) {
			value = 0;
		}
		if (value <= 0) {
			amount.setError(DradaTroApp.string(R.string.error_amount_cannot_be_zero));
			amount.requestFocus();
			return;
		}
		// Only the ICICI depositor carries an upper limit. RBL amounts are limited by the charge
		// slabs in ServiceChargesListener.
		if (NullChecker.isNotNull(depositor) && value > depositor.upperLimit) {
			amount.setError(String.format(getString(R.string.format_amount_over_limit), depositor.upperLimit));
			amount.requestFocus();
			return;
		}

		// Shown before the listeners are built, so ChargesListener receives this dialog in its
		// constructor.
		progressDialog = ProgressDialog.show(this, DradaTroApp.string(R.string.label_getting_info),
				DradaTroApp.string(R.string.label_please_wait), true, false);
		if (currentView == Constants.BankingViewType.ICICI) {
			RequestInfo requestInfo = RequestFactory.calculateBankingTransactionAmount(profileService.getSessionKey(), amountStr);
			DataRequest<DataResponse<ServiceCharges>> request = new DataRequest<>(requestInfo, new ChargesListener(amountStr));
			DradaTroApp.volleyQueue.add(request);
		} else if (currentView == Constants.BankingViewType.RBL) {
			JSONObject bankingRequest = new JSONObject();
			try {
				bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
			} catch (JSONException ignored) {
			}
			RequestInfo requestInfo = RequestFactory.getServiceCharges(bankingRequest.toString());
			ServiceChargesListener listener = new ServiceChargesListener(value, amountStr);
			// One object serves as both success and error listener, and it keeps the parsed value
			// to match against the slabs.
			DataRequestBankingArray<ServiceCharges[]> request = new DataRequestBankingArray<>(requestInfo, ServiceCharges[].class, listener, listener);
			DradaTroApp.volleyQueue.add(request);
		} else {
			JSONObject bankingRequest = new JSONObject();
			try {
				bankingRequest.put("amount", amountStr);
				bankingRequest.put("sessionKey", profileService.getSessionKey());
			} catch (JSONException ignored) {
			}
			RequestInfo requestInfo = RequestFactory.getAmountCalculations(bankingRequest.toString());
			DataRequestBanking<DataResponse<ServiceCharges>> request = new DataRequestBanking<>(requestInfo, new ChargesListener(amountStr));
			DradaTroApp.volleyQueue.add(request);
		}
	}

	private Basket selectedBasket() {
		// Resolves the basket from the name shown, since the spinner holds only names.
		return profileService.getBasketByName(basketName.getSelectedItem().toString());
	}

	private void showBeneficiaries(List<String> names) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		beneficiarySpinner.setAdapter(adapter);
		// Charges shown for an earlier amount or remitter no longer apply, so they are cleared
		// with every new list.
		charges.setText("");
	}

	/**
	 * Shows amount, charges and total, and starts the transfer when the user confirms.
	 */
	private void confirm(final String amountStr, double charge) {
		// onProceed already parsed amountStr, so this parse succeeds. For example, "1000" with a
		// charge of 15.5 gives a total of 1015.5.
		double total = Double.parseDouble(amountStr) + charge;
		charges.setText(String.format(getString(R.string.format_transaction_charges), charge, total));
		new AlertDialog.Builder(this)
				.setTitle(R.string.label_proceed_with_transaction)
				.setMessage(String.format(getString(R.string.format_confirm_transaction), amountStr,
						beneficiarySpinner.getSelectedItem().toString(), charge, total))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set only when OK is pressed, and transfer reads it. Edits to the amount
						// field after confirming are not sent. Cancel sends nothing and leaves the
						// charges shown.
						confirmedAmount = amountStr;
						transfer();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void transfer() {
		progressDialog = ProgressDialog.show(this, DradaTroApp.string(R.string.label_sending_money),
				DradaTroApp.string(R.string.label_please_wait), true, false);
		// Indexes the list that filled the spinner: depositor.beneficiary for ICICI, recipients
		// for EKO, and beneficiaries for the others.
		int position = beneficiarySpinner.getSelectedItemPosition();
		if (currentView == Constants.BankingViewType.ICICI) {
			Beneficiary beneficiary = depositor.beneficiary.get(position);
			List<NameValuePair> nvp = new ArrayList<>();
			// ICICI sends form-style name-value pairs instead of JSON.
			nvp.add(new BasicNameValuePair("DECID", depositor.DECID));
			nvp.add(new BasicNameValuePair("BeneficiaryID", Integer.toString(beneficiary.id)));
			nvp.add(new BasicNameValuePair("BankTxnTypeID", beneficiary.bankTransactionTypeId));
			nvp.add(new BasicNameValuePair("ECRelationshipID", beneficiary.ecRelationshipId));
			nvp.add(new BasicNameValuePair("amount", confirmedAmount));
			nvp.add(new BasicNameValuePair("basketId", Integer.toString(selectedBasket().id)));
			RequestInfo requestInfo = RequestFactory.requestFundTransfer(profileService.getSessionKey(), nvp);
			DataRequest<DataResponse<String>> request = new DataRequest<>(requestInfo, new FundTransferListener(this, progressDialog));
			DradaTroApp.volleyQueue.add(request);
			return;
		}
		JSONObject bankingRequest = new JSONObject();
		try {
			JSONObject request = new JSONObject();
			if (currentView == Constants.BankingViewType.EKO) {
				request.put("remitterID", Integer.parseInt(remitterId));
				request.put("recipientId", recipients.get(position).recipientId);
				request.put("amount", confirmedAmount);
				request.put("basketId", selectedBasket().id);
				request.put("sessionId", profileService.getSessionKey());
				request.put("deviceId", deviceInfoProvider.deviceId());
				request.put("mediumId", 11);
				request.put("registerMobileNo", profileService.getUserMobile());
				request.put("vendorId", vendorId);
			} else {
				request.put("remitterid", remitterId);
				request.put("beneficiaryid", beneficiaries.get(position).rblBeneficiaryID);
				request.put("amount", confirmedAmount);
				bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
				bankingRequest.put("vendorId", vendorId);
			}
			bankingRequest.put("request", request);
		} catch (JSONException ignored) {
		}
		RequestInfo requestInfo;
		if (currentView == Constants.BankingViewType.RBL) {
			requestInfo = RequestFactory.transactionInitiate(bankingRequest.toString());
		} else if (currentView == Constants.BankingViewType.SPICE) {
			requestInfo = RequestFactory.transactionInitiateSpice(bankingRequest.toString());
		} else {
			requestInfo = RequestFactory.doTransaction(bankingRequest.toString());
		}
		DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new TransactionListener(this, progressDialog));
		DradaTroApp.volleyQueue.add(request);
	}

	/**
	 * Chooses a message by error class: timeout, no connection, or any other failure. The current
	 * progress dialog is passed along with it.
	 */
	private void showError(VolleyError error) {
		String message;
		if (error instanceof TimeoutError) {
			message = "Network request timed out";
		} else if (error instanceof NoConnectionError) {
			message = "No internet Access, Check your internet connection.";
		} else {
			message = "Something went wrong. Please try after sometime.";
		}
		CommonUtil.showFailureDialog(progressDialog, this, profileService, false, message);
	}

	/**
	 * ICICI: the depositor with its limit and beneficiaries.
	 */
	private class DepositorInformationListener extends BaseRequestListener<Depositor> {

		public DepositorInformationListener(Activity parent, ProgressDialog progressDialog) {
			super(parent, progressDialog);
		}

		@Override
		public void onResponse(DataResponse<Depositor> response) {
			if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// remitterId stays null here because onSearch cleared it. Only the depositor marks
			// this lookup as done.
			depositor = response.data;
			remitterName.setText(depositor.name);
			List<String> names = new ArrayList<>();
			// A missing or empty beneficiary list leaves the spinner empty and shows the
			// no-beneficiaries dialog.
			if (NullChecker.isNotEmpty(depositor.beneficiary)) {
				for (Beneficiary b : depositor.beneficiary) {
					names.add(b.name + " - " + b.accountNumber);
				}
			}
			showBeneficiaries(names);
			if (names.isEmpty()) {
				CommonUtil.showFailureDialog(null, BankingTransactionActivity.this, profileService, false, getString(R.string.label_no_beneficiaries_added));
			}
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse<Depositor>>() {}.getType();
		}
	}

	/**
	 * RBL, SPICE and EKO: the remitter id and its beneficiaries (EKO: recipients).
	 */
	private class RemitterDetailsListener extends BaseRequestListener implements DataResponseJson.ErrorListener {

		public RemitterDetailsListener(Activity parent, ProgressDialog progressDialog) {
			super(parent, progressDialog);
		}

		@Override
		public void onResponse(DataResponse response) {
			if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A reply without a remitter id leaves remitterId null, so onProceed still refuses to
			// continue.
			if (NullChecker.isNull(response.remitterId)) {
				CommonUtil.showFailureDialog(null, BankingTransactionActivity.this, profileService, false, "Depositor does not exists.");
				return;
			}
			// EKO also requires isActivated to equal 1 before the remitter is accepted.
			if (currentView == Constants.BankingViewType.EKO && response.isActivated != 1) {
				CommonUtil.showFailureDialog(null, BankingTransactionActivity.this, profileService, false, "Remitter is not activated");
				return;
			}
			remitterId = response.remitterId;
			List<String> names = new ArrayList<>();
			if (currentView == Constants.BankingViewType.EKO) {
				remitterName.setText(response.remitterName);
				// A null list is replaced by an empty one, so the loop and the later get(position)
				// in transfer never see null.
				recipients = NullChecker.isNull(response.recipients) ? new ArrayList<Recipient>() : response.recipients;
				for (Recipient r : recipients) {
					names.add(r.recipientName + " - " + r.recipientAcc);
				}
			} else {
				// RBL names the remitter in depositorName, SPICE in name.
				remitterName.setText(currentView == Constants.BankingViewType.RBL ? response.depositorName : response.name);
				beneficiaries = NullChecker.isNull(response.beneficiary) ? new ArrayList<Beneficiary>() : response.beneficiary;
				for (Beneficiary b : beneficiaries) {
					names.add(b.name + " - " + b.accountNumber);
				}
			}
			showBeneficiaries(names);
			if (names.isEmpty()) {
				CommonUtil.showFailureDialog(null, BankingTransactionActivity.this, profileService, false, getString(R.string.label_no_beneficiaries_added));
			}
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {}.getType();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			showError(error);
		}

		@Override
		public void onServerFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			// Any error code from the lookup is shown as a missing depositor, and the server's
			// message is not used.
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, "Depositor does not exists.");
		}
	}

	/**
	 * ICICI (data), SPICE and EKO (d, from the web service): the charges on the amount.
	 */
	private class ChargesListener extends BaseRequestListener<ServiceCharges> implements DataResponseJson.ErrorListener {

		private final String amountStr;

		public ChargesListener(String amountStr) {
			// Takes the dialog onProceed showed just before this listener was built.
			super(BankingTransactionActivity.this, progressDialog);
			this.amountStr = amountStr;
		}

		@Override
		public void onResponse(DataResponse<ServiceCharges> response) {
			if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// ICICI replies fill data, while SPICE and EKO fill d. The charge is bankCharge plus
			// serviceTax.
			ServiceCharges serviceCharges = NullChecker.isNotNull(response.data) ? response.data : response.d;
			confirm(amountStr, serviceCharges.bankCharge + serviceCharges.serviceTax);
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse<ServiceCharges>>() {}.getType();
		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, message);
		}
	}

	/**
	 * RBL: the charge slabs; the one holding the amount gives the charges. An amount outside every
	 * slab is over the limit.
	 */
	private class ServiceChargesListener implements Response.Listener<ServiceCharges[]>, Response.ErrorListener {

		private final double value;
		private final String amountStr;

		public ServiceChargesListener(double value, String amountStr) {
			this.value = value;
			this.amountStr = amountStr;
		}

		@Override
		public void onResponse(ServiceCharges[] slabs) {
			if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			double max = 0;
			if (NullChecker.isNotNull(slabs)) {
				for (ServiceCharges slab : slabs) {
					max = Math.max(max, slab.maxAmount);
					// Both slab bounds are inclusive, and the first matching slab wins. For
					// example, 3000 against slabs 1–5000 and 5001–25000 takes the first slab.
					if (value >= slab.minAmount && value <= slab.maxAmount) {
						confirm(amountStr, slab.bankCharge + slab.serviceTax);
						return;
					}
				}
			}
			// Reached when no slab matches. In that case every slab was scanned, so max is the
			// largest maxAmount, or 0 when slabs is null. The cast drops any fraction, so with the
			// slabs above 30000 reports 25000.
			amount.setError(String.format(getString(R.string.format_amount_over_limit), (long) max));
			amount.requestFocus();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			showError(error);
		}
	}

	/**
	 * ICICI: the transfer's result.
	 */
	private class FundTransferListener extends BaseRequestListener<String> {

		public FundTransferListener(Activity parent, ProgressDialog progressDialog) {
			// The third argument is a click handler that closes this screen when invoked.
			super(parent, progressDialog, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse<String>>() {}.getType();
		}
	}

	/**
	 * RBL, SPICE and EKO: the transfer's result; status "1" is done.
	 */
	private class TransactionListener extends BaseRequestListener implements DataResponseJson.ErrorListener {

		public TransactionListener(Activity parent, ProgressDialog progressDialog) {
			super(parent, progressDialog);
		}

		@Override
		public void onResponse(DataResponse response) {
			// Success shows the server message as completed. Any other status shows it as a
			// failure.
			if (SUCCESS_BANKING.equals(response.status)) {
				CommonUtil.showInternalDialog(progressDialog, BankingTransactionActivity.this, profileService, false, true,
						response.message, R.string.label_completed);
			} else {
				CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, response.message);
			}
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {}.getType();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			showError(error);
		}

		@Override
		public void onServerFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, getString(R.string.fatal_server_error));
		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onErrorCodeFailure(String message) {
			// Unlike the lookup, a failed transfer shows the server's own message.
			CommonUtil.showFailureDialog(progressDialog, BankingTransactionActivity.this, profileService, false, message);
		}
	}
}
