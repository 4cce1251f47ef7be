/*
 * Collects a business's details and expected card-swipe use from a logged-in user, then posts them
 * as one JSON request through the app's Volley queue. onCreate fills the fixed-choice spinners and
 * wires listeners that show or hide follow-up fields. Choosing a basket reloads the product
 * spinner from VendorDataService, and both the "more" menu item and onSubmit read the chosen
 * basket and product. onSubmit runs validate, builds the request from the fields and the
 * ProfileService session, and queues it with MposDeviceRequestListener. That listener shows the
 * server's message and closes the screen on OK, or shows a failure dialog.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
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
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * A RoboGuice activity: views are injected once setContentView runs, so every view field can be
 * used from setupActionBar onward.
 */
public class MposDeviceForm extends RoboHoloActivity {


    /**
     * Log tag for every LogUtil.d call in this class.
     */
    private static String TAG = MposDeviceForm.class.getSimpleName();


    //region properties to extract intent data
    @InjectExtra("vendorId")
    private int vendorId;
    //endregion

    //region injectables
    @Inject
    private ProfileService profileService;

    @Inject
    private ExternalImageLoader externalImageLoader;

    /**
     * Supplies the deviceId field of the submitted request.
     */
    @Inject
    private DeviceInfoProvider deviceInfoProvider;

    /**
     * Source of the vendor record, the basket list and the products in each basket.
     */
    @Inject
    private VendorDataService vendorDataService;
    //endregion

    //region injected views
    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    /**
     * Holds distinct basket names. Its selection drives the product spinner, the basketID sent on
     * submit and the basketName extra for the "more" screen.
     */
    @InjectView(R.id.spinner_basket_name)
    private Spinner basketName;

    /**
     * Holds the products of the chosen basket and may be empty, in which case getSelectedItem() is
     * null. onSubmit and the "more" menu item both check for that.
     */
    @InjectView(R.id.spinner_product_name_flexi)
    private Spinner productNameSpinnerFlexi;

    /**
     * Only the retailer button maps to isRetailer "1". Any other choice, including none, sends
     * "2".
     */
    @InjectView(R.id.rg_type)
    private RadioGroup userType;

    @InjectView(R.id.address)
    private EditText address;

    @InjectView(R.id.email)
    private EditText email;

    @InjectView(R.id.spinner_nature_of_business)
    private Spinner natureOfBusiness;

    /**
     * Free-text nature of business. validate requires it, and onSubmit sends it, only when the
     * spinner shows "Other".
     */
    @InjectView(R.id.nature_of_business_other)
    private EditText natureBusinessOther;

    @InjectView(R.id.spinner_years_in_business)
    private Spinner yearsBusiness;

    @InjectView(R.id.spinner_annual_turnover)
    private Spinner annualTurnover;

    @InjectView(R.id.spinner_swipe_business)
    private Spinner swipeBusiness;

    @InjectView(R.id.rg_swipe_training)
    private RadioGroup swipeTraining;

    /**
     * Training language. Position 3 ("Other") is hard-coded in its listener, in validate and in
     * onSubmit, so reordering trainLangArray breaks all three.
     */
    @InjectView(R.id.spinner_swipe_training_lang)
    private Spinner swipeTrainingLang;

    @InjectView(R.id.swipe_training_lang)
    private EditText swipeTrainingLangOther;

    @InjectView(R.id.rg_swipe_used_before)
    private RadioGroup swipeUsed;

    /**
     * Name of the previously used swipe provider. It is required, and sent, only while the "used
     * before: yes" button is checked.
     */
    @InjectView(R.id.swipe_company)
    private EditText swipeCompany;

    /**
     * validate fails unless this box is checked.
     */
    @InjectView(R.id.device_check)
    private CheckBox deviceCheck;
    //endregion

    //region private instance fields
    private VendorTwo vendor;
    /**
     * Created in onSubmit and shared with the request listener and the failure dialogs, which
     * dismiss it when a request ends.
     */
    private ProgressDialog progressDialog;
    //endregion

    //region activity overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupActionBar and setupView, because the injected views are only bound
        // once the content view is set.
        setContentView(R.layout.mpos_device_form);
        setupActionBar();
        setupView();
        // Registered after setupView has set the basket adapter and selection. The spinner reports
        // its current selection once laid out, so the product list fills for the preselected
        // basket without user action.
        setSpinnersOnClickListeners();
        // Shows a product information web page in a dialog over the form.
        CommonUtil.showWebDialog("http://app.example/V1.6/ProductInfo/MPOS/Mpos_Product_Info.html", this);

        // Looks up the vendor record for the vendorId passed in the launching intent.
        vendor = vendorDataService.getVendorById(vendorId);

        //region View Initialization
        String[] natureBusinessArray = new String[] {"Select Nature of business", "Kirana Shop", "Mobile Shop", "Chemist", "Stationary Shop", "Jewellery Store", "Money Remittance", "Recharge Services", "Travel Agent", "Toy Stores", "Hardware Stores", "Other"};
        // Index 0 of each of these arrays is a prompt, not a choice. validate treats position 0 as
        // "nothing selected" for every spinner except the basket and product spinners.
        String[] yearsBusinessArray = new String[] {"Select Years in business", "Start up", "Less than 1 year", "2 years", "3 years", "4 years", "5 years", "above 5 years"};
        String[] annualTurnoverArray = new String[] {"Select annual turnover", "2 Lakhs", "4 Lakhs", "6 Lakhs", "8 Lakhs", "10 Lakhs", "12 Lakhs", "15 Lakhs", "17 Lakhs", "20 Lakhs", "25 Lakhs", "30 Lakhs", "35 Lakhs", "40 Lakhs", "50 Lakhs"};
        String[] swipeBusinessArray = new String[] {"Expected swipe business per month", "Less than 3 Thousand", "Between 3 and 5 Thousand", "Between 5 and 10 Thousand", "Between 15 and 25 Thousand", "Between 25 and 50 Thousand", "Between 50 Thousand and 1 Lac", "More than 1 Lac"};
        String[] trainLangArray = new String[] {"Select training language", "English", "Hindi", "Other"};

        // Each fixed spinner uses the same item and dropdown layouts as the basket spinner.
        ArrayAdapter<String> natureOfBusinessDataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, natureBusinessArray);
        natureOfBusinessDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        natureOfBusiness.setAdapter(natureOfBusinessDataAdapter);

        ArrayAdapter<String> yearsBusinessDataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, yearsBusinessArray);
        yearsBusinessDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        yearsBusiness.setAdapter(yearsBusinessDataAdapter);

        ArrayAdapter<String> annualTurnoverDataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, annualTurnoverArray);
        annualTurnoverDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        annualTurnover.setAdapter(annualTurnoverDataAdapter);

        ArrayAdapter<String> swipeBusinessDataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, swipeBusinessArray);
        swipeBusinessDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        swipeBusiness.setAdapter(swipeBusinessDataAdapter);

        ArrayAdapter<String> trainingLanguageDataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, trainLangArray);
        trainingLanguageDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        swipeTrainingLang.setAdapter(trainingLanguageDataAdapter);
        //endregion

        this.swipeUsed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hiding swipeCompany leaves its text in place, but onSubmit sends that text only
                // when "yes" is checked.
                switch (checkedId) {
                    case R.id.rg_swipe_used_before_no:
                        MposDeviceForm.this.swipeCompany.setVisibility(View.GONE);
                        break;
                    case R.id.rg_swipe_used_before_yes:
                        MposDeviceForm.this.swipeCompany.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        this.swipeTraining.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Answering No hides only the language spinner. onSubmit then sends empty
                // trainingLanguage and otherLanguage regardless of what they hold.
                switch (checkedId) {
                    case R.id.rg_swipe_training_no:
                        MposDeviceForm.this.swipeTrainingLang.setVisibility(View.GONE);
                        break;
                    case R.id.rg_swipe_training_yes:
                        MposDeviceForm.this.swipeTrainingLang.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        this.swipeTrainingLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 3 is "Other"
                if(position == 3)
                {
                    MposDeviceForm.this.swipeTrainingLangOther.setVisibility(View.VISIBLE);
                } else {
                    MposDeviceForm.this.swipeTrainingLangOther.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.natureOfBusiness.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matches by text rather than position. "Other" is the last entry of
                // natureBusinessArray.
                if(MposDeviceForm.this.natureOfBusiness.getSelectedItem().toString().equals("Other"))
                {
                    MposDeviceForm.this.natureBusinessOther.setVisibility(View.VISIBLE);
                }else{
                    MposDeviceForm.this.natureBusinessOther.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    //endregion

    //region private methods

    private void setupActionBar() {
        //ActionBar setup
        setSupportActionBar(toolbar);
        // Non-null here because the toolbar was just installed as the support action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void setupView() {

        // With no active session, the basket spinner gets no adapter and the user is logged out
        // through the failure dialog.
        if (profileService.isSessionActive()) {

            // Name of the session's active basket, used below to preselect it.
            String activeBasketName = this.profileService.getActiveBasket().name;

            List<Basket> baskets = vendorDataService.getAllBaskets();
            List<String> basketsListView = new ArrayList<>();

            for (int i=0; i<baskets.size();i++){
                LogUtil.d(TAG, "Basket is: " + baskets.get(i).name);

                // Duplicate names are dropped and the first-seen order is kept. For example,
                // baskets named A, B, A give the list [A, B].
                if (!basketsListView.contains(baskets.get(i).name))
                    basketsListView.add(baskets.get(i).name);
            }
            // Stays 0, the first basket, when the active basket's name is not in the list.
            int activePosition = 0;

            for(int i=0; i<basketsListView.size(); i++)
            {
                if(basketsListView.get(i).equals(activeBasketName))
                    activePosition = i;
            }

            // fill up dropdowns
            ArrayAdapter<String> basketDataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, basketsListView);
            basketDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            this.basketName.setAdapter(basketDataAdapter);
            this.basketName.setSelection(activePosition);

            // With zero or one basket there is nothing to choose, so the spinner is locked.
            if(basketsListView.size()< 2)
            {
                this.basketName.setEnabled(false);
            }

        } else {
            LogUtil.d(TAG, "Session expired.");
            // Shows the session-expired message and logs out through ProfileService.
            CommonUtil.showFailureDialogAndLogout(null, this, profileService, true, getResources().getString(R.string.label_session_expired));
        }
    }


    private void setSpinnersOnClickListeners() {
        this.basketName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reloads the products by the selected basket's name on every basket selection,
                // including the first one after layout.
                List<ProductTwo> productNames = vendorDataService.getProductsInBasket(MposDeviceForm.this.basketName.getSelectedItem().toString());
                List<String> productNameListView = new ArrayList<>();

                for(ProductTwo p : productNames){
                    LogUtil.d(TAG, "Found product " + p.name + " for basket " + MposDeviceForm.this.basketName.getSelectedItem().toString());

                    productNameListView.add(p.name);
                }

                //region setup dropdown
                Collections.sort(productNameListView);

                // Names are sorted alphabetically first. Replacing the adapter resets the
                // selection to the first product, and an empty list leaves no selection.
                ArrayAdapter<String> productNamesAdapterFlexi = new ArrayAdapter<>(MposDeviceForm.this, R.layout.simple_spinner_item, productNameListView);
                MposDeviceForm.this.productNameSpinnerFlexi.setAdapter(productNamesAdapterFlexi);

                // Re-enabled explicitly because an earlier basket with fewer than two products may
                // have disabled it.
                if(productNameListView.size() < 2)
                {
                    MposDeviceForm.this.productNameSpinnerFlexi.setEnabled(false);
                }else {
                    MposDeviceForm.this.productNameSpinnerFlexi.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.default_user_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Forces the "more" item visible, whatever the menu resource sets.
        menu.findItem(R.id.menu_more).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for every item handled here. Unknown items take the superclass's answer instead.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.menu_change_password:
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_logout:
                profileService.logout();
                // Finishes this screen and opens login. On API levels above 10 the flags clear the
                // whole task; older versions fall back to CLEAR_TOP.
                finish();
                intent = new Intent(this, LoginActivity.class);
                intent.setFlags(
                        CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                : Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menu_contact_us:
                intent = new Intent(this, OffersActivity.class);
                // OffersActivity is given a page link and a title to display as contact
                // information.
                intent.putExtra("link", "http://app.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
                intent.putExtra("title", getString(R.string.label_contact_us));
                startActivity(intent);
                break;
            case R.id.menu_more:
                // A basket without products leaves nothing selected to hand over.
                if (this.productNameSpinnerFlexi.getSelectedItem() == null) {
                    break;
                }
                // Hands the chosen basket, product and vendorId to the next screen.
                intent = new Intent(this, MposMoreActivity.class);
                intent.putExtra("basketName", this.basketName.getSelectedItem().toString());
                intent.putExtra("productName", this.productNameSpinnerFlexi.getSelectedItem().toString());
                intent.putExtra("vendorId", this.vendorId);
                startActivity(intent);
                break;
            default:
                LogUtil.d(TAG, "What? " + item.getTitle());
                // Unhandled items, such as the home button, go to the default handling.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    public void onSubmit(View view) {

        // The && short-circuits: with no product selected, validate never runs, so no error is
        // shown and nothing is sent.
        if (this.productNameSpinnerFlexi.getSelectedItem() != null && validate()){
            // An indeterminate dialog that the user cannot cancel. It stays up until the request
            // listener or an error path dismisses it.
            progressDialog = ProgressDialog.show(MposDeviceForm.this, getString(R.string.label_getting_info), getString(R.string.label_please_wait), true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    progressDialog.dismiss();
                }
            });

            // Re-reads the basket's products to find the chosen product by name. If several share
            // the name the last one wins; if none match, p stays an empty ProductTwo.
            List<ProductTwo> products = this.vendorDataService.getProductsInBasket(this.basketName.getSelectedItem().toString());
            ProductTwo p = new ProductTwo();

            for(ProductTwo product : products)
            {
                if(product.name.equals(this.productNameSpinnerFlexi.getSelectedItem().toString()))
                    p = product;
            }

            String isSwiped, needTraining, type;
            int android;

            // Only the "yes" button gives "Yes". "No" or no choice at all gives "No".
            if(swipeUsed.getCheckedRadioButtonId() == R.id.rg_swipe_used_before_yes) {
                isSwiped = "Yes";
            }else{
                isSwiped = "No";
            }

            if(swipeTraining.getCheckedRadioButtonId() == R.id.rg_swipe_training_yes)
            {
                needTraining = "Yes";
            }else{
                needTraining = "No";
            }

            if(userType.getCheckedRadioButtonId() == R.id.rg_retailer)
            {
               type = "1";
            }else{
                type = "2";
            }

            // Sends 1 when the device box is checked and 2 otherwise.
            if(this.deviceCheck.isChecked()){
                android = 1;
            }else{
                android = 2;
            }

            JSONObject request = new JSONObject();
            JSONObject para = new JSONObject();
            try {
                // Free-text fields are trimmed before they are sent.
                para.put("address", this.address.getText().toString().trim());
                para.put("androidPhone", android);
                // The basket id comes from ProfileService by name, while the basket list itself
                // came from VendorDataService.
                Basket basket = this.profileService.getBasketByName(this.basketName.getSelectedItem().toString());
                para.put("basketID", basket.id);
                para.put("cbid", p.CBID);
                para.put("customerID", this.profileService.getUserId());
                para.put("deviceId", this.deviceInfoProvider.deviceId());
                para.put("emailAddress", this.email.getText().toString().trim());
                para.put("expectedBusiness", this.swipeBusiness.getSelectedItem().toString());
                para.put("isRetailer", type);
                // A fixed value for every request from this form.
                para.put("medium", 11);
                para.put("merchantId", "");
                para.put("mobileNo", this.profileService.getUserMobile());

                String natureBusiness_ = "";
                // With "Other" chosen, the typed text replaces the label. Otherwise the spinner
                // label itself is sent.
                if(this.natureOfBusiness.getSelectedItem().toString().equals("Other"))
                {
                    natureBusiness_ = this.natureBusinessOther.getText().toString().trim();
                }else{
                    natureBusiness_ = this.natureOfBusiness.getSelectedItem().toString();
                }
                para.put("natureOfBusiness", natureBusiness_);
                para.put("needTraining", needTraining);

                // needTraining holds one of the two literals assigned above, so this branch runs
                // when the training "yes" button is checked. Both language keys are always
                // present; otherLanguage is non-empty only for position 3.
                if(needTraining == "Yes")
                {
                    para.put("trainingLanguage", this.swipeTrainingLang.getSelectedItem().toString());
                        if(this.swipeTrainingLang.getSelectedItemPosition() == 3){
                            para.put("otherLanguage", this.swipeTrainingLangOther.getText().toString().trim());
                        }else{
                            para.put("otherLanguage", "");
                        }
                }else{
                    para.put("trainingLanguage", "");
                    para.put("otherLanguage", "");
                }

                para.put("usedMposBefore", isSwiped);
                // Like the training keys, otherMposName is always present but holds text only when
                // "used before" is "yes".
                if(isSwiped == "Yes")
                {
                    para.put("otherMposName", this.swipeCompany.getText().toString().trim());
                }else{
                    para.put("otherMposName", "");
                }

                para.put("productID", p.id);
                para.put("sessionKey", this.profileService.getSessionKey());
                para.put("turnoverAnnual", this.annualTurnover.getSelectedItem().toString());
                para.put("vendorID", this.vendorId);
                para.put("vintageInPresentBusiness", this.yearsBusiness.getSelectedItem().toString());

                // The server receives every field nested under a single "request" key.
                request.put("request", para);
            }catch(Exception e){
                LogUtil.d(TAG, "Could not build the request: " + e);
                progressDialog.dismiss();
                Toast.makeText(MposDeviceForm.this, "Unable to submit the form", Toast.LENGTH_LONG).show();
                return;
            }

            // RequestFactory supplies the request description for this form's endpoint, given the
            // JSON body.
            RequestInfo requestInfo = RequestFactory.mposDeviceRequest(request.toString());
            DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(
                    requestInfo,
                    new MposDeviceRequestListener(this, progressDialog,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CommonUtil.showFailureDialog(progressDialog, MposDeviceForm.this, profileService, true, getString(R.string.error_failed_to_verify));
                                }
                            }));
            // Volley sends the request off the main thread and delivers the listener callbacks
            // later, so onSubmit returns at once.
            DradaTroApp.volleyQueue.add(requestVolley);
        }
    }

    /**
     * A non-static inner class so its callbacks can call finish() and reach profileService.
     */
    private class MposDeviceRequestListener extends BaseRequestListener {

        public MposDeviceRequestListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            // Shows the server's message under a success title. Pressing OK finishes the form,
            // returning to the previous screen.
            CommonUtil.showInternalDialog(progressDialog, MposDeviceForm.this, response.message, R.string.label_success, android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                 finish();
                }
            });
        }

        @Override
        public void onServerFailure(ParsedError error) {
            // A server failure shows the fatal error dialog, which also ends the activity.
            CommonUtil.showFailureDialogActivityKill(progressDialog, MposDeviceForm.this, profileService, false, true, getString(R.string.fatal_server_error));
        }

        @Override
        public Type responseType() {
            // The anonymous TypeToken subclass captures DataResponse as the type the response is
            // parsed into.
            return new TypeToken<DataResponse>() {}.getType();
        }
    }

    // region form validators

    private boolean validate() {
        // Checks run in a fixed order and stop at the first failure: email, address, nature of
        // business, its "Other" text, years, turnover, swipe business, provider name, training
        // language, and finally the device box.
        boolean valid = true;
        // An empty email and a malformed email both get the same error on the email field.
        if (NullChecker.isEmpty(this.email.getText().toString().trim()) || ! CommonUtil.isValidEmail(this.email.getText().toString().trim())) {
            valid = setErrorAndFocus(this.email, getString(R.string.error_invalid_email), valid);
        }
        else if (NullChecker.isEmpty(this.address.getText().toString().trim())) {
            valid = setErrorAndFocus(this.address, getString(R.string.error_invalid_address), valid);
        }
        else if(this.natureOfBusiness.getSelectedItemPosition() == 0) {
        Toast.makeText(MposDeviceForm.this, "Select nature of business", Toast.LENGTH_LONG).show();
        valid = false;
    }
    else if(this.natureOfBusiness.getSelectedItem().toString().equals("Other") && NullChecker.isEmpty(this.natureBusinessOther.getText().toString().trim())){
        valid = setErrorAndFocus(this.natureBusinessOther, getString(R.string.error_invalid_business), valid);
    }
    else if(this.yearsBusiness.getSelectedItemPosition() == 0){
        Toast.makeText(MposDeviceForm.this, "Select years in business", Toast.LENGTH_LONG).show();
        valid = false;
    }
    else if(this.annualTurnover.getSelectedItemPosition() == 0){
        Toast.makeText(MposDeviceForm.this, "Select annual turnover", Toast.LENGTH_LONG).show();
        valid = false;
    }
    else if(this.swipeBusiness.getSelectedItemPosition() == 0){
        Toast.makeText(MposDeviceForm.this, "Select swipe business per month", Toast.LENGTH_LONG).show();
        valid = false;
    }
    else if(this.swipeUsed.getCheckedRadioButtonId() == R.id.rg_swipe_used_before_yes && NullChecker.isEmpty(this.swipeCompany.getText().toString())){
        valid = setErrorAndFocus(this.swipeCompany, getString(R.string.error_invalid_company), valid);
    }
    else
    {
        // These training checks return straight away, so a language error shows without the
        // device-box message.
        if(this.swipeTraining.getCheckedRadioButtonId() == R.id.rg_swipe_training_yes)
        {
            if(this.swipeTrainingLang.getSelectedItemPosition() == 0){
                Toast.makeText(MposDeviceForm.this, "Select swipe device training language", Toast.LENGTH_LONG).show();
                valid = false;
                return valid;
            }else if(this.swipeTrainingLang.getSelectedItemPosition() == 3 && NullChecker.isEmpty(this.swipeTrainingLangOther.getText().toString())){
                valid = setErrorAndFocus(this.swipeTrainingLangOther, getString(R.string.error_invalid_language), valid);
                return valid;
            }
        }
        // Reached only when every earlier check has passed.
        if(!this.deviceCheck.isChecked()){
            Toast.makeText(MposDeviceForm.this, "Please confirm if you have a android device", Toast.LENGTH_LONG).show();
            valid = false;
        }
    }


        return  valid;
    }

    /**
     * Puts the error on the field and moves focus there only if nothing had failed before. It
     * always returns false, so callers can write valid = setErrorAndFocus(...). Inside validate's
     * else-if chain valid is still true at each call, so focus always moves.
     */
    private boolean setErrorAndFocus(EditText editText, String error, boolean valid) {
        editText.setError(error);
        if (valid) {
            editText.requestFocus();
        }
        return false;
    }
    //endregion
}
