/*
 * Runs a form screen that registers a new depositor or remitter with one of four banking flows,
 * picked by the serializable "type" intent extra and kept in currentView. onRegister checks the
 * session and validates the fields. It then builds a request for that flow (form pairs for ICICI,
 * a JSON string for RBL, SPICE and EKO) and adds it to the shared Volley queue. The inner listener
 * classes handle the reply: they prompt for an SMS code or OTP, send a second verification
 * request, and finish the activity when the server reports success. Every request replaces the
 * shared progressDialog field, and whichever listener answers dismisses the dialog that field
 * holds at that moment.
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
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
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
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.network.SimpleListener;
import in.co.dradatro.app.services.CustomerInfoService;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AddDepositorActivity extends RoboHoloActivity {

    /**
     * Tag passed to LogUtil.d by every debug log line in this activity, including those in the
     * inner listeners.
     */
    private static final String logTag = AddDepositorActivity.class
            .getSimpleName();

    // ////////////////////////////////////////////////////////////////////////
    // General members
    @InjectView(R.id.toolbar)
    private Toolbar toolbar;
    /**
     * Used for session checks before every send, the active basket, basket lookups by name, the
     * session key, the user's own mobile number and the per-basket banking data object.
     */
    @Inject
    private ProfileService profileService;
    /**
     * Only used by setupView, to get the full basket list that fills the spinner.
     */
    @Inject
    private VendorDataService vendorDataService;
    /**
     * Supplies the deviceId field that all three EKO payloads carry.
     */
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    /**
     * Stays false in this class. It is only handed to BankingOtp in the RBL branch.
     */
    private boolean isResendOtp = false;
    // ////////////////////////////////////////////////////////////////////////

    @InjectExtra(value = "vendorId", optional = false)
    private int vendorId;

    /**
     * Shared by every request. Each send assigns a new dialog here, and the listeners read
     * AddDepositorActivity.this.progressDialog when they are called back rather than at
     * construction, so they dismiss whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;
    /**
     * Read only by the RBL payload, which fills the address, pin code, city and state fields from
     * getInfo().
     */
    @Inject
    private CustomerInfoService customerInfoService;

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    /*
     * Members to hold views that are interacted with.
     */
    @InjectView(R.id.first_name)
    private EditText firstName;
    @InjectView(R.id.middle_name)
    private EditText middleName;
    @InjectView(R.id.last_name)
    private EditText lastName;
    @InjectView(R.id.mobile_number)
    private EditText mobileNumber;

    /**
     * The selected item's text is the key that every payload builder passes to getBankingData or
     * getBasketByName, so the basket sent is whatever is selected at the moment of sending.
     */
    @InjectView(R.id.spinner_basket_name)
    private Spinner basketName;

    /*
     * Filters to be attached to appropriate input views.
     */
    InputFilter onlyCharFilter = new InputFilter() {
        // Returning "" drops the whole inserted chunk if any one character is not a letter, while
        // returning null keeps the input unchanged. For example, pasting "Ann2" inserts nothing,
        // and typing a space or hyphen is refused, so names can only be runs of letters.
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Only the newly inserted range start..end is checked. Text already in the field is
            // not re-examined.
            for (int k = start; k < end; k++) {
                if (!Character.isLetter(source.charAt(k))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Set once in onCreate from the "type" extra. onCreate, setupActionBar, onRegister and the
     * remitter listeners all branch on it, so it decides which payload, endpoint and OTP dialog
     * are used.
     */
    private Constants.BankingViewType currentView;

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    /*
     * Hides the hint while a field has focus.
     */
    View.OnFocusChangeListener hintListener = new View.OnFocusChangeListener() {
        // Making the hint transparent while focused keeps it out of the way as the user types; it
        // turns black again when focus leaves.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast assumes the listener is only attached to EditText views. onCreate attaches
            // it to middleName, lastName and mobileNumber, and not to firstName.
            if (hasFocus) {
                ((EditText) v).setHintTextColor(getResources().getColor(
                        R.color.transparent));
            } else {
                ((EditText) v).setHintTextColor(getResources().getColor(
                        R.color.black));
            }

        }
    };
    // /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RoboGuice view injection depends on setContentView, so the field accesses below must
        // come after it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_depositor);
        middleName.setOnFocusChangeListener(hintListener);
        lastName.setOnFocusChangeListener(hintListener);
        mobileNumber.setOnFocusChangeListener(hintListener);
        // getSerializableExtra gives null when the extra is absent, and then none of the typed
        // branches in onRegister or setupActionBar's SPICE title match.
        currentView = (Constants.BankingViewType) getIntent().getSerializableExtra("type");
        LogUtil.d(logTag, "Banking Type is " + currentView);
        // RBL, SPICE and EKO payloads carry no middle name, so the field is hidden. Only the ICICI
        // collect() sends it.
        if (currentView == Constants.BankingViewType.SPICE || currentView == Constants.BankingViewType.EKO
                || currentView == Constants.BankingViewType.RBL) {
            middleName.setVisibility(View.GONE);
        }
        // currentView must already be set here, because setupActionBar picks the title from it.
        setupActionBar();
        setupView();
        // setFilters replaces any filters the layout declared on these three fields, leaving only
        // the letters-only filter.
        attachInputFilters();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating default_user_menu adds the change-password, contact-us and logout items that
        // onOptionsItemSelected handles; returning true makes the menu show.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.default_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tracks whether the tap was consumed; the default branch lets the superclass decide for
        // unknown items.
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // The up arrow is enabled in setupActionBar, and it simply closes this screen.
            case android.R.id.home:
                /*
                 * Equivalent to popping the stack for this activity.
				 */
                finish();
                handled = true;
                break;

            case R.id.menu_change_password: {
                intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.menu_contact_us: {
                // The contact page is shown in OffersActivity, which receives the page address and
                // the title as extras.
                intent = new Intent(this, OffersActivity.class);
                intent.putExtra("link",
                        "http://app.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
                intent.putExtra("title", getString(R.string.label_contact_us));
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.menu_logout: {
                // The session is ended before finishing, so no later callback on this screen sees
                // an active session.
                profileService.logout();
                finish();
                // Go to login, clearing older tasks.
                intent = new Intent(this, LoginActivity.class);
                // CLEAR_TASK exists only from API 11, so on API 10 and below the code falls back
                // to CLEAR_TOP. On newer devices NEW_TASK together with CLEAR_TASK removes every
                // earlier activity, so Back cannot return to logged-in screens.
                intent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        : Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
            }

            default: {
                // Logs unknown items before handing them to the superclass.
                LogUtil.d(logTag, "What? " + item.getTitle());
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    private void setupActionBar() {
        // The injected toolbar becomes the support action bar, so getSupportActionBar below
        // returns a bar for it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Only SPICE uses the "add remitter" title. ICICI, RBL, EKO and a missing type all use the
        // depositor title.
        if (currentView == Constants.BankingViewType.SPICE) {
            actionBar.setTitle(R.string.label_add_remitter);
        } else {
            actionBar.setTitle(R.string.label_add_depositor);
        }
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void attachInputFilters() {
        // middleName gets the filter even when onCreate hid it, which does no harm because its
        // text is only read by the ICICI collect().
        EditText filteredInputs[] = {firstName, middleName, lastName};

        for (EditText et : filteredInputs) {
            et.setFilters(new InputFilter[]{onlyCharFilter});
        }
    }

    private void setupView() {

        // Without a live session the spinner is never filled; the failure dialog shown instead
        // also logs the user out.
        if (profileService.isSessionActive()) {
            String activeBasketName = profileService.getActiveBasket().name;
            List<Basket> baskets = vendorDataService.getAllBaskets();
            List<String> names = new ArrayList<String>();
            int i;

            // Removes duplicate basket names and keeps the first-seen order. For example, baskets
            // named A, B, A give the list [A, B].
            for (i = 0; i < baskets.size(); i++) {
                if (!names.contains(baskets.get(i).name)) {
                    names.add(baskets.get(i).name);
                }
            }

            // Stays 0 if the active basket's name is not in the list, so the first basket is
            // preselected then.
            int selectionIndex = 0;

            // Names are unique after the loop above, so at most one index matches. With [A, B] and
            // active basket B, selectionIndex ends as 1.
            for (i = 0; i < names.size(); i++) {
                if (names.get(i).equals(activeBasketName)) {
                    selectionIndex = i;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            basketName.setAdapter(adapter);
            basketName.setSelection(selectionIndex);

            // With zero or one basket there is nothing to choose, so the spinner is locked on the
            // current entry.
            if (names.size() < 2) {
                basketName.setEnabled(false);
            }
        } else {
            LogUtil.d(logTag, "Session expired.");
            CommonUtil.showFailureDialogAndLogout(null, this, profileService,
                    true, getResources().getString(
                            R.string.label_session_expired));
        }
    }

    public void onRegister(View view) {
        // The session is checked on every tap because it may have expired while the form was open.
        if (profileService.isSessionActive()) {
            if (validated()) {
                // Indeterminate and not cancelable, so the user cannot back out while the request
                // is in flight. The listeners dismiss it.
                progressDialog = ProgressDialog
                        .show(this,
                                DradaTroApp
                                        .string(R.string.label_add_depositor_progress_title),
                                DradaTroApp
                                        .string(R.string.label_add_depositor_progress),
                                true, false);
                // ICICI posts form pairs (including the middle name) together with the session
                // key, and its reply goes to AddDepositorResponseListener, which asks for an SMS
                // code.
                if (currentView == Constants.BankingViewType.ICICI) {
                    RequestInfo requestInfo = RequestFactory
                            .addDepositor(profileService.getSessionKey(),
                                    collect());
                    SimpleListener listener = new AddDepositorResponseListener(
                            this, progressDialog, profileService);
                    DataRequest<DataResponse> request = new DataRequest<DataResponse>(
                            requestInfo, listener);
                    // The request runs on DradaTroApp's shared Volley queue, and the listener is
                    // called back later on the main thread.
                    DradaTroApp.volleyQueue.add(request);
                } else if (currentView == Constants.BankingViewType.RBL) {
                    // RBL's first step sends the JSON from collectData. RegisterRemitterListener
                    // then starts the RBL OTP step through BankingOtp when status is "1".
                    RequestInfo requestInfo = RequestFactory.registerRemitter(collectData());
                    // The click listener given to the base listener shows a failure dialog with
                    // error_failed_to_verify. When it is invoked is up to BaseRequestListener.
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                            new RegisterRemitterListener(this,
                                    progressDialog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    CommonUtil
                                            .showFailureDialog(
                                                    progressDialog,
                                                    AddDepositorActivity.this,
                                                    profileService,
                                                    true,
                                                    AddDepositorActivity.this
                                                            .getString(R.string.error_failed_to_verify));
                                }
                            }));
                    DradaTroApp.volleyQueue.add(request);
                } else if (currentView == Constants.BankingViewType.SPICE) {
                    // SPICE's first step sends only the name and mobile. A status "1" reply
                    // carries the remitterId that callSpiceRegisterRemitterApi needs later.
                    RequestInfo requestInfo = RequestFactory.registerRemitterInternalSpice(collectDataSpice());
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                            new RegisterRemitterListener(this,
                                    progressDialog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    CommonUtil
                                            .showFailureDialog(
                                                    progressDialog,
                                                    AddDepositorActivity.this,
                                                    profileService,
                                                    true,
                                                    AddDepositorActivity.this
                                                            .getString(R.string.error_failed_to_verify));
                                }
                            }));
                    DradaTroApp.volleyQueue.add(request);

                } else if (currentView == Constants.BankingViewType.EKO) {
                    // EKO's first step uses collectDataEko. The same RegisterRemitterListener then
                    // shows the local OTP dialog, and callEkoRegisterRemitterApi sends the code.
                    RequestInfo requestInfo = RequestFactory.remitterRegistration(collectDataEko());
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                            new RegisterRemitterListener(this,
                                    progressDialog, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    CommonUtil
                                            .showFailureDialog(
                                                    progressDialog,
                                                    AddDepositorActivity.this,
                                                    profileService,
                                                    true,
                                                    AddDepositorActivity.this
                                                            .getString(R.string.error_failed_to_verify));
                                }
                            }));
                    DradaTroApp.volleyQueue.add(request);
                }
            }
        } else {
            LogUtil.d(logTag, "Session expired.");
            CommonUtil.showFailureDialogAndLogout(null, this, profileService,
                    true, getResources().getString(
                            R.string.label_session_expired));
        }
    }

    /**
     * Second SPICE step, called from the OTP dialog with the remitterId from the first reply and
     * the code the user typed. It shows a fresh progress dialog, sends to a different endpoint
     * than the first step, and hands the reply to RegisterRemitterSpiceListener.
     */
    private void callSpiceRegisterRemitterApi(String remitterid, String otp) {
        progressDialog = ProgressDialog
                .show(this,
                        DradaTroApp
                                .string(R.string.label_add_depositor_progress_title),
                        DradaTroApp
                                .string(R.string.label_add_depositor_progress),
                        true, false);

        // All SPICE and RBL payloads share the shape {"request": {...}, "data": ...}, with the
        // form fields under "request" and the basket's banking data under "data".
        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("agentCity", "Pune");
            request.put("agentState", "Maharashtra");
            // The typed code is sent twice, under both "mpin" and "otp".
            request.put("mpin", otp);
            request.put("otp", otp);
            request.put("remitterMobile", mobileNumber.getText().toString().trim());
            // Here the names are joined with a single space, for example "Ann" and "Lee" become
            // "Ann Lee". collectDataSpice sent them with no space.
            request.put("remitterName", firstName.getText().toString().trim() + " " +
                    lastName.getText().toString().trim());
            // uniqueId holds the remitterId from the first SPICE response, which links this call
            // to that registration.
            request.put("uniqueId", remitterid);
            bankingRequest.put("request", request);
            // The basket name is read from the spinner when this runs, so a basket change after
            // the first step changes the data sent here.
            bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
        } catch (JSONException e) {
        }

        RequestInfo requestInfo = RequestFactory.registerRemitterSpice(bankingRequest.toString());
        DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                new RegisterRemitterSpiceListener(this, progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        CommonUtil
                                .showFailureDialog(
                                        progressDialog,
                                        AddDepositorActivity.this,
                                        profileService,
                                        true,
                                        AddDepositorActivity.this
                                                .getString(R.string.error_failed_to_verify));
                    }
                }));
        DradaTroApp.volleyQueue.add(request);
    }

    /*****
     * RBL
     ****/
    private String collectData() {
        // Builds the RBL registration JSON from the form and the customer record. The name is
        // first and last name joined with no space, so "Ann" and "Lee" become "AnnLee", and the
        // mobile number is also sent as the alternate number.
        String firstNameStr = firstName.getText().toString().trim();
        String lastNameStr = lastName.getText().toString().trim();
        String mobileNumberStr = mobileNumber.getText().toString().trim();

        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();

            request.put("remittername", firstNameStr + lastNameStr);
            request.put("remittermobilenumber", mobileNumberStr);
            // The address, pin code, city and state come from the customer record, and the same
            // values fill the second address set with the "l" prefix further down.
            request.put("remitteraddress1", customerInfoService.getInfo().company);
            request.put("remitteraddress2", customerInfoService.getInfo().company);
            request.put("pincode", customerInfoService.getInfo().pinCode);
            request.put("cityname", customerInfoService.getInfo().city);
            request.put("statename", customerInfoService.getInfo().state);
            request.put("alternatenumber", mobileNumberStr);
            // The ID proof fields are fixed literals in the payload and are not taken from the
            // form.
            request.put("idproof", "11111");
            request.put("idproofnumber", "11111");
            request.put("idproofissuedate", "12-12-1989");
            request.put("idproofexpirydate", "12-12-2020");
            request.put("idproofissueplace", "pune");
            request.put("lremitteraddress", customerInfoService.getInfo().company);
            request.put("lpincode", customerInfoService.getInfo().pinCode);
            request.put("lstatename", customerInfoService.getInfo().state);
            request.put("lcityname", customerInfoService.getInfo().city);
            bankingRequest.put("request", request);
            // getBankingData is keyed by the selected basket's name, which ties the registration
            // to that basket.
            bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
        } catch (JSONException e) {
        }
        return bankingRequest.toString();
    }

    /*****
     * SPICE
     ****/
    private String collectDataSpice() {
        // Builds the first SPICE step: only the name, joined with no space, and the mobile number,
        // plus the basket's banking data.
        String firstNameStr = firstName.getText().toString().trim();
        String lastNameStr = lastName.getText().toString().trim();
        String mobileNumberStr = mobileNumber.getText().toString().trim();

        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("remitterName", firstNameStr + lastNameStr);
            request.put("remitterMobile", mobileNumberStr);
            bankingRequest.put("request", request);
            bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
        } catch (JSONException e) {
        }
        return bankingRequest.toString();
    }

    /*****
     * EKO
     ****/
    private String collectDataEko() {
        // Builds the first EKO step. It has no "data" element; instead the basket id, device id,
        // user mobile and session key all go inside "request".
        String firstNameStr = firstName.getText().toString().trim();
        String lastNameStr = lastName.getText().toString().trim();
        String mobileNumberStr = mobileNumber.getText().toString().trim();

        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("remitterName", firstNameStr + lastNameStr);
            request.put("remitterMobileNo", mobileNumberStr);
            // getBasketByName resolves the spinner's text back to a Basket so that its numeric id
            // can be sent.
            request.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
            request.put("deviceId", deviceInfoProvider.deviceId());
            // The same literal 11 is also sent as mediumId by callEkoResendOTPMPIN and
            // callEkoRegisterRemitterApi.
            request.put("mediumId", 11);
            request.put("registerMobileNo", profileService.getUserMobile());
            // The session key rides inside the JSON body here, while ICICI passes it to
            // RequestFactory separately.
            request.put("sessionId", profileService.getSessionKey());
            bankingRequest.put("request", request);
        } catch (JSONException e) {
        }
        return bankingRequest.toString();
    }

    private boolean validated() {
        // Every check runs even after a failure, so all bad fields show an error at once and only
        // the first gets focus.
        boolean valid = true;

        // Middle name is not required and is never checked.
        EditText[] edits = {firstName, lastName, mobileNumber};

        for (EditText et : edits) {
            String firstNameStr = et.getText().toString();
            // This empty check looks at the untrimmed text, while the length checks below trim
            // first.
            if (NullChecker.isEmpty(firstNameStr)) {
                valid = setErrorAndFocus(et,
                        DradaTroApp.string(R.string.label_invalid_entry), valid);
            }
        }

        // An empty last name fails both this check and the empty check, and both set the same
        // message. A one-letter name such as "Li" passes but "L" fails.
        if (lastName.getText().toString().trim().length() < 2) {
            valid = setErrorAndFocus(lastName,
                    DradaTroApp.string(R.string.label_invalid_entry), valid);
        }

        // Counts characters after trimming and needs exactly 10. For example "98765 4321" (11 with
        // the space) fails, and "9876543210" passes.
        if (mobileNumber.getText().toString().trim().length() != 10) {
            valid = setErrorAndFocus(mobileNumber,
                    DradaTroApp.string(R.string.label_invalid_entry), valid);
        }

        return valid;
    }

    /**
     * Always returns false, so the caller can write valid = setErrorAndFocus(..., valid). The
     * valid passed in tells whether this is the first error found; only then does the field take
     * focus.
     */
    private boolean setErrorAndFocus(EditText editText, String message,
                                     boolean valid) {
        editText.setError(message);
        if (valid) {
            // Call focus only if this is the first error.
            editText.requestFocus();
        }
        return false;
    }

    /**
     * Builds the ICICI form pairs from the current field values and the selected basket's id. It
     * is called again for the verification step, so that request uses whatever the fields hold at
     * that moment.
     */
    private List<NameValuePair> collect() {
        String firstNameStr = firstName.getText().toString().trim();
        String lastNameStr = lastName.getText().toString().trim();
        String middleNameStr = middleName.getText().toString().trim();
        String mobileNumberStr = mobileNumber.getText().toString().trim();
        String selectedBasketName = basketName.getSelectedItem().toString();
        // The basket's id is sent as "basketID" and is looked up from the spinner text each time.
        Basket basket = profileService.getBasketByName(selectedBasketName);

        // Five pairs are added; the ArrayList grows past its starting capacity of 4 as needed.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
        nvp.add(new BasicNameValuePair("firstName", firstNameStr));
        nvp.add(new BasicNameValuePair("middleName", middleNameStr));
        nvp.add(new BasicNameValuePair("lastName", lastNameStr));
        nvp.add(new BasicNameValuePair("MobileNo", mobileNumberStr));
        nvp.add(new BasicNameValuePair("basketID", Integer.toString(basket.id)));

        return nvp;
    }

    /**
     * Handles the first ICICI reply. On success it asks for the SMS code and sends the
     * verification request, whose reply goes to CodeVerificationResponseListener.
     */
    private class AddDepositorResponseListener extends SimpleListener {
        public AddDepositorResponseListener(Activity parent,
                                            ProgressDialog progressDialog, ProfileService profileService) {
            super(parent, progressDialog, profileService);
        }

        @Override
        public void onResponse(DataResponse response) {
            // The null check covers the case where no dialog was created; isShowing stops a second
            // dismiss of one already closed.
            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }

            // The status match ignores case. Any other status, or a null response, only dismisses
            // the progress dialog here.
            if (NullChecker.isNotNull(response) && "Success".equalsIgnoreCase(response.status)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AddDepositorActivity.this);
                // Names are re-read from the fields to fill the verification message, for example
                // first, last and mobile as the three format arguments.
                String firstNameStr = firstName.getText().toString().trim();
                String lastNameStr = lastName.getText().toString().trim();
                String mobileNumberStr = mobileNumber.getText().toString()
                        .trim();

                builder.setTitle(R.string.label_depositor_verification_title);
                builder.setMessage(String.format(DradaTroApp
                                .string(R.string.format_depositor_verification),
                        firstNameStr, lastNameStr, mobileNumberStr));
                final EditText input = new EditText(AddDepositorActivity.this);
                // A numeric input type brings up a number keyboard for the SMS code.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);
                // Buttons are created with null handlers and replaced in onShow. A handler set
                // through the builder would close the dialog on every tap, but this one must stay
                // open while the code is checked and after a 406 reply.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                final AlertDialog codeInputDialog = builder.create();

                // getButton only returns the buttons once the dialog is shown, which is why the
                // handlers are attached from onShow.
                codeInputDialog
                        .setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                codeInputDialog.getButton(
                                        AlertDialog.BUTTON_POSITIVE)
                                        .setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The session is checked again because the user may
                                                        // sit on this dialog for a while.
                                                        if (AddDepositorActivity.this.profileService
                                                                .isSessionActive()) {
                                                            String code = input
                                                                    .getText()
                                                                    .toString();
                                                            // A new list is made from collect(), so adding the
                                                            // code and state affects only this request.
                                                            List<NameValuePair> nvpWithCode = new ArrayList<NameValuePair>(
                                                                    AddDepositorActivity.this
                                                                            .collect());
                                                            nvpWithCode
                                                                    .add(new BasicNameValuePair(
                                                                            "SMSCode",
                                                                            code));
                                                            // Every verification request sends "state" with the
                                                            // fixed value "1".
                                                            nvpWithCode
                                                                    .add(new BasicNameValuePair(
                                                                            "state",
                                                                            "1"));
                                                            RequestInfo requestInfo = RequestFactory
                                                                    .verifyDepositor(
                                                                            AddDepositorActivity.this.profileService
                                                                                    .getSessionKey(),
                                                                            nvpWithCode);
                                                            // The listener keeps this dialog so that a 406 reply
                                                            // can write its retry message into it.
                                                            CodeVerificationResponseListener listener = new CodeVerificationResponseListener(
                                                                    codeInputDialog);
                                                            DataRequest<DataResponse<String>> request = new DataRequest<DataResponse<String>>(
                                                                    requestInfo,
                                                                    listener);
                                                            // The wait text replaces the prompt, and the dialog
                                                            // stays open until the listener finishes the
                                                            // activity or shows the retry message.
                                                            codeInputDialog
                                                                    .setMessage(DradaTroApp
                                                                            .string(R.string.label_verifying_code_please_wait));
                                                            DradaTroApp.volleyQueue
                                                                    .add(request);
                                                        } else {
                                                            LogUtil.d(logTag,
                                                                    "Session expired.");
                                                            CommonUtil
                                                                    .showFailureDialogAndLogout(
                                                                            null,
                                                                            AddDepositorActivity.this,
                                                                            AddDepositorActivity.this.profileService,
                                                                            true,
                                                                            getResources()
                                                                                    .getString(
                                                                                            R.string.label_session_expired));
                                                        }
                                                    }
                                                });

                                // Cancel abandons the registration: it closes the dialog and this
                                // screen together.
                                codeInputDialog.getButton(
                                        AlertDialog.BUTTON_NEGATIVE)
                                        .setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        codeInputDialog
                                                                .dismiss();
                                                        // Finish the activity
                                                        AddDepositorActivity.this
                                                                .finish();
                                                    }
                                                });

                            }

                        });
                // Showing the dialog triggers onShow, which wires up the buttons above.
                codeInputDialog.show();
            }
        }
    }

    private class CodeVerificationResponseListener extends
            BaseRequestListener<String> {
        /**
         * The code-entry dialog, which stays open after OK so that it can show the retry text.
         */
        private final AlertDialog inputDialog;

        public CodeVerificationResponseListener(AlertDialog inputDialog) {
            // The dialog reference passed to the base class is the progressDialog at construction
            // time. The overrides below read the field again when they run.
            super(AddDepositorActivity.this, AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this.profileService);
            this.inputDialog = inputDialog;
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // Error details are read from the static ParsedError.dataResponse, not from the error
            // argument.
            LogUtil.d(logTag, "Server error handler invoked with message: "
                    + ParsedError.dataResponse.message + " and status code: "
                    + ParsedError.dataResponse.responseCode);

            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }

            // 406 keeps the dialog open with the server's message in the retry format so the user
            // can enter another code. Any other code is passed to onResponse, which shows the
            // message and closes the screen.
            switch (ParsedError.dataResponse.responseCode) {
                case 406:
                    inputDialog.setMessage(String.format(
                            DradaTroApp
                                    .string(R.string.format_verification_failed_try_again),
                            ParsedError.dataResponse.message));
                    break;

                default:
                    onResponse(ParsedError.dataResponse);
                    break;
            }
        }

        @Override
        public void onResponse(DataResponse response) {
            LogUtil.d(logTag, "Invoked onResponse for response " + response);
            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }
            String message = response.message;
            Toast.makeText(AddDepositorActivity.this, message, Toast.LENGTH_LONG).show();
            // Finish the activity
            AddDepositorActivity.this.finish();
        }

        @Override
        public Type responseType() {
            // The anonymous TypeToken subclass keeps the generic argument, so the response is
            // parsed as DataResponse<String> and not as a raw DataResponse.
            return new TypeToken<DataResponse<String>>() {
            }.getType();
        }
    }


    /*****
     * RBL
     ****/
    private class RegisterRemitterListener extends BaseRequestListener
            implements DataResponseJson.ErrorListener {
        /**
         * Handles the first-step reply for RBL, SPICE and EKO; the click listener passed in goes
         * to the base class.
         */
        public RegisterRemitterListener(Activity parent,
                                        ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(final DataResponse response) {
            // Dismissing first ensures the progress dialog does not stay on screen on top of the
            // OTP dialog.
            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }

            // Names are read before branching because both the RBL helper and the local dialog
            // message use them.
            String firstNameStr = firstName.getText().toString().trim();
            String lastNameStr = lastName.getText().toString().trim();
            String mobileNumberStr = mobileNumber.getText().toString().trim();

            // Success here is status "1", compared without regard to case; any other status does
            // nothing beyond the dismiss above.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("1")) {
                if (currentView == Constants.BankingViewType.RBL) {
                    // RBL hands the OTP step to BankingOtp, giving it the progress dialog, the
                    // basket name, the success text and the REMITTER OTP type.
                    BankingOtp bankingOtp = new BankingOtp(AddDepositorActivity.this.progressDialog,
                            AddDepositorActivity.this.profileService,
                            isResendOtp, "Depositor Successfully added.", null,
                            basketName.getSelectedItem().toString());
                    bankingOtp.showOtpDialog(AddDepositorActivity.this, firstNameStr, lastNameStr, mobileNumberStr,
                            response, Constants.BankingOTPType.REMITTER);
                } else if (currentView == Constants.BankingViewType.SPICE ||
                        currentView == Constants.BankingViewType.EKO) {
                    // SPICE and EKO share this OTP dialog and differ only in which method the OK
                    // and resend buttons call.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            AddDepositorActivity.this);

                    builder.setTitle(R.string.label_otp_verification_title);
                    builder.setMessage(String.format(DradaTroApp
                            .string(R.string.format_depositor_verification), firstNameStr, lastNameStr, mobileNumberStr));
                    final EditText input = new EditText(AddDepositorActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The OTP field is limited to 8 characters and takes only number input.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    builder.setView(input);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // The resend button is also built with a null handler and wired in onShow, so
                    // tapping it does not close the dialog.
                    builder.setNeutralButton(getString(R.string.label_resend_otp), null);
                    final AlertDialog codeInputDialog = builder.create();

                    codeInputDialog
                            .setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    // As in the ICICI dialog, button handlers are attached after
                                    // show so that OK and resend can leave the dialog open.
                                    codeInputDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // An empty code only shows a toast, and the dialog
                                                    // stays up for another try.
                                                    if (NullChecker.isEmpty(input.getText().toString())) {
                                                        Toast.makeText(AddDepositorActivity.this,
                                                                "Please enter a valid OTP", Toast.LENGTH_LONG).show();
                                                    } else if (AddDepositorActivity.this.profileService.isSessionActive()) {
                                                        // SPICE needs the remitterId from this first reply,
                                                        // which is why response is final and captured here.
                                                        // EKO's second call rebuilds its payload from the
                                                        // form and basket instead.
                                                        if (currentView == Constants.BankingViewType.SPICE) {
                                                            callSpiceRegisterRemitterApi(response.remitterId,
                                                                    input.getText().toString().trim());
                                                        } else if (currentView == Constants.BankingViewType.EKO) {
                                                            callEkoRegisterRemitterApi(input.getText().toString().trim());
                                                        }
                                                    } else {
                                                        LogUtil.d(logTag,
                                                                "Session expired.");
                                                        CommonUtil
                                                                .showFailureDialogAndLogout(
                                                                        null,
                                                                        AddDepositorActivity.this,
                                                                        AddDepositorActivity.this.profileService,
                                                                        true,
                                                                        getResources()
                                                                                .getString(
                                                                                        R.string.label_session_expired));
                                                    }
                                                }
                                            });

                                    // Cancel closes both the OTP dialog and the screen.
                                    codeInputDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                            .setOnClickListener(
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            codeInputDialog.dismiss();
                                                            // Finish the activity
                                                            AddDepositorActivity.this.finish();
                                                        }
                                                    });

                                    // Resend re-checks the session and then asks for a new code
                                    // for the same remitter. The OTP dialog stays up underneath
                                    // the progress dialog that the resend shows.
                                    codeInputDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                                            .setOnClickListener(
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (AddDepositorActivity.this.profileService.isSessionActive()) {
                                                                if (currentView == Constants.BankingViewType.SPICE) {
                                                                    callSpiceResendOTPMPIN(response.remitterId);
                                                                } else if (currentView == Constants.BankingViewType.EKO) {
                                                                    callEkoResendOTPMPIN();
                                                                }
                                                            } else {
                                                                LogUtil.d(logTag,
                                                                        "Session expired.");
                                                                CommonUtil
                                                                        .showFailureDialogAndLogout(
                                                                                null,
                                                                                AddDepositorActivity.this,
                                                                                AddDepositorActivity.this.profileService,
                                                                                true,
                                                                                getResources()
                                                                                        .getString(
                                                                                                R.string.label_session_expired));
                                                            }
                                                        }
                                                    });
                                }
                            });
                    codeInputDialog.show();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Maps Volley's failure subclasses to messages: a timeout and no connection get their
            // own text, and every other VolleyError gets the generic text.
            String message;
            if (error instanceof TimeoutError) {
                message = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                message = "No internet Access, Check your internet connection.";
            } else {
                message = "Something went wrong. Please try after sometime.";
            }
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false, message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // A server failure always shows the fatal_server_error string, whatever the error
            // holds.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.fatal_server_error));
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            // Auth failure and parsing failure both show label_internal_error.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onErrorCodeFailure(String message) {
            // Here the message text comes from the error code handler and is shown unchanged.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    message);
        }

        @Override
        public Type responseType() {
            // Parses the reply as a raw DataResponse, so the status, remitterId and other fields
            // are read without a type parameter.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /*****
     * SPICE
     ****/

    private class RegisterRemitterSpiceListener extends BaseRequestListener
            implements DataResponseJson.ErrorListener {
        /**
         * Handles the second SPICE step sent by callSpiceRegisterRemitterApi; the error handlers
         * work like those of RegisterRemitterListener.
         */
        public RegisterRemitterSpiceListener(Activity parent,
                                             ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(final DataResponse response) {
            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }

            // Success needs both responseCode 0 and spiceResponseStatus "SU", with case ignored.
            // For example, code 0 with "FA", or code 1 with "SU", takes the failure branch.
            if (response.responseCode == 0 && response.spiceResponseStatus.equalsIgnoreCase("SU")) {
                CommonUtil.showInternalDialog(AddDepositorActivity.this.progressDialog,
                        AddDepositorActivity.this, AddDepositorActivity.this.profileService, false, true,
                        "Remitter added Successfully", R.string.label_success);
            } else {
                // Failure is reported through showFailureDialogActivityKill with a fixed message
                // and not the server's text.
                CommonUtil.showFailureDialogActivityKill(AddDepositorActivity.this.progressDialog,
                        AddDepositorActivity.this, AddDepositorActivity.this.profileService, false, true,
                        "Remitter addition failed");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Same mapping from VolleyError to message as in the other banking listeners.
            String message;
            if (error instanceof TimeoutError) {
                message = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                message = "No internet Access, Check your internet connection.";
            } else {
                message = "Something went wrong. Please try after sometime.";
            }
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false, message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // A server failure always shows fatal_server_error, whatever the error holds.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.fatal_server_error));
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            // Auth and parsing failures show label_internal_error here too.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onErrorCodeFailure(String message) {
            // The error code handler's message is shown as is.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    message);
        }

        @Override
        public Type responseType() {
            // Parsed as a raw DataResponse so that responseCode and spiceResponseStatus are read
            // from it.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /**
     * Asks the SPICE back end to send a fresh code for the remitter created in the first step. The
     * reply goes to ResendOtpPinListener, and the OTP dialog is left open so the new code can be
     * typed into it.
     */
    private void callSpiceResendOTPMPIN(String remitterid) {
        progressDialog = ProgressDialog.show(this,
                DradaTroApp.string(R.string.label_resending_otp),
                DradaTroApp.string(R.string.label_loading), true, false);

        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            // smsType is the fixed value 2 for this resend.
            request.put("smsType", 2);
            request.put("remitterMobile", mobileNumber.getText().toString().trim());
            request.put("remitterName", firstName.getText().toString().trim() + " " +
                    lastName.getText().toString().trim());
            // Here the remitter id is sent under the key "remitterid", while the registration call
            // uses "uniqueId".
            request.put("remitterid", remitterid);
            bankingRequest.put("request", request);
            // Basket data is looked up by the spinner's name at send time, as in the other SPICE
            // payloads.
            bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
        } catch (JSONException e) {
        }

        RequestInfo requestInfo = RequestFactory.resendOtpPin(bankingRequest.toString());
        DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                new ResendOtpPinListener(this,
                        progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        CommonUtil
                                .showFailureDialog(
                                        progressDialog,
                                        AddDepositorActivity.this,
                                        profileService,
                                        true,
                                        AddDepositorActivity.this
                                                .getString(R.string.error_failed_to_verify));
                    }
                }));
        DradaTroApp.volleyQueue.add(request);
    }

    private class ResendOtpPinListener extends BaseRequestListener
            implements DataResponseJson.ErrorListener {
        /**
         * Shared by the SPICE and EKO resend calls; the reply only confirms that a code was sent.
         */
        public ResendOtpPinListener(Activity parent,
                                    ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(final DataResponse response) {
            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }
            // Status "1" shows a short confirmation toast. Any other status is silent apart from
            // the dismiss above, and the OTP dialog stays open either way.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("1")) {
                Toast.makeText(AddDepositorActivity.this,
                        "Otp sent", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures map to the same three messages used by the registration listeners.
            String message;
            if (error instanceof TimeoutError) {
                message = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                message = "No internet Access, Check your internet connection.";
            } else {
                message = "Something went wrong. Please try after sometime.";
            }
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false, message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // A server failure shows fatal_server_error, as the other banking listeners do.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.fatal_server_error));
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            // Auth and parsing failures show label_internal_error.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onErrorCodeFailure(String message) {
            // The error code message is passed through unchanged.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    message);
        }

        @Override
        public Type responseType() {
            // Only the status of the raw DataResponse is read.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /*****
     * EKO
     ****/
    private void callEkoResendOTPMPIN() {
        // Asks the EKO back end to resend the code. The payload has the same shape as
        // collectDataEko plus vendorId, and the name here is joined with a space.
        progressDialog = ProgressDialog.show(this,
                DradaTroApp.string(R.string.label_resending_otp),
                DradaTroApp.string(R.string.label_loading), true, false);

        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            // vendorId comes from the required "vendorId" intent extra injected by RoboGuice.
            request.put("vendorId", vendorId);
            // The basket is resolved again from the spinner text, so it matches the first EKO call
            // only if the selection has not changed.
            request.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
            request.put("registerMobileNo", profileService.getUserMobile());
            request.put("remitterMobileNo", mobileNumber.getText().toString().trim());
            request.put("remitterName", firstName.getText().toString().trim() + " " +
                    lastName.getText().toString().trim());
            request.put("deviceId", deviceInfoProvider.deviceId());
            request.put("sessionId", profileService.getSessionKey());
            request.put("mediumId", 11);
            bankingRequest.put("request", request);
        } catch (JSONException e) {
        }

        // The reply goes to the same ResendOtpPinListener that the SPICE resend uses.
        RequestInfo requestInfo = RequestFactory.remitterResendOtp(bankingRequest.toString());
        DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                new ResendOtpPinListener(this,
                        progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        CommonUtil
                                .showFailureDialog(
                                        progressDialog,
                                        AddDepositorActivity.this,
                                        profileService,
                                        true,
                                        AddDepositorActivity.this
                                                .getString(R.string.error_failed_to_verify));
                    }
                }));
        DradaTroApp.volleyQueue.add(request);
    }

    /**
     * Sends the EKO verification: the resend payload plus the typed code as verificationKey. The
     * reply goes to EkoRegisterRemitterListener. The progress dialog reuses the resending and
     * loading labels.
     */
    private void callEkoRegisterRemitterApi(String otp) {
        progressDialog = ProgressDialog.show(this,
                DradaTroApp.string(R.string.label_resending_otp),
                DradaTroApp.string(R.string.label_loading), true, false);

        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("vendorId", vendorId);
            request.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
            request.put("registerMobileNo", profileService.getUserMobile());
            request.put("remitterMobileNo", mobileNumber.getText().toString().trim());
            request.put("remitterName", firstName.getText().toString().trim() + " " +
                    lastName.getText().toString().trim());
            request.put("deviceId", deviceInfoProvider.deviceId());
            request.put("sessionId", profileService.getSessionKey());
            request.put("mediumId", 11);
            // The code is trimmed by the caller before it arrives here, and the OK handler has
            // already rejected an empty field.
            request.put("verificationKey", otp);
            bankingRequest.put("request", request);
        } catch (JSONException e) {
        }

        // Uses a different endpoint from the first EKO call, which was remitterRegistration.
        RequestInfo requestInfo = RequestFactory.remitterRemitterVerification(bankingRequest.toString());
        DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo,
                new EkoRegisterRemitterListener(this, progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        CommonUtil
                                .showFailureDialog(
                                        progressDialog,
                                        AddDepositorActivity.this,
                                        profileService,
                                        true,
                                        AddDepositorActivity.this
                                                .getString(R.string.error_failed_to_verify));
                    }
                }));
        DradaTroApp.volleyQueue.add(request);
    }

    private class EkoRegisterRemitterListener extends BaseRequestListener
            implements DataResponseJson.ErrorListener {
        public EkoRegisterRemitterListener(Activity parent,
                                           ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            // Handles the EKO verification reply; its error handlers work like those of the other
            // banking listeners.
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(final DataResponse response) {
            if (NullChecker.isNotNull(AddDepositorActivity.this.progressDialog)
                    && AddDepositorActivity.this.progressDialog.isShowing()) {
                AddDepositorActivity.this.progressDialog.dismiss();
            }

            // Only status "1" shows the success toast and closes the screen. Otherwise the OTP
            // dialog stays open, so the user can type another code or ask for a resend.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("1")) {
                Toast.makeText(AddDepositorActivity.this,
                        "Depositor Successfully added.", Toast.LENGTH_LONG).show();
                // Finish the activity
                AddDepositorActivity.this.finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Same VolleyError mapping as the other banking listeners.
            String message;
            if (error instanceof TimeoutError) {
                message = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                message = "No internet Access, Check your internet connection.";
            } else {
                message = "Something went wrong. Please try after sometime.";
            }
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false, message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // A server failure shows fatal_server_error, as in the other listeners.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.fatal_server_error));
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            // Auth and parsing failures show label_internal_error.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    getString(R.string.label_internal_error));
        }

        @Override
        public void onErrorCodeFailure(String message) {
            // The error code text is shown as it arrives.
            CommonUtil.showFailureDialog(AddDepositorActivity.this.progressDialog,
                    AddDepositorActivity.this, AddDepositorActivity.this.profileService, false,
                    message);
        }

        @Override
        public Type responseType() {
            // Parsed as a raw DataResponse so that the status field can be checked.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }
}
