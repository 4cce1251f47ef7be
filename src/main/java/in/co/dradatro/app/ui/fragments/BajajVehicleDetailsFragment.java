/*
 * Drives the vehicle-details step of a multi-step insurance form: it loads the vendor's products,
 * lets the user pick a basket and product, then fills cascading make, model, sub type, state, city
 * and year pickers from a two-step vehicle-details request. When the view is created it runs
 * clearCache and then the customer-products request; that request's success handler stores
 * products and baskets and calls displaySpinnerItems, which sends step 1 of the vehicle request
 * after a short delay. Step 1 returns makes and field validators, and choosing or restoring a make
 * sends step 2, which returns models, sub types, cities and years. Each request replaces the
 * shared progressDialog field, and index 0 of every picker holds a placeholder that validate reads
 * as nothing chosen. Proceed validates the form, writes the product and vehicle choices as JSON to
 * local storage, and swaps in the existing-policy fragment; later visits read that JSON back to
 * restore the form.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.BajajCityDetails;
import in.co.dradatro.app.models.BajajFieldValidator;
import in.co.dradatro.app.models.BajajVehicleDetails;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductDetails;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.VendorTwo;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BajajVehicleDetailsFragment extends RoboHoloFragment {

    private static final String LOG_TAG = BajajVehicleDetailsFragment.class.getSimpleName();

	/**
	 * Bundle keys for the vendor id and fragment name. newInstance writes them and onCreate reads
	 * them back, so both must use these same constants.
	 */
	private static final String ARG_VENDOR_ID = "param1";
	private static final String ARG_FRAG_NAME = "param2";

    @Inject private ProfileService profileService;
    @Inject private VendorDataService vendorDataService;
    /**
     * Basket and product pickers. Their selected names are what the vehicle request uses to find
     * the product, and what proceed saves along with their positions.
     */
    private Spinner basketName;
    private Spinner productNameSpinnerFlexi;
    /**
     * Cascading vehicle pickers, each with a placeholder record at index 0. The make leads to the
     * model, and the model leads to the sub type. The selected sub-type record supplies the
     * vehicle code, capacity and fuel that get saved.
     */
    private Spinner vehicleMake;
    private Spinner vehicleModel;
    private Spinner vehicleSubType;
    private Spinner manufaturingYear;
    /**
     * Both pickers hold city records. The state list keeps one record per state name, and the city
     * list is rebuilt from the full step-2 city list each time a real state is chosen.
     */
    private Spinner city;
    private Spinner state;
    private EditText financerName;
    private EditText registrationNumber;
    private EditText engineNumber;
    private EditText chasisNumber;
    private EditText color;

    private TextView bajajFaq;
    private TextView cubicCapacity;
    private TextView fuelType;
    /**
     * Holds the registration date as text. validate splits this text on dashes and reads the month
     * abbreviation from part 1 and the year from part 2.
     */
    private TextView registrationDate;
    private TextView poster;

    /**
     * Its checked button's view id is saved as is and later passed back to check() on restore.
     * Checking the yes button also shows the financer field.
     */
    private RadioGroup vehicleLoan;

    private Button proceed;
    private Button back;

    @Inject private DeviceInfoProvider deviceInfoProvider;

	/**
	 * vendorId comes from the arguments and is sent with both requests. vendor is looked up once
	 * the view exists and is passed along when each product is added.
	 */
	private int vendorId;
	private String fragName;
	private VendorTwo vendor;
    /**
     * Shared by both requests, and each call replaces it with a new dialog.
     * callGetVehicleDetailsApi calls isShowing on it first, so callCustomerProductsApi must have
     * set it before then.
     */
    private ProgressDialog progressDialog;

    String[] yesNoArray = {"Select", "No", "Yes"};


    /**
     * Packs the vendor id and fragment name into the argument bundle. When the framework
     * re-creates the fragment through the empty constructor, onCreate can still read them.
     */
    public static BajajVehicleDetailsFragment newInstance(int vendorId, String fragName) {
		BajajVehicleDetailsFragment fragment = new BajajVehicleDetailsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_VENDOR_ID, vendorId);
		args.putString(ARG_FRAG_NAME, fragName);
		fragment.setArguments(args);
		return fragment;
	}

	public BajajVehicleDetailsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, vendorId stays 0 and fragName stays null.
		if (getArguments() != null) {
			vendorId = getArguments().getInt(ARG_VENDOR_ID);
			fragName = getArguments().getString(ARG_FRAG_NAME);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_bajaj_vehicle_details, container, false);
	}

	/**
	 * Binds the views, wires the listeners and starts the product load. The proceed button works
	 * before any data arrives, but validate reads the stored validator list that step 1 of the
	 * vehicle request writes.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        basketName = (Spinner) view.findViewById(R.id.spinner_basket_name);
        productNameSpinnerFlexi = (Spinner) view.findViewById(R.id.spinner_product_name_flexi);
        vehicleMake = (Spinner) view.findViewById(R.id.vehicle_make);
        vehicleModel = (Spinner) view.findViewById(R.id.vehicle_model);
        vehicleSubType = (Spinner) view.findViewById(R.id.vehicle_sub_type);
        manufaturingYear = (Spinner) view.findViewById(R.id.manufacturing_year);
        city = (Spinner) view.findViewById(R.id.city);
        vehicleLoan = (RadioGroup) view.findViewById(R.id.rg_bajaj_vehicle_loan);
        state = (Spinner) view.findViewById(R.id.state);

        bajajFaq = (TextView) view.findViewById(R.id.bajaj_faq);
        cubicCapacity = (TextView) view.findViewById(R.id.cc);
        fuelType = (TextView) view.findViewById(R.id.fuel_type);
        registrationDate = (TextView) view.findViewById(R.id.registration_date);
        // Removing the key listener stops typing into the date field. Its text changes only
        // through the date picker opened below or when saved details are restored.
        registrationDate.setKeyListener(null);
        poster = (TextView) view.findViewById(R.id.bajaj_poster);

        financerName = (EditText) view.findViewById(R.id.financer_name);
        registrationNumber = (EditText) view.findViewById(R.id.registration_number);
        engineNumber = (EditText) view.findViewById(R.id.engine_number);
        chasisNumber = (EditText) view.findViewById(R.id.chasis_number);
        color = (EditText) view.findViewById(R.id.color);

        // Each free-text field upper-cases typed input, so the saved values and the regex checks
        // on them see capitals.
        financerName.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        registrationNumber.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        engineNumber.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        chasisNumber.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        color.setFilters(new InputFilter[] { new InputFilter.AllCaps()});

        proceed = (Button) view.findViewById(R.id.next);
        back = (Button) view.findViewById(R.id.back);

        proceed.setOnClickListener(new View.OnClickListener() {
            // Runs only when validate passes. The casts assume the host is the insurance form
            // activity, and the chosen basket and product names are handed to it before anything
            // is saved.
            @Override
            public void onClick(View v) {
                // Validate form
                if (validate()) {
                    ((BajajInsuranceFormActivity)getActivity()).setBasket(basketName.getSelectedItem().toString());
                    ((BajajInsuranceFormActivity)getActivity()).setProduct(productNameSpinnerFlexi.getSelectedItem().toString());

                    // Both names and positions are saved, but the restore paths use the positions.
                    // A saved position therefore points at whatever item sits at that index in the
                    // rebuilt, sorted list.
                    ProductDetails productDetails = new ProductDetails();
                    productDetails.basketName = basketName.getSelectedItem().toString();
                    productDetails.basketPosition = basketName.getSelectedItemPosition();
                    productDetails.productName = productNameSpinnerFlexi.getSelectedItem().toString();
                    productDetails.productPosition = productNameSpinnerFlexi.getSelectedItemPosition();

                    // The make and model records supply only their own names and codes. The
                    // vehicle code, capacity and fuel come from the selected sub-type record.
                    BajajVehicleDetails bajajVehicleDetails = new BajajVehicleDetails();
                    bajajVehicleDetails.registrationNumber = registrationNumber.getText().toString().trim();
                    bajajVehicleDetails.vehicleMake = ((BajajVehicleDetails)vehicleMake.getSelectedItem()).vehicleMake;
                    bajajVehicleDetails.vehicleMakeCode = ((BajajVehicleDetails)vehicleMake.getSelectedItem()).vehicleMakeCode;
                    bajajVehicleDetails.vehicleModel = ((BajajVehicleDetails)vehicleModel.getSelectedItem()).vehicleModel;
                    bajajVehicleDetails.vehicleModelCode = ((BajajVehicleDetails)vehicleModel.getSelectedItem()).vehicleModelCode;
                    bajajVehicleDetails.vehicleSubType = ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).vehicleSubType;
                    bajajVehicleDetails.vehicleSubTypeCode = ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).vehicleSubTypeCode;
                    bajajVehicleDetails.vehicleCode = ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).vehicleCode;
                    bajajVehicleDetails.engineNumber = engineNumber.getText().toString().trim();
                    bajajVehicleDetails.chasisNumber = chasisNumber.getText().toString().trim();
                    bajajVehicleDetails.color = color.getText().toString().trim();
                    bajajVehicleDetails.cubicCapacity = ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).cubicCapacity;
                    bajajVehicleDetails.fuel = ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).fuel;
                    bajajVehicleDetails.manufaturingYear = manufaturingYear.getSelectedItem().toString();
                    // State comes from the state picker's record, and city and zone come from the
                    // city picker's record.
                    bajajVehicleDetails.state = ((BajajCityDetails)state.getSelectedItem()).state;
                    bajajVehicleDetails.registrationDate = registrationDate.getText().toString();
                    bajajVehicleDetails.city = ((BajajCityDetails)city.getSelectedItem()).city;
                    bajajVehicleDetails.zone = ((BajajCityDetails)city.getSelectedItem()).zone;
                    // Saves the checked radio button's view id rather than a yes or no label. The
                    // restore path passes it straight back to RadioGroup.check.
                    bajajVehicleDetails.vehicleLoan = vehicleLoan.getCheckedRadioButtonId();
                    // The financer name is saved even when the field is hidden because the loan
                    // answer is no.
                    bajajVehicleDetails.financerName = financerName.getText().toString().trim();

                    Gson gson = new Gson();

                    String productDetailsJson = gson.toJson(productDetails);
                    // Saved under the keys the restore paths read, so returning to this screen
                    // refills it. Once vehicle details are stored, the products response also
                    // stops showing the first-visit notification and benefits page.
                    StorageManager.put(getActivity(), "product_details", productDetailsJson);

                    String vehicleDetails = gson.toJson(bajajVehicleDetails);
                    LogUtil.d(LOG_TAG, "Bajaj Vehicle details to be stored" + vehicleDetails);
                    StorageManager.put(getActivity(), "bajaj_vehicle_details", vehicleDetails);

                    // Replaces the container's content with the existing-policy details fragment.
                    // addToBackStack is not called here, so this step is not put on the fragment
                    // back stack.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment newFragment = BajajExistingPolicyDetailsFragment.newInstance(vendorId, "BajajExistingPolicyDetailsFragment");
                    ft.replace(R.id.container, newFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            }
        });

        back.setVisibility(View.GONE);

        // The vendor must be known before the products response arrives, because that handler
        // passes it to addProduct. Basket products are cleared before the request, so the baskets
        // are refilled only from its response.
        vendor = vendorDataService.getVendorById(vendorId);
        clearCache();
        callCustomerProductsApi();

        bajajFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the FAQ page through the shared web dialog helper.
                CommonUtil.showWebDialog("http://a.app.example/V1.6/ProductInfo/TI/TI_FAQ.html", getActivity());
            }
        });

        poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPoster();
            }
        });

        // Only the no and yes buttons change the financer field's visibility. Any other id, such
        // as -1 after the group is cleared, leaves it unchanged.
        vehicleLoan.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                switch (checkedId) {
                    case R.id.rg_vehicle_loan_no:
                        financerName.setVisibility(View.GONE);
                        break;
                    case R.id.rg_vehicle_loan_yes:
                        financerName.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        registrationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date picker fragment is handed the TextView itself. validate later parses
                // whatever text ends up in that view.
                DialogFragment newFragment = RegistrationDateFragment.newInstance(registrationDate);
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });
	}

    /**
     * Hands the poster address to whichever app handles a view intent for it. startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    private void downloadPoster() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://s3-eu-west-1.amazonaws.com/assets.app.example/images/Two_Wheeler_Poster_Feb2017.jpg"));
        startActivity(i);
    }

    /**
     * Checks the fields top to bottom and stops at the first failure, showing it as an inline
     * field error or a toast, so one problem is shown per tap. The regex checks use the stored
     * validator list by position: 0 is the registration number, 1 the engine number, 2 the chassis
     * number and 3 the financer name. That list must therefore hold at least four entries.
     */
    private boolean validate() {
        boolean valid = true;

        List<BajajFieldValidator> validators = BajajStorageManager.getStoredValidator(getActivity());

        // An empty field, or one whose trimmed text does not fully match the pattern, gets that
        // validator's message. matches() requires the whole text to fit the pattern, not just a
        // part of it.
        if (NullChecker.isEmpty(registrationNumber.getText().toString()) ||
                !Pattern.compile(validators.get(0).regex).matcher(registrationNumber.getText().toString().trim()).matches()) {

            valid = setErrorAndFocus(registrationNumber, validators.get(0).message, valid);

        } else if (vehicleMake.getSelectedItemPosition() == 0) {

            // Index 0 of every picker is the placeholder, so position 0 means no make has been
            // chosen. The model, sub type, year, state and city checks work the same way.
            Toast.makeText(getActivity(), "Please select vehicle make", Toast.LENGTH_LONG).show();
            valid = false;

        } else if (vehicleModel.getSelectedItemPosition() == 0) {

            Toast.makeText(getActivity(), "Please select vehicle model", Toast.LENGTH_LONG).show();
            valid = false;

        } else if (vehicleSubType.getSelectedItemPosition() == 0) {

            Toast.makeText(getActivity(), "Please select vehicle sub type", Toast.LENGTH_LONG).show();
            valid = false;

        } else if (NullChecker.isEmpty(engineNumber.getText().toString()) ||
                !Pattern.compile(validators.get(1).regex).matcher(engineNumber.getText().toString().trim()).matches()) {

            valid = setErrorAndFocus(engineNumber, validators.get(1).message, valid);

        } else if (NullChecker.isEmpty(chasisNumber.getText().toString()) ||
            !Pattern.compile(validators.get(2).regex).matcher(chasisNumber.getText().toString().trim()).matches()) {

            valid = setErrorAndFocus(chasisNumber, validators.get(2).message, valid);

        } else if (NullChecker.isEmpty(color.getText().toString())) {

            // Colour has no pattern to match, only a non-empty check with a fixed message.
            valid = setErrorAndFocus(color, getString(R.string.error_invalid_color), valid);

        } else if (manufaturingYear.getSelectedItemPosition() == 0) {

            Toast.makeText(getActivity(), "Please select manufacturing year", Toast.LENGTH_LONG).show();
            valid = false;

        } else if (registrationDate.getText().toString().equalsIgnoreCase(getString(R.string.label_select_registration_date))) {

            // While the date text still equals the placeholder label, no date has been picked.
            Toast.makeText(getActivity(), getString(R.string.error_invalid_reg_date), Toast.LENGTH_LONG).show();
            valid = false;

        } else {

            // Expects the date text to have at least three dash-separated parts: a day, a month
            // abbreviation such as Feb, and a numeric year. A year part that is not a number makes
            // parseInt throw.
            String regMonth = registrationDate.getText().toString().split("-")[1];
            int regYear = Integer.parseInt(registrationDate.getText().toString().split("-")[2]);
            int manu = Integer.parseInt(manufaturingYear.getSelectedItem().toString());

            LogUtil.d(LOG_TAG, "manu year "+manu+" regMonth "+regMonth+" regYear "+regYear);

            // A January or February registration may follow a vehicle built the year before. With
            // regYear 2021, prev is 2020, so a manufacturing year of 2020 or 2021 passes and any
            // other year returns false at once.
            if (regMonth.equals("Jan") || regMonth.equals("Feb")) {
                int prev = regYear - 1;
                LogUtil.d(LOG_TAG, "prev year "+prev);

                if ((manu != regYear) && (manu != prev)) {

                    Toast.makeText(getActivity(), getString(R.string.error_invalid_reg_manu_date), Toast.LENGTH_LONG).show();
                    // Returns directly instead of setting valid, so the state, city and financer
                    // checks below are skipped on this tap.
                    return false;
                }
            } else {

                // For any other month, the two-sided test reduces to regYear == manu. A
                // registration year of 2021 then passes only with manufacturing year 2021.
                if ((regYear >= manu) && (regYear <= manu));
                else {

                    Toast.makeText(getActivity(), getString(R.string.error_invalid_reg_manu_date), Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // State and city are checked only after the date comparison has passed.
            if (state.getSelectedItemPosition() == 0) {

                Toast.makeText(getActivity(), "Please select state", Toast.LENGTH_LONG).show();
                valid = false;

            } else if (city.getSelectedItemPosition() == 0) {

                Toast.makeText(getActivity(), "Please select city", Toast.LENGTH_LONG).show();
                valid = false;

            } else if (vehicleLoan.getCheckedRadioButtonId() == R.id.rg_vehicle_loan_yes) {

                // The financer name is checked only when the yes button is checked. With no, or
                // with nothing checked, the field is ignored.
                if (NullChecker.isEmpty(financerName.getText().toString()) ||
                    !Pattern.compile(validators.get(3).regex).matcher(financerName.getText().toString().trim()).matches()) {

                    valid = setErrorAndFocus(financerName, validators.get(3).message, valid);
                }
            }
        }

        return valid;
    }

    /**
     * Always returns false so callers can assign the result to valid. Focus moves only when valid
     * was still true, so an earlier error keeps the focus.
     */
    private boolean setErrorAndFocus(EditText editText, String message, boolean valid) {

        editText.setError(message);

        if (valid) editText.requestFocus();

        return false;
    }

    /**
     * Empties the basket products held by the vendor data service, so the next products response
     * starts from an empty set.
     */
    private void clearCache() {

        vendorDataService.clearBasketProducts();
    }

    /**
     * Shows a cancelable progress dialog and posts the vendor id, flexi flag, device id and
     * session key; CallCustomerProductsListener handles the result. A JSONException while the body
     * is built is swallowed, and the body then holds only the fields put before it.
     */
    private void callCustomerProductsApi() {

        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                getString(R.string.label_please_wait), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        progressDialog.dismiss();
                    }
                });

        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();

        try {
            para.put("vendorId", vendorId);
            para.put("isFlexiCharge", "1");
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            request.put("request", para);
        } catch (JSONException ignored) {
        }

        // The parameters are wrapped under a single request key. RequestFactory supplies the
        // request info, and the shared Volley queue sends it asynchronously, so the result arrives
        // later on the listener.
        RequestInfo requestInfo = RequestFactory.customerProducts(request.toString());

        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo,
                new CallCustomerProductsListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                    // Shows the verification-failure dialog when clicked. BaseRequestListener
                    // decides when that click handler is invoked.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true,
                                getString(R.string.error_failed_to_verify));
                    }
                }));

        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * On success, stores every product for the vendor and in its own basket, then builds the
     * basket picker. Any other status, or a server failure, goes to showFailureDialogActivityKill.
     */
    private class CallCustomerProductsListener extends BaseRequestListener {

        public CallCustomerProductsListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            // A null response, or a status other than Success compared case-insensitively, takes
            // the failure branch. That branch passes the server message when a response exists.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {

                // The loading dialog goes away before any notification or web dialog appears.
                if (progressDialog.isShowing() && NullChecker.isNotNull(progressDialog)) {
                    progressDialog.dismiss();
                }

                List<ProductTwo> products = response.products;

                // Only the first product's notification is ever shown. An empty product list gives
                // null here, and then no notice is shown.
                ProductTwo core = products.isEmpty() ? null : products.get(0);
                String data = StorageManager.get(getActivity(), "bajaj_vehicle_details");

                // Saved vehicle details mark a return visit, so the notification and benefits page
                // appear only when nothing has been saved yet.
                if (NullChecker.isNull(data)) {

                    if (NullChecker.isNotNull(core) && NullChecker.isNotEmpty(core.notification)) {

                        CommonUtil.showInternalDialog(progressDialog, getActivity(), profileService, false, false, core.notification, R.string.label_notification);
                    }

                    CommonUtil.showWebDialog("http://a.app.example/V1.6/ProductInfo/TI/TI_Benefits.html", getActivity());
                }

                // Each product is added to the vendor under the active basket. It is also added to
                // a Basket built from the product's own basket name and id, and the basket and
                // product pickers are filled from those stores.
                for (ProductTwo productTwo : products) {
                    LogUtil.d(LOG_TAG, "adding product for vendors" + productTwo.name);
                    vendorDataService.addProduct(productTwo, profileService.getActiveBasket(), vendor);

                    LogUtil.d(LOG_TAG, "adding product for basket" + productTwo.basketName);
                    Basket b = new Basket();
                    b.name = productTwo.basketName;
                    b.id = productTwo.basketId;
                    vendorDataService.addProductToBasket(b, productTwo);
                }

                // The pickers are built only after every product in the response has been added.
                displaySpinnerItems();
            } else {

                CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService,
                        false, true, NullChecker.isNotNull(response) ? response.message : null);
            }
        }

        /**
         * Any server failure is reported with the fixed fatal-error text, whatever the parsed
         * error holds.
         */
        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService,
                    false, true, getString(R.string.fatal_server_error));
        }

        /**
         * Tells the base listener to deserialise the body as DataResponse. The anonymous TypeToken
         * subclass is what captures that type.
         */
        @Override
        public Type responseType() {

            return new TypeToken<DataResponse>(){}.getType();
        }
    }

    /**
     * Fills the basket picker with each basket name once and selects either the saved position or
     * the active basket. It then attaches the basket listener and sends step 1 of the vehicle
     * request 500 ms later.
     */
    private void displaySpinnerItems() {

        ProductDetails savedProductDetails = BajajStorageManager.getStoredProductDetails(getActivity());

        String activeBasketName = profileService.getActiveBasket().name;
        List<Basket> baskets = vendorDataService.getAllBaskets();
        List<String> names = new ArrayList<>();
        // A repeated basket name keeps its first position, so baskets A, B, A show as A, B.
        for (int i = 0; i < baskets.size(); i++ ) {
            if (!names.contains(baskets.get(i).name)) {
                names.add(baskets.get(i).name);
            }
        }

        int selectionIndex = 0;
        // When the active basket's name is not in the list, selectionIndex stays 0 and the first
        // basket is chosen.
        for (int i = 0; i < names.size(); i++) {

            if (names.get(i).equals(activeBasketName)) {

                selectionIndex = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        basketName.setAdapter(adapter);

        // A saved basket position takes priority over the active basket. It is used as is, as an
        // index into this rebuilt list.
        if (NullChecker.isNotNull(savedProductDetails)) {

            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(basketName, savedProductDetails.basketPosition, true);
            setSpinnerSelection.execute();

        } else {

            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(basketName, selectionIndex, true);
            setSpinnerSelection.execute();
        }

        // If there are less than two baskets, no need to enable the spinner
        if (names.size() < 2) {

            basketName.setEnabled(false);
        }

        // The listener is attached after the selection task has started. That task sets the
        // selection on a later main-thread turn, so the listener is already in place when the
        // selection lands.
        setSpinnersOnClickListeners();

        // The step-1 request reads both the selected basket and the selected product, and only the
        // basket listener fills the product picker. The 500 ms delay gives that listener time to
        // run first.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                callGetVehicleDetailsApi(null, 1);
            }
        }, 500);
    }

    /**
     * On each basket choice, puts that basket's product names in the product picker in
     * alphabetical order. The picker is locked when there are fewer than two names, and the saved
     * product position is reselected when product details were saved.
     */
    private void setSpinnersOnClickListeners() {
        basketName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<ProductTwo> productsForBaskets = vendorDataService.getProductsInBasket(basketName.getSelectedItem().toString());
                List<String> flexiProductNames  = new ArrayList<>();
                for (ProductTwo p : productsForBaskets) {
                    LogUtil.d(LOG_TAG, "Found product " + p.name + " for basket " + basketName.getSelectedItem().toString());
                    flexiProductNames.add(p.name);
                }

                // Because of this sort, product positions refer to alphabetical order. A saved
                // productPosition points at the same product only while the same names come back.
                Collections.sort(flexiProductNames);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, flexiProductNames);
                productNameSpinnerFlexi.setAdapter(adapter);
                // With zero or one product name, the picker is disabled; with two or more it is
                // re-enabled, because a previous basket may have disabled it.
                if (flexiProductNames.size() < 2) {
                    productNameSpinnerFlexi.setEnabled(false);
                } else {
                    productNameSpinnerFlexi.setEnabled(true);
                }

                ProductDetails savedProductDetails = BajajStorageManager.getStoredProductDetails(getActivity());

                if (NullChecker.isNotNull(savedProductDetails)) {

                    SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(productNameSpinnerFlexi, savedProductDetails.productPosition, true);
                    setSpinnerSelection.execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Loads a page into a WebView inside a full-height dialog, with a cancelable progress dialog
     * showing until the page finishes or fails. The web dialog is shown only from onPageFinished
     * or onReceivedError, so a page that never completes never opens it.
     */
    private void showWebDialog(String link) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");

        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        progressDialog.show();

        // Set up web view dialog
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_webview, null);
        WebView webview = (WebView) dialogView.findViewById(R.id.html_view);
        Button close = (Button) dialogView.findViewById(R.id.webview_close);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        final Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        dialog.setContentView(dialogView);

        // Loading the url here and returning true keeps followed links inside this WebView instead
        // of handing them to another app.
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }

            // A successful load ends by swapping the progress dialog for the web dialog.
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                dialog.show();
            }

            // On an error, a short toast shows the WebView's description, and the dialog still
            // opens with whatever the view holds.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.d(LOG_TAG, "Error: " + description);
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                dialog.show();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        webview.loadUrl(link);
    }

    /**
     * Sends one step of the vehicle-details request. Step 1 sends every vehicle field as JSON
     * null, and step 2 also sends the make name and code from the given details, so step 2 needs
     * non-null details while step 1 ignores them. The product id and CBID come from the basket
     * product whose name equals the selected product; if none matches, a new ProductTwo supplies
     * its default values.
     */
    private void callGetVehicleDetailsApi(BajajVehicleDetails bajajVehicleDetails, int step) {

        // Closes any dialog still showing from the previous request, then points the field at a
        // new dialog.
        if (progressDialog.isShowing() && NullChecker.isNotNull(progressDialog)) {

            progressDialog.dismiss();
        }

        // Unlike the products dialog, this one is not cancelable, so the form stays blocked until
        // the listener dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                getString(R.string.label_please_wait), true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        progressDialog.dismiss();
                    }
                });

        Basket b = profileService.getBasketByName(basketName.getSelectedItem().toString());
        LogUtil.d(LOG_TAG, "Basket is" + b.name);

        List<ProductTwo> products = vendorDataService.getProductsInBasket(basketName.getSelectedItem().toString());
        ProductTwo rechargeProduct = new ProductTwo();
        // When several products share the selected name, the last one in the basket list wins.
        for (ProductTwo p : products) {
            if (p.name.equals(productNameSpinnerFlexi.getSelectedItem().toString())) {

                rechargeProduct = p;
            }
        }

        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();
        JSONObject paraVehicle = new JSONObject();

        try {
            para.put("vendorId", vendorId);
            para.put("productId", rechargeProduct.id);
            para.put("isFlexiCharge", "1");
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("customerId", profileService.getUserId());
            para.put("cbid", rechargeProduct.CBID);
            // The step number is sent as a string, for example "2" for the model request.
            para.put("stepNo", Integer.toString(step));
            
            paraVehicle.put("carryingCapacity", JSONObject.NULL);
            paraVehicle.put("cubicCapacity", JSONObject.NULL);
            paraVehicle.put("fuel", JSONObject.NULL);
            paraVehicle.put("vehicleCode", JSONObject.NULL);

            // Only steps 1 and 2 are handled here. Any other step sends the vehicle object without
            // the make keys.
            switch (step) {
                case 1:
                    paraVehicle.put("vehicleMake", JSONObject.NULL);
                    paraVehicle.put("vehicleMakeCode", JSONObject.NULL);
                    break;
                case 2:
                    paraVehicle.put("vehicleMake", bajajVehicleDetails.vehicleMake);
                    paraVehicle.put("vehicleMakeCode", bajajVehicleDetails.vehicleMakeCode);
                    break;
            }
            paraVehicle.put("vehicleModel", JSONObject.NULL);
            paraVehicle.put("vehicleModelCode", JSONObject.NULL);
            paraVehicle.put("vehicleSubTypeCode", JSONObject.NULL);
            paraVehicle.put("vehicleType", JSONObject.NULL);
            paraVehicle.put("vehicleSubType", JSONObject.NULL);
            
            para.put("vehicleDetail", paraVehicle);

            request.put("request", para);
        } catch (JSONException ignored) {
        }

        RequestInfo requestInfo = RequestFactory.getVehicleDetails(request.toString());

        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo,
                new GetVehicleDetailsListener(getActivity(), progressDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true,
                                getString(R.string.error_failed_to_verify));
                    }
                }, step));

        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * Fills the pickers for the step it was created with. Both steps prepend a placeholder record
     * to each list and read the saved details to restore earlier choices. A non-success status or
     * a server failure ends in showFailureDialogActivityKill.
     */
    private class GetVehicleDetailsListener extends BaseRequestListener {

        private int step;

        public GetVehicleDetailsListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener, int step) {
            super(parent, progressDialog, clickListener);

            this.step = step;
        }

        @Override
        public void onResponse(DataResponse response) {

            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {

                if (progressDialog.isShowing() && NullChecker.isNotNull(progressDialog)) {

                    progressDialog.dismiss();
                }

                final List<BajajVehicleDetails> vehicles = response.vehicles;

                // One placeholder carries the select labels for make, model and sub type, so the
                // same record serves all three pickers. Its codes stay unset.
                final BajajVehicleDetails zeroElement = new BajajVehicleDetails();
                zeroElement.vehicleMake = getString(R.string.label_select_vehicle_make);
                zeroElement.vehicleModel = getString(R.string.label_select_vehicle_model);
                zeroElement.vehicleSubType = getString(R.string.label_select_vehicle_subtype);

                // The city placeholder carries the state and city select labels in the same way.
                final BajajCityDetails zeroCities = new BajajCityDetails();
                zeroCities.city = getString(R.string.label_select_vehicle_registration_city);
                zeroCities.state = getString(R.string.label_select_vehicle_resgistration_state);

                // Read once per response. The model and state listeners read the saved details
                // again whenever they fire.
                BajajVehicleDetails savedBajajVehicleDetails = BajajStorageManager.getStoredVehicleDetails(getActivity());

                switch (step) {
                    case 1: {
                        Gson gson = new Gson();
                        // The validators from this response replace the stored list that validate
                        // reads by position.
                        List<BajajFieldValidator> validators = response.fieldValidatorList;
                        Type listType = new TypeToken<ArrayList<BajajFieldValidator>>() {}.getType();
                        String pref = gson.toJson(validators, listType);
                        StorageManager.put(getActivity(), "bajaj_validations_list", pref);

                        // The makes are sorted before the placeholder goes in, so index 0 stays
                        // the placeholder and vehicles.get(position) in the listener below matches
                        // the picker's position.
                        Collections.sort(vehicles, BajajVehicleDetails.BajajVehicleDetailsMakeComparator);

                        vehicles.add(0, zeroElement);

                        BajajVehicleDetailsAdapter adapter = new BajajVehicleDetailsAdapter(getActivity(), R.layout.simple_spinner_item, vehicles, step);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        vehicleMake.setAdapter(adapter);

                        // With saved details, restores the registration number and the make by
                        // name, then requests step 2 with the saved record. That record's make
                        // code is refreshed from the matching server record. If no make matches,
                        // position 0 is chosen and the stored code is kept.
                        if (NullChecker.isNotNull(savedBajajVehicleDetails)) {

                            registrationNumber.setText(savedBajajVehicleDetails.registrationNumber);

                            int position = 0;
                            for (int i = 0; i < vehicles.size(); i++) {

                                if (vehicles.get(i).vehicleMake.equals(savedBajajVehicleDetails.vehicleMake)) {

                                    position = i;
                                    savedBajajVehicleDetails.vehicleMakeCode = vehicles.get(i).vehicleMakeCode;
                                }
                            }

                            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(vehicleMake, position, true);
                            setSpinnerSelection.execute();

                            callGetVehicleDetailsApi(savedBajajVehicleDetails, step + 1);

                        } else {

                            // Without saved details, the later pickers get placeholder-only lists
                            // and show their select labels until step 2 arrives. One single-item
                            // list backs both vehicle pickers: step 2 shows its model label and
                            // step 3 its sub type label.
                            List<BajajVehicleDetails> tempDetails = new ArrayList<>();
                            tempDetails.add(zeroElement);

                            BajajVehicleDetailsAdapter adapter1 = new BajajVehicleDetailsAdapter(getActivity(), R.layout.simple_spinner_item, tempDetails, step + 1);
                            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            vehicleModel.setAdapter(adapter1);

                            BajajVehicleDetailsAdapter adapter2 = new BajajVehicleDetailsAdapter(getActivity(), R.layout.simple_spinner_item, tempDetails, step + 2);
                            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            vehicleSubType.setAdapter(adapter2);

                            List<BajajCityDetails> tempCities = new ArrayList<>();
                            tempCities.add(zeroCities);

                            // Type 1 makes the adapter show the placeholder's state label; type 0
                            // shows its city label.
                            BajajCityAdapter cityAdapter = new BajajCityAdapter(getActivity(), R.layout.simple_spinner_item, tempCities, 1);
                            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            state.setAdapter(cityAdapter);

                            BajajCityAdapter cityAdapter1 = new BajajCityAdapter(getActivity(), R.layout.simple_spinner_item, tempCities, 0);
                            cityAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            city.setAdapter(cityAdapter1);

                            // The year picker holds only its label until step 2 supplies the
                            // years.
                            String[] years = new String[1];
                            years[0] = getString(R.string.label_select_vehicle_manufacturing_year);

                            ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, years);
                            yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            manufaturingYear.setAdapter(yearAdapter);
                        }

                        // Choosing any make other than the placeholder sends step 2 with that
                        // make's record. Choosing the placeholder does nothing, so the later
                        // pickers keep their current lists.
                        vehicleMake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (position != 0) {

                                    callGetVehicleDetailsApi(vehicles.get(position), step + 1);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        break;
                    }

                    case 2: {
                        // Step 2 returns one record per sub type. This loop keeps the first record
                        // for each model name, so models A, B, A become A, B and each model is
                        // listed once.
                        List<BajajVehicleDetails> sortedModels = new ArrayList<>();

                        if (!vehicles.isEmpty()) {
                            for (BajajVehicleDetails b : vehicles) {
                                boolean flag = false;
                                for (BajajVehicleDetails bvd : sortedModels) {

                                    if (bvd.vehicleModel.equals(b.vehicleModel)) {

                                        flag = true;
                                        break;
                                    }
                                }

                                if (!flag) sortedModels.add(b);
                            }
                        }

                        // Sorted before the placeholder is prepended, which keeps index 0 for the
                        // placeholder.
                        Collections.sort(sortedModels, BajajVehicleDetails.BajajVehicleDetailsModelComparator);

                        sortedModels.add(0, zeroElement);

                        BajajVehicleDetailsAdapter adapter = new BajajVehicleDetailsAdapter(getActivity(), R.layout.simple_spinner_item, sortedModels, step);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        vehicleModel.setAdapter(adapter);

                        // Restores the saved model by name. The deferred selection then fires the
                        // model listener below, which fills the sub types and restores the saved
                        // one.
                        if (NullChecker.isNotNull(savedBajajVehicleDetails)) {

                            int position = 0;
                            for (int i = 0; i < sortedModels.size(); i++) {

                                if (sortedModels.get(i).vehicleModel.equals(savedBajajVehicleDetails.vehicleModel)) {

                                    position = i;
                                }
                            }

                            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(vehicleModel, position, true);
                            setSpinnerSelection.execute();
                        }

                        // Rebuilds the sub types from every step-2 record whose model equals the
                        // chosen one, not from the de-duplicated list, so every variant of that
                        // model appears.
                        vehicleModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (position != 0) {

                                    List<BajajVehicleDetails> sortedSubTypes = new ArrayList<>();

                                    for(BajajVehicleDetails bvj : vehicles) {

                                        if (bvj.vehicleModel.equals(((BajajVehicleDetails)vehicleModel.getSelectedItem()).vehicleModel)) {

                                            sortedSubTypes.add(bvj);
                                        }
                                    }

                                    Collections.sort(sortedSubTypes, BajajVehicleDetails.BajajVehicleDetailsSubTypeComparator);

                                    sortedSubTypes.add(0, zeroElement);

                                    BajajVehicleDetailsAdapter adapter = new BajajVehicleDetailsAdapter(getActivity(), R.layout.simple_spinner_item, sortedSubTypes, step + 1);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    vehicleSubType.setAdapter(adapter);

                                    // Reads the saved details again because this listener may fire
                                    // long after the response. Without saved details, the sub type
                                    // picker stays on its placeholder.
                                    BajajVehicleDetails savedBajajVehicleDetails = BajajStorageManager.getStoredVehicleDetails(getActivity());
                                    int pos = 0;

                                    if (NullChecker.isNotNull(savedBajajVehicleDetails)) {

                                        for (int i = 0; i < sortedSubTypes.size(); i++) {
                                            if (sortedSubTypes.get(i).vehicleSubType.equals(savedBajajVehicleDetails.vehicleSubType)) {

                                                pos = i;
                                            }
                                        }

                                        // Sets this selection directly rather than through the
                                        // deferred task. The sub type listener is already attached
                                        // by the time a model selection fires this code.
                                        vehicleSubType.setSelection(pos, true);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // Only a real sub type updates the capacity and fuel labels. Reselecting
                        // the placeholder leaves the last values shown.
                        vehicleSubType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (position != 0) {

                                    cubicCapacity.setText("Cubic Capacity: " + ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).cubicCapacity + " cc");
                                    fuelType.setText("Fuel Type: " + ((BajajVehicleDetails)vehicleSubType.getSelectedItem()).fuel);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // Cities come in the same response, one record per city, each naming its
                        // state.
                        final List<BajajCityDetails> states = response.cities;

                        List<BajajCityDetails> sortedStates = new ArrayList<>();

                        // Keeps the first record for each state name, so a state with many cities
                        // appears once.
                        if (!states.isEmpty()) {
                            for (BajajCityDetails b : states) {
                                boolean flag = false;
                                for (BajajCityDetails bcd : sortedStates) {

                                    if (bcd.state.equals(b.state)) {

                                        flag = true;
                                        break;
                                    }
                                }

                                if (!flag) sortedStates.add(b);
                            }
                        }

                        Collections.sort(sortedStates, BajajCityDetails.BajajCityStateComparator);

                        sortedStates.add(0, zeroCities);

                        BajajCityAdapter cityAdapter = new BajajCityAdapter(getActivity(), R.layout.simple_spinner_item, sortedStates, 1);
                        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        state.setAdapter(cityAdapter);

                        int position = 0;

                        // Restoring the state through the deferred task fires the state listener
                        // below, which rebuilds the city list and restores the saved city.
                        if (NullChecker.isNotNull(savedBajajVehicleDetails)) {
                            for (int i = 0; i < sortedStates.size(); i++) {

                                if (sortedStates.get(i).state.equals(savedBajajVehicleDetails.state)) {

                                    position = i;
                                }
                            }

                            SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(state, position,  true);
                            setSpinnerSelection.execute();
                        }

                        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (position != 0) {

                                    // Filters the full city list by the chosen state's name, sorts
                                    // the matches and puts the placeholder first. Without saved
                                    // details, the city picker then stays on its placeholder.
                                    List<BajajCityDetails> sortedCities = new ArrayList<>();

                                    for (int i = 0; i < states.size(); i++) {

                                        if (((BajajCityDetails)state.getSelectedItem()).state.equals(states.get(i).state)) {

                                            sortedCities.add(states.get(i));
                                        }
                                    }

                                    Collections.sort(sortedCities, BajajCityDetails.BajajCityDetailsComparator);
                                    sortedCities.add(0, zeroCities);

                                    BajajCityAdapter cityAdapter = new BajajCityAdapter(getActivity(), R.layout.simple_spinner_item, sortedCities, 0);
                                    cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    city.setAdapter(cityAdapter);

                                    BajajVehicleDetails savedBajajVehicleDetails = BajajStorageManager.getStoredVehicleDetails(getActivity());
                                    int pos = 0;

                                    if (NullChecker.isNotNull(savedBajajVehicleDetails)) {

                                        for (int i = 0; i < sortedCities.size(); i++) {

                                            if (sortedCities.get(i).city.equals(savedBajajVehicleDetails.city)) {

                                                pos = i;
                                            }
                                        }

                                        SetSpinnerSelection setSpinnerSelection = new SetSpinnerSelection(city, pos, true);
                                        setSpinnerSelection.execute();
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // The placeholder label is inserted into the response's own years list.
                        // Every year shifts up by one, and index 0 stays the unselected state.
                        List<String> year = response.years;
                        year.add(0, getString(R.string.label_select_vehicle_manufacturing_year));

                        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, year);
                        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        manufaturingYear.setAdapter(yearAdapter);

                        // Restores the text fields, the year, the registration date and the loan
                        // answer. The saved loan id goes straight to check(), and the financer
                        // field is shown and filled only when that id is the yes button.
                        if (NullChecker.isNotNull(savedBajajVehicleDetails)) {

                            engineNumber.setText(savedBajajVehicleDetails.engineNumber);
                            chasisNumber.setText(savedBajajVehicleDetails.chasisNumber);
                            color.setText(savedBajajVehicleDetails.color);

                            for (int i = 0; i < year.size(); i++) {

                                if (year.get(i).equals(savedBajajVehicleDetails.manufaturingYear)) {

                                    position = i;
                                }
                            }

                            manufaturingYear.setSelection(position, false);

                            // The restored date text is what validate parses later, so it has to
                            // keep the day, month abbreviation and year layout.
                            registrationDate.setText(savedBajajVehicleDetails.registrationDate);

                            for (int i = 0; i < yesNoArray.length; i++) {

                                if (yesNoArray[i].equals(savedBajajVehicleDetails.vehicleLoan)) {
                                }
                            }

                            vehicleLoan.check(savedBajajVehicleDetails.vehicleLoan);

                            if (vehicleLoan.getCheckedRadioButtonId() ==  R.id.rg_vehicle_loan_yes) {

                                financerName.setVisibility(View.VISIBLE);
                                financerName.setText(savedBajajVehicleDetails.financerName);
                            } else {
                                financerName.setVisibility(View.GONE);
                            }
                        }

                        break;
                    }
                }

            } else {

                // Reports the server message when a response exists, and null otherwise.
                CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService,
                        false, true, NullChecker.isNotNull(response) ? response.message : null);
            }
        }

        @Override
        public void onServerFailure(ParsedError error) {

            // Any server failure is reported with the fixed fatal-error text.
            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService,
                    false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {

            return new TypeToken<DataResponse>() {}.getType();
        }
    }

    /**
     * Defers a spinner selection. doInBackground does no work, and onPostExecute then runs on the
     * main thread, so setSelection happens on a later main-thread turn than the code that started
     * the task. Callers start it right after setting a new adapter, and listeners added just after
     * the execute call are in place when the selection lands. The position is not checked against
     * the adapter's count.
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // animate is passed through unchanged, and each caller in this class passes true.
            view.setSelection(position, animate);
        }
    }

    /**
     * Shows one field of each vehicle record, chosen by step: 1 shows the make, 2 the model and 3
     * the sub type. Any other step keeps the text the base adapter produced. The same list can
     * back different pickers with different labels, as the placeholder-only lists do.
     */
    private class BajajVehicleDetailsAdapter extends ArrayAdapter<BajajVehicleDetails> {

        private Context context;
        private List<BajajVehicleDetails> values;
        private int step;

        public BajajVehicleDetailsAdapter(Context context, int textViewResourceId,
                         List<BajajVehicleDetails> values, int step) {

            super(context, textViewResourceId, values);

            this.context = context;
            this.values = values;
            this.step = step;
        }

        /**
         * The count and items come from the list handed to the constructor, which is the same list
         * the listeners index by picker position. getSelectedItem on these pickers therefore
         * returns a vehicle record.
         */
        @Override
        public int getCount(){

            return values.size();
        }

        @Override
        public BajajVehicleDetails getItem(int position){

            return values.get(position);
        }

        @Override
        public long getItemId(int position){

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base adapter inflates or reuses the row, and the row layout must be a TextView
            // for this cast. The text is then overwritten with the field chosen by step.
            TextView label = (TextView) super.getView(position, convertView, parent);
            label.setTextColor(Color.BLACK);

            switch (step) {
                case 1:
                    label.setText(values.get(position).vehicleMake);
                    break;
                case 2:
                    label.setText(values.get(position).vehicleModel);
                    break;
                case 3:
                    label.setText(values.get(position).vehicleSubType);
                    break;
            }

            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // Drop-down rows use the same field choice and black text as the closed picker.
            TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            label.setTextColor(Color.BLACK);

            switch (step) {
                case 1:
                    label.setText(values.get(position).vehicleMake);
                    break;
                case 2:
                    label.setText(values.get(position).vehicleModel);
                    break;
                case 3:
                    label.setText(values.get(position).vehicleSubType);
                    break;
            }

            return label;
        }
    }

    /**
     * Shows the city of each record when type is 0 and the state for any other type. The state
     * pickers pass 1.
     */
    private class BajajCityAdapter extends ArrayAdapter<BajajCityDetails> {

        private Context context;
        private List<BajajCityDetails> values;
        private int step;
        private int type;

        public BajajCityAdapter(Context context, int textViewResourceId,
                                          List<BajajCityDetails> values, int type) {

            super(context, textViewResourceId, values);

            this.context = context;
            this.values = values;
            this.type = type;
        }

        @Override
        public int getCount(){

            return values.size();
        }

        @Override
        public BajajCityDetails getItem(int position){

            return values.get(position);
        }

        @Override
        public long getItemId(int position){

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The row must be a TextView for this cast. Its text is replaced with the city or
            // state field.
            TextView label = (TextView) super.getView(position, convertView, parent);
            label.setTextColor(Color.BLACK);

            if (type == 0) {

                label.setText(values.get(position).city);
            } else {

                label.setText(values.get(position).state);
            }

            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            label.setTextColor(Color.BLACK);

            if (type == 0) {

                label.setText(values.get(position).city);
            } else {

                label.setText(values.get(position).state);
            }

            return label;
        }
    }

    /**
     * Parses text in yyyy-MM-dd form using the default time zone and returns epoch milliseconds at
     * local midnight of that day. A new formatter is built on each call, so no SimpleDateFormat
     * instance is shared between threads.
     */
    public static long getTimestamp(String date) {

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // 0 doubles as the failure value, so any text that does not parse returns 0, the same
        // value as the epoch itself.
        long stamp = 0;
        try {
            Date dateStamp = formatter.parse(date);
            stamp = dateStamp.getTime();
        } catch (ParseException ignored) {
        }

        return stamp;
    }
}
