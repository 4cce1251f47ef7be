/*
 * Lists banking transactions for a chosen basket and date range, and lets rows with a refund or
 * pending status send follow-up requests. onViewCreated fills the basket spinner, and refreshList
 * then builds a JSON request from the static SearchFilter dates and the selected basket and queues
 * it on DradaTroApp.volleyQueue. CustomerTransactionDetailsListener puts the returned
 * bankingHistory into a CustomArrayAdapter. The requestInProgress and forcedRefreshPending flags
 * keep one history request in flight and allow at most one queued re-run. The host activity's
 * vendor id picks between two request shapes and two row status schemes: vendor 331 uses txnStatus
 * and an OTP refund dialog, and other vendors use getStatus with direct refund or re-query calls.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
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
import in.co.dradatro.app.models.BankingTransactionRbl;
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
import in.co.dradatro.app.ui.BankingTransactionHistoryRbl;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list fragment depends on its host being a BankingTransactionHistoryRbl, because several
 * methods cast getActivity() to it to read the vendor id.
 */
public class BankingHistoryRblFragment extends RoboHoloListFragment implements DisplayAwareFragment {

	private static final String LOG_TAG = BankingTransactionHistoryFragment.class.getSimpleName();
	/**
	 * Holds the single instance that newInstance hands out, and FilterDialogFragment calls
	 * refreshList on it, so the dialog only reaches a fragment that was created through
	 * newInstance.
	 */
	private static BankingHistoryRblFragment fragment;

	@Inject private ProfileService profileService;
	@Inject private VendorDataService vendorDataService;
    Spinner basketName;
	private boolean viewCreated = false;
	/**
	 * requestInProgress is set when a history request is queued and cleared on every completion
	 * path of CustomerTransactionDetailsListener. forcedRefreshPending records a forced refresh
	 * that arrived while a request was still running.
	 */
	private boolean requestInProgress = false;
	private boolean forcedRefreshPending = false;
	
	private static final long SYNC_INTERVAL_MS = 2 * 60 * 1000;
	
	/**
	 * A dialog that edits the shared SearchFilter dates and, once they pass its checks, asks the
	 * shared fragment to reload. Its pickers start at the current filter values.
	 */
	public static class FilterDialogFragment extends DialogFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.banking_transaction_history_filter_dialog, container);
			Spinner searchByTypeSpinner = (Spinner)view.findViewById(R.id.search_by_type);
			
			// The type list holds only "ALL", so position 0 stays selected and the search value
			// field stays hidden.
			List<String> types = new ArrayList<String>(){{
				add("ALL");
			}};
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, types
			);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			searchByTypeSpinner.setAdapter(adapter);
			
			searchByTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// Position 0 ("ALL") needs no search value, so the text field is shown only
					// for later positions.
					boolean visible = position != 0;
					view.findViewById(R.id.search_by_value).setVisibility(visible ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			
			// Seeds both pickers from the current filter, so the dialog reopens on the range that
			// was last applied.
			setDateOnPicker(view, R.id.from_date, SearchFilter.fromDate);
			setDateOnPicker(view, R.id.to_date, SearchFilter.toDate);
			
			Button apply = (Button)view.findViewById(R.id.apply);
			apply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int searchByType = ((Spinner)view.findViewById(R.id.search_by_type)).getSelectedItemPosition();
					String searchByValue = ((EditText)view.findViewById(R.id.search_by_value)).getText().toString().trim();
					// Both dates are formatted as yyyy-MM-dd, whose fields are fixed-width and
					// ordered year, month, day, so the compareTo check below orders them the same
					// way as the dates themselves.
					String fromDate = filterDateToString(view, R.id.from_date), toDate = filterDateToString(view, R.id.to_date);                    
					
					// Checks run in order: a missing search value, then from after to, then the
					// range limit. Only the first failing check shows a toast, and the dialog
					// stays open so the user can correct it.
					if (searchByType > 0 && NullChecker.isEmpty(searchByValue)) {
						String searchByTypeName = ((Spinner)view.findViewById(R.id.search_by_type)).getSelectedItem().toString();
						Toast.makeText(getActivity(), "Please enter a valid search criteria for " + searchByTypeName, Toast.LENGTH_SHORT).show();
					} 
					else if (fromDate.compareTo(toDate) > 0) {
						
						Toast.makeText(getActivity(), "From date cannot be greater than to date", Toast.LENGTH_SHORT).show();
					}
					else if(!validated(fromDate, toDate)){
						Toast.makeText(getActivity(), "Please select maximum range of 15 Days from today", Toast.LENGTH_LONG).show();
					}
					 
					else {
						// SearchFilter is written only after every check passes, so a rejected
						// range never reaches refreshList. The forced refresh then reloads with
						// the new dates.
						SearchFilter.fromDate = fromDate;
						SearchFilter.toDate = toDate;
						dismiss();
						fragment.refreshList(true);
					}
				}
			});
			
			return view;
		}
		
		/**
		 * Parses both yyyy-MM-dd strings and accepts the range when CommonUtil.getDateDifference
		 * reports 15 or less. A parse failure is printed and leaves that date null.
		 */
		protected boolean validated(String fromDate, String toDate) {
			boolean valid = false;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date1 = null;
			Date date2 = null;
			try {
				date1 = simpleDateFormat.parse(fromDate);
				date2 = simpleDateFormat.parse(toDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long diff = CommonUtil.getDateDifference(date1, date2);
			if(diff<=15)
				valid = true;
			return valid;
		}
	
	}
	
	/**
	 * Process-wide date range that the filter dialog writes and refreshList reads. Both strings
	 * use yyyy-MM-dd.
	 */
	private static class SearchFilter {
		public static String fromDate;
		public static String toDate;
		
		/**
		 * Sets toDate to today and fromDate to seven days earlier. Calendar.add rolls across month
		 * and year boundaries, so the first of a month gives a fromDate late in the previous
		 * month.
		 */
		public static void initialise() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar now = new GregorianCalendar();
			toDate = sdf.format(now.getTime());
			now.add(Calendar.DAY_OF_MONTH, -7);
			fromDate = sdf.format(now.getTime());
		}
	}

	/**
	 * Maps each status string to its button drawable. HashMap accepts a null key, so a status that
	 * no rule names (null) resolves to the error drawable. Every value that getStatus or the
	 * vendor 331 branch can produce is a key here.
	 */
	private static final Map<String, Integer> STATUS_BUTTONS = new HashMap<String, Integer>(){{
		put("SUCCESS", R.drawable.btn_status_success);
		put("PENDING", R.drawable.btn_status_pending);
		put("REFUNDTRANSACTION", R.drawable.btn_status_refund);
		put("REFUNDED", R.drawable.btn_status_refunded);
		put("RECONPENDING", R.drawable.btn_status_recon_pending);
		put(null, R.drawable.btn_status_error);
	}};
	
	/**
	 * Builds one history row per BankingTransactionRbl, with a status button whose click behaviour
	 * depends on the vendor id and the row's status.
	 */
	public class CustomArrayAdapter extends ArrayAdapter<BankingTransactionRbl> {
		private List<BankingTransactionRbl> objects;
	
		public CustomArrayAdapter(Context context, int textViewResourceId, List<BankingTransactionRbl> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			// Each call inflates a fresh row and ignores convertView, so visibility and listeners
			// set below never carry over from another transaction's row.
			final View view = inflater.inflate(R.layout.history_list_item, parent, false);
			final BankingTransactionRbl bt = objects.get(position);
			
			TextView tv = (TextView)view.findViewById(R.id.history_item_product_name);
			tv.setText(bt.beneficiaryName);
			
			tv = (TextView)view.findViewById(R.id.history_item_mobile_number);
			tv.setText(bt.beneficiaryMobileNo); 
			
			// These three text slots show the amount, the transaction date and the transaction
			// type, in that order.
			TextView topUpOperator = (TextView) view.findViewById(R.id.beneficiary_bank_name);
			topUpOperator.setVisibility(View.VISIBLE);
			topUpOperator.setText(bt.amount);
			
			TextView topUpAmount = (TextView) view.findViewById(R.id.beneficiary_ifsc);
			topUpAmount.setVisibility(View.VISIBLE);
			topUpAmount.setText(bt.transactionDate);
			
			TextView topUpDate = (TextView) view.findViewById(R.id.transaction_type);
			topUpDate.setVisibility(View.VISIBLE);
			topUpDate.setText(bt.transactionType);
			
			final ImageButton but = (ImageButton) view.findViewById(R.id.history_item_status_button);
			// A focusable child inside a row would take the touch that otherwise reaches the
			// ListView's item click listener, so the button is made non-focusable to keep the
			// detail dialog working.
			but.setFocusable(false);
			but.setFocusableInTouchMode(false);
			
			// For vendor 331, status comes from the txnStatus text. For other vendors it comes
			// from getStatus. Either way, a status no rule names (null) shows the error button.
			if(((BankingTransactionHistoryRbl) getActivity()).getVendorId() == 331){
				// Only cashin and "Amount Reversed" rows get a status image here. Other types keep
				// the layout's default button.
				if(bt.transactionType.equalsIgnoreCase("cashin") || bt.transactionType.equalsIgnoreCase("Amount Reversed")){
				String stat = null;
				if(bt.txnStatus.equalsIgnoreCase("Success"))
					stat = "SUCCESS";
				else if(bt.txnStatus.equalsIgnoreCase("Pending"))
					stat = "PENDING";
				else if(bt.txnStatus.equalsIgnoreCase("RefundPending")){
					// Only RefundPending rows get a click action: an OTP dialog that submits the
					// refund or asks for a new OTP.
					stat = "REFUNDTRANSACTION";
					but.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.label_refund_progress_title);
						builder.setMessage(DradaTroApp.string(R.string.label_perform_refund));
						final EditText input = new EditText(getActivity());
						input.setHint(R.string.label_enter_otp);
						builder.setView(input);
						
						builder.setPositiveButton(R.string.label_submit, null);
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.setNeutralButton(R.string.label_resend_otp, null);
			
						final AlertDialog codeInputDialog = builder.create();
						
						// Button listeners are set on show so that the dialog stays open on invalid input
						codeInputDialog.setOnShowListener(new DialogInterface.OnShowListener(){
							@Override
							public void onShow(final DialogInterface dialog) {
								Button button = codeInputDialog.getButton(AlertDialog.BUTTON_POSITIVE);
								button.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										if (NullChecker.isEmpty(input.getText().toString().trim())) {
											Toast.makeText(getActivity(), "Enter a valid otp", Toast.LENGTH_LONG).show();
										} 
										else {
											JSONObject bankingRequest = new JSONObject();
											try {
												JSONObject request = new JSONObject();
												// basketId comes from the basket currently shown in
												// the spinner, not from the profile's active basket.
												request.put("basketId",profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
												request.put("detailAcid", bt.eprsRefNumber);
												request.put("vendorRefNo", bt.eprsRefNumber);
												request.put("mediumId", 11);
												request.put("otp",input.getText().toString().trim());
												request.put("registerMobileNo", profileService.getUserMobile());
												request.put("sessionId", profileService.getSessionKey());
												request.put("vendorId", ((BankingTransactionHistoryRbl) getActivity()).getVendorId());
												bankingRequest.put("request", request);
											} 
											catch (JSONException ignore) {	}
											// RefundListener gets the OTP dialog, so a success or
											// a coded failure dismisses it. An empty OTP is
											// stopped earlier and sends nothing.
											RequestInfo requestInfo = RequestFactory.refundTransaction(bankingRequest.toString());
											DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new RefundListener(getActivity(), null, but, dialog));
											DradaTroApp.volleyQueue.add(request);
										}
									}
								});
								
								// Replacing the default handlers on show means the negative button
								// must dismiss the dialog explicitly.
								Button cancel = codeInputDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
								cancel.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										codeInputDialog.dismiss();
									}
								});
								
								// The neutral button asks for a fresh OTP with the same fields as
								// the submit request, minus otp, and the dialog stays open so the
								// user can type the new code.
								Button resend = codeInputDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
								resend.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										LogUtil.d(LOG_TAG,"test");
										JSONObject bankingRequest = new JSONObject();
										try {
											JSONObject request = new JSONObject();
											request.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
											request.put("detailAcid", bt.eprsRefNumber);
											request.put("vendorRefNo", bt.eprsRefNumber);
											request.put("mediumId", 11);
											request.put("registerMobileNo", profileService.getUserMobile());
											request.put("sessionId", profileService.getSessionKey());
											request.put("vendorId", ((BankingTransactionHistoryRbl)getActivity()).getVendorId());
											bankingRequest.put("request", request);
										} 
										catch (JSONException ignore) {	}
										// ResendOtpListener only reports the outcome with a toast
										// or a failure dialog and leaves the row untouched.
										RequestInfo requestInfo = RequestFactory.refundOtp(bankingRequest.toString());
										DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new ResendOtpListener(getActivity(), null));
										DradaTroApp.volleyQueue.add(request);
									}
								});
							}
			
						});
						codeInputDialog.show();		
					}
				});
				}
				else if(bt.txnStatus.equalsIgnoreCase("ReconPending"))
					stat = "RECONPENDING";
				else if(bt.txnStatus.equalsIgnoreCase("Refunded")) 
					stat = "REFUNDED";
				
				// stat is always a STATUS_BUTTONS key or null, so this lookup resolves to a
				// drawable.
				but.setImageResource(STATUS_BUTTONS.get(stat));
			  }
			}
			else{
			// For other vendors the divider and button are shown for cashin and "Amount Reversed"
			// rows, and getStatus sets both the image and the click action.
			if(bt.transactionType.equalsIgnoreCase("cashin") || bt.transactionType.equalsIgnoreCase("Amount Reversed")){
			view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			but.setVisibility(View.VISIBLE);
			
			String status = getStatus(bt);
			
			LogUtil.d(LOG_TAG, "Status is: " + status);
			
			// getStatus returns null when no rule matches; STATUS_BUTTONS maps null to the error
			// button.
			but.setImageResource(STATUS_BUTTONS.get(status));
			// The status is stored on the button itself so the click handler reads the value this
			// row was built with.
			but.setTag(new String[]{ status });
			
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String[] tagArray = ((String[])but.getTag());
					// The button is disabled before any request is sent so repeat taps cannot
					// queue duplicate calls. RefundListener enables it again when its request
					// finishes.
					but.setClickable(false);
					
					// A refund status sends a refund call carrying the row's reference number and
					// the selected basket's banking data.
					if ("REFUNDTRANSACTION".equals(tagArray[0])) {
						JSONObject bankingRequest = new JSONObject();
						try {
							JSONObject request = new JSONObject();
							request.put("channelpartnerrefno", bt.eprsRefNumber);
							request.put("verficationcode", 0);
							request.put("flag", "2");
							bankingRequest.put("request", request);
							bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
						} 
						catch (JSONException ignore) {	}
						RequestInfo requestInfo = RequestFactory.refund(bankingRequest.toString());
						DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new RefundListener(getActivity(), null, but, null));
						DradaTroApp.volleyQueue.add(request);
					}
					else if ("PENDING".equals(tagArray[0])) {
						// A pending status sends a re-query for the same reference number. Its
						// RefundListener reloads the list on success, so the row picks up any new
						// status.
						JSONObject bankingRequest = new JSONObject();
						try {
							JSONObject request = new JSONObject();
							request.put("channelpartnerrefno", bt.eprsRefNumber);
							bankingRequest.put("request", request);
							bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
						} 
						catch (JSONException ignore) {	}
						RequestInfo requestInfo = RequestFactory.transactionReQuery(bankingRequest.toString());
						DataRequestBanking<DataResponse> request = new DataRequestBanking<DataResponse>(requestInfo, new RefundListener(getActivity(), null, but, null));
						DradaTroApp.volleyQueue.add(request);
					}
					
				}
			}); 
			} 
			}
			
			// Margin rows never show a status, so this runs after both vendor branches and hides
			// whatever they made visible.
			if (bt.transactionType.equalsIgnoreCase("marginadded")) {
				view.findViewById(R.id.divider).setVisibility(View.GONE);
				but.setVisibility(View.GONE);
			}
			return view;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.banking_transaction_history_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		
		// The flag is set before setupView and refreshList, because isListViewAvailable checks it
		// and setListLoading would otherwise skip the loader.
		viewCreated = true;
		
		setupView(view);
		
		// Runs after setupView because the request reads the basket spinner's selection, which
		// setupView fills.
		refreshList(true);
		view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refreshList(true);
			}
		});
		
		view.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showFilterDialog();
			}
		});
		// Tapping a row opens a read-only dialog with the full details of that transaction.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                BankingTransactionRbl item = (BankingTransactionRbl) parent.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(item.depositorName);
                View v = getActivity().getLayoutInflater().inflate(R.layout.banking_transaction_history_list_item, null, false);
                ((TextView)v.findViewById(R.id.account_number)).setVisibility(View.GONE);
                TextView tv = (TextView)v.findViewById(R.id.transaction_date);
                tv.setText("Transaction Date: "+item.transactionDate);
                tv = (TextView)v.findViewById(R.id.transaction_type);
                tv.setVisibility(View.VISIBLE);
                tv.setText("Transaction Type: " + item.transactionType);
                tv = (TextView)v.findViewById(R.id.status);
                 // Margin rows show an empty status, vendor 331 shows the raw txnStatus text, and
                 // other vendors show the getStatus label.
                 if (item.transactionType.equalsIgnoreCase("marginadded")){
                    tv.setText("Status: ");
                } else if(((BankingTransactionHistoryRbl) getActivity()).getVendorId() == 331){
                     tv.setText("Status: "+item.txnStatus);
                 } else {
                    tv.setText("Status: "+getStatus(item));}
                tv = (TextView)v.findViewById(R.id.eprs_ref_no);
                tv.setVisibility(View.VISIBLE);
                tv.setText("EPRS Ref No: "+item.eprsRefNumber);
                tv = (TextView)v.findViewById(R.id.bank_ref_no);
                tv.setVisibility(View.VISIBLE);
                // The bank reference is written only when non-empty. A lone "-" is shown as blank.
                if(NullChecker.isNotEmpty(item.bankReferenceNo)) {
                    if (item.bankReferenceNo.equals("-")) {
                        tv.setText("Bank Ref Number: ");
                    } else {
                        // Shows at most the first two comma-separated parts. "A,B,C" shows A and B
                        // on two lines, and "A" throws on bankRef[1], so the catch shows A alone.
                        String[] bankRef = item.bankReferenceNo.split(",");
                        try {
                            tv.setText("Bank Ref Number: " + bankRef[0] + ", \n" + bankRef[1]);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            tv.setText("Bank Ref Number: " + bankRef[0]);
                        }
                    }
                }
                tv = (TextView)v.findViewById(R.id.depositor_mobile_number);
                tv.setText("Depositor: "+item.depositorMobileNo +", "+item.depositorName);
                tv = (TextView)v.findViewById(R.id.beneficiary_name);
                tv.setText("Beneficiary: "+item.beneficiaryMobileNo +", "+item.beneficiaryName);
                tv = (TextView)v.findViewById(R.id.bank_ifsc_code);
                tv.setSingleLine(false);
                tv.setText("Bank Account: "+item.accountNumber +", \n"+ item.IFSCCode);
                tv = (TextView)v.findViewById(R.id.opening_bal);
                tv.setVisibility(View.VISIBLE);
                tv.setText("Opening Balance: "+item.openingBalance);
                tv = (TextView)v.findViewById(R.id.amount);
                tv.setText("Amount With Charges: "+item.amount);
                tv = (TextView)v.findViewById(R.id.beneficiary_mobile_number);
				tv.setVisibility(View.GONE);
                tv = (TextView)v.findViewById(R.id.margin_added);
                tv.setText("Margin: "+item.margin);
                tv = (TextView)v.findViewById(R.id.closing_bal);
                tv.setVisibility(View.VISIBLE);
                tv.setText("Closing Balance: "+item.closingBalance);
                tv = (TextView)v.findViewById(R.id.reference_number);
				tv.setVisibility(View.GONE);
                tv = (TextView)v.findViewById(R.id.transfer_type);
                tv.setVisibility(View.VISIBLE);
                tv.setText("Transfer Type: "+item.transferType);
                builder.setView(v);
                final AlertDialog alert = builder.create();
                alert.show();

            }
		});
	}

	/**
	 * Fills the basket spinner with the distinct basket names and preselects the active basket.
	 * With no active session it shows the expiry dialog and logs out instead.
	 */
	private void setupView(View view) {
        if(profileService.isSessionActive()) {
            String activeBasketName = profileService.getActiveBasket().name;
            List<Basket> baskets = vendorDataService.getAllBaskets();
            List<String> names = new ArrayList<>();
            // Skips repeated names so that each basket name appears once, in first-seen order.
            for (int i = 0; i < baskets.size(); i++) {
                if (!names.contains(baskets.get(i).name))
                    names.add(baskets.get(i).name);
            }
            int selectionIndex = 0;
            // Selects the active basket's position, or leaves 0 when the active name is not in the
            // list.
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(activeBasketName))
                    selectionIndex = i;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            basketName = (Spinner) view.findViewById(R.id.spinner_basket_name);
            basketName.setAdapter(adapter);
            basketName.setSelection(selectionIndex);
            // With zero or one name there is nothing to choose, so the spinner is disabled.
            if (names.size() < 2)
                basketName.setEnabled(false);
        }
            else {
                LogUtil.d(LOG_TAG, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, getActivity(), profileService, true,
                        getActivity().getResources().getString(R.string.label_session_expired));
            }

    }

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void showFilterDialog() {
		FragmentManager fm = getFragmentManager();
		FilterDialogFragment dialog = new FilterDialogFragment();
		dialog.show(fm, "filter_dialog");
	}
	
	/**
	 * Reads a DatePicker and formats its value as yyyy-MM-dd, the same format SearchFilter and the
	 * filter checks use.
	 */
	private static String filterDateToString(View dialog, int widgetId) {
		DatePicker datePicker = (DatePicker) dialog.findViewById(widgetId);
		int day = datePicker.getDayOfMonth(), month = datePicker.getMonth(), year = datePicker.getYear();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    // DatePicker months are zero-based, as are GregorianCalendar's, so the month passes
	    // through unchanged. For example, month 0 formats as "01".
	    String formattedDate = sdf.format(new GregorianCalendar(year, month, day).getTime());
		
		LogUtil.d(LOG_TAG, "Parsed date from picker with id " + widgetId + " to " + formattedDate);
		
		return formattedDate;
	}
	
	/**
	 * Moves a picker to a yyyy-MM-dd date. Calendar.MONTH is zero-based like updateDate expects,
	 * so the values pass straight through.
	 */
	private static void setDateOnPicker(View dialog, int widgetId, String date) {
		LogUtil.d(LOG_TAG, "Setting date " + date + " on picker with id " + widgetId);
		try {
			DatePicker datePicker = (DatePicker)dialog.findViewById(widgetId);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");			
			Date parsedDate = sdf.parse(date);
			
			LogUtil.d(LOG_TAG, parsedDate.toString());
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(parsedDate);
			
			Calendar now = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_MONTH), month = cal.get(Calendar.MONTH), year = cal.get(Calendar.YEAR);
			
			LogUtil.d(LOG_TAG,"Updating date picker with values ("+year+","+month+","+day+")");
			
			datePicker.updateDate(year, month, day);
		} 
		catch (ParseException e) {
			// An unparsable date leaves the picker where it was and only logs a warning.
			LogUtil.w(LOG_TAG, "Failed to set date on picker", e);
		}
	}
	
	/**
	 * Sends one history request for the current filter and basket, or defers a forced call when a
	 * request is already running.
	 */
	private void refreshList(boolean force) {
		// The flag stays true once set. A forced call made while a request is in flight sets it,
		// and runPendingForcedRefresh later clears it and re-runs the call once.
		forcedRefreshPending = forcedRefreshPending || (force && requestInProgress);
		// Only forced calls send anything: force false never starts a request, and a forced call
		// made during a running request waits for the pending re-run.
		if (!requestInProgress && force) {
            if(profileService.isSessionActive()) {
				setListLoading(true);
			
				requestInProgress = true;
			
				JSONObject bankingRequest = new JSONObject();	
				JSONObject request = new JSONObject();
				try {
					// Vendor 331 uses its own request format and endpoint
					if(((BankingTransactionHistoryRbl) getActivity()).getVendorId() == 331){
					request.put("fromdate", SearchFilter.fromDate);
					request.put("todate", SearchFilter.toDate);
					request.put("transtype", "1");
					request.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
					request.put("medium", 11);
					request.put("sessionId", profileService.getSessionKey());
					request.put("registerMobileNo", profileService.getUserMobile());
					request.put("categoryType", 3);
					request.put("vendorId", ((BankingTransactionHistoryRbl) getActivity()).getVendorId());
					bankingRequest.put("request", request);
					} 
					else{
						// For other vendors, banking data, categoryType and vendorId sit on the
						// outer object next to "request" rather than inside it.
						request.put("fromdate", SearchFilter.fromDate);
						request.put("todate", SearchFilter.toDate);
						request.put("transtype", "1");
						bankingRequest.put("request", request);
						bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
						bankingRequest.put("categoryType", "3");
						bankingRequest.put("vendorId", ((BankingTransactionHistoryRbl) getActivity()).getVendorId());
					}
				} 
				catch (JSONException ignore) {	}
			
				RequestInfo requestInfo;
				// The vendor id picks the endpoint, matching the request shape built above.
				if (((BankingTransactionHistoryRbl) getActivity()).getVendorId() == 331)
					requestInfo = RequestFactory.transactionDetails(bankingRequest.toString());	
				else
					requestInfo = RequestFactory.customerTransactionDetails(bankingRequest.toString());	
				DataRequestBanking<DataResponse> requestVolley = new DataRequestBanking<DataResponse>(requestInfo, 
					new CustomerTransactionDetailsListener(getActivity(), null)
				);
				DradaTroApp.volleyQueue.add(requestVolley);
            }
            else {
                LogUtil.d(LOG_TAG, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, getActivity(), profileService, true,
                        getActivity().getResources().getString(R.string.label_session_expired));
            }
		}
	}	
	
	
	/**
	 * Handles the history request. Every completion path clears requestInProgress and the loader,
	 * then runs any deferred forced refresh.
	 */
	private class CustomerTransactionDetailsListener extends BaseRequestListener implements DataResponseJson.ErrorListener {
		public CustomerTransactionDetailsListener(Activity parent, ProgressDialog progressDialog) {
			super(parent, progressDialog);
		}
		@Override
		public void onResponse(DataResponse response) {
			// The in-progress flag is cleared before runPendingForcedRefresh, because refreshList
			// sends nothing while the flag is still set.
			requestInProgress = false;
			setListLoading(false);
			updateList(response.bankingHistory);
			runPendingForcedRefresh();
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			requestInProgress = false;
			setListLoading(false);
			// Timeouts and missing connectivity get their own wording. Every other error shares
			// the generic message.
			String message = null;
			if (error instanceof TimeoutError)
				message = "Network request timed out";
			else if(error instanceof NoConnectionError)
				message = "No internet Access, Check your internet connection.";
			else
				message = "Something went wrong. Please try after sometime.";
			CommonUtil.showFailureDialog(null, getActivity(), profileService, false, message);
			runPendingForcedRefresh();
		}
		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>(){}.getType();
		}
		/**
		 * Network, server and auth failures all take the onErrorResponse path, so each shows a
		 * failure dialog and then re-runs any pending refresh.
		 */
		@Override
		public void onNetworkFailure(ParsedError error) {
			onErrorResponse(error);
		}
		@Override
		public void onServerFailure(ParsedError error) {
			onErrorResponse(error);
		}
		@Override
		public void onAuthFailure(ParsedError error) {
			onErrorResponse(error);
		}
		/**
		 * Parsing and error-code failures reset the loading state without showing a message.
		 */
		@Override
		public void onParsingCodeFailure() {
			requestInProgress = false;
			setListLoading(false);
			runPendingForcedRefresh();
		}
		@Override
		public void onErrorCodeFailure(String errorCode) {
			requestInProgress = false;
			setListLoading(false);
			runPendingForcedRefresh();
		}

		/**
		 * Re-runs one forced refresh that was requested while the last request was in flight.
		 */
		private void runPendingForcedRefresh() {
			if (forcedRefreshPending) {
				forcedRefreshPending = false;
				refreshList(true);
			}
		}
	}
	
	/**
	 * Handles refund, OTP refund and re-query responses for one row button, plus the OTP dialog
	 * when there is one. Every outcome re-enables the button.
	 */
	private class RefundListener extends BaseRequestListener implements DataResponseJson.ErrorListener {
		
		private ImageButton but;
		private DialogInterface dialog;
		
		public RefundListener(Activity parent, ProgressDialog progressDialog, ImageButton but, DialogInterface dialog) {
			super(parent, progressDialog);
			this.but = but;
			this.dialog = dialog;
		}
		
		/**
		 * A success reloads the whole list, so the row's status image reflects the server's new
		 * state.
		 */
		@Override
		public void onResponse(DataResponse response) {
			if (NullChecker.isNotNull(dialog))
				dialog.dismiss();
			refreshList(true);
			but.setClickable(true);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			but.setClickable(true);
			if (error instanceof TimeoutError)
                CommonUtil.showFailureDialog(null, getActivity(), profileService, false, "Network request timed out");
			else
                CommonUtil.showFailureDialog(null, getActivity(), profileService, false, "Something went wrong. Please try after sometime.");
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>(){}.getType();
		}

		/**
		 * Parsing and error-code failures both close any OTP dialog and show the same invalid-OTP
		 * message, whichever request produced them.
		 */
		@Override
		public void onParsingCodeFailure() {
			setListLoading(false);
			but.setClickable(true);
			if (NullChecker.isNotNull(dialog))
				dialog.dismiss();
			CommonUtil.showFailureDialog(null, getActivity(), profileService, false, "Invalid Otp. Please try again later or call customer support.");
		}

		@Override
		public void onErrorCodeFailure(String errorCode) {
			setListLoading(false);
			but.setClickable(true);
			if (NullChecker.isNotNull(dialog))
				dialog.dismiss();
			CommonUtil.showFailureDialog(null, getActivity(), profileService, false, "Invalid Otp. Please try again later or call customer support.");
		}
		
	}
	
	/**
	 * Reports the result of an OTP resend through toasts or a failure dialog. It changes no list
	 * state.
	 */
	private class ResendOtpListener extends BaseRequestListener implements DataResponseJson.ErrorListener {
		
		private ProgressDialog progressDialog;
		
		public ResendOtpListener(Activity parent, ProgressDialog progressDialog) {
			super(parent, progressDialog);
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void onResponse(DataResponse response) {
			Toast.makeText(getActivity(), "OTP sent.", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof TimeoutError)
                CommonUtil.showFailureDialog(null, getActivity(), profileService, false, "Network request timed out");
			else
				CommonUtil.showFailureDialog(null, getActivity(), profileService, false, "Something went wrong. Please try after sometime.");
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>(){}.getType();
		}

		@Override
		public void onParsingCodeFailure() {
			Toast.makeText(getActivity(), "OTP failed. Try again later", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onErrorCodeFailure(String errorCode) {
			Toast.makeText(getActivity(), "OTP failed. Try again later", Toast.LENGTH_LONG).show();
			
		}
		
	}
	
	/**
	 * Replaces the adapter with a new one over the returned list. A null list, or a view that is
	 * not ready, leaves the current rows as they are.
	 */
	private void updateList(List<BankingTransactionRbl> history) {
		if (isListViewAvailable() && NullChecker.isNotNull(history)) {
			setListLoading(false);
		
			ArrayAdapter adapter = new CustomArrayAdapter(getActivity(), R.layout.history_list_item, history);
			getListView().setAdapter(adapter);
			getListView().setItemsCanFocus(false);
		}
	}

	/**
	 * Swaps between the list frame and the loader frame, and does nothing when the view is not
	 * ready.
	 */
	private void setListLoading(boolean loading) {
		if (isListViewAvailable()) {
			getView().findViewById(R.id.listFrame).setVisibility(loading ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.loaderFrame).setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void displaying() {
		refreshList(false);
	}

	@Override
	public void hiding() {
		
	}
	
	/**
	 * Reports whether the view exists and the list can be reached. An IllegalStateException from
	 * either getter counts as not available.
	 */
	protected boolean isListViewAvailable() {
		boolean available = false;
		try {
			if (viewCreated && NullChecker.isNotNull(this.getView()) && NullChecker.isNotNull(this.getListView()))
				available = true;
		}
		catch (IllegalStateException e) { /* IGNORE */ }
		return available;
		
	}

	/**
	 * Returns the shared instance, creating it on the first call. The argument is not read.
	 */
	public static BankingHistoryRblFragment newInstance(String bankingHistoryRblFragment) {
		if(NullChecker.isNull(fragment)){
			fragment = new BankingHistoryRblFragment();
		}
		return fragment;
	}
	
	{
		// Each new fragment resets the shared filter to the last seven days, and newInstance
		// builds only one fragment while the static field is set.
		SearchFilter.initialise();
	}

	/**
	 * Rules apply in order: status "0" gives SUCCESS even for a cancelled row, then "537" gives
	 * PENDING when isCancelled is not 2, then isCancelled 2 gives REFUNDTRANSACTION, then "590"
	 * gives REFUNDED. For example, status "590" with isCancelled 2 gives REFUNDTRANSACTION, and
	 * any other combination gives null.
	 */
	public String getStatus(BankingTransactionRbl bt) {
		
		String status = null;
		if(bt.status.equals("0"))
			status = "SUCCESS";
		else if(bt.isCancelled != 2 && bt.status.equals("537")){
			status = "PENDING";
		}
		else if(bt.isCancelled == 2)
			status = "REFUNDTRANSACTION";
		else if(bt.status.equals("590")){
			status = "REFUNDED";
		}
		return status;
	}

}
