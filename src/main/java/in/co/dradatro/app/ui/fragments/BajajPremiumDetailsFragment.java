/*
 * Fetches a premium quote for a two-wheeler policy and lets the user accept it before moving to
 * the personal-details step. onViewCreated wires the buttons and then calls
 * callCalculatePremiumForBajajAPi. That method reads the vehicle and existing-policy details saved
 * by earlier steps through BajajStorageManager, builds a nested JSON request and queues it.
 * CalculatePremiumForBajajListener shows the returned amounts and keeps the whole DataResponse as
 * the tag of premiumBreakdown and the summary list as the tag of bajajPremiumIdV. Those two view
 * tags are the only state shared between the network callback and the click handlers, so both stay
 * null until a successful response arrives.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.BajajExistingPolicy;
import in.co.dradatro.app.models.BajajPremiumDetails;
import in.co.dradatro.app.models.BajajVehicleDetails;
import in.co.dradatro.app.models.ObjPremiumSummeryList;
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
import in.co.dradatro.app.util.DisplayHelper;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BajajPremiumDetailsFragment extends RoboHoloFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both places must use the same
     * strings.
     */
    private static final String ARG_VENDOR_ID = "param1";
    private static final String ARG_FRAG_NAME = "param2";
    private static final String LOG_TAG = BajajPremiumDetailsFragment.class.getSimpleName();

    /**
     * Stays 0 when the fragment was built without arguments, and that 0 would then be sent as the
     * vendorId.
     */
    private int vendorId;
    private String fragName;

    /**
     * View references bound in onViewCreated; they are null before that callback runs.
     */
    private CheckBox premiumCheck;
    private Button proceed, back;
    private TextView bajajPremiunOneYr, bajajPremiumIdV, premiumBreakdown;

    private TextView header;
    /**
     * Created by callCalculatePremiumForBajajAPi and handed both to the listener and to the
     * failure dialog helpers, which receive it so they can deal with it.
     */
    private ProgressDialog progressDialog;

    /**
     * These services are injected before the view is created; the request builder in
     * callCalculatePremiumForBajajAPi uses all three.
     */
    @Inject
    private VendorDataService vendorDataService;
    @Inject
    private ProfileService profileService;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;

    /**
     * Android recreates fragments through this no-argument constructor, so any state must travel
     * in the arguments Bundle set by newInstance.
     */
    public BajajPremiumDetailsFragment() {
    }

    /**
     * vendorId is the vendor id sent with the premium request and passed on to the next step. fragName
     * is stored as the fragment name.
     */
    public static BajajPremiumDetailsFragment newInstance(int vendorId, String fragName) {
        BajajPremiumDetailsFragment fragment = new BajajPremiumDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VENDOR_ID, vendorId);
        args.putString(ARG_FRAG_NAME, fragName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, vendorId and fragName keep their defaults of 0 and null.
        if (getArguments() != null) {
            vendorId = getArguments().getInt(ARG_VENDOR_ID);
            fragName = getArguments().getString(ARG_FRAG_NAME);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to its
        // container itself.
        return inflater.inflate(R.layout.fragment_bajaj_premium_details, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        premiumCheck = (CheckBox) view.findViewById(R.id.checkbox_premium);
        proceed = (Button) view.findViewById(R.id.next);
        back = (Button) view.findViewById(R.id.back);
        bajajPremiunOneYr = (TextView) view.findViewById(R.id.bajaj_premium_one_yr);
        bajajPremiumIdV = (TextView) view.findViewById(R.id.bajaj_premium_idv);
        premiumBreakdown = (TextView) view.findViewById(R.id.premium_breakdown);

        // Proceed runs only when the checkbox is ticked, and navigates only after a successful
        // premium response has been stored in the view tags.
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    // The tag is set only in CalculatePremiumForBajajListener.onResponse on
                    // success, so a null here means no premium was calculated yet or the call
                    // failed.
                    DataResponse response = (DataResponse) premiumBreakdown.getTag();
                    if(NullChecker.isNotNull(response)) {
                        BajajPremiumDetails bajajPremiumDetails = response.bajajPremiumDetails;
                        // If the transaction id is null or empty the click does nothing further,
                        // with no message shown.
                        if (NullChecker.isNotNull(bajajPremiumDetails.bajajPremiumTransactionId) && NullChecker.isNotEmpty(bajajPremiumDetails.bajajPremiumTransactionId)) {
                            // Set in the same onResponse branch as the premiumBreakdown tag, so it
                            // is present whenever the response is.
                            ObjPremiumSummeryList objPremiumSummeryList = (ObjPremiumSummeryList) bajajPremiumIdV.getTag();

                            Gson gson = new Gson();
                            String premiumDetails = gson.toJson(bajajPremiumDetails);
                            LogUtil.d(LOG_TAG, "Bajaj Premium details to be stored" + premiumDetails);
                            // Both objects are saved as Gson JSON under these two keys; any reader
                            // of them must use the same key strings and model classes.
                            StorageManager.put(getActivity(), "bajaj_premium_details", premiumDetails );

                            premiumDetails = gson.toJson(objPremiumSummeryList);
                            StorageManager.put(getActivity(), "bajaj_premium_summary_list", premiumDetails );

                            // The new fragment replaces whatever is in R.id.container; it gets the
                            // same vendorId so the next request targets the same vendor.
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment newFragment = BajajPersonalDetailsFragment.
                                    newInstance(vendorId, "BajajPersonalDetailsFragment");
                            ft.replace(R.id.container, newFragment);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.commit();
                        }
                    } else {
                        // With no stored response, a failure dialog is shown and the form data
                        // held by BajajStorageManager is cleared.
                        CommonUtil.showFailureDialogActivityKill(null, getActivity(), profileService, false, true,
                                getString(R.string.error_premium_not_calculated));

                        BajajStorageManager.clearData(getActivity());
                    }
                }
            }
        });

        // Back builds a fresh BajajExistingPolicyDetailsFragment and replaces this one, rather
        // than popping the back stack.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = BajajExistingPolicyDetailsFragment.newInstance(vendorId, "BajajExistingPolicyDetailsFragment");
                ft.replace(R.id.container, newFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });

        premiumBreakdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPremiumBreakDown();
            }
        });

        // Tapping the premium amount flips the checkbox, so the amount works as a label for it.
        bajajPremiunOneYr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(premiumCheck.isChecked())
                    premiumCheck.setChecked(false);
                else
                    premiumCheck.setChecked(true);
            }
        });

        // The request is sent every time the view is created, so coming back to this screen asks
        // for a new quote.
        callCalculatePremiumForBajajAPi();

    }

    /**
     * Returns true only when the premium checkbox is ticked; otherwise it shows a long toast and
     * returns false.
     */
    private boolean validate(){
        boolean valid = true;

        if(!premiumCheck.isChecked()) {
            Toast.makeText(getActivity(), "Please select Premium",
                    Toast.LENGTH_LONG).show();
            valid = false;
            return valid;
        }else
            return valid;
    }

    /**
     * Needs the DataResponse stored in the premiumBreakdown tag; with none, only a toast is shown.
     */
    public void showPremiumBreakDown() {

        DataResponse response = (DataResponse) premiumBreakdown.getTag();

        if(NullChecker.isNull(response)){
            Toast.makeText(getActivity(),getString(R.string.error_premium_not_calculated),Toast.LENGTH_LONG).show();
        }else {

            // Each "Rs" in the server's margin and cover text is replaced with what
            // DisplayHelper.formatAsINR returns for the activity alone, for display in the
            // rupee-font dialog.
            String margin = response.marginDetails;
            margin = margin.replace("Rs", DisplayHelper.formatAsINR(getActivity()));

            String cover = response.premiumCoverDetails;
            cover = cover.replace("Rs", ""+DisplayHelper.formatAsINR(getActivity()));

            // The cover text is joined straight onto "Net Premium:" with no separator, so it must
            // end with its own line break. Each amount string is parsed with Double.parseDouble
            // before formatting: "1000.5" becomes 1000.5. A null value throws NullPointerException
            // and a non-numeric one throws NumberFormatException.
            String breakdownText = margin
                    +"\n\nPremium Cover Details:\n\n"+cover
                    +  "Net Premium: " + DisplayHelper.formatAsINR(getActivity(), Double.parseDouble(response.netPremium))
                    + "\nService Tax: " + DisplayHelper.formatAsINR(getActivity(), Double.parseDouble(response.serviceTax))
                    + "\nKrishi Kalyan Cess: " + DisplayHelper.formatAsINR(getActivity(), Double.parseDouble(response.krishiKalyanCess))
                    + "\nSwacch Bharat Cess: " + DisplayHelper.formatAsINR(getActivity(), Double.parseDouble(response.swachhBharatCess))
                    + "\nFinal Premium: " + DisplayHelper.formatAsINR(getActivity(), Double.parseDouble(response.finalPremium));

            // Uses the rupee-font variant of the dialog helper so the substituted currency text
            // renders; the OK button only dismisses the dialog.
            CommonUtil.showInternalDialogRupeeFontFace(null, getActivity(), breakdownText, R.string.label_premium_details,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Builds {"request": {session and product fields, "premiumRequest": {credentials, vehicle
     * code, city, the three *_inout objects}}} and queues it with CalculatePremiumForBajajListener
     * as the callback.
     */
    private void callCalculatePremiumForBajajAPi() {

        // Indeterminate and not cancelable, so the dialog stays up until the listener or a failure
        // helper deals with it.
        progressDialog=ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                getString(R.string.label_please_wait), true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        progressDialog.dismiss();
                    }
                });

        // Both stored objects must have been saved by earlier steps; their fields are dereferenced
        // below without null checks.
        final BajajVehicleDetails savedBajajVehicleDetails = BajajStorageManager.getStoredVehicleDetails(getActivity());
        final BajajExistingPolicy savedBajajExistingPolicy = BajajStorageManager.getStoredExistingPolicyDetails(getActivity());
        // The hosting activity must be a BajajInsuranceFormActivity, otherwise this cast throws
        // ClassCastException.
        List<ProductTwo> products = vendorDataService.getProductsInBasket(
                ((BajajInsuranceFormActivity)getActivity()).getBasket().name);

        // p starts as an empty ProductTwo, so when no product name matches, id, CBID and
        // productCategoryId are sent with their defaults; if several match, the last one wins.
        ProductTwo p = new ProductTwo();
        for(ProductTwo product : products) {
            if(product.name.equals(((BajajInsuranceFormActivity)getActivity()).getProduct()))
                p = product;
        }

        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();
        try {

            para.put("vendorId", vendorId);
            para.put("productId", p.id);
            para.put("isFlexiCharge", "1");
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("customerId", profileService.getUserId());
            para.put("cbid", p.CBID);
            para.put("basketId", ((BajajInsuranceFormActivity)getActivity()).getBasket().id);
            para.put("mobileNo", profileService.getUserMobile());
            para.put("categoryType", p.productCategoryId);
            para.put("parentId", ((BajajInsuranceFormActivity)getActivity()).getBasket().parentId);

            JSONObject premiumRequest = new JSONObject();
            // User id and password go out as empty strings.
            premiumRequest.put("pUserId", "");
            premiumRequest.put("pPassword", "");
            premiumRequest.put("pVehicleCode", savedBajajVehicleDetails.vehicleCode);
            premiumRequest.put("pCity", savedBajajVehicleDetails.city);
            premiumRequest.put("hydraCustomerID", profileService.getUserId());
            premiumRequest.put("hydraCustomerCBID", p.CBID);

            // Mixes fixed literal codes with values from the stored vehicle details; the literals
            // are sent unchanged on every request.
            JSONObject pWeoMotPolicyIn_inout = new JSONObject();
            pWeoMotPolicyIn_inout.put("addLoading", "0");
            pWeoMotPolicyIn_inout.put("addLoadingOn", "0");
            pWeoMotPolicyIn_inout.put("autoMembership", "0");
            pWeoMotPolicyIn_inout.put("branchCode", "1901");
            pWeoMotPolicyIn_inout.put("carryingCapacity", "2");
            pWeoMotPolicyIn_inout.put("chassisNo", savedBajajVehicleDetails.chasisNumber);
            pWeoMotPolicyIn_inout.put("color", savedBajajVehicleDetails.color);
            pWeoMotPolicyIn_inout.put("contractId", "0");
            pWeoMotPolicyIn_inout.put("cubicCapacity", savedBajajVehicleDetails.cubicCapacity);
            pWeoMotPolicyIn_inout.put("deptCode", "18");
            pWeoMotPolicyIn_inout.put("elecAccTotal", "0");
            pWeoMotPolicyIn_inout.put("engineNo", savedBajajVehicleDetails.engineNumber);
            pWeoMotPolicyIn_inout.put("fuel", savedBajajVehicleDetails.fuel);
            // vehicleLoan holds a radio-button view id. Only R.id.rg_vehicle_loan_no selects the
            // no-loan values; any other id, including 0, takes the loan branch and sends
            // financerName as hypo.
            if(savedBajajVehicleDetails.vehicleLoan == R.id.rg_vehicle_loan_no){
                pWeoMotPolicyIn_inout.put("tpFinType", 2);
                pWeoMotPolicyIn_inout.put("hypo", "");
                pWeoMotPolicyIn_inout.put("partnerType", "P");
            } else{
                pWeoMotPolicyIn_inout.put("tpFinType", 1);
                pWeoMotPolicyIn_inout.put("hypo", savedBajajVehicleDetails.financerName);
                pWeoMotPolicyIn_inout.put("partnerType", "I");
            }
            pWeoMotPolicyIn_inout.put("miscVehType", "0");
            pWeoMotPolicyIn_inout.put("nonElecAccTotal", "0");
            pWeoMotPolicyIn_inout.put("product4digitCode", "1802");
            // Compared case-insensitively. A value other than "No" or "Yes" puts none of the
            // previous-policy, ncb or polType keys, and a null value throws NullPointerException.
            if(savedBajajExistingPolicy.existingPolicy.equalsIgnoreCase("No")) {
                pWeoMotPolicyIn_inout.put("prvInsCompany", "0");
                pWeoMotPolicyIn_inout.put("prvExpiryDate", "0");
                pWeoMotPolicyIn_inout.put("prvClaimStatus", "0");
                pWeoMotPolicyIn_inout.put("prvNcb", "0");
                pWeoMotPolicyIn_inout.put("prvPolicyRef", "0");
                pWeoMotPolicyIn_inout.put("ncb", "0");
                pWeoMotPolicyIn_inout.put("polType", "1");

            } else if (savedBajajExistingPolicy.existingPolicy.equalsIgnoreCase("Yes")) {
                pWeoMotPolicyIn_inout.put("prvPolicyRef", savedBajajExistingPolicy.existingPolicyNumber);
                // The insurer id is an int in the model and goes out as its decimal string.
                pWeoMotPolicyIn_inout.put("prvInsCompany", Integer.toString(savedBajajExistingPolicy.existingInsurerId));
                pWeoMotPolicyIn_inout.put("prvExpiryDate", savedBajajExistingPolicy.existingPolicyExpiryDate);
                pWeoMotPolicyIn_inout.put("prvClaimStatus", savedBajajExistingPolicy.numberOfClaims);
                pWeoMotPolicyIn_inout.put("prvNcb", savedBajajExistingPolicy.ncbExistingPolicy);
                pWeoMotPolicyIn_inout.put("ncb", savedBajajExistingPolicy.currentNCB);
                pWeoMotPolicyIn_inout.put("polType", savedBajajExistingPolicy.polType);
            }
            // The stored city fills registration location, regiLocOther and, above, pCity.
            pWeoMotPolicyIn_inout.put("regiLocOther", savedBajajVehicleDetails.city);
            pWeoMotPolicyIn_inout.put("registrationDate", savedBajajVehicleDetails.registrationDate);
            pWeoMotPolicyIn_inout.put("registrationLocation", savedBajajVehicleDetails.city);
            pWeoMotPolicyIn_inout.put("registrationNo", savedBajajVehicleDetails.registrationNumber);
            pWeoMotPolicyIn_inout.put("spDiscRate", "0");
            pWeoMotPolicyIn_inout.put("termEndDate", "");
            pWeoMotPolicyIn_inout.put("termStartDate", "");
            pWeoMotPolicyIn_inout.put("vehicleIdv", "0");
            pWeoMotPolicyIn_inout.put("vehicleMake", savedBajajVehicleDetails.vehicleMake);
            pWeoMotPolicyIn_inout.put("vehicleMakeCode", savedBajajVehicleDetails.vehicleMakeCode);
            pWeoMotPolicyIn_inout.put("vehicleModel", savedBajajVehicleDetails.vehicleModel);
            pWeoMotPolicyIn_inout.put("vehicleModelCode", savedBajajVehicleDetails.vehicleModelCode);
            pWeoMotPolicyIn_inout.put("vehicleSubtype", savedBajajVehicleDetails.vehicleSubType);
            pWeoMotPolicyIn_inout.put("vehicleSubtypeCode",savedBajajVehicleDetails.vehicleSubTypeCode);
            pWeoMotPolicyIn_inout.put("vehicleType", "Two Wheeler");
            pWeoMotPolicyIn_inout.put("vehicleTypeCode", "21");
            pWeoMotPolicyIn_inout.put("yearManf", savedBajajVehicleDetails.manufaturingYear);
            pWeoMotPolicyIn_inout.put("zone", savedBajajVehicleDetails.zone);

            // A one-element list whose fields are all JSONObject.NULL, which serialises as JSON
            // null. Passing a Java null to put would instead remove the key.
            JSONObject accessoriesList_inout = new JSONObject();
            JSONArray WeoMotAccessoriesUser = new JSONArray();
            JSONObject WeoMotAccessoriesUserObject = new JSONObject();
            WeoMotAccessoriesUserObject.put("accCategoryCode", JSONObject.NULL);
            WeoMotAccessoriesUserObject.put("accCount", JSONObject.NULL);
            WeoMotAccessoriesUserObject.put("accIev",JSONObject.NULL );
            WeoMotAccessoriesUserObject.put("accMake", JSONObject.NULL);
            WeoMotAccessoriesUserObject.put("accModel", JSONObject.NULL);
            WeoMotAccessoriesUserObject.put("accTypeCode", JSONObject.NULL);
            WeoMotAccessoriesUserObject.put("contractId", JSONObject.NULL);

            WeoMotAccessoriesUser.put(WeoMotAccessoriesUserObject);
            accessoriesList_inout.put("WeoMotAccessoriesUser", WeoMotAccessoriesUser);


            // Built the same way as the accessories list: one entry with every field set to JSON
            // null.
            JSONObject paddoncoverList_inout = new JSONObject();
            JSONArray objWeoMotGenParamUser = new JSONArray();
            JSONObject objWeoMotGenParamUserObject = new JSONObject();
            objWeoMotGenParamUserObject.put("noOfPersonsPa", JSONObject.NULL);
            objWeoMotGenParamUserObject.put("paramDesc", JSONObject.NULL);
            objWeoMotGenParamUserObject.put("paramRef", JSONObject.NULL);
            objWeoMotGenParamUserObject.put("sumInsuredPa", JSONObject.NULL);

            objWeoMotGenParamUser.put(objWeoMotGenParamUserObject);
            paddoncoverList_inout.put("objWeoMotGenParamUser", objWeoMotGenParamUser);

            premiumRequest.put("accessoriesList_inout", accessoriesList_inout);
            premiumRequest.put("paddoncoverList_inout", paddoncoverList_inout);
            premiumRequest.put("pWeoMotPolicyIn_inout", pWeoMotPolicyIn_inout);

            // The request is assembled in full before serialising; a JSONException aborts the
            // remaining puts but the partially built request is still sent.
            para.put("premiumRequest", premiumRequest);
            request.put("request",para);

        } catch (JSONException e) {
        }

        // The JSON is sent as a string; RequestFactory wraps it in the RequestInfo for the premium
        // call.
        RequestInfo requestInfo = RequestFactory.calculatePremiumForBajaj(request.toString());
        // The click listener, whose callback shows the verification failure dialog, is passed to
        // BaseRequestListener together with the progress dialog.
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(
                requestInfo, new CalculatePremiumForBajajListener(getActivity(), progressDialog,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true,
                                getString(R.string.error_failed_to_verify));
                    }
                }));
        // The call is asynchronous; results reach this fragment only through the listener
        // callbacks below.
        DradaTroApp.volleyQueue.add(requestVolley);

    }

    /**
     * A non-static inner class, so its callbacks read and write the enclosing fragment's views and
     * services.
     */
    private class CalculatePremiumForBajajListener extends BaseRequestListener {

        public CalculatePremiumForBajajListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {

            // The progress dialog is dismissed first, whatever the outcome, when it is still
            // showing.
            if(NullChecker.isNotNull(progressDialog) && progressDialog.isShowing())
                progressDialog.dismiss();

            // Status is matched case-insensitively against "Success"; a non-null response with a
            // null status throws NullPointerException.
            if(NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {

                BajajPremiumDetails bajajPremiumDetails = response.bajajPremiumDetails;
                // The transaction id is copied into the premium details so it is saved with them;
                // the proceed handler requires it to be non-empty.
                bajajPremiumDetails.bajajPremiumTransactionId = response.bajajTransactionId;
                ObjPremiumSummeryList objPremiumSummeryList= response.objPremiumSummeryList;

                // Loads the rupee font asset on each successful response and applies it to both
                // amount views.
                Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "Rupee_Foradian.ttf");
                bajajPremiumIdV.setTypeface(face);
                bajajPremiunOneYr.setTypeface(face);

                // totalIev goes into the IdV view and finalPremium into the one-year premium view
                // that toggles the checkbox.
                bajajPremiumIdV.setText(DisplayHelper.formatAsINR(getActivity(),bajajPremiumDetails.totalIev));
                bajajPremiunOneYr.setText(DisplayHelper.formatAsINR(getActivity(),bajajPremiumDetails.finalPremium));
                // These tags are what proceed and showPremiumBreakDown read, so they must be set
                // here for either to work.
                premiumBreakdown.setTag(response);
                bajajPremiumIdV.setTag(objPremiumSummeryList);
            }else{

                // The server's message is shown when a response exists; with no response the
                // helper gets null.
                CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, false, NullChecker.isNotNull(response) ? response.message : null);
            }
        }

        /**
         * Server failures use the same helper as the proceed handler's missing-response case, with
         * the fatal server error text.
         */
        @Override
        public void onServerFailure(ParsedError error) {

            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, false, true,
                    getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            // The anonymous TypeToken subclass keeps the DataResponse type so the response can be
            // parsed into that model.
            return new TypeToken<DataResponse>(){}.getType();
        }
    }

}
