/*
 * Looks up the beneficiaries registered to a remitter's mobile number and lets the user delete
 * one, against one of two banking backends picked by the "type" intent extra (RBL or SPICE). On
 * start it fills a basket spinner from vendor data and limits the mobile field to ten digits. A
 * search validates the input, shows a progress dialog and queues a details request on the shared
 * Volley queue. BeneficiaryDetailsListener fills the list with rows whose delete buttons carry the
 * ids in their tag. deleteButtonListener sends a backend-specific delete request, and
 * DeleteBeneficiaryListener then opens an OTP dialog (RBL) or refreshes the list (SPICE).
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.Beneficiary;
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
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class DeleteBenificaryActivity extends RoboHoloActivity {

	@InjectView(R.id.toolbar) private Toolbar toolbar;
	@InjectExtra("vendorId") private int vendorId;
	@InjectView(R.id.spinner_basket_name) private Spinner basketName;
	@InjectView(R.id.mobile_number) private EditText mobileNumber;
	@Inject private ProfileService profileService;
	@Inject private VendorDataService vendorDataService;
	@InjectView(R.id.beneficiary_details) private ListView beneficiaryDetails;
	@InjectView(R.id.beneficiary_name) private TextView beneficiaryName;
	/**
	 * Holds the most recent blocking progress dialog; it is replaced each time a search or delete
	 * starts, and the request listeners and failure callbacks dismiss it.
	 */
	private ProgressDialog progressDialog;
	private static final String logTag = AddDepositorActivity.class.getSimpleName();
	/**
	 * Read once in onCreate from the "type" extra; the search, the delete button and
	 * DeleteBeneficiaryListener branch on it, and a value other than RBL or SPICE sends no
	 * request.
	 */
	private Constants.BankingViewType currentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_beneficary);
		// getSerializableExtra returns null when the caller passed no "type" extra, which leaves
		// every backend branch unmatched.
		currentView = (Constants.BankingViewType) getIntent().getSerializableExtra("type");
		LogUtil.d(logTag,"Banking Type is "+currentView);
		// The action bar comes first so the toolbar is in place; setupView needs an active session
		// and shows the logout dialog otherwise.
		setupActionBar();
		setupView();
		attachInputFilters();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.default_user_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
				// The current screen is finished before the login screen starts, so Back cannot
				// return to it after logout.
				finish();
				intent = new Intent(this, LoginActivity.class);
				// From API 11 on, NEW_TASK together with CLEAR_TASK empties the whole task so
				// login becomes its only activity; older versions only have CLEAR_TOP.
				intent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.menu_change_password:
				Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
				startActivity(changePasswordIntent);
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				// Items this menu does not know about go to the superclass, and its result becomes
				// the return value.
				LogUtil.d(logTag, "What? " + item.getTitle());
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.label_delete_beneficiary);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	/**
	 * Builds the spinner from basket names with duplicates removed, keeping first-seen order, and
	 * preselects the active basket. Example: baskets A, B, A give names [A, B]; if the active
	 * basket is B, selectionIndex becomes 1. If no name matches, index 0 is kept.
	 */
	private void setupView(){
		if (profileService.isSessionActive()) {
			String activeBasketName = profileService.getActiveBasket().name;
			List<Basket> baskets = vendorDataService.getAllBaskets();
			List<String> names = new ArrayList<String>();
			for(int i=0;i<baskets.size();i++){
				if(!names.contains(baskets.get(i).name)){
					names.add(baskets.get(i).name);
				}
			}
			int selectionIndex = 0;
			for (int i=0;i<names.size();i++){
				if(names.get(i).equals(activeBasketName)){
					selectionIndex = i;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			basketName.setAdapter(adapter);
			basketName.setSelection(selectionIndex);
			// With zero or one basket name there is nothing to choose, so the spinner is locked.
			if (names.size() < 2) {
				basketName.setEnabled(false);
			}
		}  else {
			LogUtil.d(logTag, "Session expired.");
			CommonUtil.showFailureDialogAndLogout(null, this, profileService,
					true, getResources()
							.getString(R.string.label_session_expired));
		}
	}
	
	private void attachInputFilters() {
		EditText[] filteredInputs = {mobileNumber};
		for (EditText et : filteredInputs) {
			// The digit filter runs before the length filter, so pasted text is first checked for
			// non-digits and then cut to ten characters.
			et.setFilters(new InputFilter[] {onlyNumberFilter, new InputFilter.LengthFilter(10)});
		}
	}

	/**
	 * Returning "" drops the whole inserted chunk if any of its characters is not a digit, while
	 * null accepts it unchanged. Example: pasting "98a1" inserts nothing, and pasting "9812" is
	 * kept.
	 */
	InputFilter onlyNumberFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			for (int k = start; k < end; k++)
				if (!Character.isDigit(source.charAt(k)))
					return "";
			return null;
		}
	};
	
	/**
	 * Search entry point: it checks the session, then the mobile field, and only then shows the
	 * dialog and sends the details request for the selected backend.
	 */
	public void onSearch(View view) {

		if (profileService.isSessionActive()) {
			if (validated()) {

				// The dialog is indeterminate and not cancelable (true, false), so it stays up
				// until a listener or failure path dismisses it.
				progressDialog = ProgressDialog.show(this,
						DradaTroApp.string(R.string.label_getting_info),
						DradaTroApp.string(R.string.label_please_wait), true, false);


				if(currentView== Constants.BankingViewType.RBL) {
					// RBL has its own details request, while SPICE goes through
					// callBeneficiaryDetailsApi, which is also reused to refresh the list after a
					// SPICE delete.
					RequestInfo requestInfo = RequestFactory.remitterBeneficiaryDetails(collect());
					DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new BeneficiaryDetailsListener(this, progressDialog,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
											profileService, true, getString(R.string.error_failed_to_verify));

								}
							}));
					DradaTroApp.volleyQueue.add(request);
				}else if(currentView == Constants.BankingViewType.SPICE){
					callBeneficiaryDetailsApi();
				}




			}
		} else {
			LogUtil.d(logTag, "Session expired.");
			CommonUtil.showFailureDialogAndLogout(null, this, profileService,
					true, getResources()
							.getString(R.string.label_session_expired));
		}
	}

	/**
	 * Sends the SPICE details request with the same collect() payload as an RBL search; it reads
	 * the progressDialog field as it is at call time, which after a delete is the
	 * already-dismissed delete dialog.
	 */
	private void callBeneficiaryDetailsApi(){
		RequestInfo requestInfo =  RequestFactory.getRemitterDetailsSpice(collect());
		DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new BeneficiaryDetailsListener(this, progressDialog,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtil.showFailureDialog(progressDialog,  DeleteBenificaryActivity.this,
								profileService, true, getString(R.string.error_failed_to_verify));

					}
				}));
		DradaTroApp.volleyQueue.add(request);
	}

	/**
	 * Two independent checks run on the mobile field: it must not be empty, and its trimmed length
	 * must be exactly 10. Example: "98765" passes the first check but fails the second. An empty
	 * field fails both, gets the same error twice, and is focused only once.
	 */
	private boolean validated() {
		boolean valid = true;
		{
			EditText[] edits = { mobileNumber};
			for (EditText et : edits) {
				String mobileNumberStr = et.getText().toString();
				if (NullChecker.isEmpty(mobileNumberStr)) {
					valid = setErrorAndFocus(et,
							DradaTroApp.string(R.string.label_invalid_entry),
							valid);
				}
			}
		}

		if (mobileNumber.getText().toString().trim().length()!=10){
			valid = setErrorAndFocus(mobileNumber,
					DradaTroApp.string(R.string.label_invalid_entry), valid);
		}
		return valid;
	}

	/**
	 * Always returns false so callers can write valid = setErrorAndFocus(...); focus moves only
	 * while valid is still true, so the first failing field keeps the cursor.
	 */
	private boolean setErrorAndFocus(EditText editText, String message,
			boolean valid) {
		editText.setError(message);
		if (valid) {
			editText.requestFocus();
		}
		return false;
	}

	/**
	 * Builds {"mobileNo": trimmed field text, "data": banking data for the selected basket}. A
	 * JSONException is swallowed, so the string may lack keys that were not yet added.
	 */
	private String collect() {
		JSONObject bankingRequest = new JSONObject();
		try {
			bankingRequest.put("mobileNo", mobileNumber.getText().toString()
					.trim());
			bankingRequest.put("data", profileService
					.getBankingData(basketName.getSelectedItem().toString()));

		} catch (JSONException e) {
		}

		return bankingRequest.toString();
	}

	/**
	 * Shows or hides the remitter name and the beneficiary list together: VISIBLE after a
	 * successful search, GONE on an error code.
	 */
	public void setVisibiltyAfterSearch(int v){
		beneficiaryName.setVisibility(v);
		beneficiaryDetails.setVisibility(v);
	}

	/**
	 * Shared by every row's delete button; it reads the String[] tag that
	 * CustomArrayAdapter.getView sets, so the index order here must match [remitterId,
	 * beneficiaryId, accountNo, ifsc] there.
	 */
	private View.OnClickListener deleteButtonListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

			String[] tags = (String[]) v.getTag();
			String remitterId = tags[0];
			String rblBeneficiaryID = tags[1];
			String accountNo = tags[2];
			String ifsc = tags[3];

            LogUtil.d(logTag, "remitterId " + remitterId
                    + " rblBeneficiaryID " + rblBeneficiaryID);

            if (profileService.isSessionActive()) {
                // The mobile field is validated again because the SPICE payload reads it, and the
                // banking data comes from the spinner's current selection.
                if (validated()) {
                    progressDialog = ProgressDialog.show(
                            DeleteBenificaryActivity.this, DradaTroApp
                                    .string(R.string.label_getting_info),
                            DradaTroApp.string(R.string.label_please_wait),
                            true, false);
                    if(currentView== Constants.BankingViewType.RBL) {
                        // RBL delete payload: {"request": {"remitterid", "beneficairyid"}, "data":
                        // banking data}; the keys are sent exactly as spelled here.
                        JSONObject bankingRequest = new JSONObject();
                        try {
                            JSONObject request = new JSONObject();
                            request.put("remitterid", remitterId);
                            request.put("beneficairyid", rblBeneficiaryID);
                            bankingRequest.put("request", request);
                            bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
                        } catch (JSONException e) {
                        }


                        RequestInfo requestInfo = RequestFactory.deleteBeneficiary(bankingRequest.toString());
                        DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new DeleteBeneficiaryListener(DeleteBenificaryActivity.this, progressDialog,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
                                                profileService, true, getString(R.string.error_failed_to_verify));

                                    }
                                }));
                        DradaTroApp.volleyQueue.add(request);
                    }else if(currentView==Constants.BankingViewType.SPICE){
                        // SPICE delete payload: "request" carries the agent location, bank IFSC,
                        // account number and the trimmed mobile field, "stateChange" carries the
                        // remitter and beneficiary ids, and "data" carries the banking data.
                        JSONObject bankingRequest = new JSONObject();
                        try {
                            JSONObject request = new JSONObject();
                            request.put("agentCity", "Pune");
                            request.put("agentState", "Maharashtra");
                            request.put("bankIfsc", ifsc);
                            request.put("beneAccountNo", accountNo);
                            request.put("remitterMobile", mobileNumber.getText().toString().trim());
                            JSONObject stateChange = new JSONObject();
                            stateChange.put("remitterId",remitterId );
                            stateChange.put("beneficiaryId",rblBeneficiaryID );
                            bankingRequest.put("request", request);
                            bankingRequest.put("stateChange", stateChange);
                            bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));

                        } catch (JSONException e) {
                        }

                        RequestInfo requestInfo = RequestFactory.deleteBeneficiarySpice(bankingRequest.toString());
                        DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new DeleteBeneficiaryListener(DeleteBenificaryActivity.this, progressDialog,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
                                                profileService, true, getString(R.string.error_failed_to_verify));
                                    }
                                }));
                        DradaTroApp.volleyQueue.add(request);

                    }
                }
            } else {
                LogUtil.d(logTag, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, DeleteBenificaryActivity.this, profileService,
                        true, getResources().getString(R.string.label_session_expired));
            }
        }
};


	/**
	 * A non-static inner class, so every row can use the activity's deleteButtonListener; one
	 * remitterId from the details response goes into every row's tag.
	 */
	public class CustomArrayAdapter extends ArrayAdapter<Beneficiary> {

		private List<Beneficiary> objects;
		private String remitterId;

		public CustomArrayAdapter (Context context, int textViewResourceId,
								   List<Beneficiary> objects, String remitterId) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.remitterId = remitterId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated from history_list_item on each call, so the layout id passed
			// to the constructor only reaches the superclass.
			View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.history_list_item, parent, false);

            String rblBeneficiaryID = objects.get(position).rblBeneficiaryID;
            String accountNo = objects.get(position).accountNumber;
            String mobile = objects.get(position).mobile;

			// The bank field must hold at least one '|', with the bank name before it and the IFSC
			// after it. Example: "Some Bank|ABCD0123456" gives name "Some Bank" and IFSC
			// "ABCD0123456"; without a '|', index 1 throws.
			String[] bankDetails = objects.get(position).bank.split("\\|");
			String bankName = bankDetails[0];
			String ifsc = bankDetails[1];

            TextView tv = (TextView) view.findViewById(R.id.history_item_product_name);
            tv.setText(accountNo);

            TextView mobileView = (TextView) view.findViewById(R.id.history_item_mobile_number);
            mobileView.setText(mobile);

			TextView bankNameView = (TextView) view.findViewById(R.id.beneficiary_bank_name);
			bankNameView.setVisibility(View.VISIBLE);
			bankNameView.setText(bankName);

			TextView ifscView = (TextView) view.findViewById(R.id.beneficiary_ifsc);
			ifscView.setVisibility(View.VISIBLE);
			ifscView.setText(ifsc);

			ImageButton ib = (ImageButton) view.findViewById(R.id.history_item_status_button);
			ib.setImageResource(android.R.drawable.ic_menu_delete);
			// The tag packs everything the delete listener needs, in the order it reads it back.
			ib.setTag(new String[]{remitterId, rblBeneficiaryID,accountNo, ifsc});
			ib.setOnClickListener(deleteButtonListener);

			return view;
		}
	}

	/**
	 * Handles the details response for both backends: it fills the list or reports an empty list,
	 * and it maps each failure kind to a dialog.
	 */
	private class BeneficiaryDetailsListener extends BaseRequestListener
			implements DataResponseJson.ErrorListener {

		public BeneficiaryDetailsListener(Activity parent,
									 ProgressDialog progressDialog,
									 DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(DataResponse response) {
			if (NullChecker.isNotNull(progressDialog)
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The views are made visible before filling, so the remitter name shows even when the
			// list turns out to be empty.
			setVisibiltyAfterSearch(View.VISIBLE);
			beneficiaryName.setText(response.name);
			// An empty list shows a dialog and clears the adapter.
			if (response.beneficiary.isEmpty()) {
				beneficiaryDetails.setAdapter(null);
				CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
						profileService, false, getString(R.string.label_no_beneficiaries_added));
			} else {
				// A new adapter is built on each response, replacing any list left from an earlier
				// search or from the refresh after a delete.
				ArrayAdapter adapter = new CustomArrayAdapter(DeleteBenificaryActivity.this, R.layout.purchase_list_item, response.beneficiary,
						response.remitterId);
				beneficiaryDetails.setAdapter(adapter);
			}
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {}.getType();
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
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, message);
		}

		@Override
		public void onServerFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, getString(R.string.label_internal_error));

		}

		@Override
		public void onErrorCodeFailure(String message) {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
                    profileService, false, "Depositor does not exist");
			setVisibiltyAfterSearch(View.GONE);
		}
	}

	/**
	 * Handles the delete response. RBL deletes need OTP confirmation, while SPICE deletes finish
	 * at once and trigger a refresh.
	 */
	private class DeleteBeneficiaryListener extends BaseRequestListener
			implements DataResponseJson.ErrorListener {

		public DeleteBeneficiaryListener(Activity parent,
                                 ProgressDialog progressDialog,
                                 DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(DataResponse response) {
			if (NullChecker.isNotNull(progressDialog)
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(currentView== Constants.BankingViewType.RBL) {
				// BankingOtp receives the success text and the selected basket name, and the OTP
				// dialog is sent the trimmed mobile field and the raw response.
				BankingOtp bankingOtp = new BankingOtp(progressDialog, profileService, false, "Beneficary Successfully deleted.", null, basketName.getSelectedItem().toString());
				bankingOtp.showOtpDialog(DeleteBenificaryActivity.this, "your", "request", mobileNumber.getText()
						.toString().trim(), response, Constants.BankingOTPType.DELETE_BENEFICIARY);
			}else if(currentView== Constants.BankingViewType.SPICE){
				// Only status "1" counts as success: a toast appears and the list is requested
				// again. Any other status just dismisses the dialog without a message.
				if(NullChecker.isNotNull(response) && response.status.equals("1")){
					Toast.makeText(DeleteBenificaryActivity.this, "Beneficary Successfully deleted.",Toast.LENGTH_LONG).show();
					callBeneficiaryDetailsApi();
				}
			}
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {}.getType();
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
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, message);
		}

		@Override
		public void onServerFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, getString(R.string.fatal_server_error));
		}

		@Override
		public void onAuthFailure(ParsedError error) {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, getString(R.string.label_internal_error));
		}

		@Override
		public void onParsingCodeFailure() {
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, getString(R.string.label_internal_error));

		}

		@Override
		public void onErrorCodeFailure(String message) {
			if (NullChecker.isNotNull(progressDialog)
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			CommonUtil.showFailureDialog(progressDialog, DeleteBenificaryActivity.this,
					profileService, false, message);


		}
	}

}
