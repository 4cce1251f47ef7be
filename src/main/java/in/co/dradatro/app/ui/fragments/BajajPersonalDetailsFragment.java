/*
 * Collects the policy holder's name, contact and address details as the last screen of a
 * multi-screen vehicle insurance form, then issues the policy. The proceed button runs validate,
 * which checks fields in a fixed order against a stored list of validator regexes and stops at the
 * first failure. It then asks for confirmation before calling callGenerateBajajInsurancePolicy.
 * That method merges these fields with vehicle, existing-policy, premium and summary data saved by
 * earlier screens into one nested JSON request and queues it on the app's Volley queue. On success
 * a dialog offers a policy download, whose returned URL is opened with ACTION_VIEW before the
 * hosting activity finishes. Both requests share the progressDialog field, which the two inner
 * listener classes read when a response arrives.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.BajajExistingPolicy;
import in.co.dradatro.app.models.BajajFieldValidator;
import in.co.dradatro.app.models.BajajPremiumDetails;
import in.co.dradatro.app.models.BajajVehicleDetails;
import in.co.dradatro.app.models.ObjPremiumSummeryList;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.OkHttpStack;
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

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each purchase step casts getActivity() to BajajInsuranceFormActivity to read the basket and
 * product, so this fragment only works when hosted by that activity; any other host fails with a
 * ClassCastException once the user confirms.
 */
public class BajajPersonalDetailsFragment extends RoboHoloFragment {
    private static final String ARG_VENDOR_ID = "param1";
    private static final String ARG_FRAG_NAME = "param2";

    /**
     * Read from the arguments in onCreate; sent as "vendorId" in the issue request and handed back
     * to the premium details screen when Back is pressed.
     */
    private int vendorId;
    private String fragName;
    private EditText mobile;
    private EditText firstName;
    private EditText middleName;
    private EditText lastName;
    private EditText email;
    private EditText confirmEmail;
    private EditText city;
    private EditText state;
    private EditText pincode;
    private EditText landmark;
    private EditText flatNo;
    private TextView header;
    private TextView dateOfBirth;

    /**
     * Checked last in validate: a correctly filled form is still rejected with a toast while this
     * box is unticked.
     */
    private CheckBox termsCheck;
    private Button proceed;
    private Button back;

    /**
     * Tag passed to LogUtil by every log call in this class and its listeners.
     */
    private static final String logTag = BajajPersonalDetailsFragment.class.getSimpleName();
    /**
     * Filled by injection rather than in code; supplies the "deviceId" value for both the issue
     * and the download requests.
     */
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    /**
     * Gives the basket's product list in callGenerateBajajInsurancePolicy, used to find the
     * product id, CBID and category of the chosen product.
     */
    @Inject
    private VendorDataService vendorDataService;
    /**
     * Provides the session key, user id and user mobile written into both requests, and is passed
     * to every CommonUtil failure dialog.
     */
    @Inject
    private ProfileService profileService;
    /**
     * Holds whichever progress dialog was opened last, by the issue call or the download call; the
     * listeners read this field when the response arrives, not the dialog they were constructed
     * with, so they close the current one.
     */
    private ProgressDialog progressDialog;

    /**
     * vendorId and fragName travel in the arguments Bundle (under the keys "param1" and "param2") so
     * they are restored when the fragment is re-created.
     */
    public static BajajPersonalDetailsFragment newInstance(int vendorId, String fragName) {
        BajajPersonalDetailsFragment fragment = new BajajPersonalDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VENDOR_ID, vendorId);
        args.putString(ARG_FRAG_NAME, fragName);
        fragment.setArguments(args);
        return fragment;
    }

    public BajajPersonalDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is built without newInstance there are no arguments, and vendorId
        // stays 0 and fragName stays null.
        if (getArguments() != null) {
            vendorId = getArguments().getInt(ARG_VENDOR_ID);
            fragName = getArguments().getString(ARG_FRAG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bajaj_personal_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.terms_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in a full-height dialog; see onTermsClick.
                onTermsClick();
            }
        });
        // Every view is looked up once here and kept in fields, because validate and both request
        // builders read the current text straight from these widgets.
        dateOfBirth = (TextView) view.findViewById(R.id.date_of_birth);
        firstName = (EditText) view.findViewById(R.id.first_name);
        middleName = (EditText) view.findViewById(R.id.middle_name);
        lastName = (EditText) view.findViewById(R.id.last_name);
        mobile = (EditText) view.findViewById(R.id.mobile);
        email = (EditText) view.findViewById(R.id.email);
        confirmEmail = (EditText) view.findViewById(R.id.confirm_email);
        flatNo = (EditText) view.findViewById(R.id.flat_no);
        landmark = (EditText) view.findViewById(R.id.landmark);
        state = (EditText) view.findViewById(R.id.state);
        city = (EditText) view.findViewById(R.id.city);
        pincode = (EditText) view.findViewById(R.id.pincode);
        // setFilters replaces the view's whole filter array, so the all-caps filter becomes the
        // only one. Email and pincode get no filter and keep the case the user types.
        firstName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        middleName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        lastName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mobile.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        flatNo.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        landmark.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        state.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        city.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // A selection action mode whose creation returns false is never started, so the user gets
        // no copy, cut or paste menu on the email field. Confirming the email therefore means
        // typing it a second time.
        email.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        // Same blocking callback as on email, so the confirmation cannot be pasted from the first
        // field either.
        confirmEmail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        BajajStorageManager.getStoredValidator(getActivity());

        // With no key listener the keyboard cannot edit the text; the only way to set the date is
        // the picker opened on click.
        dateOfBirth.setKeyListener(null);
        dateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker fragment is handed the TextView itself. validate then treats text
                // still equal to the date-of-birth label as no date chosen.
                DialogFragment newFragment = BirthDateFragment.newInstance(dateOfBirth);
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        termsCheck = (CheckBox) view.findViewById(R.id.terms_check);

        proceed = (Button) view.findViewById(R.id.next);
        back = (Button) view.findViewById(R.id.back);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled only once validation passes. The cancel button of the
                // confirmation dialog enables it again, while confirming leaves it off for the
                // rest of the purchase.
                if (validate()) {
                    proceed.setEnabled(false);
                    showPurchaseDialog();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The premium screen replaces this one in R.id.container without addToBackStack,
                // so Back here is a forward replace, not a pop. Text typed on this screen is not
                // kept.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = BajajPremiumDetailsFragment.newInstance(vendorId, "BajajPremiumDetailsFragment");
                ft.replace(R.id.container, newFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });
    }

    /**
     * Checks the fields top to bottom in one if/else chain, so at most one field gets an error per
     * call. The fixed positions in the stored validator list are 4 first, 5 middle, 6 last, 7
     * email, 8 mobile, 9 flat, 10 landmark, 11 city, 12 state and 13 pincode. Returns true only
     * when every check passes and the terms box is ticked.
     */
    private boolean validate() {
        boolean isParsingSuccessFull = true;
        List<BajajFieldValidator> validators = BajajStorageManager.getStoredValidator(getActivity());
        // The emptiness test uses the raw text but the regex uses the trimmed text, so the regex
        // decides whether surrounding spaces are acceptable.
        if (!NullChecker.isEmpty(firstName.getText().toString()) && Pattern.compile(validators.get(4).regex).matcher(firstName.getText().toString().trim()).matches()) {
            // There is no emptiness test for the middle name, so a blank middle name passes only
            // if validator 5's regex matches an empty string.
            if (!Pattern.compile(validators.get(5).regex).matcher(middleName.getText().toString().trim()).matches()) {
                isParsingSuccessFull = setErrorAndFocus(middleName, validators.get(5).message, isParsingSuccessFull);
            } else if (!NullChecker.isEmpty(lastName.getText().toString()) && Pattern.compile(validators.get(6).regex).matcher(lastName.getText().toString().trim()).matches()) {
                // The length test uses the untrimmed text while the regex gets the trimmed text.
                // So " 9876543210" (11 characters) is rejected even though its trimmed form has 10
                // digits.
                if (NullChecker.isEmpty(mobile.getText().toString()) || mobile.getText().toString().length() != 10 || !Pattern.compile(validators.get(8).regex).matcher(mobile.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(mobile, validators.get(8).message, isParsingSuccessFull);
                } else if (NullChecker.isEmpty(dateOfBirth.getText().toString()) || dateOfBirth.getText().toString().equals(getString(R.string.label_date_of_birth))) {
                    isParsingSuccessFull = false;
                    Toast.makeText(getActivity(), "Please enter valid birth date", Toast.LENGTH_LONG).show();
                } else if (NullChecker.isEmpty(email.getText().toString()) || !Pattern.compile(validators.get(7).regex).matcher(email.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(email, validators.get(7).message, isParsingSuccessFull);
                } else if (NullChecker.isEmpty(email.getText().toString()) || !email.getText().toString().trim().equals(confirmEmail.getText().toString().trim())) {
                    isParsingSuccessFull = setErrorAndFocus(confirmEmail, getString(R.string.error_invalid_confirm_email), isParsingSuccessFull);
                } else if (NullChecker.isEmpty(flatNo.getText().toString()) || !Pattern.compile(validators.get(9).regex).matcher(flatNo.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(flatNo, validators.get(9).message, isParsingSuccessFull);
                } else if (NullChecker.isEmpty(landmark.getText().toString()) || !Pattern.compile(validators.get(10).regex).matcher(landmark.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(landmark, validators.get(10).message, isParsingSuccessFull);
                } else if (NullChecker.isEmpty(pincode.getText().toString()) || pincode.getText().toString().length() != 6 || !Pattern.compile(validators.get(13).regex).matcher(pincode.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(pincode, validators.get(13).message, isParsingSuccessFull);
                } else if (NullChecker.isEmpty(state.getText().toString()) || !Pattern.compile(validators.get(12).regex).matcher(state.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(state, validators.get(12).message, isParsingSuccessFull);
                } else if (NullChecker.isEmpty(city.getText().toString()) || !Pattern.compile(validators.get(11).regex).matcher(city.getText().toString().trim()).matches()) {
                    isParsingSuccessFull = setErrorAndFocus(city, validators.get(11).message, isParsingSuccessFull);
                } else {
                    // Reached only when every field check has passed.
                    if (!termsCheck.isChecked()) {
                        Toast.makeText(getActivity(), "Please agree terms and conditions", Toast.LENGTH_LONG).show();
                        isParsingSuccessFull = false;
                    }
                }
            } else {
                isParsingSuccessFull = setErrorAndFocus(lastName, validators.get(6).message, isParsingSuccessFull);
            }
        } else {
            isParsingSuccessFull = setErrorAndFocus(firstName, validators.get(4).message, isParsingSuccessFull);
        }
        return isParsingSuccessFull;
    }

    /**
     * Always shows the message on the field, but moves focus and returns false only while the flag
     * is still true. A second failing field would keep its error mark without stealing focus. The
     * parameter named firstName is whichever field failed.
     */
    private boolean setErrorAndFocus(EditText firstName, String message, boolean isParsingSuccessFull) {
        firstName.setError(message);
        if (isParsingSuccessFull) {
            firstName.requestFocus();
            isParsingSuccessFull = false;
        }
        return isParsingSuccessFull;
    }

    /**
     * Shows a progress dialog, loads the terms page into a WebView inflated from simple_webview,
     * and reveals the dialog holding it only once loading ends, whether it succeeded or failed.
     */
    public void onTermsClick() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_webview, null);
        WebView webview = (WebView) dialogView.findViewById(R.id.html_view);
        Button close = (Button) dialogView.findViewById(R.id.webview_close);
        // JavaScript is switched on for the terms page; the page is loaded through
        // OkHttpStack.rewrite at the end of this method.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The dialog is built now but shown from onPageFinished or onReceivedError, so the user
        // sees the progress spinner instead of a blank page while it loads.
        final Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        dialog.setContentView(dialogView);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Links with an https scheme keep loading inside the dialog's WebView. Any other
                // scheme, such as mailto or tel, is handed to an external app.
                if ("https".equalsIgnoreCase(uri.getScheme())) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        LogUtil.d(logTag, "No application to open link");
                    }
                }
                // Returning true tells the WebView this method handled the navigation, so it does
                // not load the URL a second time.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress dialog is dismissed before the page dialog is shown, so the two
                // never sit on screen together.
                progressDialog.dismiss();
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error still shows the dialog, so the user can close it with the close
                // button instead of facing an endless spinner.
                LogUtil.d(logTag, "Error: " + description);
                progressDialog.dismiss();
                dialog.show();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        webview.loadUrl(OkHttpStack.rewrite("https://a.shop.example/V1.6/ProductInfo/BajajTI/BajajTI_TC.html"));
    }

    /**
     * Final confirmation before the purchase request. OK starts callGenerateBajajInsurancePolicy,
     * and Cancel enables the proceed button again.
     */
    public void showPurchaseDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // With both cancel paths off, the dialog closes only through its two buttons, so the
        // proceed button is never left disabled by dismissing the dialog from outside.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage(getString(R.string.label_proceed_with_transaction));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                LogUtil.d(logTag, "Policy purchase confirmed. Sending purchase request");
                alertDialog.dismiss();
                // Dismissed first, so the progress dialog opened by the request builder is not
                // stacked under this one.
                callGenerateBajajInsurancePolicy();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                LogUtil.d(logTag, "Policy purchase cancelled");
                alertDialog.dismiss();
                proceed.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the policy-issue request from the current fields and the three objects stored by
     * earlier screens. The JSON is {"request": para}, where para carries the account and basket
     * values plus an "issuePolicyRequest" object made of customer, policy, accessory, parameter,
     * extra cover, premium and premium summary sections. The request is sent asynchronously, and
     * GenerateBajajInsurancePolicyListener handles the reply.
     */
    private void callGenerateBajajInsurancePolicy() {
        // The trailing arguments make the dialog indeterminate and not cancelable, so it stays
        // until a listener or failure dialog dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                getString(R.string.label_please_wait), true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                progressDialog.dismiss();
            }
        });
        BajajVehicleDetails savedBajajVehicleDetails = BajajStorageManager.getStoredVehicleDetails(getActivity());
        BajajExistingPolicy savedBajajExistingPolicy = BajajStorageManager.getStoredExistingPolicyDetails(getActivity());
        BajajPremiumDetails savedBajajPremiumDetails = BajajStorageManager.getStoredPremiumDetails(getActivity());
        // Without calculated premium details no policy can be requested. The failure dialog is
        // shown and stored form data is cleared, and nothing is sent.
        if (NullChecker.isNull(savedBajajPremiumDetails)) {
            CommonUtil.showFailureDialogActivityKill(null, getActivity(), profileService,
                    false, true, getString(R.string.error_premium_not_calculated));
            LogUtil.d(logTag, "Stored premium details " + savedBajajPremiumDetails);
            BajajStorageManager.clearData(getActivity());
        } else {
            ObjPremiumSummeryList savedObjPremiumSummeryList = BajajStorageManager.getSummary(getActivity());
            // The basket name comes from the hosting activity; the products in it are searched for
            // the one whose name equals the activity's selected product.
            List<ProductTwo> products = vendorDataService.getProductsInBasket(((BajajInsuranceFormActivity) getActivity()).getBasket().name);
            ProductTwo productInBasket = new ProductTwo();
            // The loop does not stop on a match, so with duplicate names the last match wins. With
            // no match, the fresh ProductTwo's default field values are sent for product id, CBID
            // and category.
            for (ProductTwo product : products) {
                if (product.name.equals(((BajajInsuranceFormActivity) getActivity()).getProduct())) {
                    productInBasket = product;
                }

            }
            JSONObject request = new JSONObject();
            JSONObject para = new JSONObject();
            try {
                para.put("vendorId", vendorId);
                para.put("productId", productInBasket.id);
                // Fixed literal values are sent as strings here, unlike vendorId, which is put as
                // an int.
                para.put("isFlexiCharge", "1");
                para.put("deviceId", deviceInfoProvider.deviceId());
                para.put("sessionKey", profileService.getSessionKey());
                para.put("customerId", profileService.getUserId());
                para.put("cbid", productInBasket.CBID);
                para.put("basketId", ((BajajInsuranceFormActivity) getActivity()).getBasket().id);
                para.put("mobileNo", profileService.getUserMobile());
                para.put("categoryType", productInBasket.productCategoryId);
                // The amount charged is the stored final premium, not a value recomputed from this
                // screen.
                para.put("amount", savedBajajPremiumDetails.finalPremium);
                para.put("policyHolderMobileNo", mobile.getText().toString().trim());
                para.put("parentId", ((BajajInsuranceFormActivity) getActivity()).getBasket().parentId);

                JSONObject issuePolicyRequest = new JSONObject();
                // These keys are sent present but empty. Putting a Java null with org.json would
                // remove the key instead, which is why the other blank slots use JSONObject.NULL.
                issuePolicyRequest.put("pUserId", "");
                issuePolicyRequest.put("pPassword", "");
                issuePolicyRequest.put("hydraCustomerID", profileService.getUserId());
                issuePolicyRequest.put("hydraCustomerCBID", productInBasket.CBID);
                issuePolicyRequest.put("paymentmode", "");
                issuePolicyRequest.put("pErrorCode_out", "");
                issuePolicyRequest.put("ppartId_out", "");
                issuePolicyRequest.put("pPassword", "");
                issuePolicyRequest.put("ppolicyissuedate_out", "");
                issuePolicyRequest.put("ppolicyref_out", "");
                issuePolicyRequest.put("ppremiumpayerid", "");
                // JSONObject.NULL is written as a JSON null, so the key appears in the output with
                // a null value.
                issuePolicyRequest.put("pRcptList_inout", JSONObject.NULL);
                issuePolicyRequest.put("pTransactionId", savedBajajPremiumDetails.bajajPremiumTransactionId);

                // Customer section: the same four address inputs fill both the addLine* and the
                // polAddLine* keys.
                JSONObject pCustDetails_inout = new JSONObject();
                pCustDetails_inout.put("addLine1", flatNo.getText().toString().trim());
                pCustDetails_inout.put("addLine2", landmark.getText().toString().trim());
                pCustDetails_inout.put("addLine3", state.getText().toString().trim());
                pCustDetails_inout.put("addLine5", city.getText().toString().trim());
                pCustDetails_inout.put("availableTime", "");
                pCustDetails_inout.put("cpType", "P");
                // Sent exactly as the picker wrote it into the TextView, without trimming or
                // reformatting.
                pCustDetails_inout.put("dateOfBirth", dateOfBirth.getText().toString());
                pCustDetails_inout.put("delivaryOption", "");
                pCustDetails_inout.put("email", email.getText().toString().trim());
                pCustDetails_inout.put("emailAlerts", "");
                pCustDetails_inout.put("existingYn", "N");
                pCustDetails_inout.put("firstName", firstName.getText().toString().trim());
                pCustDetails_inout.put("loggedIn", "");
                pCustDetails_inout.put("middleName", middleName.getText().toString().trim());
                pCustDetails_inout.put("mobile", mobile.getText().toString().trim());
                pCustDetails_inout.put("mobileAlerts", "");
                pCustDetails_inout.put("partTempId", "");
                pCustDetails_inout.put("password", "");
                pCustDetails_inout.put("pincode", pincode.getText().toString());
                pCustDetails_inout.put("polAddLine1", flatNo.getText().toString().trim());
                pCustDetails_inout.put("polAddLine2", landmark.getText().toString().trim());
                pCustDetails_inout.put("polAddLine3", state.getText().toString().trim());
                pCustDetails_inout.put("polAddLine5", city.getText().toString().trim());
                pCustDetails_inout.put("polPincode", pincode.getText().toString().trim());
                pCustDetails_inout.put("partId", "");
                pCustDetails_inout.put("profession", "");
                pCustDetails_inout.put("status1", "");
                pCustDetails_inout.put("status2", "");
                pCustDetails_inout.put("status3", "");
                pCustDetails_inout.put("surname", lastName.getText().toString().trim());
                pCustDetails_inout.put("telephone1", "");
                pCustDetails_inout.put("telephone2", "");
                pCustDetails_inout.put("title", "");

                // Policy section, mixing values stored by the vehicle screen with fixed literals
                // for branch, department, product code, colour and capacity.
                JSONObject pWeoMotPolicyIn_inout = new JSONObject();
                pWeoMotPolicyIn_inout.put("addLoading", "0");
                pWeoMotPolicyIn_inout.put("addLoadingOn", "0");
                pWeoMotPolicyIn_inout.put("autoMembership", "0");
                pWeoMotPolicyIn_inout.put("branchCode", "1901");
                pWeoMotPolicyIn_inout.put("carryingCapacity", "2");
                pWeoMotPolicyIn_inout.put("chassisNo", savedBajajVehicleDetails.chasisNumber);
                pWeoMotPolicyIn_inout.put("color", "BLACK");
                pWeoMotPolicyIn_inout.put("contractId", "0");
                pWeoMotPolicyIn_inout.put("cubicCapacity", savedBajajVehicleDetails.cubicCapacity);
                pWeoMotPolicyIn_inout.put("deptCode", "18");
                pWeoMotPolicyIn_inout.put("elecAccTotal", "0");
                pWeoMotPolicyIn_inout.put("engineNo", savedBajajVehicleDetails.engineNumber);
                pWeoMotPolicyIn_inout.put("fuel", savedBajajVehicleDetails.fuel);
                // vehicleLoan holds the view id of the radio button chosen on the vehicle screen.
                // Only the "no" button id selects the no-loan values; any other stored value, an
                // unset one included, takes the financed branch with financerName.
                if (savedBajajVehicleDetails.vehicleLoan == R.id.rg_vehicle_loan_no) {
                    pWeoMotPolicyIn_inout.put("tpFinType", 2);
                    pWeoMotPolicyIn_inout.put("hypo", "");
                    pWeoMotPolicyIn_inout.put("partnerType", "P");
                    // institutionName is written into the customer section here, after that
                    // section is otherwise complete, because it depends on the loan choice.
                    pCustDetails_inout.put("institutionName", "");
                } else {
                    pWeoMotPolicyIn_inout.put("tpFinType", 1);
                    pWeoMotPolicyIn_inout.put("hypo", savedBajajVehicleDetails.financerName);
                    pWeoMotPolicyIn_inout.put("partnerType", "I");
                    pCustDetails_inout.put("institutionName", savedBajajVehicleDetails.financerName);
                }
                pWeoMotPolicyIn_inout.put("miscVehType", "0");
                pWeoMotPolicyIn_inout.put("nonElecAccTotal", "0");
                pWeoMotPolicyIn_inout.put("product4digitCode", "1802");

                // Matched case-insensitively: "No" sends zeros for every previous-policy key and
                // polType "1", while "Yes" copies the stored previous-policy values. Any other
                // value writes none of these keys, and the request goes out without them.
                if (savedBajajExistingPolicy.existingPolicy.equalsIgnoreCase("No")) {
                    pWeoMotPolicyIn_inout.put("prvInsCompany", "0");
                    pWeoMotPolicyIn_inout.put("prvExpiryDate", "0");
                    pWeoMotPolicyIn_inout.put("prvClaimStatus", "0");
                    pWeoMotPolicyIn_inout.put("prvNcb", "0");
                    pWeoMotPolicyIn_inout.put("polType", "1");
                    pWeoMotPolicyIn_inout.put("prvPolicyRef", "0");
                    pWeoMotPolicyIn_inout.put("ncb", "0");
                } else if (savedBajajExistingPolicy.existingPolicy.equalsIgnoreCase("Yes")) {

                    pWeoMotPolicyIn_inout.put("prvPolicyRef", savedBajajExistingPolicy.existingPolicyNumber);
                    pWeoMotPolicyIn_inout.put("prvInsCompany", Integer.toString(savedBajajExistingPolicy.existingInsurerId));
                    pWeoMotPolicyIn_inout.put("prvExpiryDate", savedBajajExistingPolicy.existingPolicyExpiryDate);
                    pWeoMotPolicyIn_inout.put("prvClaimStatus", savedBajajExistingPolicy.numberOfClaims);
                    pWeoMotPolicyIn_inout.put("prvNcb", savedBajajExistingPolicy.ncbExistingPolicy);
                    pWeoMotPolicyIn_inout.put("ncb", savedBajajExistingPolicy.currentNCB);
                    pWeoMotPolicyIn_inout.put("polType", savedBajajExistingPolicy.polType);
                }
                // The stored vehicle city fills both the other-location key and the registration
                // location.
                pWeoMotPolicyIn_inout.put("regiLocOther", savedBajajVehicleDetails.city);
                pWeoMotPolicyIn_inout.put("registrationDate", savedBajajVehicleDetails.registrationDate);
                pWeoMotPolicyIn_inout.put("registrationLocation", savedBajajVehicleDetails.city);
                pWeoMotPolicyIn_inout.put("registrationNo", savedBajajVehicleDetails.registrationNumber);
                pWeoMotPolicyIn_inout.put("spDiscRate", "0");
                // Both term dates are today's date from getTodaysDate, computed at send time.
                pWeoMotPolicyIn_inout.put("termEndDate", getTodaysDate());
                pWeoMotPolicyIn_inout.put("termStartDate", getTodaysDate());
                // The insured value reuses the stored totalIev, which is also sent again in
                // premiumDetails.
                pWeoMotPolicyIn_inout.put("vehicleIdv", savedBajajPremiumDetails.totalIev);
                pWeoMotPolicyIn_inout.put("vehicleMake", savedBajajVehicleDetails.vehicleMake);
                pWeoMotPolicyIn_inout.put("vehicleMakeCode", savedBajajVehicleDetails.vehicleMakeCode);
                pWeoMotPolicyIn_inout.put("vehicleModel", savedBajajVehicleDetails.vehicleModel);
                pWeoMotPolicyIn_inout.put("vehicleModelCode", savedBajajVehicleDetails.vehicleModelCode);
                pWeoMotPolicyIn_inout.put("vehicleSubtype", savedBajajVehicleDetails.vehicleSubType);
                pWeoMotPolicyIn_inout.put("vehicleSubtypeCode", savedBajajVehicleDetails.vehicleSubTypeCode);
                pWeoMotPolicyIn_inout.put("vehicleType", "Two Wheeler");
                pWeoMotPolicyIn_inout.put("vehicleTypeCode", "21");
                pWeoMotPolicyIn_inout.put("yearManf", savedBajajVehicleDetails.manufaturingYear);
                pWeoMotPolicyIn_inout.put("zone", savedBajajVehicleDetails.zone);

                // One accessory entry is sent whose fields are all JSON null, wrapped as
                // {"objWeoMotAccessoriesUser": [ {...} ]}.
                JSONObject objhWeoMotAccessoriesUserArray = new JSONObject();
                JSONArray objWeoMotAccessoriesUser = new JSONArray();
                JSONObject objWeoMotAccessoriesUserObject = new JSONObject();
                objWeoMotAccessoriesUserObject.put("accCategoryCode", JSONObject.NULL);
                objWeoMotAccessoriesUserObject.put("accCount", JSONObject.NULL);
                objWeoMotAccessoriesUserObject.put("accIev", JSONObject.NULL);
                objWeoMotAccessoriesUserObject.put("accMake", JSONObject.NULL);
                objWeoMotAccessoriesUserObject.put("accModel", JSONObject.NULL);
                objWeoMotAccessoriesUserObject.put("accTypeCode", JSONObject.NULL);
                objWeoMotAccessoriesUserObject.put("contractId", JSONObject.NULL);
                objWeoMotAccessoriesUser.put(objWeoMotAccessoriesUserObject);
                objhWeoMotAccessoriesUserArray.put("objWeoMotAccessoriesUser", objWeoMotAccessoriesUser);


                // One general-parameter entry is sent, with "PA" as both its description and its
                // reference.
                JSONObject objWeoMotGenParamUserArray = new JSONObject();
                JSONArray objWeoMotGenParamUser = new JSONArray();
                JSONObject objWeoMotGenParamUserObject = new JSONObject();
                objWeoMotGenParamUserObject.put("paramDesc", "PA");
                objWeoMotGenParamUserObject.put("paramRef", "PA");
                objWeoMotGenParamUser.put(objWeoMotGenParamUserObject);
                objWeoMotGenParamUserArray.put("objWeoMotGenParamUser", objWeoMotGenParamUser);

                // Every extra-cover field is sent as an explicit JSON null, so all keys are
                // present.
                JSONObject motExtraCover_inout = new JSONObject();
                motExtraCover_inout.put("cngValue", JSONObject.NULL);
                motExtraCover_inout.put("covernoteDate", JSONObject.NULL);
                motExtraCover_inout.put("covernoteNo", JSONObject.NULL);
                motExtraCover_inout.put("extraField1", JSONObject.NULL);
                motExtraCover_inout.put("extraField2", JSONObject.NULL);
                motExtraCover_inout.put("extraField3", JSONObject.NULL);
                motExtraCover_inout.put("fibreGlassValue", JSONObject.NULL);
                motExtraCover_inout.put("geogExtn", JSONObject.NULL);
                motExtraCover_inout.put("noOfEmployeesLle", JSONObject.NULL);
                motExtraCover_inout.put("noOfPersonsLlo", JSONObject.NULL);
                motExtraCover_inout.put("noOfPersonsPa", JSONObject.NULL);
                motExtraCover_inout.put("noOfTrailers", JSONObject.NULL);
                motExtraCover_inout.put("sideCarValue", JSONObject.NULL);
                motExtraCover_inout.put("subImdcode", JSONObject.NULL);
                motExtraCover_inout.put("sumInsuredPa", JSONObject.NULL);
                motExtraCover_inout.put("sumInsuredTotalNamedPa", JSONObject.NULL);
                motExtraCover_inout.put("totalTrailerValue", JSONObject.NULL);
                motExtraCover_inout.put("voluntaryExcess", JSONObject.NULL);


                // Copies the stored premium breakdown field for field into the request.
                JSONObject premiumDetails = new JSONObject();
                premiumDetails.put("addLoadPrem", savedBajajPremiumDetails.addLoadPrem);
                premiumDetails.put("collPremium", savedBajajPremiumDetails.collPremium);
                premiumDetails.put("finalPremium", savedBajajPremiumDetails.finalPremium);
                premiumDetails.put("imtOut", savedBajajPremiumDetails.imtOut);
                // A missing NCB amount is sent as the string "0" instead of being left out.
                if (NullChecker.isNull(savedBajajPremiumDetails.ncbAmt)) {
                    premiumDetails.put("ncbAmt", "0");
                } else {
                    premiumDetails.put("ncbAmt", savedBajajPremiumDetails.ncbAmt);
                }
                premiumDetails.put("netPremium", savedBajajPremiumDetails.netPremium);
                premiumDetails.put("serviceTax", savedBajajPremiumDetails.serviceTax);
                premiumDetails.put("spDisc", savedBajajPremiumDetails.spDisc);
                premiumDetails.put("stampDuty", savedBajajPremiumDetails.stampDuty);
                premiumDetails.put("totalActPremium", savedBajajPremiumDetails.totalActPremium);
                premiumDetails.put("totalIev", savedBajajPremiumDetails.totalIev);
                premiumDetails.put("totalNetPremium", savedBajajPremiumDetails.totalNetPremium);
                premiumDetails.put("totalOdPremium", savedBajajPremiumDetails.totalOdPremium);
                premiumDetails.put("totalPremium", savedBajajPremiumDetails.totalPremium);

                JSONObject objhWeoMotPremiumSummaryUserArray = new JSONObject();
                JSONArray objWeoMotPremiumSummaryUser = new JSONArray();
                // One JSON object is built for each stored summary row, in stored order; an empty
                // list yields an empty array.
                for (int i = 0; i < savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.size(); i++) {
                    JSONObject objWeoMotPremiumSummaryUserObject = new JSONObject();
                    objWeoMotPremiumSummaryUserObject.put("act", savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).act);
                    objWeoMotPremiumSummaryUserObject.put("net", savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).net);
                    // od is sent as a number: a null od becomes 0.0, and otherwise the string is
                    // parsed, so "125.50" is sent as 125.5.
                    double od = 0.0;
                    if (NullChecker.isNotNull(savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).od)) {
                        od = Double.parseDouble(savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).od);
                    }
                    objWeoMotPremiumSummaryUserObject.put("od", od);
                    objWeoMotPremiumSummaryUserObject.put("paramDesc", savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).paramDesc);
                    objWeoMotPremiumSummaryUserObject.put("paramRef", savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).paramRef);
                    objWeoMotPremiumSummaryUserObject.put("paramType", savedObjPremiumSummeryList.objWeoMotPremiumSummaryUser.get(i).paramType);
                    objWeoMotPremiumSummaryUser.put(objWeoMotPremiumSummaryUserObject);
                }

                objhWeoMotPremiumSummaryUserArray.put("objWeoMotPremiumSummaryUser", objWeoMotPremiumSummaryUser);
                Gson gson = new Gson();
                // The sections are attached only after every one is filled, so the nesting order
                // below fixes the final request shape.
                issuePolicyRequest.put("pCustDetails_inout", pCustDetails_inout);
                issuePolicyRequest.put("pWeoMotPolicyIn_inout", pWeoMotPolicyIn_inout);
                issuePolicyRequest.put("objhWeoMotAccessoriesUserArray", objhWeoMotAccessoriesUserArray);
                issuePolicyRequest.put("objWeoMotGenParamUserArray", objWeoMotGenParamUserArray);
                issuePolicyRequest.put("motExtraCover_inout", motExtraCover_inout);
                issuePolicyRequest.put("premiumDetails", premiumDetails);
                issuePolicyRequest.put("objhWeoMotPremiumSummaryUserArray", objhWeoMotPremiumSummaryUserArray);

                para.put("issuePolicyRequest", issuePolicyRequest);
                request.put("request", para);

            } catch (JSONException e) {

            }
            // The request holds the session key and personal data, so its body is not logged
            LogUtil.d(logTag, "generate policy details request object created");
            // The whole JSON is passed as a string. The listener gets the progress dialog and a
            // click handler that shows the verify-failure dialog.
            RequestInfo requestInfo = RequestFactory.generateBajajInsurancePolicy(request.toString());
            DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo,
                    new GenerateBajajInsurancePolicyListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.showFailureDialog(progressDialog, getActivity(),
                                    profileService, true, getString(R.string.error_failed_to_verify));
                        }
                    }));
            // Queuing returns at once; the reply arrives later through
            // GenerateBajajInsurancePolicyListener, while the progress dialog stays up.
            DradaTroApp.volleyQueue.add(requestVolley);
        }
    }

    /**
     * Returns the current device date as a two-digit day, the month abbreviation in the default
     * locale, and a four-digit year, separated by hyphens.
     */
    public String getTodaysDate() {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        return df.format(c.getTime());
    }

    /**
     * Shows the issue result with one neutral button that downloads the policy. The dialog cannot
     * be cancelled, so download is the only way out of it.
     */
    private void showPolicyGeneratedDialog(String message, final String bajajPolicyRefNo, final String bajajTransactionID, final String eprsTransactionID) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setTitle(R.string.label_success);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.label_download_policy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The download request starts before this dialog is dismissed; its own progress
                // dialog replaces the shared field.
                callDownloadPolicyApi(bajajPolicyRefNo, bajajTransactionID, eprsTransactionID);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for the policy document's URL using the three identifiers returned by the issue call.
     * The reply is handled by GetBajajPolicyDownloadUrlListener, which opens the URL through
     * downloadPolicy.
     */
    private void callDownloadPolicyApi(String bajajPolicyRefNo, String bajajTransactionID, String eprsTransactionID) {
        // Overwrites the shared field; the issue call's dialog was already dismissed by its
        // listener.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                getString(R.string.label_please_wait), true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                progressDialog.dismiss();
            }
        });
        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();
        try {
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("mobileNo", profileService.getUserMobile());
            // Reads the mobile field again at download time, so it still needs this fragment's
            // view.
            para.put("policyHolderMobileNo", mobile.getText().toString().trim());
            para.put("bajajPolicyNo", bajajPolicyRefNo);
            para.put("bajajTransactionID", bajajTransactionID);
            para.put("eprsTransactionID", eprsTransactionID);
            request.put("request", para);

        } catch (JSONException e) {

        }

        RequestInfo requestInfo = RequestFactory.getBajajPolicyDownloadUrl(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo,
                new GetBajajPolicyDownloadUrlListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.showFailureDialog(progressDialog, getActivity(),
                                profileService, true, getString(R.string.error_failed_to_verify));
                    }
                }));
        // Sent asynchronously like the issue request; this method returns at once.
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * Opens the URL with ACTION_VIEW, usually a browser or viewer, then finishes the hosting
     * activity, which ends the purchase flow.
     */
    public void downloadPolicy(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        getActivity().finish();
    }


    /**
     * Volley listener for the issue call. It reaches the outer fragment's fields and methods, so
     * the reply is handled against whatever view state exists when it arrives.
     */
    private class GenerateBajajInsurancePolicyListener extends BaseRequestListener {
        public GenerateBajajInsurancePolicyListener(Activity parent, ProgressDialog progressdlg, DialogInterface.OnClickListener clickListener) {
            super(parent, progressdlg, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            // Closes only a dialog that is still showing, so a second dismiss is never attempted.
            if (NullChecker.isNotNull(BajajPersonalDetailsFragment.this.progressDialog)
                    && BajajPersonalDetailsFragment.this.progressDialog.isShowing()) {
                BajajPersonalDetailsFragment.this.progressDialog.dismiss();
            }
            // Success requires a non-null response whose status equals "Success", ignoring case;
            // anything else goes to the failure dialog.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                String successMessage = "Your policy has been generated successfully. \n" +
                        "Policy Reference number is: " + response.bajajPolicyRefNo + "\n" +
                        "Policy Transaction number is: " + response.bajajTransactionId + "\n" +
                        "Policy issue date is: " + response.bajajPolicyIssueDate + ".";
                // The three identifiers are passed on so the download button can request the
                // policy URL.
                showPolicyGeneratedDialog(successMessage, response.bajajPolicyRefNo, response.bajajTransactionId, response.eprsTransactionID);
            } else {
                // A null response passes a null message, so the failure dialog gets no server
                // text.
                CommonUtil.showFailureDialogActivityKill(BajajPersonalDetailsFragment.this.progressDialog, getActivity(),
                        profileService, false, true, NullChecker.isNotNull(response) ? response.message : null);
            }
            // Runs after both branches, so stored vehicle, policy and premium data is cleared once
            // a reply arrives, whether issue succeeded or not. A server failure does not reach
            // this line.
            BajajStorageManager.clearData(getActivity());
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // Server failures show the fatal error and keep the stored form data.
            CommonUtil.showFailureDialogActivityKill(BajajPersonalDetailsFragment.this.progressDialog, getActivity(), profileService,
                    false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            // Tells the base listener to parse the reply body into DataResponse.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }


    /**
     * Volley listener for the download-URL call; on success it opens the returned URL and finishes
     * the activity.
     */
    private class GetBajajPolicyDownloadUrlListener extends BaseRequestListener {
        public GetBajajPolicyDownloadUrlListener(Activity parent, ProgressDialog progressdlg, DialogInterface.OnClickListener clickListener) {
            super(parent, progressdlg, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            if (NullChecker.isNotNull(BajajPersonalDetailsFragment.this.progressDialog)
                    && BajajPersonalDetailsFragment.this.progressDialog.isShowing()) {
                BajajPersonalDetailsFragment.this.progressDialog.dismiss();
            }
            // Same success test as the issue listener; bajajPolicyUrl is passed unchecked to
            // Uri.parse in downloadPolicy.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                downloadPolicy(response.bajajPolicyUrl);
            } else {
                // Unlike the issue listener, neither branch here clears stored data.
                CommonUtil.showFailureDialogActivityKill(BajajPersonalDetailsFragment.this.progressDialog, getActivity(),
                        profileService, false, true, NullChecker.isNotNull(response) ? response.message : null);
            }
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // A server failure shows the fatal error dialog with the same flags used for the issue
            // call.
            CommonUtil.showFailureDialogActivityKill(BajajPersonalDetailsFragment.this.progressDialog, getActivity(), profileService,
                    false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            // The reply is parsed into the same DataResponse type as the issue reply, read here
            // for its status, message and bajajPolicyUrl.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }
}
