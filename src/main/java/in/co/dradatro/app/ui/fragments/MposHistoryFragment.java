/*
 * Shows a page of card payments from the AcceptSDK payment API in a list, and reloads it when the
 * user taps the refresh view. refreshMposList shows the loader and makes sure the SDK is
 * initialised. It then checks the session through the application object and requests page 1 of 25
 * payments. The SDK callback passes the result to UpdatePaymentAsyncTask. Its onPostExecute hides
 * the loader, then either shows a toast on failure or binds the payments to
 * CustomMposArrayAdapter. Every view change goes through setListLoading or isListViewAvailable,
 * which rely on the viewCreated flag set in onViewCreated so a destroyed view is never touched.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.OnRequestFinishedListener;
import de.evlabex.accept.sdk.model.Payment;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.MposHistory;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.PurchaseService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.DisplayHelper;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MposHistoryFragment extends RoboHoloListFragment {


    @Inject
    private PurchaseService purchaseService;

    @Inject
    private ProfileService profileService;

    @Inject
    private VendorDataService vendorDataService;

    @Inject
    private DeviceInfoProvider deviceInfoProvider;

    private VendorTwo vendor;

    private static final String ARG_VENDOR_ID = "param1";
    private static final String ARG_FRAG_NAME = "param2";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MposHistoryFragment.
     */
    public static MposHistoryFragment newInstance()
     {
        // The fragment is built without an arguments bundle, so nothing is handed to it at
        // creation.
        MposHistoryFragment fragment = new MposHistoryFragment();
        return fragment;
    }

    public MposHistoryFragment() {
        // Required empty public constructor
    }

    private static final String logTag = MposHistoryFragment.class.getSimpleName();

    /**
     * Set to true in onViewCreated and never set back to false in this class; it is the first
     * guard checked by isListViewAvailable.
     */
    private boolean viewCreated = false;

    private boolean requestInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated layout must hold the refresh, listFrame and loaderFrame ids and a list view for
     * getListView, because later code uses them without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.mpos_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;

        // refreshMposList is called only from this listener, so the list stays empty until the
        // refresh view is first clicked.
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMposList();
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Carries the SDK result onto the UI thread. The background step does no work on either
     * branch, so the task serves to run onPostExecute with the payments and error flag captured at
     * construction.
     */
    private class UpdatePaymentAsyncTask extends AsyncTask<Void, Void, Void> {

        private List<Payment> payments;
        /**
         * True when the SDK reported failure, in which case payments is null.
         */
        private boolean hasError;

        public UpdatePaymentAsyncTask(List<Payment> payments, boolean hasError) {
            this.payments = payments;
            this.hasError = hasError;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (hasError) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The loader is cleared before the activity check, so it goes away on every outcome;
            // setListLoading itself skips the work when the view is gone.
            setListLoading(false);
            // The callback can arrive after the fragment is detached; with no activity, neither
            // the toast nor the adapter can be created.
            if (getActivity() == null) {
                return;
            }
            if (hasError) {
                Toast.makeText(getActivity(),
                        "Could not get transactions. Try again later",
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Binding is also skipped while the activity is finishing. A non-null but empty list
            // still gets an adapter and shows an empty list.
            if (!getActivity().isFinishing()
                    && NullChecker.isNotNull(payments)) {
                // A new adapter is built on every refresh and replaces the previous one.
                ArrayAdapter<Payment> adapter = new CustomMposArrayAdapter(
                        getActivity(), R.layout.history_list_item, payments);
                getListView().setAdapter(adapter);
                getListView().setItemsCanFocus(false);
            } else {
                // Activity killed or list is null, so cannot do anything
                LogUtil.d(logTag, "Activity killed or list is null");
            }
        }
    }

    /**
     * Returns true as soon as the SDK reports a logged-in user, without waiting for the
     * asynchronous refresh, whose listener only logs the outcome. When no user is logged in, it
     * shows the session-expired dialog, logs out and returns false.
     */
    private boolean spireSessionRefresh() {
        boolean isSessionOkay = true;

        // Spire SDK Login
        if (AcceptSDK.isLoggedIn()) {
            // The refresh outcome only reaches the log; by then the return value has already been
            // decided.
            AcceptSDK.sessionRefresh(new OnRequestFinishedListener<HashMap<String, String>>() {
                @Override
                public void onRequestFinished(ApiResult res, HashMap<String, String> result) {
                    if (res.isSuccess()) {
                        LogUtil.w(DradaTroApp.class.getSimpleName(), "Spire Mpos login success");
                    } else {
                        LogUtil.w(DradaTroApp.class.getSimpleName(), "Spire Mpos login failed");
                    }
                }

            });
        } else {
            LogUtil.d(logTag, "Session was destroyed.");
            CommonUtil.showFailureDialogAndLogout(null, getActivity(),
                    profileService, true, getResources().getString(
                            R.string.label_session_expired));
            isSessionOkay = false;
        }
        return isSessionOkay;
    }

    private void refreshMposList() {
        // The loader is shown first, and every later path must clear it: either
        // UpdatePaymentAsyncTask.onPostExecute, the session check or the catch block at the end of
        // this method.
        setListLoading(true);

        // When the SDK is not initialised, the application's device, extension and
        // default-settings setup calls are issued in this order before the session check below.
        if (!AcceptSDK.isInitialized()) {
            LogUtil.e(logTag, "Spire SDK is not initialised");
            LogUtil.e(logTag, "Spire SDK initializing");
            ((DradaTroApp) DradaTroApp.applicationContext).initSpireDevice();
            ((DradaTroApp) DradaTroApp.applicationContext).loadSpireExtensions();
            ((DradaTroApp) DradaTroApp.applicationContext).loadSpireDefaultSettings();

        } else {
            LogUtil.e(logTag, "Spire SDK is  initialised");

        }

        // Spire SDK Login
        if (!((DradaTroApp) DradaTroApp.applicationContext).spireSessionRefresh()) {
            LogUtil.e(logTag, "Spire SDK Login: user is not logged in");
            CommonUtil.showFailureDialogAndLogout(null, getActivity(),
                    profileService, true, getResources().getString(
                            R.string.label_session_expired));
            setListLoading(false);
            return;
        } else {
            LogUtil.e(logTag, "Spire SDK Login: user is logged in");

        }


        String dateStr = "01-05-2017";
        // The pattern reads day, then month, then year, separated by hyphens, and parses in the
        // device's default time zone, so the result is local midnight of that day in epoch
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date dateObj = null;
        try {
            dateObj = sdf.parse(dateStr);
        } catch (ParseException e) {

        }
        System.out.println("Since date is " + dateObj.getTime());
        long sinceDate = dateObj.getTime();



        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // Today's date, with the time of day dropped, is turned into a yyyy-MM-dd string and
        // passed to CommonUtil.getTimestamp for conversion to a timestamp.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());
        long untilDate = CommonUtil.getTimestamp(formattedDate);

        LogUtil.d(logTag,"Since date is : " + sinceDate + " until date is : "+ untilDate);

        // Only the first page is requested and nothing here asks for later pages, so one refresh
        // shows a single page sized by pageSize.
        int pageNumber = 1;
        int pageSize = 25;

        // Both outcomes go through UpdatePaymentAsyncTask so the view work happens in
        // onPostExecute. On failure the task gets a null list and the error flag set to true.
        OnRequestFinishedListener<List<Payment>> paymentsListener = new OnRequestFinishedListener<List<Payment>>() {
            @Override
            public void onRequestFinished(ApiResult successful, List<Payment> payments) {
                if (successful.isSuccess()) {
                    LogUtil.d(logTag, "Number of transactions " + payments.size());
                    UpdatePaymentAsyncTask updatePaymentAsyncTask = new UpdatePaymentAsyncTask(payments, false);
                    updatePaymentAsyncTask.execute();
                } else {
                    LogUtil.d(logTag,"api failed "+successful.getMessage());
                    UpdatePaymentAsyncTask updatePaymentAsyncTask = new UpdatePaymentAsyncTask(null, true);
                    updatePaymentAsyncTask.execute();
                }
            }
        };

        // A synchronous exception from getPaymentsList is the third loader-clearing path; it is
        // printed but not shown to the user.
        try {
            AcceptSDK.getPaymentsList(pageNumber, pageSize, null,
                    null, paymentsListener);
        } catch (Exception e) {
            setListLoading(false);
            e.printStackTrace();
        }
    }


    /**
     * Switches the two frames in opposite directions: true hides listFrame and shows loaderFrame,
     * false does the reverse. It does nothing when the view is not available.
     */
    private void setListLoading(boolean loading) {
        if (isListViewAvailable()) {
            getView().findViewById(R.id.listFrame).setVisibility(loading ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.loaderFrame).setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false before onViewCreated has run; callers treat false as a signal to skip all view
     * work.
     */
    protected boolean isListViewAvailable() {
        boolean listViewAvailable = false;
        try { // If fragment is destroyed but not recreated, there will be no
            // exception and NullChecker.isNotNull(getView()) will fail. However, if
            // onDestroyView is called but nothing else, getView() will throw an
            // exception and NullChecker.isNotNull(getView()) will not be executed as
            // && is not evaluated when lhs of expression is false
            if (viewCreated && NullChecker.isNotNull(getView())
                    && NullChecker.isNotNull(getListView())) {
                listViewAvailable = true;
            }
        } catch (IllegalStateException e) {
            // In case we hit another case of fragment not being attached
            listViewAvailable = false;
        }

        return listViewAvailable;
    }

    /**
     * Renders one Payment per row in history_list_item and hides the status button, since no
     * status-to-icon mapping is applied to payments.
     */
    public class CustomMposArrayAdapter extends ArrayAdapter<Payment> {

        public static final String ANDROID_RESOURCE = "android.resource://";
        public static final String FORESLASH = "/";
        private List<Payment> objects;

        private Context context;

        private LruCache<Integer, Bitmap> mLruCache;

        public CustomMposArrayAdapter(Context context, int textViewResourceId, List<Payment> objects) {

            super(context, textViewResourceId, objects);

            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is not reused, so every field
            // of the row is set below. The cast needs an Activity context, which onPostExecute
            // supplies.
            View currentView = ((Activity) this.getContext()).getLayoutInflater()
                    .inflate(R.layout.history_list_item, parent, false);
            Payment mposHistory = objects.get(position);

            // This flag picks both the amount source and the type label. For example, a cashback
            // payment shows the cashback item's amount and CASH WITHDRAWAL, while any other
            // payment shows its total amount and CARD.
            boolean containsCashback = mposHistory.containsCashback();


            // MPOS GUIWID:: SETTING VALUE
            TextView mposGuiwidTextView = (TextView) currentView
                    .findViewById(R.id.history_item_product_name);
            mposGuiwidTextView.setVisibility(View.VISIBLE);
            mposGuiwidTextView.setText("GUIWID: \n" + mposHistory.getGUIWID());


            // MPOS TID:: SETTING VALUE
            TextView mposTidTextView = (TextView) currentView
                    .findViewById(R.id.history_item_transaction_id);
            mposTidTextView.setVisibility(View.VISIBLE);
            mposTidTextView.setText("MPOS TID: \n" + mposHistory.getTransactionId());

            // Card holder name
            TextView mobileNumberTextView = (TextView) currentView
                    .findViewById(R.id.history_item_mobile_number);
            mobileNumberTextView.setVisibility(View.VISIBLE);
            mobileNumberTextView.setText("Cardholder Name: \n" + mposHistory.getCardHolderFirstName() + " " + mposHistory.getCardHolderLastName());


            // MPOS Card Number
            TextView bankNameTextView = (TextView) currentView
                    .findViewById(R.id.beneficiary_bank_name);
            bankNameTextView.setVisibility(View.VISIBLE);
            bankNameTextView.setText("Card Number: \n" + mposHistory.getCardNumber());

            // MPOS Card Type
            TextView ifscTextView = (TextView) currentView
                    .findViewById(R.id.beneficiary_ifsc);
            ifscTextView.setVisibility(View.VISIBLE);
            ifscTextView.setText("Card Type: \n" +  mposHistory.getCardType());


            // MPOS DATE
            TextView dateTimeTextView = (TextView) currentView
                    .findViewById(R.id.transaction_type);
            dateTimeTextView.setVisibility(View.VISIBLE);
            // The creation time from the SDK is turned into display text by
            // CommonUtil.getDatefromStamp.
            String transactionDate = CommonUtil.getDatefromStamp(mposHistory.getCreatedUTC());
            dateTimeTextView.setText(transactionDate);


            // Amount
            TextView mposAmtTextView = (TextView) currentView
                    .findViewById(R.id.mpos_amount);
            mposAmtTextView.setVisibility(View.VISIBLE);

            // The typeface is loaded from assets for each row through the outer fragment's
            // activity, so this call needs the fragment to still be attached.
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Rupee_Foradian.ttf");
            mposAmtTextView.setTypeface(typeface);

            // Both amounts are BigDecimal-like values converted to double before INR formatting.
            if (containsCashback) {
                mposAmtTextView.setText(DisplayHelper.formatAsINR(getActivity(),
                        mposHistory.getCashbackItem().getAmount().doubleValue()));
            } else {
                mposAmtTextView.setText(DisplayHelper.formatAsINR(getActivity(),
                        mposHistory.getTotalAmount().doubleValue()));
            }


            // Status
            TextView mposStatusTextView = (TextView) currentView
                    .findViewById(R.id.mpos_status);
            mposStatusTextView.setVisibility(View.VISIBLE);
            mposStatusTextView.setText("Status: " + mposHistory.getStatus().toString());


            // MPOS TRANSACTION TYPE
            TextView mposTransactionTypeTextView = (TextView) currentView
                    .findViewById(R.id.mpos_transaction_type);
            mposTransactionTypeTextView.setVisibility(View.VISIBLE);
            if (containsCashback) {
                mposTransactionTypeTextView.setText("Transaction Type: CASH WITHDRAWAL");
            } else {
                mposTransactionTypeTextView.setText("Transaction Type: CARD");
            }


            // Technical Message
            TextView mposTechnicalMessageTextView = (TextView) currentView
                    .findViewById(R.id.mpos_technical_message);
            mposTechnicalMessageTextView.setVisibility(View.VISIBLE);
            mposTechnicalMessageTextView.setText("Technical Message:\n" + mposHistory.technicalMessage);


            ImageButton historyItemStatusButton = (ImageButton) currentView
                    .findViewById(R.id.history_item_status_button);
            // Hidden because payments carry no status icon here; the status appears only as text
            // above.
            historyItemStatusButton.setVisibility(View.GONE);

            return currentView;
        }

    }

    /**
     * Renders MposHistory records in the same row layout. Unlike the payment adapter, it shows
     * EPRS and MPOS ids, reads the amount from a string and sets a status icon.
     */
    public class CustomArrayAdapter extends ArrayAdapter<MposHistory> {

        public static final String ANDROID_RESOURCE = "android.resource://";
        public static final String FORESLASH = "/";
        private List<MposHistory> objects;

        private Context context;

        private LruCache<Integer, Bitmap> mLruCache;

        public CustomArrayAdapter(Context context, int textViewResourceId, List<MposHistory> objects) {

            super(context, textViewResourceId, objects);

            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // As in the payment adapter, a new row is inflated each time and convertView is
            // ignored.
            View currentView = ((Activity) this.getContext()).getLayoutInflater()
                    .inflate(R.layout.history_list_item, parent, false);
            MposHistory mpos = objects.get(position);

            // EPRS SPECIFIC
            // EPRS TID
            TextView mposEprsTextView = (TextView) currentView
                    .findViewById(R.id.history_item_product_name);
            mposEprsTextView.setText("EPRS TID: \n" + mpos.eprsTransactionId);


            // MPOS GUIWID:: SETTING VALUE
            TextView mposGuiwidTextView = (TextView) currentView
                    .findViewById(R.id.history_item_transaction_id);
            mposGuiwidTextView.setVisibility(View.VISIBLE);
            mposGuiwidTextView.setText("MPOS GUIWID: \n" + mpos.mposGUIWID);


            // Card holder name
            TextView mobileNumberTextView = (TextView) currentView
                    .findViewById(R.id.history_item_mobile_number);
            mobileNumberTextView.setVisibility(View.VISIBLE);
            mobileNumberTextView.setText("Cardholder Name: \n" +  mpos.cardHolderName);


            // MPOS Card Number
            TextView bankNameTextView = (TextView) currentView
                    .findViewById(R.id.beneficiary_bank_name);
            bankNameTextView.setVisibility(View.VISIBLE);
            bankNameTextView.setText("Card Number: \n" + mpos.cardNumber);

            // MPOS Card Type
            TextView ifscTextView = (TextView) currentView
                    .findViewById(R.id.beneficiary_ifsc);
            ifscTextView.setVisibility(View.VISIBLE);
            ifscTextView.setText("Card Type: \n" +  mpos.cardType);


            // MPOS DATE
            TextView dateTimeTextView = (TextView) currentView
                    .findViewById(R.id.transaction_type);
            dateTimeTextView.setVisibility(View.VISIBLE);
            dateTimeTextView.setText(mpos.dateTime);


            // Amount
            TextView mposAmtTextView = (TextView) currentView
                    .findViewById(R.id.mpos_amount);
            mposAmtTextView.setVisibility(View.VISIBLE);

            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Rupee_Foradian.ttf");
            mposAmtTextView.setTypeface(typeface);

             // The amount string is parsed with Double.parseDouble, so it must be numeric; for
             // example, "12.50" becomes 12.5 before INR formatting. A non-numeric value throws
             // NumberFormatException here.
             mposAmtTextView.setText(String.format(DisplayHelper.formatAsINR(getActivity(), Double.parseDouble(mpos.amount))));

            // MPOS Transaction ID
            TextView mposTransactionIdTextView = (TextView) currentView
                    .findViewById(R.id.mpos_transaction_id);
            mposTransactionIdTextView.setVisibility(View.VISIBLE);
            mposTransactionIdTextView.setText("MPOS TID: \n" + mpos.mposTransactionId);

            // MPOS Status
            TextView mposStatusTextView = (TextView) currentView
                    .findViewById(R.id.mpos_status);
            mposStatusTextView.setVisibility(View.VISIBLE);
            mposStatusTextView.setText("MPOS Status: " + mpos.mposStatus);


            // MPOS Technical Message
            TextView mposTechnicalMessageTextView = (TextView) currentView
                    .findViewById(R.id.mpos_technical_message);
            mposTechnicalMessageTextView.setVisibility(View.VISIBLE);
            mposTechnicalMessageTextView.setText("MPOS Technical Message:\n" +  mpos.mposTechnicalMessage);


            ImageButton historyItemStatusButton = (ImageButton) currentView
                    .findViewById(R.id.history_item_status_button);

            int resourceImage;
            // Status is matched case-insensitively against four words, so "success" and "SUCCESS"
            // give the same icon. Any other value leaves the layout's default image, and a null
            // status throws.
            if (mpos.status.equalsIgnoreCase("Success")) {
                resourceImage = R.drawable.btn_status_complete;
                historyItemStatusButton.setImageResource(resourceImage);

            } else if (mpos.status
                    .equalsIgnoreCase("Failed")) {
                resourceImage = R.drawable.btn_status_error;
                historyItemStatusButton.setImageResource(resourceImage);
            } else if (mpos.status
                    .equalsIgnoreCase("Pending")) {
                resourceImage = R.drawable.btn_status_pending;
                historyItemStatusButton.setImageResource(resourceImage);
            } else if (mpos.status
                    .equalsIgnoreCase("Cancel")) {
                resourceImage = R.drawable.btn_status_cancelled;
                historyItemStatusButton.setImageResource(resourceImage);
            }

            return currentView;
        }

    }

}
