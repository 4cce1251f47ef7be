/*
 * Drives a card-reader payment screen for an MposContract view. It loads a vendor's products from
 * the backend, fetches the customer's reader credentials, logs into AcceptSDK, then discovers and
 * configures a paired reader and runs a sale or a cashback payment. Control passes through Volley
 * listeners and SDK callbacks. Most SDK results go through AsyncTasks whose onPostExecute updates
 * the view on the UI thread. Fields carry state between these steps: credentials, the selected
 * Device, the PaymentFlowController, the backend transaction id and type, location, amount and
 * accumulated error text. A payment needs a controller and a selected device, so callSpireApis and
 * device selection must come before onPayClick.
 */
package in.co.dradatro.app.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Patterns;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Provides;

import de.evlabex.accept.extension.refactor.AcceptThyronPaymentFlowController;
import de.evlabex.accept.extension.refactor.FirmwareVersionCheckAsyncTask;
import de.evlabex.accept.extension.thyron.ThyronController;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.OnRequestFinishedListener;
import de.evlabex.accept.sdk.UninitializedSDK;
import de.evlabex.accept.sdk.backend.AcceptBackendService;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.cnp.observer.AdapterEvent;
import de.evlabex.accept.sdk.cnp.observer.CNPListener;
import de.evlabex.accept.sdk.cnp.observer.ProcessResult;
import de.evlabex.accept.sdk.cnp.observer.ProcessState;
import de.evlabex.accept.sdk.cnp.observer.TerminalEvent;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.CashBackItem;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.PaymentItem;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.CustomerMposDetailsRequest;
import in.co.dradatro.app.models.CustomerProductsApi;
import in.co.dradatro.app.models.MainRequest;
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
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.DisplayHelper;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the view's presenter contract and the SDK's PaymentFlowDelegate. The same
 * instance therefore receives UI actions and payment callbacks, since startPaymentFlow passes this
 * as the delegate.
 */
public class MposActivityPresenter implements MposContract.Presenter, PaymentFlowController.PaymentFlowDelegate {

    private static final String TAG = MposActivityPresenter.class.getSimpleName();
    /**
     * Every listener, task and SDK callback in this class reports its result through this view.
     */
    private MposContract.View view;
    /**
     * Set by createController and used for discovery, configuration, payment and cancel.
     * handlePaymentInterrupted clears it, and callSpireApis must run again before those calls.
     */
    private PaymentFlowController paymentFlowController;
    /**
     * The reader chosen by CustomAsyncTask or selectDevice. checkSpireDeviceConnection treats a
     * null device, or a null displayName, as not connected. beforePayment and
     * callUpdateSpireTransactionApi read its displayName directly.
     */
    private Device currentDevice;
    /**
     * Filled from the customer details response. email and password are the credentials that
     * callSpireAuthenticateApi passes to AcceptSDK.login. updateMessage holds the last update
     * notice shown.
     */
    private String serial, email, password, updateMessage;
    /**
     * The latest configuration download task; that task's doInBackground checks the cancel flag
     * through this field.
     */
    private DownloadTerminalConfigurations downloadTerminalConfigurations;
    /**
     * Off means a card sale. onPayClick resets it to off and setCashBackType sets another mode
     * after onCashClick. beforePayment, startPaymentFlow and the update request all branch on it.
     */
    private AcceptSDK.CashBack cashBack = AcceptSDK.CashBack.off;
    /**
     * Error text gathered across onPaymentFlowError calls. Both fields are cleared only when a
     * reply to the update request reaches UpdateBijliPayTransactionListener.
     */
    private String dbMessage = "", sdkErrorMessage = "";
    /**
     * The type is "sale" or "cash", set by the click handlers. The id comes from the initiate
     * response; it is embedded in the payment item description and sent back in the update
     * request.
     */
    private String eprsTransactionType, eprsTransactionId;
    /**
     * Kept as strings so they can go into the requests unchanged. beforePayment overwrites them
     * from the stored location, and they must parse as doubles there.
     */
    private String lat = "0", lng = "0";
    /**
     * Parsed from the amount string in beforePayment; it is the amount of the single payment item
     * or of the cashback item.
     */
    private BigDecimal currentAmount;
    private PaymentControllerStatus paymentControllerStatus = PaymentControllerStatus.NOT_INITIATED;
    /**
     * Reassigned every time initAndSetCNPListener runs, from the SDK's CNP controller.
     */
    private ThyronController thyronController;

    /**
     * Tracks the controller as this class sees it. It starts as NOT_INITIATED, becomes INITIATED
     * after a card startPaymentFlow returns, and becomes CANCELLED after UpdatePaymentAsyncTask
     * reports an outcome. The cashback path never sets INITIATED.
     */
    public enum PaymentControllerStatus {
        INITIATED, NOT_INITIATED, CANCELLED
    }

    /**
     * Registers itself with the view so the view can call back. Nothing else is set up, so the
     * controller and the device stay null until the flow creates them.
     */
    public MposActivityPresenter(MposContract.View view) {
        this.view = view;
        view.setPresenter(this);
    }

    /**
     * Wraps a CustomerProductsApi in MainRequest, serializes it with Gson and queues it on the
     * app-wide Volley queue. The literal "1" goes into the request as it is.
     * CallCustomerProductsListener closes the loading dialog opened here.
     */
    @Override
    public void callCustomerProductsApi(int vendorId, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService) {
        view.showDialog(R.string.label_getting_info, R.string.label_please_wait);
        CustomerProductsApi customerProductsApi = new CustomerProductsApi(vendorId, "1", deviceInfoProvider.deviceId(), profileService.getSessionKey());
        MainRequest<CustomerProductsApi> mainRequest = new MainRequest<CustomerProductsApi>(customerProductsApi);
        Gson gson = new Gson();
        String request = gson.toJson(mainRequest);
        RequestInfo requestInfo = RequestFactory.customerProducts(request.toString());
        // The parent activity and progress dialog are passed as null because the view shows and
        // hides the dialogs itself.
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo, new CallCustomerProductsListener(null, null, vendorId, vendorDataService, profileService));
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * Handles the product list reply. On success it stores each product in the vendor data service
     * and in its basket, then has the view rebuild its spinner. The failure paths close the dialog
     * and show a message.
     */
    private class CallCustomerProductsListener extends BaseRequestListener {
        private int vendorId;
        private VendorDataService vendorDataService;
        private ProfileService profileService;

        public CallCustomerProductsListener(Activity parent, ProgressDialog progressDialog, int vendorId, VendorDataService vendorDataService, ProfileService profileService) {
            super(parent, progressDialog);
            this.vendorId = vendorId;
            this.vendorDataService = vendorDataService;
            this.profileService = profileService;
        }

        @Override
        public void onResponse(DataResponse response) {
            view.disableDialog();
            // The status comparison ignores case, so "SUCCESS" also passes. A null response takes
            // the else branch with a null message.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                List<ProductTwo> products = response.products;
                // The first product's notification is shown if it has one.
                ProductTwo core = products.isEmpty() ? null : products.get(0);
                if (NullChecker.isNotNull(core) && NullChecker.isNotEmpty(core.notification)) {
                    view.showNotificationDialog(core.notification);
                }
                // The vendor is looked up once and reused for every product.
                VendorTwo vendor = vendorDataService.getVendorById(vendorId);
                // Each product goes into the active basket, and also into its own basket through a
                // Basket built from the product's basketName and basketId. No duplicate check is
                // made here.
                for (ProductTwo productTwo : products) {
                    vendorDataService.addProduct(productTwo, profileService.getActiveBasket(), vendor);
                    Basket b = new Basket();
                    b.name = productTwo.basketName;
                    b.id = productTwo.basketId;
                    b.id = productTwo.basketId;
                    vendorDataService.addProductToBasket(b, productTwo);
                }
                // Called only after every product has been stored, so the spinner is built from
                // the full list.
                view.displaySpinnerItems();
            } else {
                view.showFailureDialog(false, true, NullChecker.isNotNull(response) ? response.message : null);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            view.disableDialog();
            view.showFailureDialog(false, true, error.getMessage());
        }

        @Override
        public void onNetworkFailure(ParsedError error) {
            super.onNetworkFailure(error);
            view.disableDialog();
            // The message comes from the static ParsedError.dataResponse, not from the error
            // argument.
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            super.onAuthFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            view.showServerFailureDialog();
        }

        @Override
        public Type responseType() {
            // Tells the base listener to parse the body as DataResponse. The anonymous TypeToken
            // subclass keeps the generic type available at runtime for Gson.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /**
     * Looks up the named product in the basket, builds a CustomerMposDetailsRequest from it and
     * the profile, and queues it. GetCustomerMposDetailsListener then carries on with SDK setup,
     * login and discovery.
     */
    @Provides
    @Override
    public void callGetCustomerMposDetails(String basket, String productName, int vendorId, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService) {
        view.showDialog(R.string.label_loading, R.string.label_please_wait);
        // The last product whose name equals productName wins. With no match, p stays a new
        // ProductTwo and its id, CBID and category go out as that object's defaults. Each product
        // name must be non-null for equals.
        List<ProductTwo> products = vendorDataService.getProductsInBasket(basket);
        ProductTwo p = new ProductTwo();
        for (ProductTwo product : products) {
            if (product.name.equals(productName)) {
                p = product;
            }
        }
        // getBasketByName must return a basket for this name, because its id is read directly.
        CustomerMposDetailsRequest customerMposDetailsRequest = new CustomerMposDetailsRequest(vendorId, p.id, profileService.getBasketByName(basket).id, profileService.getUserId(),
                p.CBID, p.productCategoryId, profileService.getUserMobile(), deviceInfoProvider.deviceId(), profileService.getSessionKey());
        MainRequest<CustomerMposDetailsRequest> mainRequest = new MainRequest<CustomerMposDetailsRequest>(customerMposDetailsRequest);
        Gson gson = new Gson();
        String request = gson.toJson(mainRequest);
        RequestInfo requestInfo = RequestFactory.getCustomerMposDetails(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo, new GetCustomerMposDetailsListener(null, null));
        DradaTroApp.volleyQueue.add(requestVolley);

    }

    /**
     * Reads the customer's reader setup from the reply. Depending on that setup it opens the form,
     * starts SDK setup, login and discovery, or reports a configuration error.
     */
    private class GetCustomerMposDetailsListener extends BaseRequestListener {
        public GetCustomerMposDetailsListener(Activity parent, ProgressDialog progressDialog) {
            super(parent, progressDialog);
        }


        @Override
        public void onResponse(DataResponse response) {
            view.disableDialog();
            // Only a Success reply continues. A null or failed reply just leaves the dialog
            // closed, with no message.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                // A missing device serial sends the user to the view's MPOS form activity instead
                // of the transaction view.
                if (NullChecker.isEmpty(response.deviceSerial)) {
                    view.startMposFormActivity();
                } else if (!NullChecker.isEmpty(response.email) && !NullChecker.isEmpty(response.mposPassword)) {
                    serial = response.deviceSerial;
                    email = response.email;
                    password = response.mposPassword;
                    view.showMposTransactionView();
                    // Device init, extension loading and default settings run in that order, and
                    // only when isInitialized reports false.
                    if (!AcceptSDK.isInitialized()) {
                        LogUtil.e(TAG, "Spire SDK is not initialised");
                        LogUtil.e(TAG, "Spire SDK initializing");
                        ((DradaTroApp) DradaTroApp.applicationContext).initSpireDevice();
                        ((DradaTroApp) DradaTroApp.applicationContext).loadSpireExtensions();
                        ((DradaTroApp) DradaTroApp.applicationContext).loadSpireDefaultSettings();
                    } else {
                        LogUtil.e(TAG, "Spire SDK is  initialised");
                    }
                    LogUtil.e(TAG, "Spire SDK Login: check authenticate");
                    // If the app's session refresh fails, login starts asynchronously and
                    // callSpireApis runs after a fixed one-second delay, without waiting for the
                    // login result. With a valid session, discovery starts at once.
                    if (!(((DradaTroApp) DradaTroApp.applicationContext).spireSessionRefresh())) {
                        LogUtil.e(TAG, "Spire SDK Login: user is not logged in");
                        try {
                            callSpireAuthenticateApi(true);
                        } catch (UninitializedSDK uninitializedSDK) {
                            showAuthErrorMessage();
                            return;
                        }
                        // A Handler created with no arguments binds to the looper of the thread
                        // running this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callSpireApis(false);
                            }
                        }, 1000L);
                    } else {
                        LogUtil.e(TAG, "Spire SDK Login: user is logged in");
                        callSpireApis(false);
                    }
                } else {
                    view.showFailureDialog(false, true, "Incorrect Configuration! Please call EPRS support.");
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            view.disableDialog();
            view.showFailureDialog(false, true, error.getMessage());
        }

        @Override
        public void onNetworkFailure(ParsedError error) {
            super.onNetworkFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            super.onAuthFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            view.showServerFailureDialog();
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /**
     * Shows a loading dialog, then either reports the app's configuration error or creates a fresh
     * controller and starts discovery. The firmware flag is carried through discovery and decides
     * between a configuration update and a firmware update.
     */
    @Override
    public void callSpireApis(boolean firmware) {
        view.showDialog(R.string.label_loading_conf, R.string.label_please_wait);
        // checkSpireConfiguration is true only while the app's error message is empty.
        if (!checkSpireConfiguration()) {
            view.showFailureDialog(false, true, ((DradaTroApp) DradaTroApp.applicationContext).getErrorMessage());
            view.disableDialog();
        } else {
            // A new controller replaces any earlier one on every call, so discovery, configuration
            // and payment all use this one afterwards.
            createController();
            discoverDevices(firmware);
        }
    }

    @Override
    public void createController() {
        // Replaces the controller unconditionally; the previous one is not cancelled here.
        paymentFlowController = createNewController();
    }

    /**
     * Starting point for discovery; the results come back through the delegate from
     * getDiscoverDelegate.
     */
    public void discoverDevices(boolean firmware) {
        proceedToDevicesDiscovery(firmware);
    }

    /**
     * A card sale. After validate passes, the type becomes "sale" and cashback is forced off
     * before the backend is asked for a transaction id. Invalid input stops here, and validate has
     * already marked the failing fields.
     */
    @Override
    public void onPayClick(String amount, String mobile, String name, String email, int vendorId, String basket, String productName, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService) {
        if (validate(amount, mobile, name, email)) {
            eprsTransactionType = "sale";
            cashBack = AcceptSDK.CashBack.off;
            initMposTransactionApi(amount, mobile, name, email, vendorId, basket, productName, profileService, deviceInfoProvider, vendorDataService);
        }
    }

    /**
     * Requires a selected reader. Without one, only a toast is shown and no backend transaction is
     * created. The current eprsTransactionType field is sent, so onPayClick or onCashClick must
     * have set it.
     */
    @Override
    public void initMposTransactionApi(String amount, String mobile, String name, String email, int vendorId, String basket, String productName, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService) {
        if (checkSpireDeviceConnection()) {
            callInitiateMposTransactionApi(amount, mobile, name, email, vendorId, basket, productName, profileService, deviceInfoProvider, vendorDataService, eprsTransactionType);
        } else {
            view.showToast("Please check bluetooth pairing and click update button");
        }
    }

    /**
     * Validates like onPayClick but starts no payment. It only records the "cash" type and asks
     * the view to pick a cashback mode, which arrives through setCashBackType.
     */
    @Override
    public void onCashClick(String amount, String mobile, String name, String email, int vendorId, String basket, String productName, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService) {
        if (validate(amount, mobile, name, email)) {
            eprsTransactionType = "cash";
            view.showCashTypeSelect();
        }
    }

    /**
     * Receives the backend transaction id and, on success, starts the card payment with the amount
     * the listener was built with.
     */
    private class InitiateMposTransactionListener extends BaseRequestListener {
        private String amount;

        public InitiateMposTransactionListener(Activity parent, ProgressDialog progressDialog, String amount) {
            super(parent, progressDialog);
            this.amount = amount;
        }

        @Override
        public void onResponse(DataResponse response) {
            view.disableDialog();
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                LogUtil.d(TAG, "EPRS transaction id: " + response.bajajTransactionId);
                // Stored before the payment starts, so that beforePayment can write it into the
                // item or cashback description.
                eprsTransactionId = response.bajajTransactionId;
                LogUtil.d(TAG, "controller mode" + String.valueOf(paymentControllerStatus));
                callSpirePaymentApi(amount);
            } else {
                view.showFailureDialog(false, true, NullChecker.isNotNull(response) ? response.message : null);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            view.disableDialog();
            view.showFailureDialog(false, true, error.getMessage());
        }

        @Override
        public void onNetworkFailure(ParsedError error) {
            super.onNetworkFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            super.onAuthFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            view.showServerFailureDialog();
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /**
     * Builds the initiate request by hand with JSONObject rather than Gson. The identity keys
     * match those of the update request, but the amount is sent here as the original string, while
     * the update request sends it as a double.
     */
    private void callInitiateMposTransactionApi(String amount, String mobile, String name, String email, int vendorId, String basket, String productName, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService, String eprsTransactionType) {
        view.showDialog(R.string.label_getting_info, R.string.label_please_wait);
        List<ProductTwo> products = vendorDataService.getProductsInBasket(basket);
        ProductTwo p = new ProductTwo();
        // The same last-match product lookup as in callGetCustomerMposDetails.
        for (ProductTwo product : products) {
            if (product.name.equals(productName)) {
                p = product;
            }
        }
        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();

        try {
            para.put("vendorID", vendorId);
            para.put("basketID", profileService.getBasketByName(basket).id);
            para.put("customerID", profileService.getUserId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("cbid", p.CBID);
            para.put("productID", p.id);
            para.put("mobileNo", profileService.getUserMobile());
            para.put("categoryType", p.productCategoryId);
            para.put("subscriberName", name);
            para.put("subscriberMobile", mobile);
            para.put("subscriberEmailID", email);
            para.put("transactionAmount", amount);
            para.put("eprsTransactionType", eprsTransactionType);
            // These hold whatever the last beforePayment stored, or "0" before the first payment,
            // because the location is read only when a payment starts.
            para.put("eprsLatitude", lat);
            para.put("eprsLongitude", lng);
            // All fields go under a single "request" key.
            request.put("request", para);
        } catch (JSONException e) {
        }
        RequestInfo requestInfo = RequestFactory.initiateMposTransaction(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo, new InitiateMposTransactionListener(null, null, amount));
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * beforePayment must run first. It starts the SDK payment and sets the currency, location and
     * items, and proceedToPayment reads the total back through getPaymentTotalAmount.
     */
    private void callSpirePaymentApi(String amount) {
        view.showDialog(R.string.label_initiating_transaction, R.string.label_please_wait);
        this.beforePayment(amount);
        proceedToPayment(currentDevice);
    }

    /**
     * Converts the SDK total to minor units. Example: 125.50 in INR, which has 2 default fraction
     * digits, scales to 12550.0 and longValue gives 12550. longValue drops any further digits, so
     * 10.005 becomes 1000.
     */
    private void proceedToPayment(Device device) {
        // Cleared before each attempt so the signature view starts empty for this payment.
        view.clearSignatureView();
        BigDecimal totalAmount = AcceptSDK.getPaymentTotalAmount();
        int decimalExponent = getAmountCurrency().getDefaultFractionDigits();
        long amount = totalAmount.scaleByPowerOfTen(decimalExponent).longValue();
        try {
            startPaymentFlow(device, amount);
        } catch (IllegalStateException ise) {
            view.disableDialog();
            view.disableCardDialog();
            ise.printStackTrace();
            LogUtil.d(TAG, "startPaymentFlow Error: " + ise.getMessage());
            view.showFailedTransactionWithClickHandle(R.string.label_failed, dbMessage, 590, null, ise.getMessage(), sdkErrorMessage);

        }
    }

    /**
     * Chooses between the cashback flow and the card flow. In both, this presenter is the delegate
     * that receives updates, errors and the result.
     */
    private void startPaymentFlow(Device device, long totalAmount) throws IllegalStateException {
        // Cashback needs the concrete AcceptThyronPaymentFlowController. Its amount comes from the
        // cashback item set in beforePayment, not from totalAmount. Only the card branch marks the
        // controller INITIATED.
        if (cashBack != AcceptSDK.CashBack.off) {
            LogUtil.d(TAG, "Payment: cashback from " + (cashBack.toString()) + " started");
            ((AcceptThyronPaymentFlowController) paymentFlowController).startCashBackPaymentFlow(device, cashBack, this);
        } else {
            LogUtil.d(TAG, "Payment: card payment started cashback is " + (cashBack.toString()));
            paymentFlowController.startPaymentFlow(device, totalAmount, getAmountCurrency(), this);
            paymentControllerStatus = PaymentControllerStatus.INITIATED;
            LogUtil.d(TAG, "controller mode" + paymentControllerStatus);
        }

    }

    /**
     * Returns currency that are use in transaction.
     *
     * @return {@link Currency}
     */
    private Currency getAmountCurrency() {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, so the
        // SDK's currency must be an ISO 4217 code. beforePayment sets INR.
        return Currency.getInstance(AcceptSDK.getCurrency());
    }

    /**
     * Prepares the SDK's pending payment in a fixed order: start the payment, set the currency,
     * set the location, reset the items for a sale, add the single item or the cashback item, then
     * install the CNP listener. currentDevice must be non-null, because the log line reads its
     * displayName.
     */
    private void beforePayment(String amount) {
        String id = AcceptSDK.startPayment();
        LogUtil.d(TAG, "Payment: Spire payment started with init id " + id);
        AcceptSDK.setCurrency("INR");
        // Mode 0 is Context.MODE_PRIVATE; the key holds the last saved user location.
        String storedLocation = DradaTroApp.applicationContext.getSharedPreferences("lastknownlocation", 0).getString("key_user_location", "");
        LogUtil.d(TAG, "Last stored location " + storedLocation);
        try {
            // The stored location is read as "<lat>-<lng>" split on a "-" that follows a digit, so
            // signs as in "-33.87-151.21" or "1.0E-4-77.59" stay with their numbers. Without both
            // parts, lat and lng keep their previous values, which are "0" on first use.
            String[] locationParts = storedLocation.split("(?<=\\d)-");
            if (locationParts.length > 1) {
                lat = locationParts[0];
                lng = locationParts[1];
            }
        } catch (NullPointerException e) {
            LogUtil.d(TAG, "Payment: Location is null");
        }
        Location location = new Location("");
        // Both parts must parse as doubles, or NumberFormatException escapes beforePayment before
        // any item is added.
        location.setLatitude(Double.parseDouble(lat));
        location.setLongitude(Double.parseDouble(lng));

        AcceptSDK.setPaymentLocation(location);
        // For a sale, items left from an earlier payment are cleared so that only this
        // transaction's item is charged. Cashback keeps the item list and sets a cashback item
        // instead.
        if (cashBack == AcceptSDK.CashBack.off) {
            if (!AcceptSDK.getPaymentItems().isEmpty()) {
                AcceptSDK.clearPaymentItems();
            }
        }
        LogUtil.d(TAG, "amount is " + amount);
        // new BigDecimal(String) keeps the exact decimal text, so "125.50" stays 125.50 with scale
        // 2. A non-numeric string would throw here; validate rejects such input earlier.
        currentAmount = new BigDecimal(amount);
        LogUtil.d(TAG, "amount in Big Decimal is " + currentAmount);
        LogUtil.d(TAG, "Payment: values of start payment " + currentDevice.displayName + " " + location.getLatitude() + " " + location.getLongitude() + " " + getAmountCurrency() + " " + getCurrentAmount());
        if (cashBack == AcceptSDK.CashBack.off) {
            // A single item carries the whole amount with a zero tax value. Its description embeds
            // the backend transaction id so that the SDK record can be matched to it.
            Float tax = 0F;
            AcceptSDK.addPaymentItem(new PaymentItem(1, "EPRS CardSwipe TransactionId: " + eprsTransactionId, getCurrentAmount(), tax.floatValue()));
        } else {
            AcceptSDK.setCashBackItem(new CashBackItem("EPRS CashBack TransactionId: " + eprsTransactionId, getCurrentAmount()));
        }
        // A fresh logging CNP listener is installed before every payment;
        // callSpireConnectAndConfigure does the same before configuration.
        initAndSetCNPListener();
    }

    /**
     * Casts the SDK's CNP controller to ThyronController, which fails with ClassCastException if
     * another controller type is loaded. The listener it registers only logs adapter, connection,
     * process and terminal events and touches no state or view.
     */
    private void initAndSetCNPListener() {
        thyronController = ((ThyronController) AcceptSDK.getCNPController());
        thyronController.setCNPListener(new CNPListener() {
            @Override
            public void onAdapterEvent(AdapterEvent adapterEvent) {
                // Only the adapter events listed here are logged; any other value falls through
                // without output.
                switch (adapterEvent) {
                    case ADAPTER_DISABLED:
                        LogUtil.d(TAG, "CNPController  onAdapterEvent ADAPTER_DISABLED");
                        break;
                    case ADAPTER_DISABLING:
                        LogUtil.d(TAG, "CNPController  onAdapterEvent ADAPTER_DISABLING");
                        break;
                    case ADAPTER_ENABLING:
                        LogUtil.d(TAG, "CNPController  onAdapterEvent ADAPTER_ENABLING");
                        break;
                    case ADAPTER_IDLE:
                        LogUtil.d(TAG, "CNPController  onAdapterEvent ADAPTER_IDLE");
                        LogUtil.d(TAG, "Idle with action: " + adapterEvent.getActionCode());
                        break;
                }
            }

            @Override
            public void onConnectionStarted() {
                LogUtil.d(TAG, "CNPController  onConnectionStarted");
            }

            @Override
            public void onConnectionEstablished(boolean restartRequired) {
                LogUtil.d(TAG, "CNPController  onConnectionEstablished");
            }

            @Override
            public void onProcessStarted() {
                LogUtil.d(TAG, "CNPController  onProcessStarted");
            }

            @Override
            public void onProcessUpdate(ProcessState processState) {
                LogUtil.d(TAG, "CNPController  onProcessUpdate");
            }

            @Override
            public void onProcessFinished(ProcessResult processResult, Exception e) {
                LogUtil.d(TAG, "CNPController  onProcessFinished");
            }

            @Override
            public void onTerminalEvent(TerminalEvent terminalEvent) {
                LogUtil.d(TAG, "CNPController  onTerminalEvent");
            }
        }, false);
    }

    /**
     * Drops the controller and device after an interruption. After this,
     * checkSpireDeviceConnection reports no device, so a new payment needs callSpireApis and
     * device selection again. cancelPaymentController also needs a new controller first.
     */
    @Override
    public void handlePaymentInterrupted() {
        view.disableCardDialog();
        if (NullChecker.isNotNull(paymentFlowController)) {
            paymentFlowController = null;
        }
        if (NullChecker.isNotNull(currentDevice)) {
            currentDevice = null;
        }
    }

    private BigDecimal getCurrentAmount() {
        return currentAmount;
    }

    /**
     * Maps each SDK flow stage to a view state. Every case first closes the progress and card
     * dialogs, then shows the dialog, card layout, toast or message for the new stage. A stage not
     * listed here changes nothing.
     */
    @Override
    public void onPaymentFlowUpdate(PaymentFlowController.Update update) {
        switch (update) {
            case CONFIGURATION_UPDATE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update CONFIGURATION_UPDATE");
                // updateMessage keeps the last notice shown to the user.
                updateMessage = "Please wait while configuration update takes place, then proceed with transaction again";
                view.showMessageDialog(updateMessage);
                break;
            // Notices that an update is available only clear the dialogs; no update is started
            // from here.
            case CONFIGURATION_UPDATE_AVAILABLE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update CONFIGURATION_UPDATE_AVAILABLE");
                break;
            case FIRMWARE_UPDATE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update FIRMWARE_UPDATE");
                updateMessage = "Please wait while firmware update takes place, then proceed with transaction again";
                view.showMessageDialog(updateMessage);
                break;
            case FIRMWARE_UPDATE_AVAILABLE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update FIRMWARE_UPDATE_AVAILABLE");
                break;
            case LOADING:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update LOADING");
                view.showDialog(R.string.label_loading, R.string.label_please_wait);
                break;
            case COMMUNICATION_LAYER_ENABLING:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update COMMUNICATION_LAYER_ENABLING");
                view.showDialog(R.string.label_processing, R.string.label_please_wait);
                break;
            case RESTARTING:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update RESTARTING");
                // Same toast as onConfigureSuccess shows after a device restart.
                view.showToast("Please wait till device restarts and proceed with transaction.");
                break;
            case ONLINE_DATA_PROCESSING:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update ONLINE_DATA_PROCESSING");
                view.showDialog(R.string.acceptsdk_progress__online, R.string.label_please_wait);
                break;
            case EMV_CONFIGURATION_LOAD:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update EMV_CONFIGURATION_LOAD");
                view.showDialog(R.string.label_emv_load, R.string.label_please_wait);
                break;
            case DATA_PROCESSING:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update DATA_PROCESSING");
                view.showDialog(R.string.acceptsdk_progress__processing, R.string.label_please_wait);
                break;
            case WAITING_FOR_CARD_REMOVE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update WAITING_FOR_CARD_REMOVE");
                view.showCardTextDialog("Remove card");
                break;
            // All four waiting-for-card stages show the same swipe card layout.
            case WAITING_FOR_INSERT:
            case WAITING_FOR_INSERT_OR_SWIPE:
            case WAITING_FOR_INSERT_SWIPE_OR_TAP:
            case WAITING_FOR_SWIPE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update " + update);
                view.showCardImageDialog(R.layout.swipe_card_dialog);
                break;
            case WAITING_FOR_PINT_ENTRY:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update WAITING_FOR_PINT_ENTRY");
                view.showCardImageDialog(R.layout.enter_pin_dialog);
                break;
            case WAITING_FOR_AMOUNT_CONFIRMATION:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update WAITING_FOR_AMOUNT_CONFIRMATION");
                view.showCardTextDialog("Confirm your amount by pressing OK on device");
                break;
            // Unlike the other stages, this one also closes the signature dialog.
            case TRANSACTION_UPDATE:
                view.disableDialog();
                view.disableCardDialog();
                view.disableSignatureDialog();
                LogUtil.d(TAG, "Transaction Update TRANSACTION_UPDATE");
                view.showDialog(R.string.acceptsdk_progress__tc_update, R.string.label_please_wait);
                break;
            case WRONG_SWIPE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update WRONG_SWIPE");
                view.showCardTextDialog("Please swipe card correctly.");
                break;
            case TERMINATING:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update TERMINATING");
                view.showDialog(R.string.label_terminating_task, R.string.label_please_wait);
                break;
            // DONE and UNKNOWN only clear the dialogs. The outcome is shown by onPaymentSuccessful
            // or onPaymentFlowError.
            case DONE:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update DONE");
                break;
            case UNKNOWN:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update UNKNOWN");
                break;
            case WAITING_FOR_SIGNATURE_CONFIRMATION:
                view.disableDialog();
                view.disableCardDialog();
                LogUtil.d(TAG, "Transaction Update WAITING_FOR_SIGNATURE_CONFIRMATION");
                view.showToast("Please confirm your signature");
                view.showSignatureReConfirmDialog();
                break;
        }
    }

    /**
     * Appends this error to the shared text fields and passes them to UpdatePaymentAsyncTask,
     * which reports failure with code 590 on the UI thread. Example: a first error E with message
     * m gives dbMessage "E-m-" and sdkErrorMessage "m-". A second error F with message n then
     * gives "E-m--F-n-" and "m--n".
     */
    @Override
    public void onPaymentFlowError(PaymentFlowController.Error error, String message) {
        LogUtil.d(TAG, "Transaction Error onPaymentFlowError " + message + " with error " + error);
        view.disableDialog();
        view.disableCardDialog();
        if (NullChecker.isEmpty(dbMessage)) {
            dbMessage = error + "-" + message + "-";
        } else {
            dbMessage = dbMessage + "-" + error + "-" + message + "-";
        }
        if (NullChecker.isEmpty(sdkErrorMessage)) {
            sdkErrorMessage = message + "-";
        } else {
            sdkErrorMessage = sdkErrorMessage + "-" + message;
        }
        UpdatePaymentAsyncTask updatePaymentAsyncTask = new UpdatePaymentAsyncTask(null, error, dbMessage, sdkErrorMessage);
        updatePaymentAsyncTask.execute();
    }

    @Override
    public void onPaymentSuccessful(Payment payment, String transactionCertificate) {
        LogUtil.d(TAG, "Transaction Success onPaymentSuccessful " + transactionCertificate + "with status" + payment.getStatus());
        view.disableDialog();
        view.disableCardDialog();
        // On success the transaction certificate travels in the dbMessage slot and the SDK
        // message is empty.
        UpdatePaymentAsyncTask updatePaymentAsyncTask = new UpdatePaymentAsyncTask(payment, null, transactionCertificate, "");
        updatePaymentAsyncTask.execute();
    }

    /**
     * Signature requests and confirmations share SignatureRequestAsyncTask. Exactly one of its two
     * arguments is non-null, and that one chooses the dialog shown.
     */
    @Override
    public void onSignatureRequested(PaymentFlowController.SignatureRequest signatureRequest) {
        LogUtil.d(TAG, "Signature  onSignatureRequested ");
        view.disableDialog();
        view.disableCardDialog();
        SignatureRequestAsyncTask signatureRequestAsyncTask = new SignatureRequestAsyncTask(signatureRequest, null);
        signatureRequestAsyncTask.execute();
    }

    @Override
    public void onSignatureConfirmationRequested(PaymentFlowController.SignatureConfirmationRequest signatureConfirmationRequest) {
        LogUtil.d(TAG, "Signature  onSignatureConfirmationRequested ");
        view.disableDialog();
        view.disableCardDialog();
        SignatureRequestAsyncTask signatureRequestAsyncTask = new SignatureRequestAsyncTask(null, signatureConfirmationRequest);
        signatureRequestAsyncTask.execute();
    }


    /**
     * Does no background work. It shows a progress dialog in onPreExecute, then in onPostExecute
     * on the UI thread replaces it with either the signature instructions or the confirmation
     * dialog.
     */
    private class SignatureRequestAsyncTask extends AsyncTask<Void, Void, Void> {

        private PaymentFlowController.SignatureRequest signatureRequest;
        private PaymentFlowController.SignatureConfirmationRequest signatureConfirmationRequest;

        //Constructor
        public SignatureRequestAsyncTask(PaymentFlowController.SignatureRequest signatureRequest, PaymentFlowController.SignatureConfirmationRequest signatureConfirmationRequest) {
            this.signatureRequest = signatureRequest;
            this.signatureConfirmationRequest = signatureConfirmationRequest;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            view.disableDialog();
            // A null confirmation means a plain signature request. The branch relies on callers
            // passing exactly one non-null argument.
            if (NullChecker.isNull(signatureConfirmationRequest)) {
                //if we are requesting signature
                LogUtil.d(TAG, "Signature: signature has been requested");
                view.showSignatureInstructions(signatureRequest);
            } else {
                //if we are requesting confirmation
                LogUtil.d(TAG, "Signature: signature request confirmed");
                view.showSignatureConfirmationDialog(signatureConfirmationRequest);
            }

        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            view.showDialog(R.string.label_getting_info, R.string.label_please_wait);
        }
    }

    /**
     * Turns a payment outcome into a status code and a view call on the UI thread, then cancels
     * the flow and marks the controller CANCELLED. A null error means success, and payment must
     * then be non-null.
     */
    private class UpdatePaymentAsyncTask extends AsyncTask<Void, Void, Void> {

        private PaymentFlowController.Error error;
        private String dbMessage;
        private String sdkErrorMessage;
        private Payment payment;
        /**
         * Filled from switchErrorMessage, and only on the error path.
         */
        String userErrorMessage = null;

        //Constructor
        public UpdatePaymentAsyncTask(Payment payment, PaymentFlowController.Error error, String dbMessage, String sdkErrorMessage) {
            this.payment = payment;
            this.dbMessage = dbMessage;
            this.error = error;
            this.sdkErrorMessage = sdkErrorMessage;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            view.disableDialog();
            view.disableCardDialog();
            // -1 remains only for a status that the switch does not list.
            int statusCode = -1;
            if (NullChecker.isNull(error)) {
                LogUtil.d(TAG, "Transaction Success " + dbMessage);
                // PENDING maps to 537 and every other listed status maps to 0. For example,
                // APPROVED and REJECTED both give 0.
                switch (payment.getStatus()) {
                    case REFUNDED:
                    case APPROVED:
                    case REJECTED:
                    case REVERSED:
                    case NEW:
                    case BOOKBACKED:
                    case CHARGEBACKED:
                    case CANCELED:
                    case PREAUTHORIZED:
                    case AUTHORIZED:
                    case INCOMPLETE:
                        statusCode = 0;
                        break;
                    case PENDING:
                        statusCode = 537;
                        break;
                    default:
                        break;
                }
                // The view receives the code, the payment and the certificate text that arrived in
                // the dbMessage slot.
                view.byPassForParameters(statusCode, payment, dbMessage);
            } else {
                LogUtil.d(TAG, "Transaction Failed " + dbMessage + " error " + error);
                // 590 marks any SDK error; proceedToPayment uses the same code when starting the
                // flow throws.
                statusCode = 590;
                userErrorMessage = switchErrorMessage(error);
                LogUtil.d(TAG, "Transaction Failed " + dbMessage + "-" + userErrorMessage);
                view.disableFailedDialog();
                view.showFailedTransactionWithClickHandle(R.string.label_failed, dbMessage, statusCode, payment, userErrorMessage, sdkErrorMessage);
            }
            // Runs on both paths, so every reported outcome ends the current flow.
            // paymentFlowController must still be set at this point.
            cancelPaymentController();
            LogUtil.d(TAG, "controller mode " + String.valueOf(paymentControllerStatus));
            paymentControllerStatus = PaymentControllerStatus.CANCELLED;
            LogUtil.d(TAG, "controller mode " + String.valueOf(paymentControllerStatus));
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Maps SDK errors to text for the user. Errors not listed produce no text. Switching on a null
     * error would throw NullPointerException, and UpdatePaymentAsyncTask calls this only when
     * error is non-null.
     */
    private String switchErrorMessage(PaymentFlowController.Error error) {
        String userErrorMessage = "";
        switch (error) {
            case TRANSACTION_UPDATE_FAILED:
                userErrorMessage = "Transaction error! Could not complete transaction, try again later.";
                break;
            case TRANSACTION_UPDATE_FAILED_CONNECTION_PROBLEM:
                userErrorMessage = "Transaction error! Check internet connection.";
                break;
            case ONLINE_PROCESSING_FAILED:
                userErrorMessage = "Transaction error! Card rejected. Please try another card";
                break;
            case ONLINE_PROCESSING_FAILED_CONNECTION_PROBLEM:
                userErrorMessage = "Transaction error! Check internet connection";
                break;
            case EMV_CONFIGURATION_INVALID:
                userErrorMessage = "Configuration Error! Please check your email id or call EPRS support.";
                break;
            case DATA_PROCESSING_ERROR:
                userErrorMessage = "Transaction error! Card processing failed.";
                break;
            case EMV_CONFIGURATION_LOAD_FAILED:
                userErrorMessage = "Configuration Error! Please click update and try transaction again, else call EPRS support.";
                break;
            case EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM:
                userErrorMessage = "Configuration Error! Please check internet connection.";
                break;
            case COMMUNICATION_FAILED:
                userErrorMessage = "Communication error! Could not communicate and please try again.";
                break;
            case PAIRING_LOST:
                userErrorMessage = "Pairing error! Pair device and please try again.";
                break;
            case CANCELED_ON_TERMINAL:
                userErrorMessage = "Transaction was cancelled by user.";
                break;
            case UNKNOWN:
                userErrorMessage = "Something went wrong. Please try again later.";
                break;
        }
        return userErrorMessage;
    }

    /**
     * Handles the backend reply to the update request. It clears the accumulated error text,
     * stores the mpos_promo flag, and shows a success or failure dialog chosen by the status code
     * rather than by the reply.
     */
    private class UpdateBijliPayTransactionListener extends BaseRequestListener {
        private int statusCode;
        private String transactionId;
        private String uniqueId;
        private String amount;

        public UpdateBijliPayTransactionListener(Activity parent, ProgressDialog progressDialog, int statusCode, String transactionId, String uniqueId, String amount) {
            super(parent, progressDialog);
            this.statusCode = statusCode;
            this.transactionId = transactionId;
            this.uniqueId = uniqueId;
            this.amount = amount;
        }

        @Override
        public void onResponse(DataResponse response) {
            view.disableDialog();
            sdkErrorMessage = "";
            dbMessage = "";
            // Written on every reply, before the branch and whatever the code is.
            StorageManager.put(DradaTroApp.applicationContext, "mpos_promo", "1");
            // Code 0 shows the success message even when the backend update failed, because the
            // code reflects the card payment rather than the update. Any other code, such as 537
            // or 590, shows the failure text.
            if (statusCode == 0) {
                if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                    // Example: amount "125.50" parses to 125.5 and is formatted by
                    // DisplayHelper.formatAsINR. transactionId and uniqueId go to the view for the
                    // receipt step.
                    String message = "Your transaction for " + DisplayHelper.formatAsINR(DradaTroApp.applicationContext, Double.parseDouble(amount)) + " has been successfully processed. Please click ok to send a receipt.";
                    view.showSuccessTransactionDialog(transactionId, message, uniqueId);
                } else {
                    LogUtil.d(TAG, "Api updation failed");
                    String message = "Your transaction for " + DisplayHelper.formatAsINR(DradaTroApp.applicationContext, Double.parseDouble(amount)) + " has been successfully processed. Please click ok to send a receipt.";
                    view.showSuccessTransactionDialog(transactionId, message, uniqueId);
                }
            } else {
                //error message
                String message = "Your transaction for " + DisplayHelper.formatAsINR(DradaTroApp.applicationContext, Double.parseDouble(amount)) + " has failed. Please call support for more details.";
                view.showFailedTransactionDialog(message);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            view.disableDialog();
            view.showFailureDialog(false, true, error.getMessage());
        }

        @Override
        public void onNetworkFailure(ParsedError error) {
            super.onNetworkFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            super.onAuthFailure(error);
            view.disableDialog();
            view.showFailureDialog(false, true, ParsedError.dataResponse.message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            view.showServerFailureDialog();
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }

    /**
     * Reports a finished attempt to the backend. It sends the initiate request's identity fields,
     * the status code and message, the stored backend transaction id and type, and, when a payment
     * exists, its SDK fields. Without a payment, every payment field is sent empty and
     * serviceCharge as 0. The code is passed on to UpdateBijliPayTransactionListener.
     */
    @Override
    public void callUpdateSpireTransactionApi(int code, Payment payment, String message, int vendorId, String basketName, String productName, ProfileService profileService, DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService, String amount, String mobile, String name, String email) {
        view.showDialog(R.string.label_getting_info, R.string.label_please_wait);
        List<ProductTwo> products = vendorDataService.getProductsInBasket(basketName);
        ProductTwo p = new ProductTwo();
        for (ProductTwo product : products) {
            if (product.name.equals(productName)) {
                p = product;
            }
        }
        // These keep their initial values when payment is null, and the listener receives them as
        // they are.
        String items = "";
        String vendorTransactionId = "";
        String uniqueId = "";
        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();
        try {
            para.put("vendorID", vendorId);
            para.put("basketID", profileService.getBasketByName(basketName).id);
            para.put("customerID", profileService.getUserId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("cbid", p.CBID);
            para.put("productID", p.id);
            para.put("mobileNo", profileService.getUserMobile());
            para.put("categoryType", p.productCategoryId);
            para.put("subscriberName", name);
            para.put("subscriberMobile", mobile);
            para.put("subscriberEmailID", email);
            // The amount is sent as a double here. A non-numeric amount throws
            // NumberFormatException before the request is queued.
            para.put("transactionAmount", Double.parseDouble(amount));
            para.put("eprsTransactionStatus", code);
            para.put("mposTransactionResponse", message);
            para.put("eprsTransactionID", eprsTransactionId);
            para.put("eprsTransactionType", eprsTransactionType);
            para.put("eprsLatitude", lat);
            para.put("eprsLongitude", lng);
            if (NullChecker.isNotNull(payment)) {
                for (int i = 0; i < payment.getPaymentItems().size(); i++) {
                    items = items.concat(payment.getPaymentItems().get(i).getPrice() + "," + payment.getPaymentItems().get(i).getPrice() + "|");
                }
                // Sent as "latitude,longitude", for example "12.97,77.59".
                String location = payment.getLocation().getLatitude() + "," + payment.getLocation().getLongitude();
                vendorTransactionId = payment.getTransactionId();
                uniqueId = payment.getUniqueId();
                LogUtil.d(TAG, "Transaction for id: " + payment.getTransactionId());
                LogUtil.d(TAG, "Transaction for unique id: " + payment.getUniqueId());
                para.put("serviceCharge", payment.getServiceCharge());
                para.put("mposTransactionStatus", payment.getStatus().toString());
                para.put("mposTransactionType", payment.getTransactionType().toString());
                para.put("mposTransactionID", payment.getTransactionId());
                para.put("mposTransactionDate", CommonUtil.getDatefromStamp(payment.getCreatedUTC()));
                para.put("mposCountryCode", payment.getCountryCode());
                para.put("mposCurrencyCode", payment.getCurrency());
                para.put("mposLocation", location);
                // cashBack still holds the mode used for this payment, so this call must come
                // before the next onPayClick resets it. The cashback branch reads the note and
                // amounts from the cashback item and sends the fixed string "1" for the items.
                if (cashBack == AcceptSDK.CashBack.off) {
                    para.put("mposNote", payment.getNote());
                    para.put("mposTotalAmount", payment.getTotalAmount().toString());
                    para.put("mposItemsTotalPrice", payment.getItemsTotalPrice().toString());
                    para.put("mposPaymentItems", items);
                } else {
                    para.put("mposNote", payment.getCashbackItem().getNote());
                    para.put("mposTotalAmount", payment.getCashbackItem().getAmount());
                    para.put("mposItemsTotalPrice", payment.getCashbackItem().getAmount());
                    para.put("mposPaymentItems", "1");
                }
                para.put("mposTip", payment.getTip().toString());
                para.put("mposTipTaxRate", Float.toString(payment.getTipTaxRate().floatValue()));
                para.put("mposTotalTax", payment.getTotalTax().toString());
                para.put("signature", payment.getSignature());
                para.put("cardHolderFirstName", payment.getCardHolderFirstName());
                para.put("cardHolderLastName", payment.getCardHolderLastName());
                para.put("mposTerminalID", payment.getTerminalID());
                para.put("merchantCode", payment.getMerchantID());
                para.put("merchantName", payment.getMerchantID());
                para.put("maskedCardNo", payment.getCardNumber());
                para.put("cardBrand", payment.getApplicationLabel());
                para.put("cardBrandTransactionId", payment.getApplicationID());
                para.put("cardTransactionCertificate", payment.getTransactionCertificate());
                para.put("authorisationNumber", payment.getAuthorizationNumber());
                para.put("mposTransactionVerification", payment.getTVR());
                para.put("mposAcqAuthorizationNumber", payment.getAuthorizationNumber());
                para.put("mposIsssuerAuthorizationCode", payment.getIssuerAuthorizationCode());
                para.put("mposTransactionStatusInformation", payment.getTransactionStatusInformation());
                para.put("mposGUIWID", payment.getGUIWID());
                para.put("mposTechnicalMessage", payment.technicalMessage);
            } else {
                para.put("serviceCharge", 0);
                para.put("mposTransactionStatus", "");
                para.put("mposTransactionType", "");
                para.put("mposTransactionID", "");
                para.put("mposTransactionDate", "");
                para.put("mposTotalAmount", "");
                para.put("mposItemsTotalPrice", "");
                para.put("mposPaymentItems", "");
                para.put("mposCountryCode", "");
                para.put("mposCurrencyCode", "");
                para.put("mposLocation", "");
                para.put("mposNote", "");
                para.put("mposTip", "");
                para.put("mposTipTaxRate", "");
                para.put("mposTotalTax", "");
                para.put("signature", "");
                para.put("cardHolderFirstName", "");
                para.put("cardHolderLastName", "");
                para.put("mposTerminalID", "");
                para.put("merchantCode", "");
                para.put("merchantName", "");
                para.put("maskedCardNo", "");
                para.put("cardBrand", "");
                para.put("cardBrandTransactionId", "");
                para.put("cardTransactionCertificate", "");
                para.put("authorisationNumber", "");
                para.put("mposTransactionVerification", "");
                para.put("mposAcqAuthorizationNumber", "");
                para.put("mposIsssuerAuthorizationCode", "");
                para.put("mposTransactionStatusInformation", "");
                para.put("mposGUIWID", "");
                para.put("mposTechnicalMessage", "");
            }
            para.put("remark", message);
            // currentDevice must be non-null here, so this call has to come before
            // handlePaymentInterrupted clears it.
            para.put("extraField1", currentDevice.displayName);
            para.put("extraField2", deviceInfoProvider.deviceMakeModel());
            para.put("extraField3", DradaTroApp.applicationContext.getResources().getString(R.string.version_info));
            request.put("request", para);
        } catch (JSONException e) {
        }
        RequestInfo requestInfo = RequestFactory.updateMposTransaction(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(requestInfo, new UpdateBijliPayTransactionListener(null, null, code, vendorTransactionId, uniqueId, amount));
        DradaTroApp.volleyQueue.add(requestVolley);

    }

    /**
     * Requires a controller. UpdatePaymentAsyncTask calls this after every reported outcome.
     */
    @Override
    public void cancelPaymentController() {
        paymentFlowController.cancelPaymentFlow();
    }

    /**
     * True only when a device is selected and has a display name. The NullPointerException from a
     * null currentDevice is caught and read as not connected.
     */
    private boolean checkSpireDeviceConnection() {
        boolean connectionStatus = false;
        try {
            if (currentDevice.displayName != null) {
                connectionStatus = true;
            }
        } catch (NullPointerException e) {
        }
        return connectionStatus;
    }


    /**
     * Sends a receipt from onPostExecute on the UI thread, by SMS using uniqueId or by email using
     * transactionId. When an email address was given, an SMS task starts an email task afterwards,
     * whether or not the SMS succeeded. The email result then decides the final dialog.
     */
    private class SendReceiptAsyncTask extends AsyncTask<Void, Void, Void> {

        private String transactionId;
        private boolean isSMS;
        private String uniqueId, senderMobile, receiptEmail;

        //Constructor
        public SendReceiptAsyncTask(String transactionId, boolean isSMS, String uniqueId, String senderMobile, String receiptEmail) {
            this.transactionId = transactionId;
            this.isSMS = isSMS;
            this.uniqueId = uniqueId;
            this.senderMobile = senderMobile;
            this.receiptEmail = receiptEmail;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(Void... params) {
            LogUtil.d(TAG, "doInBackground of SendReceiptAsyncTask");
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LogUtil.d(TAG, "onPostExecute of SendReceiptAsyncTask");
            if (isSMS) {
                LogUtil.d(TAG, "Receipt: sending sms receipt for transaction id " + transactionId);
                OnRequestFinishedListener<Object> receiptListener = new OnRequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(ApiResult apiResult, Object o) {
                        if (apiResult.isSuccess()) {
                            if (NullChecker.isEmpty(receiptEmail)) {
                                //execute sms only
                                view.disableDialog();
                                LogUtil.d(TAG, "Receipt: Receipt in SMS successfully sent");
                                view.showSuccessDialog(false, true, "Receipt successfully sent");
                            } else {
                                view.disableDialog();
                                view.showDialog(R.string.label_sending_receipt, R.string.label_please_wait);
                                SendReceiptAsyncTask sendReceiptAsyncTask = new SendReceiptAsyncTask(transactionId, false, uniqueId, senderMobile, receiptEmail);
                                sendReceiptAsyncTask.execute();
                            }
                        } else {
                            LogUtil.d(TAG, "Receipt: Receipt in SMS failed");
                            // An SMS failure is shown only when no email follows. Otherwise the
                            // failure is only logged and the email is still tried.
                            if (NullChecker.isEmpty(receiptEmail)) {
                                view.disableDialog();
                                view.showFailureDialog(false, true, "Receipt could not be sent");
                            } else {
                                view.disableDialog();
                                view.showDialog(R.string.label_sending_receipt, R.string.label_please_wait);
                                SendReceiptAsyncTask sendReceiptAsyncTask = new SendReceiptAsyncTask(transactionId, false, uniqueId, senderMobile, receiptEmail);
                                sendReceiptAsyncTask.execute();
                            }
                        }
                    }
                };
                // The number is sent with +91 prepended, so "9876543210" becomes "+919876543210".
                AcceptSDK.sendReceiptBySMS(uniqueId, "+91" + senderMobile, receiptListener);
            } else {
                LogUtil.d(TAG, "Receipt: sending email receipt for transaction id" + transactionId);
                OnRequestFinishedListener<Object> receiptListener = new OnRequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(ApiResult apiResult, Object o) {
                        if (apiResult.isSuccess()) {
                            LogUtil.d(TAG, "Receipt: Receipt in email successfully sent");
                            view.disableDialog();
                            view.showSuccessDialog(false, true, "Receipt successfully sent");
                        } else {
                            LogUtil.d(TAG, "Receipt: Receipt in email failed ");
                            view.disableDialog();
                            view.showFailureDialog(false, true, "Receipt could not be sent");
                        }
                    }
                };
                AcceptSDK.sendReceiptByEmail(transactionId, receiptEmail, receiptListener);
            }
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Always starts with SMS. If the email is non-empty, the SMS task follows up with an email
     * task.
     */
    @Override
    public void callSpirePaymentReceiptApi(String transactionId, String uniqueId, String mobile, String email) {
        view.showDialog(R.string.label_sending_receipt, R.string.label_please_wait);
        SendReceiptAsyncTask sendReceiptAsyncTask = new SendReceiptAsyncTask(transactionId, true, uniqueId, mobile, email);
        sendReceiptAsyncTask.execute();
    }

    /**
     * Stores the mode picked after onCashClick. onPayClick resets it to off, so it applies only to
     * cash payments.
     */
    @Override
    public void setCashBackType(AcceptSDK.CashBack cashBackType) {
        cashBack = cashBackType;
    }

    /**
     * Checks the inputs and lets the view mark each failing field. valid takes whatever the view's
     * setter returns, so the result depends on those setters. The name is not checked.
     */
    private boolean validate(String amount, String mobile, String name, String email) {
        boolean valid = true;
        if (NullChecker.isEmpty(amount)) {
            valid = view.setAmountError(valid);
        }

        // Example: "abc" fails to parse and stays 0, and "0.00" parses to 0, so both mark the
        // amount. An empty amount reaches the setter twice. Negative amounts pass this check.
        double amountValue = 0;
        try {
            amountValue = Double.parseDouble(amount);
        } catch (NumberFormatException nfe) {
        }
        if (amountValue == 0) {
            valid = view.setAmountError(valid);
        }

        if (NullChecker.isEmpty(mobile)) {
            valid = view.setMobileError(valid);
        } else {
            // A non-empty mobile needs at least 10 characters, so "98765" fails. length counts
            // characters, not digits.
            if (mobile.length() < 10) {
                valid = view.setMobileError(valid);
            }
            // Email is optional. It is checked only when mobile is non-empty, against Android's
            // Patterns.EMAIL_ADDRESS.
            if (NullChecker.isNotEmpty(email)) {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    valid = view.setEmailError(valid);
                }
            }
        }
        return valid;
    }

    /**
     * Needs the controller from createController. Results come back through a delegate built for
     * this firmware flag.
     */
    private void proceedToDevicesDiscovery(boolean firmware) {
        paymentFlowController.discoverDevices(DradaTroApp.applicationContext, getDiscoverDelegate(firmware));
    }

    private PaymentFlowController createNewController() {
        // Reads the app's contactless and usb flags, whose Boolean wrappers must be non-null for
        // booleanValue. The middle argument is passed as false.
        return new AcceptThyronPaymentFlowController(((DradaTroApp) DradaTroApp.applicationContext).contactless.booleanValue(), false, ((DradaTroApp) DradaTroApp.applicationContext).usb.booleanValue());
    }

    /**
     * Both callbacks hand their results to CustomAsyncTask so the view is updated in onPostExecute
     * on the UI thread. The error callback passes a null device list, which onPostExecute never
     * reads because it checks the error first.
     */
    PaymentFlowController.DiscoverDelegate getDiscoverDelegate(final boolean firmware) {
        return new PaymentFlowController.SpireDiscoverDelegate() {
            @Override
            public void onDiscoveryError(PaymentFlowController.DiscoveryError discoveryError, String message) {
                CustomAsyncTask customAsyncTask = new CustomAsyncTask(null, discoveryError, message, null, firmware);
                customAsyncTask.execute();
            }

            @Override
            public void onDiscoveredDevices(List<Device> list, PaymentFlowController.SelectDeviceDelegate selectDeviceDelegate) {
                CustomAsyncTask customAsyncTask = new CustomAsyncTask(list, null, null, selectDeviceDelegate, firmware);
                customAsyncTask.execute();
            }
        };
    }

    /**
     * Acts on what discovery found: an error, no reader, one reader selected automatically, or
     * several readers handed to the view's chooser.
     */
    private class CustomAsyncTask extends AsyncTask<Void, Void, Void> {

        private List<Device> devices;
        private PaymentFlowController.DiscoveryError error;
        private String technicalMessage;
        private PaymentFlowController.SelectDeviceDelegate selectDeviceDelegate;
        private boolean firmware;

        //Constructor
        public CustomAsyncTask(List<Device> devices, PaymentFlowController.DiscoveryError error, String technicalMessage, PaymentFlowController.SelectDeviceDelegate selectDeviceDelegate, boolean firmware) {
            this.devices = devices;
            this.error = error;
            this.technicalMessage = technicalMessage;
            this.selectDeviceDelegate = selectDeviceDelegate;
            this.firmware = firmware;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            view.disableDialog();
            if (NullChecker.isNotNull(error)) {
                // The SDK's technical message is replaced by a fixed hint before it is shown.
                technicalMessage = "Check if bluetooth is turned on and if device is paired";
                view.showFailureDialog(false, true, technicalMessage);
            } else if (devices.isEmpty()) {
                view.showFailureDialog(false, true, "Please pair a device and proceed with transaction");
            } else if (devices.size() == 1) {
                LogUtil.d(TAG, "Device: Single device found");
                currentDevice = devices.get(0);
                LogUtil.d(TAG, "Device: Device found " + currentDevice.displayName);
                view.showSerialNumberText(currentDevice.displayName);
                selectDeviceDelegate.onDeviceSelected(currentDevice);
                if (firmware) {
                    LogUtil.d(TAG, "Attempting a firmware update");
                } else {
                    LogUtil.d(TAG, "Attempting a configuration update");
                }
                downloadTerminalConfigurations(firmware);
            } else {
                // selectDevice takes these same arguments plus the chosen device and repeats the
                // single-reader steps.
                view.showTerminalChooser(devices, firmware, selectDeviceDelegate);
                LogUtil.d(TAG, "Device: multiple devices found");
            }
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void downloadTerminalConfigurations(boolean firmware) {
        // The new task is stored in the field before it executes, so its doInBackground reaches
        // itself through downloadTerminalConfigurations.
        downloadTerminalConfigurations = new DownloadTerminalConfigurations(firmware);
        downloadTerminalConfigurations.execute();
    }


    /**
     * Fetches the terminal configuration for the reader's serial off the UI thread. Then, on the
     * UI thread, it either reconnects and configures, checks the firmware, or confirms that the
     * configuration is current.
     */
    private class DownloadTerminalConfigurations extends AsyncTask<String, Integer, AcceptTerminalConfiguration> {
        private boolean firmware;

        //Constructor
        DownloadTerminalConfigurations(boolean firmware) {
            this.firmware = firmware;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (firmware) {
                view.showDialog(R.string.label_firmware_update, R.string.label_please_wait);
            } else {
                view.showDialog(R.string.label_updating_conf, R.string.label_please_wait);
            }
        }


        @Override
        protected AcceptTerminalConfiguration doInBackground(String... strings) {
            // Any RuntimeException while reading the serial, including one from null terminal
            // info, ends the task with a null result.
            String serial = null;
            try {
                serial = AcceptSDK.getTerminalInfo().serialNumber;
                LogUtil.e(TAG, "Terminal: Serial Number " + serial);
            } catch (NullPointerException npe) {
                LogUtil.e(TAG, "Terminal: Serial Number is null");
                return null;
            } catch (RuntimeException re) {
                LogUtil.e(TAG, "Terminal: Serial Number is null or runtime exception to get it");
                return null;
            }
            AcceptBackendService.Response<?, ?> response = null;
            // A cancelled task skips the fetch and returns null.
            if (!downloadTerminalConfigurations.isCancelled()) {
                response = AcceptSDK.fetchTerminalConfiguration(serial);
                if (NullChecker.isNotNull(response)) {
                    if (response.hasError()) {
                        LogUtil.e(TAG, "Terminal: hasError : " + response.getError());
                        // Errors are only logged, including HTTP 422. The body below is still
                        // returned, whatever the error.
                        switch (response.getError().type) {
                            case IO:
                                LogUtil.e(TAG, "Terminal: IO");
                                break;
                            case DESERIALIZER:
                                LogUtil.e(TAG, "Terminal: DESERIALIZER");
                                break;
                            case HTTP:
                                LogUtil.e(TAG, "Terminal: Terminal configuration http error code" + response.getError().httpErrorCode);
                                switch (response.getError().httpErrorCode) {
                                    case 422:
                                        LogUtil.e(TAG, "Terminal: Terminal configuration is not ready");
                                        break;
                                }
                                break;
                        }
                    } else {
                        LogUtil.d(TAG, "Terminal: AcceptTerminalConfiguration success");
                    }
                } else {
                    LogUtil.d(TAG, "Terminal: Terminal response is null");
                }
            } else {
                LogUtil.d(TAG, "Terminal: Task was cancelled");
            }
            if (response == null) {
                return null;
            }
            // The body is cast unchecked to AcceptTerminalConfiguration.
            return (AcceptTerminalConfiguration) response.getBody();
        }

        @Override
        protected void onPostExecute(AcceptTerminalConfiguration acceptTerminalConfiguration) {
            super.onPostExecute(acceptTerminalConfiguration);
            view.disableDialog();
            // In the configuration flow, a null result starts connect-and-configure. In the
            // firmware flow it only closes the dialog.
            if (acceptTerminalConfiguration == null) {
                if (!firmware) {
                    String configStatus = "Device Configuration not uptodate. ";
                    LogUtil.d(TAG, "Terminal: " + configStatus);
                    callSpireConnectAndConfigure(false);
                }
            } else if (firmware) {
                try {
                    // With a configuration present, the firmware check runs against currentDevice.
                    // Only an available update starts callSpireConnectAndConfigure with firmware
                    // true. Any exception while creating or starting the check is printed and
                    // dropped.
                    FirmwareVersionCheckAsyncTask firmwareVersionCheckAsyncTask = new FirmwareVersionCheckAsyncTask(currentDevice, new PaymentFlowController.FirmwareUpdateListener() {
                        @Override
                        public void onConfigureError(PaymentFlowController.Error error, String message) {
                            LogUtil.d(TAG, "FirmwareVersionCheckAsyncTask: onConfigureError " + error + "-" + message);
                            view.showFailureDialog(false, false, error + "-" + message);
                        }

                        @Override
                        public void onFirmwareUpdateAvailable() {
                            LogUtil.d(TAG, "FirmwareVersionCheckAsyncTask: onFirmwareUpdateAvailable");
                            view.showToast("New firmware is available. Download will begin in few seconds");
                            callSpireConnectAndConfigure(firmware);
                        }

                        @Override
                        public void onFirmwareUpdateNotNeeded() {
                            LogUtil.d(TAG, "FirmwareVersionCheckAsyncTask: onFirmwareUpdateAvailable");
                            view.showMessageDialog(DradaTroApp.applicationContext.getString(R.string.label_firmware_updated));
                        }
                    });
                    firmwareVersionCheckAsyncTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.d(TAG, "Terminal: Device Configuration is Updated " + acceptTerminalConfiguration.toString());
                view.showToast("Device Configuration is Updated");
            }
        }
    }


    /**
     * Installs the logging CNP listener and asks the controller to connect to currentDevice and
     * apply configuration or firmware, so both must be set. Progress is reported through the
     * listener callbacks, and errors are mapped through switchErrorMessage.
     */
    @Override
    public void callSpireConnectAndConfigure(final boolean firmware) {
        initAndSetCNPListener();
        paymentFlowController.connectAndConfigure(DradaTroApp.applicationContext, currentDevice, new PaymentFlowController.ConfigureListener() {
            @Override
            public void onConfigurationStarted() {
                view.disableFailedDialog();
                LogUtil.d(TAG, "ConnectAndConfigure: onConfigurationStarted");
                int type;
                if (firmware) {
                    type = R.string.label_firmware_update;
                } else {
                    type = R.string.label_loading_conf;
                }
                // The second argument picks the firmware-update label or the configuration-loading
                // label, according to the flag.
                view.showDialog(R.string.label_loading, type);
            }

            @Override
            public void onConfigurationInProgress(PaymentFlowController.ConfigProgressState configProgressState, String details) {
                LogUtil.d(TAG, "ConnectAndConfigure: onConfigurationInProgress");
            }

            @Override
            public void onConfigureSuccess(boolean restarted) {
                view.disableDialog();
                LogUtil.d(TAG, "ConnectAndConfigure: onConfigureSuccess " + restarted);
                // A restart message takes precedence over the firmware or configuration message.
                if (restarted) {
                    view.showToast("Please wait till device restarts and proceed with transaction.");
                } else {
                    if (firmware) {
                        LogUtil.d(TAG, "ConnectAndConfigure: Device Firmware is Updated");
                        view.showToast("Device Firmware is Updated");
                    } else {
                        LogUtil.d(TAG, "ConnectAndConfigure: Device Configuration is Updated");
                        view.showToast("Device Configuration is Updated");
                    }
                }
            }

            @Override
            public void onConfigureError(PaymentFlowController.Error error, String details) {
                view.disableDialog();
                view.disableFailedDialog();
                LogUtil.d(TAG, "ConnectAndConfigure: onConfigureError " + error + "-" + details);
                String errorMessage = switchErrorMessage(error);
                view.showFailureDialog(false, false, errorMessage);
            }
        }, firmware);
    }

    @Override
    public void callSpireLogout() {
        ((DradaTroApp) DradaTroApp.applicationContext).spireLogout();
    }

    private void showAuthErrorMessage() {
        // Used when login cannot start because the SDK is uninitialized.
        view.showFailureDialog(false, true, "Something went wrong. Please try again later.");
        view.disableDialog();
    }


    private boolean checkSpireConfiguration() {
        return NullChecker.isEmpty(((DradaTroApp) DradaTroApp.applicationContext).getErrorMessage());
    }

    /**
     * Logs in with the email and password stored from the customer details reply, so
     * GetCustomerMposDetailsListener must fill them first. Success only closes the dialog; the
     * caller starts discovery separately.
     */
    @Override
    public void callSpireAuthenticateApi(final boolean firstOpen) throws UninitializedSDK {
        LogUtil.d(TAG, "Login: User email for MPOS login is " + email);
        OnRequestFinishedListener<Object> loginListener = new OnRequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(ApiResult apiResult, Object o) {
                view.disableDialog();
                if (apiResult.isSuccess()) {
                    LogUtil.d(TAG, "Spire Login Success" + apiResult + "-" + o);
                } else {
                    LogUtil.d(TAG, "Spire Login Failed api failed " + apiResult.getDescription() + "-" + o);
                    view.showFailureDialog(false, true, "Something went wrong. Please try again later.");
                    view.disableDialog();
                }
            }
        };
        AcceptSDK.login(email, password, loginListener);
    }

    /**
     * Finds the picked device in the list by id and repeats the single-reader steps; here the
     * configuration download starts before the log line. Every entry with a matching id triggers
     * the steps, and no match does nothing.
     */
    @Override
    public void selectDevice(List<Device> devices, Device device, boolean firmware, PaymentFlowController.SelectDeviceDelegate selectDeviceDelegate) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).id == device.id) {
                currentDevice = devices.get(i);
                LogUtil.d(TAG, "Device: Device found" + currentDevice.displayName);
                view.showSerialNumberText(currentDevice.displayName);
                selectDeviceDelegate.onDeviceSelected(currentDevice);
                downloadTerminalConfigurations(firmware);
                if (firmware) {
                    LogUtil.d(TAG, "Attempting a firmware update");
                } else {
                    LogUtil.d(TAG, "Attempting a configuration update");
                }
            }
        }
    }

    @Override
    public void disableBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth, so this needs an adapter.
        // disable is only requested while the adapter is on, and it returns before the adapter is
        // off.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    @Override
    public void callSpireFinishApi() {
        AcceptSDK.finish();
    }

    @Override
    public PaymentControllerStatus getPaymentControllerStatus() {
        // Returns the status described on PaymentControllerStatus.
        return paymentControllerStatus;
    }

    @Override
    public void clearView() {
        // Closes the same two dialogs that every flow update closes first.
        view.disableDialog();
        view.disableCardDialog();
    }
}
