/*
 * Runs the card-reader payment screen for one vendor. It asks the presenter to load the vendor's
 * products, fills the basket and product spinners, and passes the entered amount and customer
 * details to the presenter when the pay or cash button is pressed. As the MposContract.View it is
 * driven back by the presenter, which calls its methods to show progress, card prompts, a terminal
 * chooser, signature capture and confirmation, and success or failure dialogs. The fields
 * progressDialog, cardDialog, alertDialog and signatureConfirmationDialog are shared between these
 * callbacks, and each holds the latest dialog of its kind so a later disable call can close it.
 * setPresenter has to run before onCreate, and a local "session_terminated" broadcast, heard only
 * between onStart and onStop, logs the payment session out through the presenter.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.backend.AcceptBackendService;
import de.evlabex.accept.sdk.backend.AcceptFirmwareVersion;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.Payment;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.presenter.MposActivityPresenter;
import in.co.dradatro.app.presenter.MposContract;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.BasketChangedListener;
import in.co.dradatro.app.ui.LoginActivity;
import in.co.dradatro.app.ui.MposDeviceForm;
import in.co.dradatro.app.ui.MposHistoryActivity;
import in.co.dradatro.app.ui.MposMoreActivity;
import in.co.dradatro.app.ui.VideoViewActivity;
import in.co.dradatro.app.ui.layouts.PaymentFlowSignatureView;
import in.co.dradatro.app.ui.support.RoboHoloFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.PaymentFlowDialogs;
import in.co.dradatro.app.util.StorageManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also holds the form widgets looked up in onViewCreated; the methods that read the spinners or
 * fields dereference them directly, so presenter callbacks that touch them rely on onViewCreated
 * having run.
 */
public class MposInitFragment extends RoboHoloFragment implements MposContract.View {
    /**
     * These are keys into the arguments bundle. The values travel in the arguments rather than in
     * constructor parameters, so the framework hands them back when it re-creates the fragment
     * through the empty constructor.
     */
    private static final String ARG_VENDOR_ID = "param1";
    private static final String ARG_FRAG_NAME = "param2";
    private static final String TAG = MposInitFragment.class.getSimpleName();
    public static final String MPOS_INFO = "http://a.exampleshop.example/V1.6/ProductInfo/MPOS/Mpos_Product_Info.html";
    private static final String BIJLIPAY_VIDEO_ENG = "https://assets.exampleshop.example/ProductMarketing/Mpos_09_Aug_2017_Eng.mp4";
    private static final String BIJLIPAY_VIDEO_HINDI = "https://assets.exampleshop.example/ProductMarketing/Mpos_09_Aug_2017_Hindi.mp4";
    public static final String KEY_MPOS_PROMO = "mpos_promo";
    /**
     * Storage key written as "0" when the user confirms leaving the screen through showBackDialog.
     */
    public static final String EPRS_PREPARE_DIALOG_SHOWN = "eprs_prepare_dialog_shown";

    private final String rupayCAP = "Rupay Cash at POS";
    private final String masterAndVisaPWCB = "Master/Visa purchase with cashback";
    private final String[] menu = {rupayCAP,masterAndVisaPWCB};
    /**
     * Read from the arguments in onCreate and stays 0 if none were set. It is passed to the
     * presenter on the pay, cash, details and update calls and put into the intents for the more
     * and device-form screens.
     */
    private int vendorId;
    private View layoutView;
    private String fragName;
    private MposContract.Presenter presenter;
    /**
     * Customer form fields. Submit, cash and byPassForParameters pass their text trimmed, while
     * showCashTypeSelect and showFailedTransactionWithClickHandle pass it as typed.
     */
    private EditText amount, mobile, email, name;
    private Button submit,cash;
    private TextView serial;
    /**
     * One reference shared by every progress dialog this class opens: showDialog, the refer-friend
     * request, the signature steps and the firmware check. Each new show replaces it, so
     * disableDialog and the listeners only reach the latest one.
     */
    private ProgressDialog progressDialog;
    /**
     * Becomes true once a drawn signature is sent from the in-app signature view and is not reset
     * in this class. It is passed to the confirmation dialogs, and while it is true
     * showSignatureReConfirmDialog shows nothing.
     */
    private boolean isSignatureConfirmation;
    /**
     * Latest card prompt from showCardImageDialog or showCardTextDialog. Those dialogs cannot be
     * cancelled by the user, so disableCardDialog is how they close.
     */
    private AlertDialog cardDialog;
    /**
     * Latest failure dialog from showLocalFailedDialog or showFailedTransactionWithClickHandle,
     * closed by disableFailedDialog. showReferFriendDialog and showBackDialog declare local
     * variables with the same name, so their dialogs are not reachable through this field.
     */
    private AlertDialog alertDialog;
    /**
     * This spinner holds the basket names. Its selection decides the contents of
     * productNameSpinnerFlexi through the listener set in setSpinnersOnClickListeners.
     */
    private Spinner basketName;
    private Spinner productNameSpinnerFlexi;
    private LinearLayout assignDeviceLayout;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so session timeouts
     * are acted on only while the fragment is started.
     */
    private SessionTerminatedReceiver sessionTerminatedReceiver;
    /**
     * Taken from the host in onAttach; it stays null when the host does not implement
     * BasketChangedListener.
     */
    BasketChangedListener basketChangedListener;
    /**
     * Injected services. onCreate already uses vendorDataService and passes all three to the
     * presenter, so they have to be in place before onCreate runs.
     */
    @Inject
    private ProfileService profileService;
    @Inject
    private VendorDataService vendorDataService;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    private String wasShown;
    /**
     * Bitmap of the last confirmed drawing, kept so showSignatureReConfirmDialog can show it again
     * after the signature view has been cleared.
     */
    private Bitmap signature;
    /**
     * Latest signature confirmation dialog, kept so disableSignatureDialog can close it;
     * clearSignatureView drops the reference without dismissing it.
     */
    private Dialog signatureConfirmationDialog;
    /**
     * Filled by FirmwareCheckTask with the body of a successful version lookup.
     */
    AcceptFirmwareVersion currentVersionDataFormBackend;

    /**
     * vendorId and fragName are read back in onCreate.
     */
    public static MposInitFragment newInstance(int vendorId, String fragName) {
        MposInitFragment fragment = new MposInitFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VENDOR_ID, vendorId);
        args.putString(ARG_FRAG_NAME, fragName);
        fragment.setArguments(args);
        return fragment;
    }

    public MposInitFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the arguments, empties the basket products and starts the product fetch. The presenter
     * is used here without a null check, so setPresenter must already have been called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the framework does not route this fragment's menu items to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Without arguments, vendorId stays 0 and fragName stays null.
        if (getArguments() != null) {
            vendorId = getArguments().getInt(ARG_VENDOR_ID);
            fragName = getArguments().getString(ARG_FRAG_NAME);
        }
        sessionTerminatedReceiver = new SessionTerminatedReceiver();
        // Emptied before the fetch below, because the spinners later read products back from this
        // same service by basket name.
        vendorDataService.clearBasketProducts();
        presenter.callCustomerProductsApi(vendorId, profileService, deviceInfoProvider, vendorDataService);
        LogUtil.d(TAG, "onCreate controller mode " + presenter.getPaymentControllerStatus());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Local broadcasts stay inside the app process, and only intents with the action
        // "session_terminated" reach the receiver.
        LocalBroadcastManager.
                getInstance(getActivity()).registerReceiver(sessionTerminatedReceiver, new IntentFilter("session_terminated"));

    }

    /**
     * Handles the action bar items. It returns true for everything handled here except logout,
     * which returns false, and hands unknown items to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home asks for confirmation instead of leaving at once, because leaving also ends
                // the payment session and turns off Bluetooth.
                showBackDialog();
                break;

            case R.id.menu_refer_friend:
                // Both spinners are empty until products load. Without this check,
                // getSelectedItem() would return null and the toString() calls further on would
                // throw.
                if (!basketAndProductSelected()) {
                    break;
                }
                showReferFriendDialog();
                break;

            case R.id.menu_logout:
                // Logs out, closes this activity and opens login. Above API 10, NEW_TASK with
                // CLEAR_TASK empties the whole back stack; older versions lack CLEAR_TASK and fall
                // back to CLEAR_TOP.
                profileService.logout();
                getActivity().finish();
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                if (CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                startActivity(loginIntent);
                retVal = false;
                break;
            case R.id.menu_config_update:
                // Both update items go through one presenter call: false comes from the
                // configuration item and true from the firmware item.
                presenter.downloadTerminalConfigurations(false);
                break;
            case R.id.menu_firmware_update:
                presenter.downloadTerminalConfigurations(true);
                break;
            case R.id.menu_transactions:
                Intent intent = new Intent(getActivity(), MposHistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_more:
                if (!basketAndProductSelected()) {
                    break;
                }
                Intent intentMore = new Intent(getActivity(), MposMoreActivity.class);
                // The selections are passed as their display names, not as ids.
                intentMore.putExtra("basketName", basketName.getSelectedItem().toString());
                intentMore.putExtra("productName", productNameSpinnerFlexi.getSelectedItem().toString());
                intentMore.putExtra("vendorId", vendorId);
                startActivity(intentMore);
                break;

            default:
                LogUtil.d(TAG, "What? " + item.getTitle());
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Builds the refer-a-friend form in code as a vertical layout. Child 0 is the name field and
     * child 1 the number field, and both the validation below and the value fetch depend on that
     * order.
     */
    private void showReferFriendDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.label_refer_a_friend);

        final LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(param1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        param1.setMargins(5, 5, 5, 5);

        EditText friendName = new EditText(getActivity());
        friendName.setPadding(10, 10, 10, 10);
        friendName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        friendName.setHint("Enter Friend's Name");
        linearLayout.addView(friendName);
        EditText friendNumber = new EditText(getActivity());
        friendNumber.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param2.setMargins(0, 10, 0, 10);
        friendNumber.setLayoutParams(param1);
        // The number input type only brings up a numeric keyboard; the 10-character length rule is
        // checked on submit.
        friendNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        friendNumber.setHint("Enter Friend's Number");
        linearLayout.addView(friendNumber);
        alertDialog.setView(linearLayout);

        // Set the buttons
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.label_submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                /* Dialog will be dismissed from within the listener rather than here */
            }
        });
        // show() has to come first because getButton returns null until the dialog is shown.
        // Replacing the button's View listener also stops the automatic dismiss, so the form stays
        // open while the input is invalid.
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean valid = true;
                // Example: name "abc" with number "98765" passes child 0, then child 1 fails the
                // length test and gets the mobile-number error. With an empty name, the loop stops
                // at child 0 and the number is not checked.
                for (int i = 0; i < linearLayout.getChildCount(); i++) { // Check field validation logic
                    EditText et = (EditText) linearLayout.getChildAt(i);

                    if (NullChecker.isEmpty(et.getText().toString().trim())) {
                        // setErrorAndFocus always returns false and focuses the field only while
                        // valid is still true, so the first failing field receives the focus.
                        valid = setErrorAndFocus(et, "Invalid Field", valid);
                        break; // break out of for loop
                    }
                    // The length is measured on the untrimmed text and must be exactly 10: "12345"
                    // fails, while "9876543210" passes.
                    if (i == 1) {
                        if (et.getText().toString().length() != 10) {
                            valid = setErrorAndFocus(et, getString(R.string.error_invalid_mobile_number), valid);
                        }
                    }
                }
                if (valid) {
                    // Fetch values from edit text
                    String vendorName = ((EditText) linearLayout.getChildAt(0)).getText().toString().trim();
                    String referralMobile = ((EditText) linearLayout.getChildAt(1)).getText().toString().trim();
                    // The request runs asynchronously. Dismissing right after only closes the
                    // form; the result arrives later in CallReferFriendApiListener.
                    callReferFriendApi(vendorName, referralMobile);
                    alertDialog.dismiss();
                }

            }
        });
    }

    /**
     * Sends the referral for the selected basket and product. It relies on
     * basketAndProductSelected, which onOptionsItemSelected checks before opening the form.
     */
    private void callReferFriendApi(String vendorName, String referralMobile) {
        // Stored in the shared progressDialog field so CallReferFriendApiListener can close it
        // when the answer arrives.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_getting_info),
                getString(R.string.label_please_wait), true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        progressDialog.dismiss();
                    }
                });

        // The basket is found by its display name, and the product loop keeps the last product
        // whose name equals the spinner text.
        Basket selectedBasket = profileService.getBasketByName(basketName.getSelectedItem().toString());
        String productName = productNameSpinnerFlexi.getSelectedItem().toString();
        ProductTwo selectedProduct = null;
        List<ProductTwo> products = vendorDataService.getProductsInBasket(selectedBasket.name);
        for (ProductTwo p : products) {
            if (p.name.equals(productName)) {
                selectedProduct = p;
            }
        }

        LogUtil.d(TAG, "Product selected is " + selectedProduct);

        // Body shape: a single "request" object holding the vendor, product, basket and customer
        // ids, the session details, and the referred name and number.
        JSONObject request = new JSONObject();
        JSONObject para = new JSONObject();
        try {

            para.put("vendorId", vendorId);
            para.put("productId", selectedProduct.id);
            para.put("basketId", selectedBasket.id);
            para.put("customerId", profileService.getUserId());
            para.put("cbid", selectedProduct.CBID);
            para.put("mobileNo", profileService.getUserMobile());
            para.put("deviceId", deviceInfoProvider.deviceId());
            para.put("sessionKey", profileService.getSessionKey());
            para.put("refName", vendorName);
            para.put("refMobileNo", referralMobile);
            request.put("request", para);
        } catch (JSONException e) {
        }

        // The request is queued on the app-wide queue and this method returns at once. The click
        // listener handed to the base listener shows the verify-failure dialog when the base class
        // invokes it.
        RequestInfo requestInfo = RequestFactory.referFriend(request.toString());
        DataRequestJsonJson<DataResponse> requestVolley =
                new DataRequestJsonJson<>(requestInfo, new CallReferFriendApiListener(getActivity(), progressDialog,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonUtil.showFailureDialog(progressDialog, getActivity(), profileService, true, getString(R.string.error_failed_to_verify));
                            }
                        }));
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * Confirms leaving the screen. Only the yes button ends the session; the no button just closes
     * the dialog.
     */
    public void showBackDialog()
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage("Do you want to cancel the transaction?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.label_yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                        // The flag is reset and the presenter ends the session and turns off
                        // Bluetooth while getActivity() still refers to the running activity, and
                        // finish() comes last.
                        StorageManager.put(getActivity(), EPRS_PREPARE_DIALOG_SHOWN, "0");
                        presenter.callSpireFinishApi();
                        presenter.disableBluetooth();
                        getActivity().finish();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.label_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d(TAG, "Purchase purchase canceled");
                        alertDialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Accepts an edit only if every inserted character is a letter. Returning null keeps the
     * input, and returning "" drops the whole inserted chunk. Typing "a" is kept, pasting "ab1"
     * inserts nothing, and a space is dropped because it is not a letter.
     */
    InputFilter onlyCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetter(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    private void attachInputFilters() {
        // Only the name field gets the filter; the other form fields accept any characters.
        EditText[] filteredInputs = new EditText[]{name};
        for (EditText et : filteredInputs) {
            et.setFilters(new InputFilter[]{onlyCharFilter});
        }
    }

    /**
     * Picks up the basket-change callback from the host. A host that does not implement it leaves
     * the field null, and the cast failure is only printed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            basketChangedListener = (BasketChangedListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mpos_init, container, false);
    }

    /**
     * Looks up the widgets and wires the two action buttons. The presenter callbacks further down
     * read these fields.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for the later findViewById calls made by the signature methods.
        layoutView = view;

        basketName = (Spinner) view.findViewById(R.id.spinner_basket_name);
        productNameSpinnerFlexi = (Spinner) view.findViewById(R.id.spinner_product_name_flexi);
        assignDeviceLayout = (LinearLayout) view.findViewById(R.id.assign_device);
        amount = (EditText) view.findViewById(R.id.mpos_amount);
        mobile = (EditText) view.findViewById(R.id.mpos_mobile);
        email = (EditText) view.findViewById(R.id.mpos_email);
        name = (EditText) view.findViewById(R.id.mpos_name);
        submit = (Button) view.findViewById(R.id.mpos_submit);
        serial = (TextView) view.findViewById(R.id.mpos_serial);
        cash = (Button) view.findViewById(R.id.mpos_cash);
        // Has to come after name is found, since the filter is attached to that field.
        attachInputFilters();


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!basketAndProductSelected()) {
                    return;
                }
                LogUtil.d(TAG, "Starting Sale transaction");
                // Passes the trimmed text of all four fields together with the selected basket and
                // product names and the injected services.
                presenter.onPayClick(amount.getText().toString().trim(), mobile.getText().toString().trim(),
                        name.getText().toString().trim(), email.getText().toString().trim(), vendorId,
                        basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString(),
                        profileService, deviceInfoProvider, vendorDataService);
            }
        });

        cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!basketAndProductSelected()) {
                    return;
                }
                LogUtil.d(TAG, "Starting Cash transaction");
                // Takes the same inputs as the pay button but sends them to the presenter's cash
                // path instead.
                presenter.onCashClick(amount.getText().toString().trim(), mobile.getText().toString().trim(),
                        name.getText().toString().trim(), email.getText().toString().trim(), vendorId,
                        basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString(),
                        profileService, deviceInfoProvider, vendorDataService);
            }
        });
    }

    private void startVideoActivity(String link) {
        Intent videoIntent = new Intent(getActivity(), VideoViewActivity.class);
        videoIntent.putExtra("link", link);
        startActivity(videoIntent);
    }

    private void showListDialog() {
        // Strings to Show In Dialog with Radio Buttons
        final String[] items = {"Hindi", "English"};

        // Creating and Building the Dialog
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Language");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch(item)
                {
                    case 0:
                        // Hindi document
                        startDownload("https://assets.exampleshop.example/ProductMarketing/Examplepay_Exampleshop_MPOS_Product_info_Hindi_09_Aug.pdf");
                        dialog.dismiss();
                        break;
                    case 1:
                        // English document
                        startDownload("https://assets.exampleshop.example/ProductMarketing/Examplepay_Exampleshop_MPOS_Product_info_English_09_Aug.pdf");
                        dialog.dismiss();
                        break;
                }

            }
        });
        builder.show();

    }

    /**
     * Stored without a null check; onCreate, onDestroy and every click handler use it.
     */
    @Override
    public void setPresenter(MposContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showDialog(int title, int message) {
        // Title and message are string resource ids. The dialog is indeterminate and not
        // cancelable, so it stays up until disableDialog or another dismiss closes it.
        progressDialog = ProgressDialog.show(getActivity(),
                getString(title), getString(message), true, false);
    }

    @Override
    public void disableDialog() {
        // Checks for null and isShowing, so it can be called before any dialog was opened or after
        // one has already closed.
        if (NullChecker.isNotNull(progressDialog)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void showNotificationDialog(String message) {
        CommonUtil.showInternalDialog(progressDialog, getActivity(), profileService, false, false, message, R.string.label_notification);
    }

    /**
     * The id is a layout resource inflated as the whole dialog content. Outside taps and back are
     * both disabled, so only disableCardDialog closes it.
     */
    @Override
    public void showCardImageDialog(int id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(id, null);
        alertDialogBuilder.setView(view);
        cardDialog = alertDialogBuilder.create();
        cardDialog.setCanceledOnTouchOutside(false);
        cardDialog.setCancelable(false);
        cardDialog.show();
    }

    @Override
    public void showCardTextDialog(String text) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setPadding(20, 20, 20, 20);
        tv.setGravity(Gravity.CENTER);

        alertDialogBuilder.setView(tv);
        cardDialog = alertDialogBuilder.create();
        cardDialog.setCanceledOnTouchOutside(false);
        cardDialog.setCancelable(false);
        cardDialog.show();

    }

    /**
     * Receives the local "session_terminated" broadcast registered in onStart and asks the
     * presenter to log the payment session out.
     */
    private class SessionTerminatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Session Timeout", "sending Log Out");
            presenter.callSpireLogout();
        }
    }

    /**
     * Bluetooth is turned off whenever the fragment stops, including when another screen such as
     * history or more covers it. The receiver is then unregistered, and any
     * IllegalArgumentException from that call is ignored.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (NullChecker.isNotNull(presenter)) {
            presenter.disableBluetooth();
        }

        try {
            if (sessionTerminatedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sessionTerminatedReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent, leaving the choice of viewer or downloader to the
     * system.
     */
    public void startDownload(String url) {
        LogUtil.d(TAG, "Link for download " + url);
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Cancels a payment controller still in the INITIATED state and clears the presenter's view,
     * then reports the payment as interrupted. If anything before that report throws, the report
     * is tried once more and a second failure is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LogUtil.d(TAG, "onDestroy controller mode " + presenter.getPaymentControllerStatus());
            if (presenter.getPaymentControllerStatus() == MposActivityPresenter.PaymentControllerStatus.INITIATED) {
                presenter.cancelPaymentController();
                presenter.clearView();
            }
            LogUtil.d(TAG, "onDestroy controller mode " + presenter.getPaymentControllerStatus());
            presenter.handlePaymentInterrupted();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                presenter.handlePaymentInterrupted();
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Swaps the main form for the signature section by toggling the visibility of three views
     * inside the inflated layout.
     */
    private void showSignatureSection() {
        layoutView.findViewById(R.id.main_frame).setVisibility(View.GONE);
        layoutView.findViewById(R.id.signature_section).setVisibility(View.VISIBLE);
        layoutView.findViewById(R.id.signature_confirm_frame).setVisibility(View.VISIBLE);
    }

    private boolean isSignatureConfirmationInApplication() {
        return isSignatureConfirmation;
    }

    /**
     * Fills the basket spinner from the stored baskets and preselects the profile's active basket.
     * It then attaches the spinner listeners, which start the product listing and the delayed
     * device-details call.
     */
    @Override
    public void displaySpinnerItems() {
        String activeBasketName = profileService.getActiveBasket().name;

        List<Basket> baskets = vendorDataService.getAllBaskets();
        List<String> names = new ArrayList<>();
        // Duplicate names are dropped and first-seen order is kept: baskets A, B, A give the names
        // [A, B].
        for (int i = 0; i < baskets.size(); i++) {
            if (!names.contains(baskets.get(i).name)) {
                names.add(baskets.get(i).name);
            }
        }
        int selectionIndex = 0;
        // With names [A, B] and active basket B, the index is 1; if the active name is absent, the
        // first entry stays selected.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(activeBasketName)) {
                selectionIndex = i;
            }
        }
        /**
         * Add initial values in spinner before server call
         */
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        basketName.setAdapter(adapter);
        basketName.setSelection(selectionIndex);

        // Disable when there is only one basket to choose
        if (names.size() < 2) {
            // Disabling still leaves the single entry selected, so the listener below fills the
            // products for it.
            basketName.setEnabled(false);
        }
        // Attached after the adapter and selection are set. A Spinner reports its initial
        // selection to the listener after layout, which fills the product spinner for the
        // preselected basket.
        setSpinnersOnClickListeners();

    }

    /**
     * Closes any progress dialog, then shows a failure dialog kept in the alertDialog field. On OK
     * the dialog closes, kill finishes the activity, and logout, when a ProfileService exists,
     * logs out and opens login with the same back-stack flags as the logout menu item.
     */
    private void showLocalFailedDialog(final boolean logout, final boolean kill, String message) {
        if (NullChecker.isNotNull(progressDialog)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.label_failed);
        alertDialog.setMessage(message);
        // Keeps the soft keyboard hidden while the dialog is up.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (NullChecker.isNotNull(alertDialog)) {
                    alertDialog.dismiss();
                }
                if (kill) {
                    getActivity().finish();
                }
                if (logout) {
                    if (NullChecker.isNull(profileService)) {
                        LogUtil.e(TAG, "Logout expected but no ProfileService available. Will not log out");
                    } else {
                        profileService.logout();
                        getActivity().finish();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        if (CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        getActivity().startActivity(loginIntent);
                    }
                }
            }
        });
        alertDialog.show();
    }

    @Override
    public void showServerFailureDialog() {
        CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, false,
                true, getString(R.string.fatal_server_error));
    }


    /**
     * The presenter's entry point to the same failure dialog that the refer-friend listener uses.
     */
    @Override
    public void showFailureDialog(boolean logout, boolean kill, String message) {
        showLocalFailedDialog(logout, kill, message);

    }

    /**
     * The OK handler finishes the activity when kill is set, then dismisses the dialog.
     */
    @Override
    public void showSuccessDialog(boolean logout, boolean kill, String message) {
        CommonUtil.showInternalDialog(null, getActivity(), message, R.string.label_success,
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (kill) {
                            getActivity().finish();
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Opens the device form for this vendor and finishes the host activity, so back does not
     * return to this screen.
     */
    @Override
    public void startMposFormActivity() {
        Intent intent = new Intent(getActivity(), MposDeviceForm.class);
        intent.putExtra("vendorId", vendorId);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void showMposTransactionView() {
        assignDeviceLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSerialNumberText(String displayName) {
        serial.setText(displayName);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Links basket selection to the product spinner and schedules the first device-details request
     * for the current selection.
     */
    private void setSpinnersOnClickListeners() {
        basketName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Products are looked up by the selected basket name, and their names are sorted
                // in natural String order, which is case-sensitive: "Zeta" sorts before "apple".
                List<ProductTwo> productsForBaskets = vendorDataService.getProductsInBasket(basketName.getSelectedItem().toString());
                List<String> flexiProductNames = new ArrayList<>();
                for (ProductTwo p : productsForBaskets) {
                    LogUtil.d(TAG, "Found product " + p.name + " for basket " + basketName.getSelectedItem().toString());
                    flexiProductNames.add(p.name);
                }
                Collections.sort(flexiProductNames);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, flexiProductNames);
                productNameSpinnerFlexi.setAdapter(adapter);
                // A single product leaves nothing to choose, so the spinner is disabled; it is
                // enabled again when a later basket has two or more products.
                if (flexiProductNames.size() < 2) {
                    productNameSpinnerFlexi.setEnabled(false);
                } else {
                    productNameSpinnerFlexi.setEnabled(true);
                }

                // Tells the host which basket and product are now selected. It reads the product
                // spinner just refilled, so that spinner's first item is the one reported.
                basketChangedListener.onBasketChanged(basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString());


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The Handler is created on the main thread, so the delayed call runs there one second
        // later. By then the basket listener has normally filled the product spinner whose
        // selection the call reads.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                presenter.callGetCustomerMposDetails(basketName.getSelectedItem().toString(),
                        productNameSpinnerFlexi.getSelectedItem().toString(), vendorId, profileService, deviceInfoProvider, vendorDataService);
            }
        }, 1000);
    }

    /**
     * On OK, the presenter requests the payment receipt for this transaction, sending the trimmed
     * mobile and email from the form.
     */
    @Override
    public void showSuccessTransactionDialog(final String transactionId, String message, String uniqueId) {
        CommonUtil.showInternalDialogRupeeFontFace(progressDialog, getActivity(), message, R.string.label_success,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.callSpirePaymentReceiptApi(transactionId, uniqueId, mobile.getText().toString().trim(), email.getText().toString().trim());
                        dialog.dismiss();
                    }
                });
    }

    /**
     * On OK, the activity is finished before the dialog is dismissed.
     */
    @Override
    public void showFailedTransactionDialog(String message) {
        CommonUtil.showInternalDialogRupeeFontFace(progressDialog, getActivity(), message, R.string.label_failed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
                dialog.dismiss();
            }
        });
    }

    /**
     * Once the instructions are acknowledged, switches to the signature section and wires its
     * confirm and cancel buttons. setOnClickListener replaces any earlier listener, so repeated
     * requests do not stack handlers.
     */
    @Override
    public void showSignatureInstructions(final PaymentFlowController.SignatureRequest signatureRequest) {
        PaymentFlowDialogs.showSignatureInstructions(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignatureSection();

                final PaymentFlowSignatureView signatureView = (PaymentFlowSignatureView) layoutView.findViewById(R.id.signature);

                layoutView.findViewById(R.id.confirm_signature).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty pad is not sent: the user gets a warning and the request stays
                        // open.
                        if (signatureView.isSomethingDrawn()) {
                            progressDialog = ProgressDialog.show(getActivity(),
                                    getString(R.string.label_getting_info), getString(R.string.label_please_wait), true, false);
                            // The bitmap is kept for showSignatureReConfirmDialog, the PNG bytes
                            // go to the SDK request, and the flag records that the signature was
                            // taken in the app.
                            signature = signatureView.getSignatureBitmap();
                            signatureRequest.signatureEntered(signatureView.compressSignatureBitmapToPNG());
                            isSignatureConfirmation = true;
                        } else {
                            PaymentFlowDialogs.showNothingDrawnWarning(getActivity());
                        }
                    }
                });

                layoutView.findViewById(R.id.cancel_signature_confirmation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel asks first. Only a confirmed cancel ends the request: the SDK is
                        // told, then the activity finishes, then the presenter records the
                        // interruption.
                        PaymentFlowDialogs.showConfirmSignatureRequestCancellation(getActivity(), new PaymentFlowDialogs.SignatureRequestCancelListener() {
                            @Override
                            public void onSignatureRequestCancellationConfirmed() {
                                signatureRequest.signatureCanceled();
                                getActivity().finish();
                                presenter.handlePaymentInterrupted();
                            }

                            @Override
                            public void onSignatureRequestCancellationSkipped() {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the signature drawn in the view for approval. Approval opens a progress dialog before
     * confirming to the SDK; rejection reports back without one.
     */
    @Override
    public void showSignatureConfirmationDialog(final PaymentFlowController.SignatureConfirmationRequest signatureConfirmationRequest) {
        PaymentFlowSignatureView signatureView = (PaymentFlowSignatureView) layoutView.findViewById(R.id.signature);
        signatureConfirmationDialog = PaymentFlowDialogs.showSignatureConfirmation(getActivity(),
                signatureView.getSignatureBitmap(),
                isSignatureConfirmationInApplication(),
                new PaymentFlowDialogs.SignatureConfirmationListener() {
                    @Override
                    public void onSignatureConfirmedIsOK() {
                        progressDialog = ProgressDialog.show(getActivity(),
                                getString(R.string.label_getting_info), getString(R.string.label_please_wait), true, false);
                        signatureConfirmationRequest.signatureConfirmed();
                    }

                    @Override
                    public void onSignatureConfirmedIsNotOK() {
                        signatureConfirmationRequest.signatureRejected();
                    }
                });
    }

    /**
     * Shows the stored signature again, with no listener, only when one was captured and the
     * in-app confirmation flag is still false.
     */
    @Override
    public void showSignatureReConfirmDialog() {
        if (NullChecker.isNotNull(signature) && !isSignatureConfirmationInApplication()) {
            signatureConfirmationDialog = PaymentFlowDialogs.showSignatureConfirmation(getActivity(),
                    signature,
                    isSignatureConfirmationInApplication(),
                    null);
        }
    }

    /**
     * Forgets the confirmation dialog reference without dismissing it and wipes the drawing pad
     * for a new attempt.
     */
    @Override
    public void clearSignatureView() {
        signatureConfirmationDialog = null;
        final PaymentFlowSignatureView paymentFlowSignatureView = (PaymentFlowSignatureView) layoutView.findViewById(R.id.signature);
        paymentFlowSignatureView.clear();
    }

    @Override
    public void disableSignatureDialog() {
        if (signatureConfirmationDialog != null) {
            signatureConfirmationDialog.dismiss();
            signatureConfirmationDialog = null;
        }
    }

    @Override
    public void disableFailedDialog() {
        if (NullChecker.isNotNull(alertDialog)) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    /**
     * Lists the card readers found, showing a device with an empty display name by its id. A
     * choice goes to the presenter with the full list, the firmware flag and the SDK delegate;
     * cancelling does nothing here.
     */
    @Override
    public void showTerminalChooser(final List<Device> devices, final boolean firmware, final PaymentFlowController.SelectDeviceDelegate selectDeviceDelegate) {
        PaymentFlowDialogs.showTerminalChooser(getActivity(), devices,
                new PaymentFlowDialogs.DeviceToStringConverter<Device>() {
                    @Override
                    public String displayNameForDevice(Device device) {
                        return TextUtils.isEmpty(device.displayName) ? device.id : device.displayName;
                    }
                },
                new PaymentFlowDialogs.TerminalChooserListener<Device>() {
                    @Override
                    public void onDeviceSelected(Device device) {
                        presenter.selectDevice(devices, device, firmware, selectDeviceDelegate);
                    }

                    @Override
                    public void onSelectionCanceled() {

                    }
                });
    }

    /**
     * Asks which card scheme the cash transaction is for. Each image sets the presenter's cashback
     * type before starting the transaction, so the type is in place when initMposTransactionApi
     * runs.
     */
    @Override
    public void showCashTypeSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Please select card type");

        View view = getActivity().getLayoutInflater().inflate(R.layout.cash_at_pos_list_dialog, null);
        ImageView rupay = (ImageView)view.findViewById(R.id.rupay);
        ImageView visaMaster = (ImageView) view.findViewById(R.id.master_visa);

        builder.setView(view);
        // builder.show() returns the created dialog, which the image handlers dismiss after
        // starting the transaction.
        AlertDialog ad = builder.show();
        rupay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.setCashBackType(AcceptSDK.CashBack.rupayCashBack);
                // Unlike the pay and cash buttons, this passes the field text untrimmed.
                presenter.initMposTransactionApi(amount.getText().toString(), mobile.getText().toString(),
                        name.getText().toString(), email.getText().toString(), vendorId,
                        basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString(),
                        profileService, deviceInfoProvider, vendorDataService);
                ad.dismiss();
            }
        });
        visaMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.setCashBackType(AcceptSDK.CashBack.masterVisaCashBack);
                presenter.initMposTransactionApi(amount.getText().toString(), mobile.getText().toString(),
                        name.getText().toString(), email.getText().toString(), vendorId,
                        basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString(),
                        profileService, deviceInfoProvider, vendorDataService);
                ad.dismiss();
            }
        });
    }

    private void clearFields() {
        amount.setText("");
        mobile.setText("");
        name.setText("");
        email.setText("");
    }

    /**
     * The four setXxxError methods each mark one field through setErrorAndFocus and always return
     * false. Passing the running flag lets a caller chain them so that only the first invalid
     * field takes the focus.
     */
    @Override
    public boolean setAmountError(boolean valid) {
        return setErrorAndFocus(amount, getString(R.string.error_invalid_amount), valid);
    }

    @Override
    public boolean setMobileError(boolean valid) {
        return setErrorAndFocus(mobile, getString(R.string.error_invalid_mobile_number), valid);
    }

    @Override
    public boolean setNameError(boolean valid) {
        return setErrorAndFocus(name, getString(R.string.error_invalid_contact_name), valid);
    }

    @Override
    public boolean setEmailError(boolean valid) {
        return setErrorAndFocus(email, getString(R.string.error_invalid_email), valid);
    }

    @Override
    public void disableCardDialog() {
        if (NullChecker.isNotNull(cardDialog)) {
            if (cardDialog.isShowing()) {
                cardDialog.dismiss();
            }
        }
    }

    /**
     * Shows the user and SDK messages joined by "-". On OK, it reports the failure with the
     * caller's message joined to the user message. Example: message "Declined", user "Card
     * expired", SDK "E12" shows "Card expired-E12" and reports "Declined-Card expired".
     */
    @Override
    public void showFailedTransactionWithClickHandle(int title, final String message, final int code, final Payment payment
            , String userErrorMessage, String sdkErrorMessage) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(userErrorMessage + "-" + sdkErrorMessage);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The form text is passed untrimmed here, unlike in byPassForParameters.
                presenter.callUpdateSpireTransactionApi(code, payment, message + "-" + userErrorMessage, vendorId,
                        basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString(),
                        profileService, deviceInfoProvider, vendorDataService, amount.getText().toString(), mobile.getText().toString(),
                        name.getText().toString(), email.getText().toString());
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reports the transaction result with the same arguments as the failure dialog, but without
     * asking the user and with trimmed field text.
     */
    @Override
    public void byPassForParameters(int code, Payment payment, String message) {
        presenter.callUpdateSpireTransactionApi(code, payment, message, vendorId, basketName.getSelectedItem().toString(), productNameSpinnerFlexi.getSelectedItem().toString(),
                profileService, deviceInfoProvider, vendorDataService, amount.getText().toString().trim(),
                mobile.getText().toString().trim(), name.getText().toString().trim(), email.getText().toString().trim());
    }

    @Override
    public void showMessageDialog(String message) {
        CommonUtil.showInternalDialog(null, getActivity(), message, R.string.label_update, android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /** The spinners are filled once the products have loaded; until then nothing is selected. */
    private boolean basketAndProductSelected() {
        return basketName.getSelectedItem() != null && productNameSpinnerFlexi.getSelectedItem() != null;
    }

    /**
     * Always returns false, so callers can write valid = setErrorAndFocus(...). Focus moves only
     * while valid is still true: with valid true the field is focused, and with valid false only
     * the error appears.
     */
    private boolean setErrorAndFocus(EditText editText, String message, boolean valid) {
        editText.setError(message);
        if (valid) {
            editText.requestFocus();
        }
        return false;
    }

    /**
     * Checks the card-reader firmware version with the payment SDK. The progress dialog opens on
     * the main thread, the SDK calls run on a worker thread, and the outcome is shown back on the
     * main thread.
     */
    private class FirmwareCheckTask extends AsyncTask<String, String, AcceptBackendService.Response<AcceptFirmwareVersion, Void>> {
        @Override
        protected void onPreExecute() {
            LogUtil.d(TAG, "Update Device: FirmwareCheckTask: onPreExecute");
            LogUtil.d(TAG, "Update Device: FirmwareCheckTask: Started firmware version check assync task");
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.label_checking_firmware),
                    getString(R.string.label_please_wait), true, false);
        }

        @Override
        protected AcceptBackendService.Response<AcceptFirmwareVersion, Void> doInBackground(String... urls) {
            // Both SDK calls block and run on the worker thread, with the null save made before
            // the fetch.
            AcceptSDK.saveCurrentVersionOfFirmwareInBackend(null);
            return AcceptSDK.fetchFirmwareVersionInfo();
        }


        @Override
        protected void onPostExecute(AcceptBackendService.Response<AcceptFirmwareVersion, Void> firmwareVersion) {
            LogUtil.d(TAG, "Update Device: FirmwareCheckTask: onPostExecute");
            // The progress dialog is closed first in every outcome.
            if (NullChecker.isNotNull(progressDialog)) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // No response from the backend
            if (firmwareVersion == null) {
                LogUtil.d(TAG, "Update Device: firmwareVersion is null");
                CommonUtil.showInternalDialog(progressDialog, getActivity(), "Could not update. Please check internet connection.", R.string.label_update,
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            // Backend answered with an error
            else if (firmwareVersion.hasError()) {
                LogUtil.d(TAG, "Update Device: firmwareVersion has error " + firmwareVersion.getError());
                // A 401 gets its own message. Any other HTTP code is put into the generic text,
                // for example "Error 500! ...".
                if (firmwareVersion.getError().httpErrorCode == 401) {
                    CommonUtil.showInternalDialog(progressDialog, getActivity(), "Error 401! Please check your email id or call Examplepay support.", R.string.label_update, android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    CommonUtil.showInternalDialog(progressDialog, getActivity(), "Error " + firmwareVersion.getError().httpErrorCode + "! Some error has occurred. Please try again later or call Examplepay support.", R.string.label_update, android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

            }
            // Backend answered successfully
            else {
                currentVersionDataFormBackend = firmwareVersion.getBody();
                // A body without a URL counts as bad data and is only reported with a toast; a
                // body with a URL is simply kept in currentVersionDataFormBackend.
                if (currentVersionDataFormBackend == null || TextUtils.isEmpty(currentVersionDataFormBackend.url)) {
                    LogUtil.d(TAG, "Update Device: FirmwareCheckTask: Please check your settings, current version from backend have wrong data");
                    Toast.makeText(getActivity().getApplicationContext(), "Please check your settings, current version from backend have wrong data", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            LogUtil.d(TAG, "Update Device: FirmwareCheckTask: onProgressUpdate");
        }

    }

    /**
     * Refer friend api response listener
     */
    private class CallReferFriendApiListener extends BaseRequestListener {
        /**
         * Handles the refer-a-friend reply; the progress dialog and the failure click handler are
         * handed to the base listener.
         */
        public CallReferFriendApiListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }


        @Override
        public void onResponse(DataResponse response) {
            // Success needs a non-null reply whose status equals "Success" ignoring case, so
            // "SUCCESS" also passes. Any other reply shows the server's message, or the
            // verify-failure text when there is none.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                if (NullChecker.isNotNull(progressDialog)) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                CommonUtil.showInternalDialog(progressDialog, getActivity(), "Thank you for referring a friend. Your friend will receive a call from Examplepay team.", R.string.label_refer_a_friend, android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Acknowledging the thank-you message also asks the presenter to
                                // finish the payment session.
                                presenter.callSpireFinishApi();
                            }
                        });
            } else {
                showLocalFailedDialog(false, false, NullChecker.isNotNull(response) && NullChecker.isNotEmpty(response.message)
                        ? response.message : getString(R.string.error_failed_to_verify));
            }
        }

        /**
         * Server failures show the fatal server error through the same helper that
         * showServerFailureDialog uses.
         */
        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, false,
                    true, getString(R.string.fatal_server_error));
        }

        /**
         * The anonymous TypeToken subclass captures DataResponse as a Type, so the reply can be
         * parsed into that class.
         */
        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }
}
