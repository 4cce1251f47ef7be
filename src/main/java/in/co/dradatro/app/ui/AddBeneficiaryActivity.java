/*
 * Registers a beneficiary bank account for one of four banking view types, taken from the
 * launching intent's "type" extra. Bank, city and branch spinners are filled from
 * bankingDataService's cache. When that cache is too small, a queued Volley request's listener
 * stores the server list and refills the spinner, so picking a bank cascades to cities, branches
 * and the IFSC field. Depositor lookup listeners record remitterId and isSearchVerified, which
 * validated() and the request builders read. The progressDialog field is shared by every request
 * and replaced each time a new dialog is shown.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Bank;
import in.co.dradatro.app.models.BankBranch;
import in.co.dradatro.app.models.BankCity;
import in.co.dradatro.app.models.BankListData;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.SearchByIFSCData;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataRequestJsonString;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.BankingDataService;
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
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AddBeneficiaryActivity extends RoboHoloActivity {

    /**
     * Tag for LogUtil lines; the bank, city, branch and IFSC listeners declare their own logTag
     * fields that shadow this one inside their bodies.
     */
    private static final String logTag = AddBeneficiaryActivity.class.getSimpleName();

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;
    @Inject
    private ProfileService profileService;
    @Inject
    private BankingDataService bankingDataService;
    @Inject
    private VendorDataService vendorDataService;
    @Inject
    private CustomerInfoService customerInfoService;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    @InjectView(R.id.spinner_basket_name)
    private Spinner basketName;
    @InjectView(R.id.bank_name)
    private Spinner bankNameSpinner;
    @InjectView(R.id.branch_name)
    private Spinner bankBranchSpinner;
    @InjectView(R.id.branch_city)
    private Spinner bankCitySpinner;
    @InjectView(R.id.bank_ifsc_code)
    private EditText bankIfscCode;
    @InjectView(R.id.first_name)
    private EditText firstName;
    @InjectView(R.id.middle_name)
    private EditText middleName;
    @InjectView(R.id.last_name)
    private EditText lastName;
    @InjectView(R.id.account_number)
    private EditText accountNumber;
    @InjectView(R.id.confirm_account_number)
    private EditText confirmAccountNumber;
    @InjectView(R.id.nick_name)
    private EditText nickname;
    @InjectView(R.id.beneficiary_mobile_number)
    private EditText beneficiaryMobileNumber;
    @InjectView(R.id.depositor_mobile_number)
    private EditText depositorMobileNumber;
    @InjectView(R.id.depositor_name)
    private EditText depositorName;
    @InjectView(R.id.depositor_ecid)
    private EditText depositorECID;
    @InjectExtra("vendorId")
    private int vendorId;

    /**
     * Shared by every request in this activity: each ProgressDialog.show call replaces it, and
     * listeners and cancel handlers read the field when they run, not when they were created.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by GetRemitterDetailsListener on a successful lookup and cleared to null when a new
     * depositor search starts; collectData, collectDataSpice and collectDataEko send it with the
     * registration.
     */
    public String remitterId;

    /**
     * Chooses which fields are hidden, which depositor lookup and registration request are sent,
     * and which validation rules apply; null when the intent carries no "type" extra.
     */
    private Constants.BankingViewType currentView;

    /**
     * Volatile because it is written from a posted Runnable and from the response listeners. The
     * three spinner listeners skip their cascading updates while it is true.
     */
    private volatile boolean spinnerUpdateInProgress = false;
    /**
     * Set true only by a successful depositor lookup, and cleared by setDepositorFailure and when
     * a new lookup starts.
     * validated() requires it for two view types.
     */
    private boolean isSearchVerified = false;

    /**
     * Clears the hint while a field is focused and shows it in black once focus leaves, so the
     * hint never sits behind text being typed.
     */
    View.OnFocusChangeListener hintListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast assumes the listener is only ever attached to EditText views, as onCreate
            // does.
            if (hasFocus) {
                ((EditText) v).setHintTextColor(getResources().getColor(R.color.transparent));
            } else {
                ((EditText) v).setHintTextColor(getResources().getColor(R.color.black));
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any view field is used, because the injected views exist only after the
        // layout is set.
        setContentView(R.layout.add_beneficiary);
        middleName.setOnFocusChangeListener(hintListener);
        lastName.setOnFocusChangeListener(hintListener);
        nickname.setOnFocusChangeListener(hintListener);
        bankIfscCode.setOnFocusChangeListener(hintListener);
        accountNumber.setOnFocusChangeListener(hintListener);
        confirmAccountNumber.setOnFocusChangeListener(hintListener);
        depositorMobileNumber.setOnFocusChangeListener(hintListener);
        depositorName.setOnFocusChangeListener(hintListener);
        depositorECID.setOnFocusChangeListener(hintListener);

        // A missing extra yields null, which matches none of the view-type checks here or later,
        // so no field is hidden and no bank-specific depositor or registration request is sent.
        currentView = (Constants.BankingViewType) getIntent().getSerializableExtra("type");
        LogUtil.d(logTag,"Banking Type is "+currentView);
        // SPICE hides only the middle name; EKO also hides first and last name, and validated()
        // leaves those two out of its required list for EKO.
        if (currentView== Constants.BankingViewType.SPICE) {
            middleName.setVisibility(View.GONE);
        }else if(currentView== Constants.BankingViewType.EKO){
            middleName.setVisibility(View.GONE);
            firstName.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
        }
        // setupView fills the basket spinner before any request body reads basketName's selection,
        // and attachListeners runs before updateBankNames sets the bank adapter, so the bank
        // spinner's first selection event reaches its listener.
        setupActionBar();
        setupView();
        attachListeners();
        attachInputFilters();
        updateBankNames();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.default_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the superclass after a debug log line.
        switch (item.getItemId()) {
            case R.id.menu_contact_us:
                Intent contactUsIntent = new Intent(AddBeneficiaryActivity.this, OffersActivity.class);
                // OffersActivity is reused as a page viewer by passing it a link and a title as
                // extras.
                contactUsIntent.putExtra("link", "http://app.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
                contactUsIntent.putExtra("title", getString(R.string.label_contact_us));
                startActivity(contactUsIntent);
                return true;
            case R.id.menu_change_password:
                Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                return true;
            case R.id.menu_logout:
                // Clear user session.
                profileService.logout();
                // This screen is finished before the login screen starts, so back navigation from
                // login cannot return to it.
                finish();
                // Fire intent to login activity and clear stack.
                Intent logoutIntent = new Intent(AddBeneficiaryActivity.this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, so versions above 10
                // clear the whole task with it, and older ones fall back to
                // FLAG_ACTIVITY_CLEAR_TOP.
                logoutIntent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(logoutIntent);
                return true;
            case android.R.id.home:
                // The home item is the up arrow enabled in setupActionBar; it simply closes this
                // screen.
                finish();
                return true;
            default:
                LogUtil.d(logTag, "What? " + item.getTitle());
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * All-or-nothing: one non-letter anywhere in the inserted text rejects the whole insertion.
     * Pasting "Ab1" inserts nothing, not "Ab".
     */
    InputFilter onlyCharFilter = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int k = start; k < end; k++) {
                // Character.isLetter accepts letters from any script, so accented or non-Latin
                // letters pass as well as A to Z.
                if (!Character.isLetter(source.charAt(k))) {
                    return "";
                }
            }
            // Returning null tells the framework to keep the inserted text unchanged; returning ""
            // drops it.
            return null;
        }
    };
    /**
     * Same all-or-nothing rule as onlyCharFilter, except that digits pass as well as letters.
     */
    InputFilter letterOrDigitFilter = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int k = start; k < end; k++) {
                if (!Character.isLetterOrDigit(source.charAt(k))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Attach input filters to various EditText boxes to enforce character rules.
     *
     * @see #onlyCharFilter
     */
    private void attachInputFilters() {
        // setFilters replaces a field's whole filter array, so any length limit declared on these
        // three fields in the layout no longer applies after this call.
        EditText[] filteredInputs = new EditText[]{firstName, middleName, lastName};
        for (EditText et : filteredInputs) {
            et.setFilters(new InputFilter[]{onlyCharFilter});
        }
    }

    private void attachListeners() {
        // Picking a bank loads its cities; the city listener then loads branches and the branch
        // listener loads the IFSC code, forming one cascade.
        bankNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped while updateViewToBankDetails sets the spinners itself, so those
                // programmatic selections do not start fetches or overwrite the IFSC text.
                if (!spinnerUpdateInProgress) {
                    Bank selectedBank = getSelectedBank();
                    // Only a non-null bank lookup moves the cascade on, which keeps the "Select a
                    // bank" row at position 0 from loading cities.
                    if (NullChecker.isNotNull(selectedBank)) {
                        LogUtil.d(logTag, "Bank has been changed to " + selectedBank.name);
                        updateBankCitiesForBank(selectedBank);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        bankCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spinnerUpdateInProgress) {
                    // Bank and city are looked up by the names shown in their spinners, so both
                    // spinners must have a selection when this fires.
                    Bank selectedBank = getSelectedBank();
                    BankCity selectedBankCity = getSelectedBankCity(selectedBank);
                    LogUtil.d(logTag, "Bank city has been changed to " + selectedBankCity.name);
                    updateBankBranchesForBankCity(selectedBank, selectedBankCity);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        bankBranchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spinnerUpdateInProgress) {
                    // Resolves the branch through the bank and city currently selected, then fills
                    // the IFSC field from it, fetching the code first if the cached branch has
                    // none.
                    Bank selectedBank = getSelectedBank();
                    BankCity selectedBankCity = getSelectedBankCity(selectedBank);
                    BankBranch selectedBankBranch = getSelectedBankBranch(selectedBank, selectedBankCity);
                    LogUtil.d(logTag, "Bank branch has been changed to " + selectedBankBranch.name);
                    updateIfscCodeForBankBranch(selectedBankBranch);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the basket spinner, whose selected name later chooses the banking data and basket id
     * sent in depositor and registration requests.
     */
    private void setupView() {
        if (profileService.isSessionActive()) {
            final String activeBasketName = profileService.getActiveBasket().name;
            final List<Basket> baskets = vendorDataService.getAllBaskets();
            final List<String> names = new ArrayList<>();
            // Removes duplicate basket names, keeping the order in which they first appear;
            // baskets [A, B, A] give names [A, B].
            for (int i = 0; i < baskets.size(); i++) {
                if (!names.contains(baskets.get(i).name))
                    names.add(baskets.get(i).name);
            }
            // Find index of current active basket
            int selectionIndex = 0;
            // Names are unique after the step above, so at most one index matches; if the active
            // basket's name is absent the selection stays at index 0.
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(activeBasketName)) {
                    selectionIndex = i;
                }
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            basketName.setAdapter(adapter);
            basketName.setSelection(selectionIndex);
            // Disable spinner control if only one basket exists.
            if (names.size() < 2) {
                basketName.setEnabled(false);
            }
        } else {
            LogUtil.d(logTag, "Session expired.");
            // With no active session the form is left unfilled and the failure-and-logout dialog
            // is shown instead.
            CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
        }
    }

    private void updateIfscCodeForBankBranch(BankBranch selectedBankBranch) {
        // An empty code is fetched from the server. The listener stores it with updateIfscCode and
        // sets the text itself.
        if (NullChecker.isEmpty(selectedBankBranch.ifscCode)) {
            // A server fetch needs a live session key; without one the user is sent through the
            // session-expired logout dialog.
            if (profileService.isSessionActive()) {
                LogUtil.d(logTag, "Bank branch " + selectedBankBranch.name + " has no IFSC code available locally. Requesting IFSC code from server");
                showGenericProgressDialog();
                RequestInfo requestInfo = RequestFactory.getIFSCCodeByBranch(profileService.getSessionKey(), selectedBankBranch.id);
                // The listener receives the branch object so it can store the fetched code against
                // that same branch in the cache.
                BankIFSCRequestListener listener = new BankIFSCRequestListener(AddBeneficiaryActivity.this, progressDialog, selectedBankBranch);
                DataRequest<DataResponse<String>> request = new DataRequest<DataResponse<String>>(requestInfo, listener);
                DradaTroApp.volleyQueue.add(request);
            } else {
                LogUtil.d(logTag, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
            }
        } else {
            LogUtil.d(logTag, "Bank branch " + selectedBankBranch.name + " has IFSC code " + selectedBankBranch.ifscCode + ". Updating text");
            bankIfscCode.setText(selectedBankBranch.ifscCode);
        }
    }

    /**
     * Called from the bank spinner's listener; either refills the city spinner from the cache
     * right away or queues a fetch whose listener refills it later.
     */
    private void updateBankCitiesForBank(Bank bank) {
        Set<BankCity> bankCities = bankingDataService.listCitiesForBank(bank);
        // Zero or one cached city counts as incomplete and is fetched again: 0 or 1 city starts a
        // request, 2 or more go straight to the spinner.
        if (NullChecker.isEmpty(bankCities) || bankCities.size() == 1) {
            if (profileService.isSessionActive()) {
                LogUtil.d(logTag, "No cities were found locally or had size of 1 for " + bank.name + ". Requesting cities from server");
                showGenericProgressDialog();
                RequestInfo requestInfo = RequestFactory.listBankCities(profileService.getSessionKey(), bank.id);
                // The listener stores the fetched cities for this bank and then calls
                // updateCitySpinner, which keeps the cascade going.
                BankCityRequestListener listener = new BankCityRequestListener(AddBeneficiaryActivity.this, progressDialog, bank);
                DataRequest<DataResponse<List<BankCity>>> request = new DataRequest<DataResponse<List<BankCity>>>(requestInfo, listener);
                DradaTroApp.volleyQueue.add(request);
            } else {
                LogUtil.d(logTag, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
            }
        } else {
            updateCitySpinner(bank);
        }
    }

    /**
     * Rereads the cache, so it shows whatever bankingDataService holds for the bank at call time,
     * including cities just added by a listener.
     */
    private void updateCitySpinner(Bank bank) {
        Set<BankCity> bankCities = bankingDataService.listCitiesForBank(bank);
        LogUtil.d(logTag, "Found " + bankCities.size() + " bank cities. Populating in bank cities spinner...");
        final List<String> cityNames = new ArrayList<>();
        for (BankCity bc : bankCities) cityNames.add(bc.name);
        // City names are sorted alphabetically, so spinner position has no link to the cache
        // order; lookups go back through the name.
        Collections.sort(cityNames);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.simple_spinner_item, cityNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankCitySpinner.setAdapter(adapter);
        // Selecting position 0 leads to the city listener firing for the first city, which
        // continues the cascade to branches unless the update flag is set.
        bankCitySpinner.setSelection(0);
    }

    /**
     * Same rule as for cities: zero or one cached branch triggers a fetch for this bank and city,
     * two or more fill the spinner directly.
     */
    private void updateBankBranchesForBankCity(Bank bank, BankCity bankCity) {
        List<BankBranch> bankBranches = bankingDataService.listBranchesForCity(bank, bankCity);
        if (NullChecker.isEmpty(bankBranches) || bankBranches.size() == 1) {
            if (profileService.isSessionActive()) {
                LogUtil.d(logTag, "No branches were found locally or had size of 1 for " + bankCity.name + " for bank " + bank.name + ". Requesting branches from server");
                showGenericProgressDialog();
                RequestInfo requestInfo = RequestFactory.listBankBranches(profileService.getSessionKey(), bank.id, bankCity.id);
                BankBranchRequestListener listener = new BankBranchRequestListener(AddBeneficiaryActivity.this, progressDialog, bank, bankCity);
                DataRequest<DataResponse<List<BankBranch>>> request = new DataRequest<DataResponse<List<BankBranch>>>(requestInfo, listener);
                DradaTroApp.volleyQueue.add(request);
            } else {
                LogUtil.d(logTag, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
            }
        } else {
            updateBranchSpinner(bank, bankCity);
        }
    }

    /**
     * Rereads the branch list from the cache, sorts the names and selects the first, which lets
     * the branch listener fill the IFSC code.
     */
    private void updateBranchSpinner(Bank bank, BankCity bankCity) {
        List<BankBranch> bankBranches = bankingDataService.listBranchesForCity(bank, bankCity);
        LogUtil.d(logTag, "Found " + bankBranches.size() + " bank branch names. Populating in bank branches spinner...");
        final List<String> branchNames = new ArrayList<>();
        for (BankBranch bb : bankBranches)
            branchNames.add(bb.name);
        Collections.sort(branchNames);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.simple_spinner_item, branchNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankBranchSpinner.setAdapter(adapter);
        bankBranchSpinner.setSelection(0);
    }

    /**
     * Title and up arrow for this screen; the up arrow is handled as android.R.id.home in
     * onOptionsItemSelected.
     */
    private void setupActionBar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.label_add_beneficiary);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Runs at start and again from BankRequestListener after the server list is stored, so the
     * second call finds a non-empty cache and fills the spinner.
     */
    private void updateBankNames() {
        List<String> bankNames = bankingDataService.listAllBankNames();
        // Only an empty cache triggers a fetch here, unlike the city and branch checks, which also
        // refetch when a single entry is cached.
        if (NullChecker.isEmpty(bankNames)) {
            if (profileService.isSessionActive()) {
                LogUtil.d(logTag, "No bank name were found locally. Requesting all bank names from server");
                showGenericProgressDialog();
                RequestInfo requestInfo = RequestFactory.listAllBanks(profileService.getSessionKey());
                BankRequestListener listener = new BankRequestListener(AddBeneficiaryActivity.this, progressDialog);
                DataRequest<DataResponse<BankListData>> request = new DataRequest<DataResponse<BankListData>>(requestInfo, listener);
                DradaTroApp.volleyQueue.add(request);
            } else {
                LogUtil.d(logTag, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
            }
        } else {
            LogUtil.d(logTag, "Found " + bankNames.size() + " bank names. Populating in bank name spinner...");
            Collections.sort(bankNames);
            // The placeholder goes in after sorting so it stays at position 0; validated() treats
            // position 0 as no bank chosen for ICICI.
            bankNames.add(0, "Select a bank");
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.simple_spinner_item, bankNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // No explicit selection is set, so the spinner starts on the placeholder row and the
            // bank listener's null check stops the cascade there.
            bankNameSpinner.setAdapter(adapter);
        }
    }

    /**
     * Show a generic progress dialog with information regarding fetching bank information. Use this whenever fetching
     * data from server that is common for all cases.
     */
    private void showGenericProgressDialog() {
        // Indeterminate and cancelable; cancelling only dismisses the dialog held in the field and
        // leaves the queued request running.
        progressDialog = ProgressDialog.show(this,
                getString(R.string.label_fetching_bank_information),
                getString(R.string.label_please_wait),
                true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Click handler for the IFSC search control: asks for a code in a dialog and queues a lookup
     * that fills bank, city, branch and IFSC in one step.
     */
    public void onBankSearchByIFSC(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_search_by_ifsc_code);
        builder.setMessage(R.string.label_enter_ifsc_code);
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (profileService.isSessionActive()) {
                    // The code is upper-cased before it is sent and before it is stored on the new
                    // branch, so "abcd0123456" is kept as "ABCD0123456".
                    final String ifscCode = input.getText().toString().toUpperCase();
                    if (NullChecker.isEmpty(ifscCode)) {
                        Toast.makeText(AddBeneficiaryActivity.this, "Enter valid IFSC Code", Toast.LENGTH_LONG).show();
                    } else {
                        RequestInfo requestInfo = RequestFactory.getBankDetailsByIFSCCode(profileService.getSessionKey(), ifscCode);
                        // No new progress dialog is opened for this request; the listener receives
                        // whatever dialog the progressDialog field holds at this moment.
                        SearchByIFSCRequestListener listener = new SearchByIFSCRequestListener(AddBeneficiaryActivity.this, progressDialog, ifscCode);
                        DataRequest<DataResponse<SearchByIFSCData>> request = new DataRequest<DataResponse<SearchByIFSCData>>(requestInfo, listener);
                        DradaTroApp.volleyQueue.add(request);
                    }
                } else {
                    LogUtil.d(logTag, "Session expired.");
                    CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Click handler for the depositor search: clears the previous result, then sends one of four
     * lookup requests depending on currentView.
     */
    public void onDepositorSearch(View view) {
        // Check user login, if session has Expired then show alert dialog and clear session, otherwise proceed with depositor search.
        if (profileService.isSessionActive()) {
            final String depMobileNumber = depositorMobileNumber.getText().toString().trim();
            // Rejects an empty number or one shorter than 10 characters before any dialog appears
            // or any state is cleared.
            if (validateMobileNumber(depMobileNumber)) {
                // This dialog replaces the one in the shared progressDialog field, which the
                // lookup listeners later dismiss.
                progressDialog = ProgressDialog.show(this, getString(R.string.label_searching_depositor),
                        getString(R.string.label_please_wait), true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                progressDialog.dismiss();
                            }
                        });
                // Cleared so a name, verification or remitter from an earlier lookup is not left in
                // place if this one fails.
                depositorName.setText("");
                isSearchVerified = false;
                remitterId = null;
                // ICICI fills depositor name and ECID through DepositorSearchRequestListener and
                // never sets isSearchVerified; the other three view types go through
                // GetRemitterDetailsListener.
                if (currentView== Constants.BankingViewType.ICICI) {
                    RequestInfo requestInfo = RequestFactory.getDepositor(profileService.getSessionKey(), depMobileNumber);
                    DepositorSearchRequestListener listener = new DepositorSearchRequestListener(AddBeneficiaryActivity.this, progressDialog);
                    DataRequest<DataResponse<String>> request = new DataRequest<DataResponse<String>>(requestInfo, listener);
                    DradaTroApp.volleyQueue.add(request);
                }else if(currentView==Constants.BankingViewType.RBL){
                    // JSONObject.put throws JSONException only for a null name or a non-finite
                    // number, so these string puts are not expected to reach the empty catch.
                    JSONObject bankingRequest = new JSONObject();
                    try {
                        bankingRequest.put("mobileNo", depositorMobileNumber.getText().toString().trim());
                        bankingRequest.put("isVerified", "1");
                        // Banking data is looked up by the basket name currently selected in the
                        // basket spinner, so setupView must have filled that spinner first.
                        bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
                    } catch (JSONException ignored) {

                    }
                    RequestInfo requestInfo = RequestFactory.getRemitterDetails(bankingRequest.toString());
                    // The click listener given to the base class shows the failed-to-verify
                    // dialog; when the base class calls it is decided outside this activity.
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo, new GetRemitterDetailsListener(AddBeneficiaryActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, true,getString(R.string.error_failed_to_verify));
                        }
                    }));
                    DradaTroApp.volleyQueue.add(request);
                }else if(currentView== Constants.BankingViewType.SPICE){
                    JSONObject bankingRequest = new JSONObject();
                    try {
                        bankingRequest.put("mobileNo", depositorMobileNumber.getText().toString().trim());
                        bankingRequest.put("data", profileService.getBankingData(basketName.getSelectedItem().toString()));
                    } catch (JSONException ignored) {

                    }
                    RequestInfo requestInfo = RequestFactory.getRemitterDetailsSpice(bankingRequest.toString());
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo, new GetRemitterDetailsListener(AddBeneficiaryActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, true,getString(R.string.error_failed_to_verify));
                        }
                    }));
                    DradaTroApp.volleyQueue.add(request);
                }else if(currentView== Constants.BankingViewType.EKO){
                    // EKO nests its fields inside a "request" object and sends the session key,
                    // device id and basket id itself instead of the banking data block.
                    JSONObject bankingRequest = new JSONObject();
                    JSONObject request = new JSONObject();
                    try {
                        bankingRequest.put("remitterMobileNo", depositorMobileNumber.getText().toString().trim());
                        bankingRequest.put("sessionId", profileService.getSessionKey());
                        bankingRequest.put("deviceId", deviceInfoProvider.deviceId());
                        // Resolves the selected basket name to a basket object and sends its id;
                        // mediumId is the fixed number 11.
                        bankingRequest.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
                        bankingRequest.put("mediumId", 11);
                        bankingRequest.put("registerMobileNo", profileService.getUserMobile());
                        request.put("request",bankingRequest);
                    } catch (JSONException ignored) {

                    }
                    RequestInfo requestInfo = RequestFactory.getRemitterDetailsEko(request.toString());
                    DataRequestBanking<DataResponse> requestVolley = new DataRequestBanking<>(requestInfo, new GetRemitterDetailsListener(AddBeneficiaryActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, true,getString(R.string.error_failed_to_verify));
                        }
                    }));
                    DradaTroApp.volleyQueue.add(requestVolley);
                }
            }
        } else {
            LogUtil.d(logTag, "Session expired.");
            CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
        }
    }

    /**
     * Shows a toast for the first failed check and returns false. "98765" fails as too short; an
     * 11-character string passes here, although validated() later requires exactly 10.
     */
    private boolean validateMobileNumber(String depMobileNumber) {
        boolean result = true;
        if (NullChecker.isEmpty(depMobileNumber)) {
            Toast.makeText(AddBeneficiaryActivity.this, "Enter valid Mobile Number", Toast.LENGTH_LONG).show();
            result = false;
        } else if (depMobileNumber.length() < 10) {
            Toast.makeText(AddBeneficiaryActivity.this, "Mobile Number should be 10 Digits", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Update all spinner views to a known pre-filled value of Bank, BankCity and BankBranch.
     *
     * @param b  The Bank object.
     * @param bc The corresponding BankCity object, with which the Bank object is associated.
     * @param bb The corresponding BankBranch object, with which the BankCity object is associated.
     */
    public void updateViewToBankDetails(final Bank b, BankCity bc, BankBranch bb) {
        // Sets the spinners in bank, city, branch order because each later spinner's adapter is
        // built from the object chosen before it.
        LogUtil.d(logTag, "Acquiring manual spinner update lock");
        // Raised before any spinner changes so that the selection events these calls cause are
        // ignored by the cascade listeners.
        spinnerUpdateInProgress = true;
        // Update Bank
        selectItemInSpinner(bankNameSpinner, b.name);
        // Update BankCity
        updateCitySpinner(b);
        // updateCitySpinner rebuilds the adapter from the cache, so the city must already be
        // stored, as SearchByIFSCRequestListener does with addBranch before calling this.
        selectItemInSpinner(bankCitySpinner, bc.name);
        // Update BankBranch
        updateBranchSpinner(b, bc);
        selectItemInSpinner(bankBranchSpinner, bb.name);
        // Update IFSC
        bankIfscCode.setText(bb.ifscCode);

        // Wait until spinner update is done via a constant delay after which all listener updates come in
        // and async calls need not be used. Once complete, release the spinnerUpdateInProgress lock.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(logTag, "Releasing manual spinner update lock");
                spinnerUpdateInProgress = false;
            }
        }, 500);
    }

    /**
     * Select the specified item from the spinner. If item is not found, an error will be logged and no selection will
     * be set.
     *
     * @param spinner the spinner on which to make the selection.
     * @param item    the item to be set as the current selection.
     */
    private void selectItemInSpinner(Spinner spinner, String item) {
        // Compares each adapter item's toString with the name, so only an exact, case-sensitive
        // match is selected, and the first match wins if names repeat.
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int position = 0; position < adapter.getCount(); ++position) {
            if (adapter.getItem(position).toString().equals(item)) {
                spinner.setSelection(position);
                return;
            }
        }
        LogUtil.w(logTag, "Tried to update spinner " + spinner + " with item " + item + " but failed to find it in the adapter");
    }

    /**
     * Click handler for registration: validated() runs first, and only a valid form opens the
     * progress dialog and sends the view-specific request.
     */
    public void onRegister(View view) {
        // Check user login, if session has Expired then show alert dialog and clear session,
        // otherwise proceed with add beneficiary transaction.
        if (profileService.isSessionActive()) {
            // Perform validations on all input boxes.
            boolean isValid = validated();
            // When validation fails, the fields already carry error text and the first failing
            // field has focus, so nothing more is shown here.
            if (isValid) {
                progressDialog = ProgressDialog.show(this,
                        getString(R.string.label_adding_beneficiary),
                        getString(R.string.label_please_wait),
                        true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                progressDialog.dismiss();
                            }
                        });
                // ICICI sends form pairs built from the spinner selections with the session key;
                // its listener then starts an SMS code verification dialog.
                if (currentView== Constants.BankingViewType.ICICI) {
                    RequestInfo requestInfo = RequestFactory.addBeneficiary(profileService.getSessionKey(), collectAddData());
                    RegistrationRequestListener listener = new RegistrationRequestListener(AddBeneficiaryActivity.this, progressDialog);
                    DataRequest<DataResponse<String>> request = new DataRequest<DataResponse<String>>(requestInfo, listener);
                    DradaTroApp.volleyQueue.add(request);
                }else if(currentView==Constants.BankingViewType.RBL){
                    // RBL sends the collectData JSON; on a status of "1" its listener shows an OTP
                    // dialog for the depositor's mobile number.
                    RequestInfo requestInfo = RequestFactory.registerBeneficiary(collectData());
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo, new RegisterBeneficiaryListener(AddBeneficiaryActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, true,getString(R.string.error_failed_to_verify));
                        }
                    }));
                    DradaTroApp.volleyQueue.add(request);
                }else if(currentView==Constants.BankingViewType.SPICE){
                    // SPICE and EKO share RegisterBeneficiaryListener, which shows a success
                    // dialog when the status is "1".
                    RequestInfo requestInfo = RequestFactory.registerBeneficiaryInternalSpice(collectDataSpice());
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo, new RegisterBeneficiaryListener(AddBeneficiaryActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, true,getString(R.string.error_failed_to_verify));
                        }
                    }));
                    DradaTroApp.volleyQueue.add(request);
                }else if(currentView==Constants.BankingViewType.EKO){
                    RequestInfo requestInfo = RequestFactory.recipinetRegistration(collectDataEko());
                    DataRequestBanking<DataResponse> request = new DataRequestBanking<>(requestInfo, new RegisterBeneficiaryListener(AddBeneficiaryActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, true,getString(R.string.error_failed_to_verify));
                        }
                    }));
                    DradaTroApp.volleyQueue.add(request);
                }
            }
        } else {
            LogUtil.d(logTag, "Session expired.");
            CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
        }
    }
    /**
     * Builds the RBL registration body: beneficiary fields under "request" and the selected
     * basket's banking data under "data". The beneficiary name sent is the nickname field.
     */
    private String collectData(){
        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("beneficiaryname", nickname.getText().toString().trim());
            request.put("beneficiarymobilenumber", beneficiaryMobileNumber.getText().toString().trim());
            request.put("beneficiaryemailid", "android@company.example");
            request.put("relationshipid", "0");
            request.put("accountnumber", accountNumber.getText().toString().trim());
            request.put("ifscode", bankIfscCode.getText().toString().trim());
            request.put("mmid", CommonUtil.getDate());
            request.put("flag", "2");
            // Uses the remitterId stored by the last successful lookup; validated() requires
            // isSearchVerified for RBL, which is set along with it.
            request.put("remitterid", remitterId);
            bankingRequest.put("request",request);
            bankingRequest.put("data",profileService.getBankingData(basketName.getSelectedItem().toString()));
        } catch (JSONException ignored) {

        }
        return bankingRequest.toString();
    }
    /**
     * Builds the SPICE body, which sends the depositor's mobile number beside the remitterId and
     * uses fixed values for agent city, state and email.
     */
    private String collectDataSpice(){
        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("accountnumber", accountNumber.getText().toString().trim());
            request.put("agentCity", "Pune");
            request.put("agentState", "Maharashtra");
            request.put("beneficiaryemailid", "android@company.example");
            request.put("beneficiarymobilenumber",beneficiaryMobileNumber.getText().toString().trim());
            request.put("beneficiaryname", nickname.getText().toString().trim());
            request.put("ifscode", bankIfscCode.getText().toString().trim());
            request.put("remitterid", remitterId);
            request.put("remitterMobile", depositorMobileNumber.getText().toString().trim());
            bankingRequest.put("request",request);
            bankingRequest.put("data",profileService.getBankingData(basketName.getSelectedItem().toString()));
        } catch (JSONException ignored) {

        }
        return bankingRequest.toString();
    }

    /**
     * Builds the EKO body: beneficiary and remitter details, session key, device id and the
     * selected basket's id, all nested under "request".
     */
    private String collectDataEko(){
        JSONObject request = new JSONObject();
        JSONObject bankingRequest = new JSONObject();
        try {
                request.put("basketId", profileService.getBasketByName(basketName.getSelectedItem().toString()).id);
                request.put("deviceId", deviceInfoProvider.deviceId());
                request.put("mediumId", 11);
                request.put("recipientAccount", accountNumber.getText().toString().trim());
                request.put("recipientBankCode", "0");
                request.put("recipientBBranchCode", "0");
                request.put("recipientIFSC", bankIfscCode.getText().toString().trim());
                request.put("recipientMobileNo", beneficiaryMobileNumber.getText().toString().trim());
                request.put("recipientName", nickname.getText().toString().trim());
                request.put("registerMobileNo", profileService.getUserMobile());
                // EKO sends the remitter id as a number; Integer.parseInt throws
                // NumberFormatException for non-numeric text, and the JSONException catch below
                // does not handle that.
                request.put("remitterID", Integer.parseInt(remitterId));
                request.put("remitterMobileNo", depositorMobileNumber.getText().toString().trim());
                request.put("remitterName", depositorName.getText().toString().trim());
                request.put("sessionId", profileService.getSessionKey());
                bankingRequest.put("request",request);
        } catch (JSONException ignored) {

        }
        return bankingRequest.toString();
    }

    /**
     * Click handler for account verification; it needs a valid session, passing validatedVerify,
     * and valid customer info before sending the request.
     */
    public void onVerify(View view) {
        if (profileService.isSessionActive()) {
            if (validatedVerify()) {
                // When customer info is not valid only a debug line is logged, and the user sees
                // no message.
                if (customerInfoService.isInfoValid()) {
                    progressDialog = ProgressDialog.show(this,
                            getString(R.string.label_verifying),
                            getString(R.string.label_please_wait),
                            true, true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    progressDialog.dismiss();
                                }
                            });
                    // Uses the JSON-string request type, so VerifyInfoListener receives the raw
                    // response text rather than a parsed DataResponse.
                    RequestInfo requestInfo = RequestFactory.bankingVerifyAccount(collectVerifyData());
                    DataRequestJsonString<DataResponse<String>> request = new DataRequestJsonString<>(requestInfo, new VerifyInfoListener());
                    DradaTroApp.volleyQueue.add(request);
                }else {
                    LogUtil.d(logTag,"Customer Info Null");
                }
            }
        }
    }

    /**
     * Checks only what account verification needs: the three fields are non-empty, the IFSC code
     * has 11 characters, and both account numbers match.
     */
    private boolean validatedVerify() {
        boolean retVal = true;
        EditText[] edits = new EditText[]{accountNumber, confirmAccountNumber, bankIfscCode};
        for (EditText et : edits) {
            final String firstNameStr = et.getText().toString();
            if (NullChecker.isEmpty(firstNameStr)) {
                retVal = setErrorAndFocus(et, DradaTroApp.string(R.string.label_invalid_entry), retVal);
            }
        }
        // The length is taken after trimming, so "ABCD0123456 " with a trailing space still counts
        // as 11.
        if (bankIfscCode.getText().toString().trim().length() != 11) {
            retVal = setErrorAndFocus(bankIfscCode, DradaTroApp.string(R.string.label_invalid_entry), retVal);
        }
        // A mismatch marks the confirmation field, not the first account number.
        if (!(accountNumber.getText().toString().trim()).equals(confirmAccountNumber.getText().toString().trim())) {
            retVal = setErrorAndFocus(confirmAccountNumber, DradaTroApp.string(R.string.label_invalid_entry), retVal);
        }
        return retVal;
    }

    /**
     * Runs every check even after one fails, so all bad fields get error text, while focus goes
     * only to the first failing field.
     */
    private boolean validated() {
        boolean retVal = true;
        // EKO hides the first and last name fields in onCreate, so it leaves them out of the
        // required list.
        if(currentView==Constants.BankingViewType.EKO){
            EditText[] edits = new EditText[]{depositorMobileNumber, beneficiaryMobileNumber, accountNumber, confirmAccountNumber, bankIfscCode, nickname};
            for (EditText et : edits) {
                final String firstNameStr = et.getText().toString();
                if (NullChecker.isEmpty(firstNameStr)) {
                    retVal = setErrorAndFocus(et, DradaTroApp.string(R.string.label_invalid_entry), retVal);
                }
            }
        }else{
            EditText[] edits = new EditText[]{firstName, lastName, depositorMobileNumber, beneficiaryMobileNumber, accountNumber, confirmAccountNumber, bankIfscCode, nickname};
            for (EditText et : edits) {
                final String firstNameStr = et.getText().toString();
                if (NullChecker.isEmpty(firstNameStr)) {
                    retVal = setErrorAndFocus(et, DradaTroApp.string(R.string.label_invalid_entry), retVal);
                }
            }
        }

        // A last name needs at least 2 characters after trimming, so "A" fails even though it is
        // not empty.
        if (currentView != Constants.BankingViewType.EKO) {
            if (lastName.getText().toString().trim().length() < 2) {
                retVal = setErrorAndFocus(lastName, DradaTroApp.string(R.string.label_invalid_entry), retVal);
            }
        }
        // Both mobile numbers must be exactly 10 characters after trimming, so 9 or 11 fail.
        if (beneficiaryMobileNumber.getText().toString().trim().length() != 10) {
            retVal = setErrorAndFocus(beneficiaryMobileNumber, DradaTroApp.string(R.string.label_invalid_entry), retVal);
        }
        if (depositorMobileNumber.getText().toString().trim().length() != 10) {
            retVal = setErrorAndFocus(depositorMobileNumber, DradaTroApp.string(R.string.label_invalid_entry), retVal);
        }
        if (bankIfscCode.getText().toString().trim().length() != 11) {
            retVal = setErrorAndFocus(bankIfscCode, DradaTroApp.string(R.string.label_invalid_entry), retVal);
        }
        if (!(accountNumber.getText().toString().trim()).equals(confirmAccountNumber.getText().toString().trim())) {
            retVal = setErrorAndFocus(confirmAccountNumber, DradaTroApp.string(R.string.label_invalid_entry), retVal);
        }
        // This view type reads bank, city and branch from the spinners when registering.
        if (currentView == Constants.BankingViewType.ICICI && (bankNameSpinner.getSelectedItemPosition() <= 0 || bankCitySpinner.getSelectedItem() == null || bankBranchSpinner.getSelectedItem() == null)) {
            retVal = false;
            Toast.makeText(this, "Please select a bank, city and branch.", Toast.LENGTH_LONG).show();
        }
        // For RBL and EKO a successful depositor lookup is required, and the nickname must be 5 or
        // more ASCII letters or digits.
        if((currentView== Constants.BankingViewType.RBL)||(currentView==Constants.BankingViewType.EKO)) {
            if (!isSearchVerified) {
                retVal = false;
                Toast.makeText(this, "Please verify Depositor Mobile Number.", Toast.LENGTH_LONG).show();
            }
            // "ab12" fails on length and "abc_12" fails the pattern, while "abc12" passes. These
            // checks use toasts instead of field errors.
            if (nickname.getText().toString().trim().length() < 5 ||!nickname.getText().toString().trim().matches("^[a-zA-Z0-9]*$")){
                retVal = false;
                Toast.makeText(this, "Invalid Nick Name. Must be minimum of 5 characters with no special characters or space.", Toast.LENGTH_LONG).show();
            }
        }

        return retVal;
    }

    /**
     * Always returns false; retVal says whether every earlier check passed, so only the first
     * failure takes focus while each failure gets its error text.
     */
    private boolean setErrorAndFocus(EditText editText, String string, boolean retVal) {
        editText.setError(string);
        if (retVal) {
            editText.requestFocus();
        }
        return false;
    }

    /**
     * Builds the ICICI form pairs; bank, city and branch come from the spinner selections, which
     * validated() has checked are present.
     */
    private List<NameValuePair> collectAddData() {
        Bank bank = getSelectedBank();
        BankCity bankCity = getSelectedBankCity(bank);
        BankBranch bankBranch = getSelectedBankBranch(bank, bankCity);
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("firstName", firstName.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("middleName", middleName.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("lastName", lastName.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("BankName", bank.name));
        nvp.add(new BasicNameValuePair("cityId", Integer.toString(bankCity.id)));
        nvp.add(new BasicNameValuePair("branchId", Integer.toString(bankBranch.id)));
        // The IFSC code sent is the one cached on the selected branch, not the text in the IFSC
        // field.
        nvp.add(new BasicNameValuePair("IFSCcode", bankBranch.ifscCode));
        nvp.add(new BasicNameValuePair("AccountNo", accountNumber.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("MobileNoBenef", beneficiaryMobileNumber.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("NickName", nickname.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("MobileNoDep", depositorMobileNumber.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("DepositorName", depositorName.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("DepositorECID", depositorECID.getText().toString().trim()));
        return nvp;
    }
    /**
     * Builds the account verification body; customerInfoService.getInfo() must return data, which
     * onVerify checks with isInfoValid first.
     */
    private String collectVerifyData() {
        JSONObject verifyRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            // The IFSC sent is the one in the IFSC field, which validatedVerify checked.
            request.put("BeneIFSC", bankIfscCode.getText().toString().trim());
            request.put("BeneAccNo", accountNumber.getText().toString().trim());
            // RetailerCode carries bankApprovedFlag from customer info, and RemMobile carries the
            // customer's mobile number from the same record.
            request.put("RetailerCode", customerInfoService.getInfo().bankApprovedFlag);
            request.put("RemMobile", customerInfoService.getInfo().mobile);
            JSONObject data = new JSONObject();
            data.put("id",profileService.getSessionKey());
            // Uses the profile's active basket, not the basket selected in the spinner, and sends
            // medium as the string "11".
            data.put("basketId",profileService.getActiveBasket().id);
            data.put("medium","11");
            verifyRequest.put("request",request);
            verifyRequest.put("data",data);
        } catch (JSONException ignored) {

        }
        return verifyRequest.toString();
    }

    /**
     * Builds the ICICI SMS verification pairs; ecrId comes from the registration response and
     * retryCount numbers each attempt, starting at 1.
     */
    private List<NameValuePair> collectVerificationData(String ecrId, String smsCode, int retryCount) {
        Bank bank = getSelectedBank();
        BankCity bankCity = getSelectedBankCity(bank);
        BankBranch bankBranch = getSelectedBankBranch(bank, bankCity);
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("state", "2"));
        nvp.add(new BasicNameValuePair("firstName", firstName.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("DepositorName", depositorName.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("BankName", bank.name));
        nvp.add(new BasicNameValuePair("AccountNo", accountNumber.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("MobileNoDep", depositorMobileNumber.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("MobileNoBenef", beneficiaryMobileNumber.getText().toString().trim()));
        nvp.add(new BasicNameValuePair("SMSCode", smsCode));
        nvp.add(new BasicNameValuePair("IFSCcode", bankBranch.ifscCode));
        nvp.add(new BasicNameValuePair("ecrID", ecrId));
        // The first OK press sends count "1", the second "2", because the caller increments the
        // shared counter before each call.
        nvp.add(new BasicNameValuePair("count", Integer.toString(retryCount)));
        return nvp;
    }

    /**
     * Looks the bank up by the spinner's displayed name; getSelectedItem returns null for an empty
     * adapter, so the spinner must have a selection.
     */
    private Bank getSelectedBank() {
        String selectedBankName = bankNameSpinner.getSelectedItem().toString();
        return bankingDataService.getBankByName(selectedBankName);
    }

    /**
     * City and branch are resolved within the bank, and the branch within the city as well, so the
     * same name in two cities is told apart.
     */
    private BankCity getSelectedBankCity(Bank selectedBank) {
        String selectedBankCityName = bankCitySpinner.getSelectedItem().toString();
        return bankingDataService.getBankCityByName(selectedBank, selectedBankCityName);
    }

    private BankBranch getSelectedBankBranch(Bank selectedBank, BankCity selectedBankCity) {
        String selectedBankBranchName = bankBranchSpinner.getSelectedItem().toString();
        return bankingDataService.getBankBranchByName(selectedBank, selectedBankCity, selectedBankBranchName);
    }

    /**
     * Handles the raw-string reply of account verification; a non-empty reply fills the nickname
     * field with the account holder's name as returned.
     */
    private class VerifyInfoListener implements Response.Listener<String>, DataResponseJson.ErrorListener<String> {
        @Override
        public void onResponse(String response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                LogUtil.d(logTag,"Received response"+response);
                // An empty reply counts as a failed verification and shows the failed-to-verify
                // dialog.
                if(NullChecker.isEmpty(response)){
                    CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.error_failed_to_verify));
                }else{
                    Toast.makeText(AddBeneficiaryActivity.this,"Your verification has been successful. Please proceed with your transaction.", Toast.LENGTH_LONG).show();
                    // Drops the first and last character, such as a surrounding pair of quotes; a
                    // one-character reply makes substring throw, and the catch below only prints
                    // it.
                    String nickName=response.substring(1,response.length()-1);
                    // Strips everything but ASCII letters and digits, so "Ab C.1" becomes "AbC1",
                    // meeting validated()'s nickname pattern although not necessarily its
                    // 5-character minimum.
                    if(!nickName.trim().matches("^[a-zA-Z0-9]*$")){
                        nickName=nickName.replaceAll("[^a-zA-Z0-9]+","");
                    }
                    nickname.setText(nickName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Timeouts get their own message; every other Volley error shows the generic retry
            // message.
            if (error instanceof TimeoutError) {
                CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, "Network request timed out");
            } else {
                CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, "Something went wrong. Please try after sometime.");
            }
        }

        @Override
        public void onParsingCodeFailure() {

        }

        @Override
        public void onErrorCodeFailure(String message) {
            // Closes the progress dialog before the failure dialog, and shows the server's message
            // text unchanged.
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, message);
        }
    }
    /**
     * Handles registration replies for RBL, SPICE and EKO; the error methods show failure dialogs
     * and leave the form as it was.
     */
    private class RegisterBeneficiaryListener extends BaseRequestListener implements DataResponseJson.ErrorListener {

        public RegisterBeneficiaryListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only a non-null response whose status equals "1", ignoring case, produces a dialog;
            // any other status shows nothing here.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("1")) {
                if(currentView==Constants.BankingViewType.RBL) {
                    // The OTP dialog is built with the selected basket name and the depositor's
                    // mobile number, and is flagged as a beneficiary OTP.
                    BankingOtp bankingOtp = new BankingOtp(progressDialog, profileService, false, "Beneficary Successfully added.", null, basketName.getSelectedItem().toString());
                    bankingOtp.showOtpDialog(AddBeneficiaryActivity.this,"your","request", depositorMobileNumber.getText().toString().trim(), response, Constants.BankingOTPType.BENEFICIARY);
                }else if(currentView==Constants.BankingViewType.SPICE){
                    // SPICE and EKO need no further step and show the success dialog directly.
                    CommonUtil.showInternalDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false,true, "Beneficary Successfully added.", R.string.label_success);
                }
                else if(currentView==Constants.BankingViewType.EKO){
                    CommonUtil.showInternalDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false,true, "Beneficary Successfully added.", R.string.label_success);
                }
            }
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }

        /**
         * Maps the Volley error type to a message: timeout, no connection, or a generic retry
         * message for anything else.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMessage = "Something went wrong. Please try after sometime.";
            if (error instanceof TimeoutError) {
                errorMessage = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                errorMessage = "No internet Access, Check your internet connection.";
            }
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, errorMessage);

        }

        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.fatal_server_error));
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.label_internal_error));
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.label_internal_error));
        }

        @Override
        public void onErrorCodeFailure(String message) {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, message);
        }

    }

    /**
     * ICICI registration reply: stores the returned ECR id, then keeps a code dialog open until
     * the SMS code is accepted or the user cancels.
     */
    private class RegistrationRequestListener extends BaseRequestListener<String> {

        public RegistrationRequestListener(Activity parent, ProgressDialog progressDialog) {
            super(parent, progressDialog);
        }

        @Override
        public void onResponse(DataResponse<String> response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // response.data is the ECR id; it is written into the depositor ECID field and also
            // sent with every verification attempt.
            final String ecrId = response.data;
            depositorECID.setText(ecrId);
            final String depMobileNumber = depositorMobileNumber.getText().toString().trim();
            // One counter per registration reply, shared by every OK press on this dialog, so
            // retries are numbered 1, 2, 3 and so on.
            final AtomicInteger retryCount = new AtomicInteger(0);

            // Ask user to enter verification code and do something based on it
            AlertDialog.Builder builder = new AlertDialog.Builder(AddBeneficiaryActivity.this);
            builder.setTitle(R.string.label_beneficiary_verification_title);
            builder.setMessage(String.format(DradaTroApp.string(R.string.format_enter_beneficiary_registration_code), depMobileNumber));
            final EditText input = new EditText(AddBeneficiaryActivity.this);
            builder.setView(input);

            // Do not assign listeners to positive/negative button. This is done when the dialog is shown.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            // The buttons were created with null listeners and get their real handlers in onShow,
            // since only then does getButton return them; this keeps OK from closing the dialog
            // automatically.
            final AlertDialog codeInputDialog = builder.create();
            codeInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // Assign positive button listener here.
                    codeInputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This overrides the default listener which fires off dialog dismiss event irrespective of error.
                            // Perform verification only if session is active
                            if (profileService.isSessionActive()) {
                                final String code = input.getText().toString();
                                // addAndGet runs before the request is built, so the first attempt
                                // sends count 1.
                                List<NameValuePair> nvpWithCode = new ArrayList<>(collectVerificationData(ecrId, code, retryCount.addAndGet(1)));
                                RequestInfo requestInfo = RequestFactory.verifyBeneficiary(profileService.getSessionKey(), nvpWithCode);
                                CodeVerificationResponseListener listener = new CodeVerificationResponseListener(codeInputDialog);
                                DataRequest<DataResponse<String>> request = new DataRequest<DataResponse<String>>(requestInfo, listener);
                                // The dialog stays open and shows a waiting message until
                                // CodeVerificationResponseListener either asks for another try or
                                // closes the screen.
                                codeInputDialog.setMessage(DradaTroApp.string(R.string.label_verifying_code_please_wait));
                                DradaTroApp.volleyQueue.add(request);
                            } else {
                                LogUtil.d(logTag, "Session expired.");
                                CommonUtil.showFailureDialogAndLogout(null, AddBeneficiaryActivity.this, profileService, true, getResources().getString(R.string.label_session_expired));
                            }

                        }
                    });
                    // Assign negative button listener here.
                    codeInputDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling abandons verification and closes this screen as well as
                            // the dialog.
                            codeInputDialog.dismiss();
                            finish();
                        }
                    });

                }
            });
            codeInputDialog.show();
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<String>>() {
            }.getType();
        }
    }

    /**
     * Handles each SMS code attempt: a 406 reply keeps the code dialog open for another try, and
     * other replies end the flow.
     */
    private class CodeVerificationResponseListener extends BaseRequestListener<String> {

        private final AlertDialog inputDialog;

        public CodeVerificationResponseListener(AlertDialog inputDialog) {
            // Passes the activity's progressDialog as it stands when the listener is built,
            // together with the profile service.
            super(AddBeneficiaryActivity.this, AddBeneficiaryActivity.this.progressDialog, AddBeneficiaryActivity.this.profileService);
            this.inputDialog = inputDialog;
        }

        @Override
        public void onServerFailure(ParsedError error) {
            LogUtil.d(logTag, "Server error handler invoked with message: " + ParsedError.dataResponse.message + " and status code: " + ParsedError.dataResponse.responseCode);
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The code and message are read from ParsedError's static dataResponse field, not from
            // the error argument.
            switch (ParsedError.dataResponse.responseCode) {
                case 406:
                    inputDialog.setMessage(String.format(DradaTroApp.string(R.string.format_verification_failed_try_again), ParsedError.dataResponse.message));
                    break;

                default:
                    // Any other server code is handled like a normal reply: its message is shown
                    // as a toast and the screen closes.
                    this.onResponse(ParsedError.dataResponse);
                    break;
            }
        }

        @Override
        public void onResponse(DataResponse response) {
            LogUtil.d(logTag, "Invoked onResponse for response " + response);
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            final String message = response.message;
            Toast.makeText(AddBeneficiaryActivity.this, message, Toast.LENGTH_LONG).show();
            // Closing the activity also removes the code dialog it owns.
            finish();
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<String>>() {
            }.getType();
        }
    }

    /**
     * ICICI depositor lookup: the reply text holds name and ECID separated by a comma.
     */
    private class DepositorSearchRequestListener extends BaseRequestListener<String> {
        public DepositorSearchRequestListener(Activity parent, ProgressDialog progressDialog) {
            super(parent, progressDialog);
        }

        @Override
        public void onResponse(DataResponse<String> response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // "A B , 42" gives name "A B" and ECID "42"; a reply with no comma makes index 1 throw
            // ArrayIndexOutOfBoundsException.
            depositorName.setText(response.data.split(",")[0].trim());
            depositorECID.setText(response.data.split(",")[1].trim());
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<String>>() {
            }.getType();
        }
    }


    /**
     * Clears the verification flag and the shown depositor name; remitterId is left as it is.
     */
    public void setDepositorFailure(){
        isSearchVerified=false;
        depositorName.setText("");
    }
    /**
     * Handles RBL, SPICE and EKO depositor lookups: on success it stores remitterId and sets
     * isSearchVerified, and every server, auth or parsing failure calls setDepositorFailure.
     */
    private class GetRemitterDetailsListener extends BaseRequestListener implements DataResponseJson.ErrorListener {

        public GetRemitterDetailsListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // RBL takes remitterId and the name without checking them, while SPICE and EKO first
            // require a non-null remitterId.
            if(currentView==Constants.BankingViewType.RBL){
                remitterId = response.remitterId;
                isSearchVerified = true;
                depositorName.setText(response.depositorName);
            }else if(currentView==Constants.BankingViewType.SPICE){
                // A missing remitterId means the depositor was not found, so verification stays
                // cleared and registration remains blocked for this search.
                if (NullChecker.isNull(response.remitterId)) {
                    CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, "Depositor does not exists.");
                    setDepositorFailure();
                } else {
                    remitterId = response.remitterId;
                    isSearchVerified = true;
                    depositorName.setText(response.name);
                }
            }else if(currentView==Constants.BankingViewType.EKO){
                if (NullChecker.isNull(response.remitterId)) {
                    CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, "Depositor does not exists.");
                    setDepositorFailure();
                } else if (response.isActivated == 1) {
                    remitterId = response.remitterId;
                    isSearchVerified = true;
                    depositorName.setText(response.remitterName);
                } else {
                    CommonUtil.showFailureDialogActivityKill(progressDialog, AddBeneficiaryActivity.this, profileService, false, true, "Remitter is not activated");
                }
            }
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }

        /**
         * Volley errors do not call setDepositorFailure, but onDepositorSearch already cleared the
         * name, flag and remitterId before sending, so they stay cleared.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMessage = "Something went wrong. Please try after sometime.";
            if (error instanceof TimeoutError) {
                errorMessage = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                errorMessage = "No internet Access, Check your internet connection.";
            }
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, errorMessage);
        }

        /**
         * Each failure path shows its dialog and then clears verification, so registration for RBL
         * and EKO stays blocked until a lookup succeeds.
         */
        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.fatal_server_error));
            setDepositorFailure();
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.label_internal_error));
            setDepositorFailure();
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, getString(R.string.label_internal_error));
            setDepositorFailure();
        }

        @Override
        public void onErrorCodeFailure(String message) {
            // The server's message is ignored; any error code is shown as "Depositor does not
            // exists.".
            CommonUtil.showFailureDialog(progressDialog, AddBeneficiaryActivity.this, profileService, false, "Depositor does not exists.");
            setDepositorFailure();
        }

    }

    /**
     * Turns an IFSC search reply into bank, city and branch objects, caches them, and moves all
     * three spinners and the IFSC field to them.
     */
    private class SearchByIFSCRequestListener extends BaseRequestListener<SearchByIFSCData> {
        private final String ifscCode;

        public SearchByIFSCRequestListener(Activity parent, ProgressDialog progressDialog, String ifscCode) {
            super(parent, progressDialog);
            this.ifscCode = ifscCode;
        }

        @Override
        public void onResponse(DataResponse<SearchByIFSCData> response) {
            SearchByIFSCData bd = response.data;
            // The bank is built with an empty third argument, since the search reply supplies only
            // its id and name.
            Bank b = new Bank(bd.bankId, bd.bankName, "");
            BankCity bc = new BankCity(bd.cityId, bd.city);
            // The branch keeps the IFSC code the user typed, upper-cased, rather than any code
            // from the reply.
            BankBranch bb = new BankBranch(bd.branchId, bd.branchName, ifscCode);
            bankingDataService.addBranch(b, bc, bb);
            // Caching must come first, because updateViewToBankDetails rebuilds the city and
            // branch spinners from the cache.
            updateViewToBankDetails(b, bc, bb);
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<SearchByIFSCData>>() {
            }.getType();
        }
    }

    private class BankIFSCRequestListener extends BaseRequestListener<String> {
        private final String logTag = BankBranchRequestListener.class.getSimpleName();
        private final BankBranch bankBranch;

        public BankIFSCRequestListener(Activity parent, ProgressDialog progressDialog, BankBranch bankBranch) {
            super(parent, progressDialog);
            this.bankBranch = bankBranch;
        }

        @Override
        public void onResponse(DataResponse<String> response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            LogUtil.d(logTag, "Bank IFSC fetch from server completed with " + response.data + " IFSC code for bank branch " + bankBranch.name);
            // Stores the code in the cache and shows it directly, so an empty code is not
            // requested again.
            bankingDataService.updateIfscCode(bankBranch, response.data);
            bankIfscCode.setText(response.data);
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<String>>() {
            }.getType();
        }
    }

    /**
     * Stores the fetched branches for the bank and city given at request time, then refills the
     * branch spinner from the cache.
     */
    private class BankBranchRequestListener extends BaseRequestListener<List<BankBranch>> {
        private final String logTag = BankBranchRequestListener.class.getSimpleName();
        private final Bank bank;
        private final BankCity bankCity;

        public BankBranchRequestListener(Activity parent, ProgressDialog progressDialog, Bank bank, BankCity bankCity) {
            super(parent, progressDialog);
            this.bank = bank;
            this.bankCity = bankCity;
        }

        @Override
        public void onResponse(DataResponse<List<BankBranch>> response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            LogUtil.d(logTag, "Bank branches fetch from server completed with " + response.data.size() + " cities for bank " + bank.name + " within city " + bankCity.name);
            // Uses the bank and city captured when the request was made, even if the spinners have
            // changed since.
            bankingDataService.addBranches(bank, bankCity, response.data);
            updateBranchSpinner(bank, bankCity);
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<List<BankBranch>>>() {
            }.getType();
        }
    }

    /**
     * Stores the fetched cities for the bank given at request time, then refills the city spinner,
     * which restarts the cascade at the first city.
     */
    private class BankCityRequestListener extends BaseRequestListener<List<BankCity>> {
        private final String logTag = BankBranchRequestListener.class.getSimpleName();
        private final Bank bank;

        public BankCityRequestListener(Activity parent, ProgressDialog progressDialog, Bank bank) {
            super(parent, progressDialog);
            this.bank = bank;
        }

        @Override
        public void onResponse(DataResponse<List<BankCity>> response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            LogUtil.d(logTag, "Bank cities fetch from server completed with " + response.data.size() + " cities for bank " + bank.name);
            // Storing before updateCitySpinner matters, because that method reads the list back
            // from the cache.
            bankingDataService.addCities(bank, response.data);
            updateCitySpinner(bank);
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<List<BankCity>>>() {
            }.getType();
        }
    }

    /**
     * Stores the full bank list fetched at start, then fills the bank spinner through
     * updateBankNames.
     */
    private class BankRequestListener extends BaseRequestListener<BankListData> {
        private final String logTag = BankRequestListener.class.getSimpleName();

        public BankRequestListener(Activity parent, ProgressDialog progressDialog) {
            super(parent, progressDialog);
        }

        @Override
        public void onResponse(DataResponse<BankListData> response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            LogUtil.d(logTag, "Bank names fetch from server completed with " + response.data.items.size() + " names");
            // A null items list would already have failed on size() in the log line above, so
            // items is non-null here.
            bankingDataService.addBanks(response.data.items);
            // updateBankNames reads the cache again and now fills the spinner from the stored
            // names. An empty list is not asked for again.
            if (NullChecker.isNotEmpty(response.data.items)) {
                updateBankNames();
            }
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<BankListData>>() {
            }.getType();
        }
    }
}
