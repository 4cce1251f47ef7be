/*
 * Collects the details of an existing motor policy as one step of a Bajaj insurance form, then
 * saves them and moves on to the premium step or back to the vehicle step. onViewCreated restores
 * any saved answers from BajajStorageManager, wires spinners and radio groups that show or hide
 * sections, and starts network requests through the shared Volley queue. Three requests feed the
 * form: the insurer list, the previous-NCB choices for a chosen tenure, and the current NCB, whose
 * success sets ncbFlag and currentNCB. Picking a tenure refreshes the previous-NCB spinner, and on
 * the no-transfer, no-claims path the NCB must be calculated before Proceed. Proceed validates,
 * writes the answers as Gson JSON, and checks the expiry date to decide whether a break-in notice
 * comes first.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.BajajExistingPolicy;
import in.co.dradatro.app.models.BajajFieldValidator;
import in.co.dradatro.app.models.BajajInsurerDetails;
import in.co.dradatro.app.models.BajajVehicleDetails;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.BajajInsuranceFormActivity;
import in.co.dradatro.app.ui.support.RoboHoloFragment;
import in.co.dradatro.app.util.BajajStorageManager;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state between callbacks: the view fields are bound in onViewCreated, and network
 * listeners later update ncbFlag, currentNCB, the insurer spinner and the previous-NCB spinner.
 */
public class BajajExistingPolicyDetailsFragment extends RoboHoloFragment {

    private static final String ARG_VENDOR_ID = "param1";
    private static final String ARG_FRAG_NAME = "param2";
    private static final String LOG_TAG = BajajExistingPolicyDetailsFragment.class.getSimpleName();
    /**
     * Index 0 of this array and of the tenure array holds a prompt label, so a spinner left at
     * position 0 means no value was chosen.
     */
    private String[] noOfClaimsArray;
    @Inject
    private VendorDataService vendorDataService;
    /**
     * The insurer spinner holds BajajInsurerDetails objects from the insurer request, while the
     * other spinners hold plain strings.
     */
    private Spinner previousPolicy, previousInsurer, numberOfClaimsPrevious, tenurePreviousPolicy, ncbPreviousPolicy;
    private TextView header, claimBonus, previousPolicyExpiryDate;
    private Button proceed, back, calculateNCB;
    /**
     * Set from the Bajaj-previous-policy radio group: "2" when yes is checked and "3" otherwise.
     * Proceed recomputes it before saving.
     */
    private String polType;
    private RadioGroup rgClaimsPreviousPolicy, rgTransferOwnership, rgBajajPreviousPolicy;
    /**
     * "Select" sits at index 0 so the question starts unanswered; the restore loop matches saved
     * text against these entries ignoring case.
     */
    private String [] yesNoArray = {"Select","No","Yes"};
    private String [] tenurePreviousPolicyArray;
    private LinearLayout transferOwnershipLayout, numberClaimsPreviousPolicyLayout, previousPolicyLayout, ncbLayout, previousPolicyNonBajajLayout;
    private EditText previousPolicyNumber;
    @Inject
    private ProfileService profileService;
    private String fragName;
    private int vendorId;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    /**
     * Shared by both NCB requests, which each replace it with a new dialog and hand the current
     * value to their listener; the insurer request passes whatever value the field holds at that
     * moment.
     */
    private ProgressDialog progressDialog;
    /**
     * True only after a successful NCB calculation, or after restoring a saved form that had one.
     * A later change of previous NCB sets it back to false, and validate() demands it on the
     * no-claims path.
     */
    private boolean ncbFlag = false;
    /**
     * Holds the percentage text returned by the last successful NCB calculation; it is saved as
     * currentNCB only on the no-transfer, no-claims path, otherwise "0" is saved.
     */
    private String currentNCB ="0";

    public BajajExistingPolicyDetailsFragment() {
    }

    /**
     * The vendor id and the fragment name are both read back in onCreate.
     */
    public static BajajExistingPolicyDetailsFragment newInstance(int vendorId, String fragName) {
        // The arguments are stored under the keys "param1" and "param2".
        BajajExistingPolicyDetailsFragment fragment = new BajajExistingPolicyDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VENDOR_ID, vendorId);
        args.putString(ARG_FRAG_NAME, fragName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments vendorId stays 0 and fragName stays null; both values are passed on
        // when this fragment opens the next or previous step.
        if (getArguments() != null) {
            vendorId = getArguments().getInt(ARG_VENDOR_ID);
            fragName = getArguments().getString(ARG_FRAG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bajaj_existing_policy_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These arrays are built here rather than at field initialisation because getString needs
        // the fragment to be attached.
        noOfClaimsArray = new String[]{getString(R.string.label_select_no_of_claims),"1","2","3","4","5","6","7","8"};
        tenurePreviousPolicyArray = new String[]{getString(R.string.label_select_existing_policy_tenure),"1","2","3"};

        header = view.findViewById(R.id.ins_header);
        previousPolicy = view.findViewById(R.id.previous_policy);
        numberOfClaimsPrevious = view.findViewById(R.id.number_of_claims_in_previous_policy);
        tenurePreviousPolicy = view.findViewById(R.id.tenure_of_previous_policy);
        ncbPreviousPolicy = view.findViewById(R.id.ncb_on_previous_policy);
        proceed = view.findViewById(R.id.next);
        back = view.findViewById(R.id.back);
        calculateNCB = view.findViewById(R.id.calculate_ncb);
        previousPolicyLayout = view.findViewById(R.id.previous_policy_layout);
        previousPolicyNonBajajLayout = view.findViewById(R.id.previous_non_bajaj_policy_layout);
        numberClaimsPreviousPolicyLayout = view.findViewById(R.id.number_of_claims_in_previous_policy_layout);
        transferOwnershipLayout = view.findViewById(R.id.transfer_of_ownership_layout);
        ncbLayout = view.findViewById(R.id.ncb_layout);
        previousInsurer = view.findViewById(R.id.previous_insurer);
        previousPolicyNumber = view.findViewById(R.id.previous_policy_number);
        previousPolicyExpiryDate = view.findViewById(R.id.previous_policy_expiry_date);
        // Policy numbers are forced to upper case as they are typed, so the saved value is upper
        // case as well.
        previousPolicyNumber.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        // With no key listener the field cannot be typed into, so the expiry text only ever comes
        // from the date picker in dd-MMM-yyyy form, which is the pattern Proceed parses.
        previousPolicyExpiryDate.setKeyListener(null);

        previousPolicyExpiryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports back through its target fragment, and populateSetDate casts
                // that target back to this class to write the chosen date.
                DialogFragment newFragment = new PolicyExpiryDateFragment();
                newFragment.setTargetFragment(BajajExistingPolicyDetailsFragment.this, 0);
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });
        rgClaimsPreviousPolicy = view.findViewById(R.id.rg_claims_in_previous_policy);
        rgTransferOwnership = view.findViewById(R.id.rg_transfer_ownership);
        rgBajajPreviousPolicy = view.findViewById(R.id.rg_bajaj_previous_policy);
        claimBonus = view.findViewById(R.id.claim_bonus);

        // Restores a previously saved form. This runs before any adapter or listener is attached,
        // so every selection is deferred through SetSpinnerSelection and section visibility is set
        // by hand.
        BajajExistingPolicy bajajExistingPolicy = BajajStorageManager.getStoredExistingPolicyDetails(getActivity());
        if (NullChecker.isNotNull(bajajExistingPolicy)){
            int position = 0;
            // The last matching index wins. With no match, position stays 0 and the spinner shows
            // "Select".
            for (int i = 0; i < yesNoArray.length; i++){
                if (bajajExistingPolicy.existingPolicy.equalsIgnoreCase(yesNoArray[i])){
                    position = i;
                }

            }
            // The adapter for this spinner is only set later in this method; because the task
            // applies the selection after the current main-thread work ends, the selection lands
            // on a spinner that already has its items.
            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(previousPolicy, position, true);
            setSpinnerSelection.execute();
            if (bajajExistingPolicy.existingPolicy.equalsIgnoreCase("Yes")) {
                // The insurer spinner is filled asynchronously; its listener restores the saved
                // insurer by name once the list arrives.
                callGetInsuranceCompaniesApi();
                previousPolicyNumber.setText(bajajExistingPolicy.existingPolicyNumber);
                previousPolicyExpiryDate.setText(bajajExistingPolicy.existingPolicyExpiryDate);


                // position keeps its previous value when no tenure entry matches. For example, a
                // saved "2" matches index 2 of {prompt, "1", "2", "3"}.
                for (int i = 0; i < tenurePreviousPolicyArray.length; i++) {

                    if (bajajExistingPolicy.existingPolicyTenure.equals(tenurePreviousPolicyArray[i])) {
                        position = i;
                    }
                }
                SetSpinnerSelection setSpinnerSelection1 = new SetSpinnerSelection(tenurePreviousPolicy, position, true);
                setSpinnerSelection1.execute();
                // The saved value is a radio button id, so check() restores the selection
                // directly. The group's listener is not attached yet, so the visibility of the
                // ownership section is set explicitly below.
                rgTransferOwnership.check(bajajExistingPolicy.transferOfOwneship);
                if (rgTransferOwnership.getCheckedRadioButtonId() == R.id.rg_tranfer_yes) {
                    transferOwnershipLayout.setVisibility(View.GONE);
                } else {
                    transferOwnershipLayout.setVisibility(View.VISIBLE);
                }
                // As with the transfer group, the claims listener is attached later, so the
                // claims-count and NCB sections are switched here.
                rgClaimsPreviousPolicy.check(bajajExistingPolicy.claimsExistingPolicy);

                if (rgClaimsPreviousPolicy.getCheckedRadioButtonId() == R.id.rg_claim_yes) {
                    numberClaimsPreviousPolicyLayout.setVisibility(View.VISIBLE);
                    ncbLayout.setVisibility(View.GONE);
                    // A saved count of "3" matches index 3 of the claims array, giving that
                    // spinner selection.
                    for (int i = 0; i < noOfClaimsArray.length; i++) {

                        if (bajajExistingPolicy.numberOfClaims.equals(noOfClaimsArray[i])) {
                            position = i;
                        }
                    }
                    SetSpinnerSelection setSpinnerSelection2 = new SetSpinnerSelection(numberOfClaimsPrevious, position, true);
                    setSpinnerSelection2.execute();
                    // On the claims path the bonus label is reset to the plain NCB text instead of
                    // a calculated percentage.
                    claimBonus.setText(getString(R.string.label_ncb));

                }
                else {
                    numberClaimsPreviousPolicyLayout.setVisibility(View.GONE);
                    ncbLayout.setVisibility(View.VISIBLE);
                }

            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, yesNoArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        previousPolicy.setAdapter(adapter);

        previousPolicy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing "Yes" shows both policy sections and fetches the insurer list again,
                // which rebuilds that spinner each time. Choosing "Select" leaves visibility
                // unchanged.
                if(previousPolicy.getSelectedItem().toString().equalsIgnoreCase("Yes")){
                    previousPolicyLayout.setVisibility(View.VISIBLE);
                    previousPolicyNonBajajLayout.setVisibility(View.VISIBLE);
                    callGetInsuranceCompaniesApi();
                } else if (previousPolicy.getSelectedItem().toString().equalsIgnoreCase("No")) {
                    previousPolicyLayout.setVisibility(View.GONE);
                    previousPolicyNonBajajLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter <String> adapter1 = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, tenurePreviousPolicyArray);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tenurePreviousPolicy.setAdapter(adapter1);
        // For a fresh form the tenure defaults to index 1 ("1"). Once applied, that selection
        // reaches the tenure listener and loads the previous-NCB choices for a one-year tenure.
        if (NullChecker.isNull(bajajExistingPolicy)) {
            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(tenurePreviousPolicy, 1, true);
            setSpinnerSelection.execute();
        }

        tenurePreviousPolicy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so only a real tenure is parsed and sent. Each change
                // replaces the previous-NCB spinner's adapter and listener.
                if(tenurePreviousPolicy.getSelectedItemPosition() != 0){
                    callCalculatePreviousNCBForBajajApi(Integer.parseInt(tenurePreviousPolicy.getSelectedItem().toString()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter <String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item,noOfClaimsArray);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        numberOfClaimsPrevious.setAdapter(adapter2);

        rgTransferOwnership.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void  onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known ids change anything; a cleared group (id -1) leaves the
                // section as it was.
                switch (checkedId){
                    case R.id.rg_tranfer_yes :
                        transferOwnershipLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rg_tranfer_no :
                        transferOwnershipLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        rgClaimsPreviousPolicy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void  onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    // Selecting claims hides the NCB section and resets the bonus text, but
                    // ncbFlag is left as it was; validate() does not read it on the claims path.
                    case R.id.rg_claim_yes :
                        numberClaimsPreviousPolicyLayout.setVisibility(View.VISIBLE);
                        ncbLayout.setVisibility(View.GONE);
                        claimBonus.setText(getString(R.string.label_ncb));
                        break;
                    case R.id.rg_claim_no :
                        numberClaimsPreviousPolicyLayout.setVisibility(View.GONE);
                        ncbLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        rgBajajPreviousPolicy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void  onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rg_bajaj_previous_yes :
                        polType = "2";
                        break;
                    case R.id.rg_bajaj_previous_no :
                        polType = "3";
                        break;
                }
            }
        });
          // The NCB button is only acted on when validateNCB() passes; otherwise it shows a toast
          // and sends nothing.
          calculateNCB.setOnClickListener(bajaNcbCalculateListener);

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved or navigated when validation fails; validate() has already
                // shown the reason.
                if(validate()){
                    if (rgBajajPreviousPolicy.getCheckedRadioButtonId() == R.id.rg_bajaj_previous_yes) {
                        polType = "2";
                    } else {
                        polType = "3";
                    }
                    BajajExistingPolicy bajajExistingPolicy = new BajajExistingPolicy();
                    bajajExistingPolicy.existingPolicy  = previousPolicy.getSelectedItem().toString();
                    // Insurer, number, date and NCB details are filled only for "Yes". For "No"
                    // the object carries just the answer, and the other fields keep whatever
                    // BajajExistingPolicy gives them by default.
                    if (bajajExistingPolicy.existingPolicy.equals("Yes")) {
                        // validate() has rejected position 0 and below, so the selected item here
                        // is a real insurer loaded from the server list.
                        bajajExistingPolicy.existingInsurerName = ((BajajInsurerDetails)previousInsurer.getSelectedItem()).name;
                        bajajExistingPolicy.existingInsurerId = ((BajajInsurerDetails)previousInsurer.getSelectedItem()).id;
                        bajajExistingPolicy.existingPolicyNumber = previousPolicyNumber.getText().toString().trim();
                        bajajExistingPolicy.existingPolicyExpiryDate = previousPolicyExpiryDate.getText().toString();
                        bajajExistingPolicy.existingPolicyTenure = tenurePreviousPolicy.getSelectedItem().toString();
                        bajajExistingPolicy.transferOfOwneship = rgTransferOwnership.getCheckedRadioButtonId();
                        bajajExistingPolicy.claimsExistingPolicy = rgClaimsPreviousPolicy.getCheckedRadioButtonId();
                        // Defaults used when a branch below does not overwrite them: no claims,
                        // and previous and current NCB of "0".
                        String claims = "0";
                        String previousNcb ="0";
                        String ncb ="0";
                        // With a transfer of ownership, claims is saved as "1" and both NCB values
                        // stay "0". With no transfer and no claims, the chosen previous NCB and
                        // the calculated currentNCB are saved. With no transfer and claims, the
                        // chosen count is saved and both NCB values stay "0".
                        if(bajajExistingPolicy.transferOfOwneship == R.id.rg_tranfer_no){
                            if(bajajExistingPolicy.claimsExistingPolicy == R.id.rg_claim_no){
                                previousNcb = ncbPreviousPolicy.getSelectedItem().toString();
                                ncb = currentNCB;
                            }else{
                                claims = numberOfClaimsPrevious.getSelectedItem().toString();
                            }
                        }else{
                            claims = "1";
                        }
                        bajajExistingPolicy.numberOfClaims = claims;
                        bajajExistingPolicy.ncbExistingPolicy = previousNcb;
                        bajajExistingPolicy.currentNCB = ncb;
                        bajajExistingPolicy.ncbCalculated = ncbFlag;
                        // The bonus text is saved as displayed, for example "No Claim Bonus: 20 %"
                        // after a calculation, and shown again on restore.
                        bajajExistingPolicy.claimBonus = claimBonus.getText().toString();
                        bajajExistingPolicy.polType = polType;
                    }

                    Gson gson = new Gson();
                    String policyDetails = gson.toJson(bajajExistingPolicy);
                    LogUtil.d(LOG_TAG, "previous policy details to be saved" +policyDetails);
                    // The answers are written before navigation, so the restore code in
                    // onViewCreated and in the listeners finds them when the form is opened again.
                    StorageManager.put(getActivity(), "bajaj_existing_policy_details", policyDetails);
                    if(bajajExistingPolicy.existingPolicy.equals("Yes")){

                        // This pattern matches the text written by PolicyExpiryDateFragment. If
                        // parsing fails, previousPolicyExpDate stays null and is passed on as
                        // null.
                        SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy");
                        Date previousPolicyExpDate = null;
                        try {
                            previousPolicyExpDate = fmt.parse(previousPolicyExpiryDate.getText().toString());
                        } catch (ParseException e) {

                        }
                        Calendar c = Calendar.getInstance();
                        Date currDate  =  c.getTime();
                        // A positive difference between the expiry date and now shows the break-in
                        // notice first; the notice's OK button then leads to the same premium step
                        // as the other branch.
                        if(CommonUtil.getDateDifference(previousPolicyExpDate, currDate) > 0){
                            showPolicyBreakInDialog( getString(R.string.error_bajaj_policy_breakin));
                        }else{
                            goToPremiumDetailsFragment();
                        }
                    }else{
                        goToPremiumDetailsFragment();
                    }
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = BajajVehicleDetailsFragment.newInstance(vendorId, "BajajVehicleDetailsFragment");
                ft.replace(R.id.container, newFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });
    }

    /**
     * Replaces the form container with the premium details step. The transaction is not added to
     * the back stack.
     */
    private void goToPremiumDetailsFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment newFragment = BajajPremiumDetailsFragment.newInstance(vendorId, "BajajPremiumDetailsFragment");
        ft.replace(R.id.container, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void showPolicyBreakInDialog(String message) {

        // The dialog cannot be cancelled by back or by touching outside, so its single OK button
        // is the only way forward and always continues to the premium step.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setTitle(R.string.label_notification);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog.dismiss();
                        goToPremiumDetailsFragment();
                    }
                });

        alertDialog.show();
    }

    /**
     * Works in whole days by integer division of the millisecond gap. For example, a gap of 36
     * hours is 129,600,000 ms, divided by 86,400,000 ms per day, giving 1; a negative gap
     * truncates toward zero.
     */
    public long getDateDifference(Date startDate, Date endDate){

        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;

        LogUtil.d(LOG_TAG, "Difference is" +elapsedDays);

        return elapsedDays;
    }

    /**
     * Asks the server for the insurer list for the current basket; GetInsuranceCompaniesListener
     * fills and restores the insurer spinner when the reply arrives.
     */
    private void callGetInsuranceCompaniesApi() {
        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();
        try {
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            // The activity is cast to BajajInsuranceFormActivity, so this fragment only works
            // inside that activity.
            para.put("basketID", ((BajajInsuranceFormActivity) getActivity()).getBasket().id);
            request.put("request", para);
        } catch (JSONException e) {

        }

        RequestInfo requestInfo = RequestFactory.getInsuranceCompanies(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(
                requestInfo,
             new GetInsuranceCompaniesListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true, getString(R.string.error_failed_to_verify));
                    }
                }));
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * Always returns false so it can be assigned straight to a validation result; the third
     * argument only controls whether the field takes focus.
     */
    private boolean setErrorAndFocus(EditText editText, String error, boolean focus) {
        editText.setError(error);
        if (focus)
            editText.requestFocus();
        return false;
    }


    /**
     * Checks the form in a fixed order and stops at the first failure, which shows a toast or a
     * field error and yields false. "No" passes at once; "Yes" needs an insurer, a policy number,
     * an expiry date, a tenure and then the ownership, claims and NCB answers.
     */
    private boolean validate(){
        boolean result = true;

        if(previousPolicy.getSelectedItemPosition() == 0){
            Toast.makeText(getContext(), "Please select yes/no if you have an existing policy", Toast.LENGTH_LONG).show();
            result = false;

        }
        else {
            if (previousPolicy.getSelectedItem().toString().equalsIgnoreCase("No")) {
                result = true;
            } else if (previousPolicy.getSelectedItem().toString().equalsIgnoreCase("Yes")) {
                if (previousInsurer.getSelectedItemPosition() <= 0) {
                    Toast.makeText(getActivity(), "Please select existing policy insurer", Toast.LENGTH_LONG).show();
                    result = false;
                } else {
                    if (NullChecker.isEmpty(previousPolicyNumber.getText().toString())) {
                        // result is still true here, so the error is shown and the number field
                        // also takes focus.
                        result = setErrorAndFocus(previousPolicyNumber, getString(R.string.error_invalid_policy_number), result);
                    }
                    else {
                        // The expiry field is rejected when empty or when it still shows the
                        // prompt label, which it holds until a date is picked.
                        if (NullChecker.isEmpty(previousPolicyExpiryDate.getText().toString()) || previousPolicyExpiryDate.getText().toString().equalsIgnoreCase(getString(R.string.label_exisiting_policy_expiry))) {
                            Toast.makeText(getActivity(), getString(R.string.error_invalid_policy_expiry_date), Toast.LENGTH_LONG).show();
                            result = false;
                        } else {
                            if(tenurePreviousPolicy.getSelectedItemPosition() == 0){
                                Toast.makeText(getActivity(), "Please select existing policy tenure", Toast.LENGTH_LONG).show();
                                result = false;
                            } else {
                                // A transfer of ownership ends the checks here, so no claim count,
                                // previous NCB or calculation is needed.
                                if (rgTransferOwnership.getCheckedRadioButtonId() == R.id.rg_tranfer_yes) {
                                    result = true;

                                } else {
                                    // Any state other than claims-yes, including no claims button
                                    // checked, follows the no-claims path and requires a previous
                                    // NCB plus a completed calculation.
                                    if (rgClaimsPreviousPolicy.getCheckedRadioButtonId() == R.id.rg_claim_yes){
                                        if(numberOfClaimsPrevious.getSelectedItemPosition() == 0){
                                            Toast.makeText(getActivity(), "Please select number of claims made for existing policy", Toast.LENGTH_LONG).show();
                                            result = false;
                                        }
                                    } else {

                                        if(ncbPreviousPolicy.getSelectedItemPosition() == 0){
                                            Toast.makeText(getActivity(), "Please select NCB for existing policy", Toast.LENGTH_LONG).show();
                                            result = false;
                                        }
                                        else {
                                            if(!ncbFlag){
                                                Toast.makeText(getActivity(), "Please calculate NCB for policy generation", Toast.LENGTH_LONG).show();
                                                result = false;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return result;
    }


    /**
     * Loads the previous-NCB choices for a tenure. The reply rebuilds the NCB spinner and its
     * listener through CalculatePreviousNCBForBajajListener.
     */
    private void callCalculatePreviousNCBForBajajApi(int tenure) {
        // The dialog is cancellable, and cancelling only dismisses it; the request stays queued
        // and its listener still handles the reply.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info), getString(R.string.label_please_wait), true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog.dismiss();
                    }
                });
        // The vehicle manufacturing year is read from the stored vehicle details saved by the
        // previous step.
        BajajVehicleDetails savedBajajVehicleDetails = BajajStorageManager.getStoredVehicleDetails(getActivity());
        List<ProductTwo> products = vendorDataService.getProductsInBasket(((BajajInsuranceFormActivity)getActivity()).getBasket().name);
        ProductTwo rechargeProduct = new ProductTwo();
        // Picks the basket product whose name equals the activity's product; the last match wins.
        // With no match an empty ProductTwo is used, so its id and CBID fields are sent as the
        // class leaves them.
        for(ProductTwo product:products){
            if (product.name.equals(((BajajInsuranceFormActivity)getActivity()).getProduct())) {
                rechargeProduct = product;
            }
        }

        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();

        try {
            para.put("vendorId", vendorId);
            para.put("productId", rechargeProduct.id);
            para.put("isFlexiCharge", "1");
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("customerId", profileService.getUserId());
            para.put("cbid", rechargeProduct.CBID);
            para.put("vehicleManufacturingYear", savedBajajVehicleDetails.manufaturingYear);
            para.put("tenureCurrentPolicy", tenure);
            request.put("request", para);
        } catch (JSONException e) {

        }
        RequestInfo requestInfo = RequestFactory.calculatePreviousNCBForBajaj(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(
                requestInfo,
                new CalculatePreviousNCBForBajajListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true, getString(R.string.error_failed_to_verify));
                    }
                }));
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * Sends the chosen previous NCB, tenure and expiry date to get the current NCB. claimStatus is
     * always "0", since calculation only applies on the no-claims path.
     */
    public View.OnClickListener bajaNcbCalculateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(validateNCB()) {
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                        getString(R.string.label_please_wait),
                        true, true,
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                progressDialog.dismiss();
                            }
                        });
                // The product is looked up the same way as in callCalculatePreviousNCBForBajajApi.
                List<ProductTwo> products = vendorDataService.getProductsInBasket(((BajajInsuranceFormActivity) getActivity()).getBasket().name);
                ProductTwo rechargeProduct = new ProductTwo();
                for (ProductTwo product : products) {
                    if (product.name.equals(((BajajInsuranceFormActivity) getActivity()).getProduct())) {
                        rechargeProduct = product;
                    }
                }
                JSONObject request = new JSONObject();
                JSONObject para = new JSONObject();

                try {
                    para.put("vendorId", vendorId);
                    para.put("productId", rechargeProduct.id);
                    para.put("isFlexiCharge", "1");
                    para.put("deviceId", deviceInfoProvider.deviceId());
                    para.put("sessionKey", profileService.getSessionKey());
                    para.put("customerId", profileService.getUserId());
                    para.put("cbid", rechargeProduct.CBID);
                    para.put("claimStatus", "0");
                    para.put("previousNCB", ncbPreviousPolicy.getSelectedItem().toString());
                    // Unlike the previous-NCB request, the tenure is sent here as the spinner
                    // text, and the expiry date as the displayed dd-MMM-yyyy text.
                    para.put("tenureCurrentPolicy", tenurePreviousPolicy.getSelectedItem().toString());
                    para.put("expiryDate", previousPolicyExpiryDate.getText().toString());
                    request.put("request", para);
                } catch (JSONException e) {

                }
                RequestInfo requestInfo = RequestFactory.calculateNCBForBajaj(request.toString());
                DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(
                        requestInfo,
                        new CalculateNCBForBajajListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true, getString(R.string.error_failed_to_verify));
                            }
                        }));
                DradaTroApp.volleyQueue.add(requestVolley);
            }
        }
    };


    /**
     * Handles the current-NCB reply and is the only code that sets ncbFlag to true from a live
     * calculation.
     */
    private class CalculateNCBForBajajListener extends BaseRequestListener {

        public CalculateNCBForBajajListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            // The dialog passed in and the field are checked through the field, which holds the
            // latest dialog shown by either NCB request.
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) progressDialog.dismiss();

            // A reply whose status is not "Success" changes nothing, so ncbFlag keeps its previous
            // value.
            if(NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")){
                currentNCB = response.currentNCB;
                // The bonus text is built from the returned value; a reply of "25" shows "No Claim
                // Bonus: 25 %".
                claimBonus.setText("No Claim Bonus: " +currentNCB + " %");
                ncbFlag = true;
            }
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // Server failures go to a common handler that is passed true for its fifth flag,
            // unlike the request-level click listener above, which uses showFailureDialog.
            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }


    /**
     * Fills the insurer spinner. It first checks that the fragment is still attached, since
     * getString and getActivity need an attached fragment.
     */
    private class GetInsuranceCompaniesListener extends BaseRequestListener {

        public GetInsuranceCompaniesListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener){
            super(parent, progressDialog, clickListener);
        }
        @Override
        public void onResponse(DataResponse response) {
            if (NullChecker.isNotNull(getActivity()) && isAdded()){


                List<BajajInsurerDetails> details = response.insurerDetailsList;
                // The list is sorted before the prompt entry is added, so the prompt stays at
                // index 0 whatever the comparator orders.
                Collections.sort(details, BajajInsurerDetails.BajajInsurerDetailsComparator);
                // This placeholder has only a name set; validate() rejects index 0, so it can
                // never be saved as the chosen insurer.
                BajajInsurerDetails zeroBajajInsurerDetails = new BajajInsurerDetails();
                zeroBajajInsurerDetails.name = getString(R.string.label_select_existing_insurer_name);
                details.add(0, zeroBajajInsurerDetails);
                // The full list is also kept as the spinner's tag, alongside the adapter.
                previousInsurer.setTag(details);
                BajajInsurerAdapter adapter = new BajajInsurerAdapter(getActivity(), R.layout.simple_spinner_item, details);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                previousInsurer.setAdapter(adapter);
                // Position 0 is applied first; the saved insurer, if any, is applied by a second
                // task queued after it, so the later selection wins.
                SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(previousInsurer, 0, true);
                setSpinnerSelection.execute();
                BajajExistingPolicy bajajExistingPolicy = BajajStorageManager.getStoredExistingPolicyDetails(getActivity());
                if (NullChecker.isNotNull(bajajExistingPolicy)) {
                    int position = 0;

                    for (int i = 0; i < details.size(); i++) {

                        // Insurers are matched by name, and the last match wins; with no match the
                        // prompt at index 0 stays selected.
                        if (details.get(i).name.equals(bajajExistingPolicy.existingInsurerName)) {
                            position  = i;
                        }
                    }
                    SetSpinnerSelection setSpinnerSelection1 = new SetSpinnerSelection(previousInsurer, position, true);
                    setSpinnerSelection1.execute();
                }
            }

        }

        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /**
     * Rebuilds the previous-NCB spinner for the chosen tenure, restores the saved choice and bonus
     * text, and installs the listener that clears ncbFlag on later changes.
     */
    private class CalculatePreviousNCBForBajajListener extends BaseRequestListener {

        public CalculatePreviousNCBForBajajListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) progressDialog.dismiss();

            if(NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")){

                List<String> ncbArray = response.previousNCB;
                // The prompt is inserted at index 0, so validate() and validateNCB() can treat
                // position 0 as unchosen.
                ncbArray.add(0, getString(R.string.label_select_existing_ncb));

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, ncbArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ncbPreviousPolicy.setAdapter(adapter);

                BajajExistingPolicy bajajExistingPolicy = BajajStorageManager.getStoredExistingPolicyDetails(getActivity());
                int restoredPosition = 0;
                if (NullChecker.isNotNull(bajajExistingPolicy)) {
                    // Restoration happens only when the saved form answered "Yes"; otherwise the
                    // spinner stays on the prompt and ncbFlag is untouched.
                    if (bajajExistingPolicy.existingPolicy.equals("Yes")) {
                        int position = 0;
                        for (int i = 0; i < ncbArray.size(); i++) {

                            // The saved previous NCB is matched by exact text, and the last match
                            // wins. If the saved value is not in the new list, position 0 is used
                            // and restoring is off.
                            if (bajajExistingPolicy.ncbExistingPolicy.equals(ncbArray.get(i))) {
                                position  = i;
                            }
                        }
                        SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(ncbPreviousPolicy, position, true);
                        setSpinnerSelection.execute();
                        restoredPosition = position;
                        claimBonus.setText(bajajExistingPolicy.claimBonus);
                        // ncbFlag takes the saved value, so a form saved after a calculation can
                        // pass validate() without recalculating.
                        ncbFlag = bajajExistingPolicy.ncbCalculated;
                    }
                }

                // Any change of previous NCB after the restored selection is applied clears
                // ncbFlag, so the current NCB must be calculated again before validate() accepts
                // the form.
                final int skipPosition = restoredPosition;
                ncbPreviousPolicy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // While restoring is true, selection events are ignored until the restored
                    // position arrives. For example, with skipPosition 3, an event for 0 is
                    // skipped and keeps restoring on, the event for 3 turns it off, and a later
                    // user choice of 2 clears ncbFlag.
                    private boolean restoring = skipPosition > 0;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (restoring) {
                            restoring = position != skipPosition;
                            return;
                        }
                        // Clearing the flag makes validate() ask for a fresh calculation against
                        // the new previous NCB.
                        ncbFlag = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }
        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }



    /**
     * Checks only what the NCB request needs, in order: a tenure, a previous NCB and a picked
     * expiry date. A position of -1, which a spinner reports when it has no adapter yet, also
     * counts as unchosen.
     */
    private boolean validateNCB(){
        boolean result = true;

        if(tenurePreviousPolicy.getSelectedItemPosition() == 0){
            Toast.makeText(getContext(), "Please select Tenure for existing policy", Toast.LENGTH_LONG).show();
            result =  false;

        }
        else if(ncbPreviousPolicy.getSelectedItemPosition() <= 0){
            Toast.makeText(getContext(), "Please select NCB for exisiting policy", Toast.LENGTH_LONG).show();
            result = false;
        }
        else if(previousPolicyExpiryDate.getText().toString().equals(getString(R.string.label_exisiting_policy_expiry))) {
            Toast.makeText(getContext(), getString(R.string.error_invalid_policy_expiry_date), Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * Does no background work. Its purpose is the deferral: onPostExecute runs on the main thread
     * after the current work ends, so setSelection sees adapters that were set later in the same
     * pass.
     */
    private class SetSpinnerSelection extends AsyncTask<Void, Void, Void> {

        private Spinner view;
        private int position;
        private boolean animate;

        public SetSpinnerSelection(Spinner view, int position, boolean animate) {
            this.view = view;
            this.position = position;
            this.animate = animate;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The stored view and position are applied as given; a position past the adapter's
            // items is not checked here.
            view.setSelection(position, animate);
        }
    };

    /**
     * Static so the static PolicyExpiryDateFragment can call it. Text that does not parse gives 0,
     * the epoch in milliseconds.
     */
    private static long getTimestamp(String date) { // date should be of format "yyyy-MM-dd".
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dateStamp;
        long stamp = 0;
        try {
            dateStamp = formatter.parse(date);
            stamp = dateStamp.getTime();
        } catch (ParseException e) {

        }

        return stamp;
    }


    /**
     * Spinner adapter for insurer objects that shows each insurer's name in black in both the
     * closed spinner and the dropdown.
     */
    private class BajajInsurerAdapter extends ArrayAdapter<BajajInsurerDetails> {
        private Context context;
        private List<BajajInsurerDetails> values;

        /**
         * The same list is passed to the superclass and kept locally; the overrides below read the
         * local copy.
         */
        public BajajInsurerAdapter(Context context, int textViewResourceId, List<BajajInsurerDetails> values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.values = values;
        }
        @Override
        public int getCount() {
            return values.size();
        }
        @Override
        public BajajInsurerDetails getItem(int position) {
            return values.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The id is just the row index, so it changes whenever the list is rebuilt or
            // re-sorted.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view is reused for layout, and its text is then replaced with the name,
            // since the default text would come from the object's toString.
            TextView label = (TextView) super.getView(position, convertView, parent);
            label.setTextColor(Color.BLACK);
            label.setText(values.get(position).name);
            return label;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            label.setTextColor(Color.BLACK);
            label.setText(values.get(position).name);
            return label;
        }
    }

    /**
     * Static so the system can recreate it on its own; it reaches the form only through
     * getTargetFragment, which the form sets before showing it.
     */
    public static class PolicyExpiryDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            List<BajajFieldValidator> validatorSet = BajajStorageManager.getStoredValidator(getActivity());
            // The stored validator at index 16 holds two yyyy-MM-dd dates joined by "~"; the first
            // sets the earliest and the second the latest date the picker allows.
            String dateRange[] = validatorSet.get(16).regex.split("~");
            Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            // The picker opens on today's date, within the range set below.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);
            dialog.getDatePicker().setMinDate(getTimestamp(dateRange[0]));
            dialog.getDatePicker().setMaxDate(getTimestamp(dateRange[1]));
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            // DatePicker months start at 0, so one is added before formatting.
            populateSetDate(yy, mm + 1, dd);

        }
        /**
         * Day 5 of month index 1 arrives as month 2 and becomes the text 2/5/ followed by the
         * year. The MM/dd/yyyy parse accepts single digits, and the result is written back as
         * 05-Feb with the year, in the dd-MMM-yyyy form Proceed parses.
         */
        public void populateSetDate(int year, int month, int day) {
            String dateString = month + "/" + day + "/" + year;
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
            Date date = null;
            try {
                date = fmt.parse(dateString);
            } catch (ParseException e) {

            }
            SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MMM-yyyy");
            ((BajajExistingPolicyDetailsFragment) getTargetFragment()).previousPolicyExpiryDate.setText(fmtOut.format(date));
        }
    }
}
