/*
 * Shows a list of the user's banking transactions, fetched from the server through Volley and
 * filtered by type, value and date range. refreshList builds request parameters from searchFilter
 * and queues a DataRequest. RequestListener passes the returned transactions to bankingService,
 * stamps the refresh time and calls updateList, which binds
 * bankingService.bankingTransactionHistory to a CustomArrayAdapter. requestInProgress,
 * forcedRefreshPending and the refresh timestamp in bankingService together decide whether a call
 * sends a request or only redraws cached data. FilterDialogFragment edits this fragment's
 * searchFilter and then forces a refresh.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.BankingTransaction;
import in.co.dradatro.app.models.BankingTransactionHistoryData;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.BankingDataService;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BankingTransactionHistoryFragment extends RoboHoloListFragment implements DisplayAwareFragment {
    private static final String LOG_TAG = BankingTransactionHistoryFragment.class.getSimpleName();
    /**
     * Non-forced refreshes, such as those from displaying(), only reach the server when the last
     * refresh is older than this, which is 120000 ms.
     */
    private static final long SYNC_INTERVAL_MS = 2 * 60 * 1000; // 2 mins
    @Inject
    private BankingDataService bankingService;
    @Inject
    private VendorDataService vendorDataService;
    @Inject
    private ProfileService profileService;
    /**
     * Set at the end of onViewCreated; isListViewAvailable checks it because onCreateView already
     * calls refreshList before any view exists.
     */
    private boolean viewCreated = false;
    /**
     * Allows only one request in flight; both RequestListener callbacks clear it.
     */
    private boolean requestInProgress = false;
    /**
     * Remembers a forced refresh asked for while a request was running, so it can run once that
     * request ends.
     */
    private boolean forcedRefreshPending = false;
    /**
     * Current query parameters; the SearchFilter constructor sets the defaults, and the filter
     * dialog writes to it directly.
     */
    private SearchFilter searchFilter = new SearchFilter();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (NullChecker.isNotNull(savedInstanceState)) {
            // Restoring the timestamp lets a non-forced refresh after recreation still honour
            // SYNC_INTERVAL_MS. Bundle.getLong gives 0 when the key is absent, which makes the
            // data count as stale.
            this.bankingService.lastTransactionHistoryRefreshedDate = savedInstanceState.getLong("lastRefreshedDate");
            this.bankingService.lastTransactionHistoryRefreshedDate = NullChecker.isNull(this.bankingService.lastTransactionHistoryRefreshedDate) ? 0 : this.bankingService.lastTransactionHistoryRefreshedDate;
        }
        // Runs before the view exists, so setListLoading does nothing here; the request is still
        // queued, and updateList in the response fills the list once the view is available.
        refreshList(true);
        return inflater.inflate(R.layout.banking_transaction_history_list, container, false);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // setupView runs before viewCreated is set, so nothing it does depends on
        // isListViewAvailable.
        this.setupView(view);

        this.viewCreated = true;

        // Set listener to refresh view if user clicks on the button
        view.findViewById(R.id.refresh).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList(true);
            }
        });

        // Show the filter dialog if user clicks on the filter button
        view.findViewById(R.id.filter).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        // Tapping a row opens a dialog that lists every field of that transaction, built from a
        // freshly inflated detail layout.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BankingTransaction item = (BankingTransaction) adapterView.getItemAtPosition(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(item.depositorName);
                View v = getActivity().getLayoutInflater().inflate(R.layout.banking_transaction_history_list_item, null, false);
                TextView accountNumberView = (TextView) v.findViewById(R.id.account_number);
                accountNumberView.setText("Account Number: " + item.accountNumber);
                TextView amountView = (TextView) v.findViewById(R.id.amount);
                amountView.setText("Amount: " + item.amount);
                TextView beneficiaryNameView = (TextView) v.findViewById(R.id.beneficiary_name);
                beneficiaryNameView.setText("Beneficiary Name: " + item.beneficiaryName);
                TextView beneficiaryMobileView = (TextView) v.findViewById(R.id.beneficiary_mobile_number);
                beneficiaryMobileView.setText("Beneficiary Mobile Number: " + item.beneficiaryMobileNo);
                TextView transactionDateView = (TextView) v.findViewById(R.id.transaction_date);
                transactionDateView.setText("Transaction Date: " + item.transactionDate);
                TextView depositorMobileView = (TextView) v.findViewById(R.id.depositor_mobile_number);
                depositorMobileView.setText("Depositor Mobile Number: " + item.depositorMobileNo);
                TextView ifscView = (TextView) v.findViewById(R.id.bank_ifsc_code);
                ifscView.setText("IFSC Code: " + item.IFSCCode);
                TextView marginView = (TextView) v.findViewById(R.id.margin_added);
                marginView.setText("Margin Added: " + item.marginAdded);
                TextView referenceView = (TextView) v.findViewById(R.id.reference_number);
                referenceView.setText("Reference Number: " + item.referenceNo);
                TextView statusView = (TextView) v.findViewById(R.id.status);
                statusView.setText("Status: " + item.status);
                builder.setView(v);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the timestamp that onCreateView reads back under the same key.
        outState.putLong("lastRefreshedDate", this.bankingService.lastTransactionHistoryRefreshedDate);
    }

    /**
     * Fills the basket spinner with distinct basket names and preselects the active basket. If the
     * session is inactive, it shows the session-expired dialog and logs out instead.
     */
    private void setupView(View view) {
        if (profileService.isSessionActive()) {
            String activeBasketName = this.profileService.getActiveBasket().name;

            List<Basket> baskets = vendorDataService.getAllBaskets();
            List<String> names = new ArrayList<>();
            int i;
            // Removes duplicate names and keeps first-seen order; for example, baskets named A, B,
            // A give the names A, B.
            for (i = 0; i < baskets.size(); i++) {
                if (!names.contains(baskets.get(i).name)) {
                    names.add(baskets.get(i).name);
                }
            }

            int selectionIndex = 0;
            // Names are distinct by now, so at most one can match; if the active basket's name is
            // absent, the selection stays at 0.
            for (i = 0; i < names.size(); i++) {
                if (names.get(i).equals(activeBasketName)) {
                    selectionIndex = i;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.simple_spinner_item, names);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            Spinner basketName = (Spinner) view.findViewById(R.id.spinner_basket_name);
            basketName.setAdapter(adapter);
            basketName.setSelection(selectionIndex);
            // With fewer than two names there is nothing to switch to, so the spinner is disabled.
            if (names.size() < 2) {
                basketName.setEnabled(false);
            }
        } else {
            LogUtil.d(LOG_TAG, "Session expired.");
            CommonUtil.showFailureDialogAndLogout(null, this.getActivity(),
                    this.profileService, true, this.getResources().getString(R.string.label_session_expired));
        }
    }

    private void showFilterDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        FragmentManager fm = getFragmentManager();

        // Create and show the dialog.
        DialogFragment df = new FilterDialogFragment();
        // The target fragment is how FilterDialogFragment reaches this fragment's searchFilter,
        // its date helpers and refreshList.
        df.setTargetFragment(this, 0);
        df.show(fm, "filter_dialog");
    }

    /**
     * Reads a DatePicker and formats it as yyyy-MM-dd. DatePicker months are 0-based, as
     * GregorianCalendar expects, so month index 0 becomes "01".
     */
    private String filterDateToString(View view, int id) {
        DatePicker picker = (DatePicker) view.findViewById(id);
        int day = picker.getDayOfMonth();
        int month = picker.getMonth();
        int year = picker.getYear();

        // The fixed-width, zero-padded format makes string order match date order, which the apply
        // check in the filter dialog relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new GregorianCalendar(year, month, day).getTime());
        LogUtil.d(LOG_TAG, "Parsed date from picker with id " + id + " to " + date);
        return date;
    }

    /**
     * Parses a yyyy-MM-dd string and moves the picker to it. A ParseException is logged and the
     * picker keeps its current date.
     */
    private void setDateOnPicker(View view, int id, String date) {
        LogUtil.d(LOG_TAG, "Setting date " + date + " on picker with id " + id);
        try {
            DatePicker picker = (DatePicker) view.findViewById(id);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date dateObj = sdf.parse(date);
            LogUtil.d(LOG_TAG, dateObj.toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateObj);

            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            LogUtil.d(LOG_TAG, "Updating date picker with values (" + year + "," + month + "," + day + ")");
            picker.updateDate(year, month, day);
        } catch (ParseException e) {
            LogUtil.w(LOG_TAG, "Failed to set date on picker", e);
        }
    }

    /**
     * Sends a request only when none is running and the call is either forced or the data is
     * stale. For example, a non-forced call 90 s after the last refresh gives 90000 ≤ 120000, so
     * no request is sent and cached data is shown. A timestamp of 0 makes since equal to the
     * current epoch time, so the first non-forced call always fetches.
     */
    private void refreshList(boolean force) {
        long since = new Date().getTime() - this.bankingService.lastTransactionHistoryRefreshedDate;
        LogUtil.d(LOG_TAG, "Refresh list. Last updated " + (since / 1000) + "secs ago and forcing is " + force);

        if (!this.requestInProgress && (force || since > SYNC_INTERVAL_MS)) {
            if (this.profileService.isSessionActive()) {
                // The loader is shown and the flag is set before queueing, so a second call made
                // before the response arrives takes the else branch.
                this.setListLoading(true);
                this.requestInProgress = true;

                List<NameValuePair> nvp = new ArrayList<>();

                // searchString carries the type index as text ("0" means ALL), and searchNumber is
                // "0" when the type is ALL.
                nvp.add(new BasicNameValuePair("searchString", this.searchFilter.searchByType));
                nvp.add(new BasicNameValuePair("searchNumber", this.searchFilter.searchByValue));
                nvp.add(new BasicNameValuePair("startDate", this.searchFilter.fromDate));
                nvp.add(new BasicNameValuePair("endDate", this.searchFilter.toDate));


                RequestInfo requestInfo = RequestFactory.bankingTransactionHistory(this.profileService.getSessionKey(), nvp);

                DataRequest<DataResponse<BankingTransactionHistoryData>> request = new DataRequest<>(requestInfo, new RequestListener());
                DradaTroApp.volleyQueue.add(request);
            } else {
                LogUtil.d(LOG_TAG, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, this.getActivity(),
                        this.profileService, true, this.getActivity().getResources().getString(R.string.label_session_expired));
            }
        } else {
            // A request is running or the data is fresh. A forced call that arrives during a
            // request is remembered, while a non-forced one is dropped; an earlier pending flag is
            // never cleared here. Cached data is then redrawn.
            this.forcedRefreshPending = this.forcedRefreshPending || (force && this.requestInProgress);
            this.updateList();
        }
    }

    private void updateList() {
        // Needs both an attached view and a non-null cached list. A new adapter is built on every
        // call rather than notifying the existing one.
        if (this.isListViewAvailable() && NullChecker.isNotNull(this.bankingService.bankingTransactionHistory)) {
            this.setListLoading(false);

            // The row layout passed here is not used for rows, because CustomArrayAdapter.getView
            // inflates its own layout.
            ArrayAdapter adapter = new CustomArrayAdapter(getActivity(), R.layout.purchase_list_item, this.bankingService.bankingTransactionHistory);
            getListView().setAdapter(adapter);
            getListView().setItemsCanFocus(false);
        }
    }

    /**
     * Switches between the list frame and the loader frame, and does nothing while no view is
     * available.
     */
    private void setListLoading(boolean loading) {
        if (this.isListViewAvailable()) {
            this.getView().findViewById(R.id.listFrame).setVisibility(loading ? View.GONE : View.VISIBLE);
            this.getView().findViewById(R.id.loaderFrame).setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void displaying() {
        // Not forced, so showing this fragment again only refetches once the data is older than
        // SYNC_INTERVAL_MS.
        this.refreshList(false);
    }

    public void hiding() {
        // do nothing
    }

    /**
     * Any IllegalStateException from the view lookups is treated as the list being unavailable
     * instead of being passed on.
     */
    protected boolean isListViewAvailable() {
        boolean available = false;
        try {
            if (this.viewCreated && NullChecker.isNotNull(this.getView()) && NullChecker.isNotNull(this.getListView())) {
                available = true;
            }
        } catch (IllegalStateException ignored) { /* View may have become unavailable */ }
        return available;
    }

    /**
     * Handles both outcomes of the request. Each path clears requestInProgress and hides the
     * loader before replaying a pending forced refresh.
     */
    private class RequestListener implements
            Response.ErrorListener,
            DataResponse.Listener<DataResponse<BankingTransactionHistoryData>> {

        @Override
        public Type responseType() {
            // The anonymous TypeToken subclass keeps the full nested generic type, so Gson can
            // build DataResponse<BankingTransactionHistoryData> and not a raw map.
            return new TypeToken<DataResponse<BankingTransactionHistoryData>>() {
            }.getType();
        }

        @Override
        public void onResponse(DataResponse<BankingTransactionHistoryData> response) {
            requestInProgress = false;
            setListLoading(false);

            LogUtil.d(LOG_TAG, "Got response from service. Populating history list with " + response.data.transactions.size() + " items");

            bankingService.onBankingTransactionHistory(response.data.transactions);

            // Stamped after storing the data, so later non-forced refreshes measure staleness from
            // this success.
            bankingService.lastTransactionHistoryRefreshedDate = new Date().getTime();

            // The fetched list is drawn first; the pending forced refresh that follows may switch
            // the loader back on.
            updateList();
            runPendingForcedRefresh();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            requestInProgress = false;
            setListLoading(false);
            // Failures also stamp the time, so non-forced refreshes wait out the interval before
            // retrying, and the list keeps its previous data.
            bankingService.lastTransactionHistoryRefreshedDate = new Date().getTime();
            runPendingForcedRefresh();
        }

        private void runPendingForcedRefresh() {
            if (forcedRefreshPending) {
                // Cleared before refreshList, which now sees no request in flight and sends the
                // new one instead of marking it pending again.
                forcedRefreshPending = false;
                refreshList(true);
            }
        }
    }

    /**
     * Filter dialog for the history list; getTargetFragment must be a
     * BankingTransactionHistoryFragment, because the cast below assumes it.
     */
    public static class FilterDialogFragment extends DialogFragment {

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final BankingTransactionHistoryFragment fragment = (BankingTransactionHistoryFragment) getTargetFragment();
            final SearchFilter searchFilter = fragment.searchFilter;
            // Inflate the filter dialog layout
            final View view = inflater.inflate(R.layout.banking_transaction_history_filter_dialog, container);

            Spinner searchByTypeSpinner = (Spinner) view.findViewById(R.id.search_by_type);

            // Position in this list is the type index sent to the server: 0 ALL, 1 account number,
            // 2 beneficiary mobile number, 3 depositor mobile number.
            List<String> types = new ArrayList<String>() {
                {
                    add("ALL");
                    add("Account Number");
                    add("Beneficiary Mobile Number");
                    add("Depositor Mobile Number");
                }
            };
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, types);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            searchByTypeSpinner.setAdapter(adapter);
            // The type is stored as the text of the index, so it is parsed back into a spinner
            // position.
            searchByTypeSpinner.setSelection(Integer.parseInt(searchFilter.searchByType));
            searchByTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                    // ALL (position 0) needs no search value, so the value field is hidden.
                    boolean showValue = i != 0;
                    EditText value = (EditText) view.findViewById(R.id.search_by_value);
                    value.setVisibility(showValue ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // do nothing
                }
            });

            // "0" is the value stored for ALL, so it is not shown in the field.
            if (NullChecker.isNotEmpty(searchFilter.searchByValue) && !searchFilter.searchByValue.equals("0")) {
                EditText value = (EditText) view.findViewById(R.id.search_by_value);
                value.setText(searchFilter.searchByValue);
            }

            // Starts both pickers at the current filter dates; the defaults cover the last seven
            // days.
            fragment.setDateOnPicker(view, R.id.from_date, searchFilter.fromDate);
            fragment.setDateOnPicker(view, R.id.to_date, searchFilter.toDate);

            Button apply = (Button) view.findViewById(R.id.apply);
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int searchByType = ((Spinner) view.findViewById(R.id.search_by_type)).getSelectedItemPosition();
                    String searchByValue = ((EditText) view.findViewById(R.id.search_by_value)).getText().toString().trim();
                    String fromDate = fragment.filterDateToString(view, R.id.from_date);
                    String toDate = fragment.filterDateToString(view, R.id.to_date);

                    // Any type other than ALL needs a non-empty value; the dialog stays open and
                    // the filter is unchanged.
                    if (searchByType > 0 && NullChecker.isEmpty(searchByValue)) {// invalid search criteria
                        String searchByTypeName = ((Spinner) view.findViewById(R.id.search_by_type)).getSelectedItem().toString();
                        Toast.makeText(getActivity(), "Please enter a valid search criteria for " + searchByTypeName, Toast.LENGTH_SHORT).show();
                    } else if (fromDate.compareTo(toDate) > 0) { // invalid date range
                        Toast.makeText(getActivity(), "From date cannot be greater than to date", Toast.LENGTH_SHORT).show();
                    } else { // ok
                        // ALL stores "0" as the value, matching the SearchFilter default.
                        searchByValue = searchByType == 0 ? "0" : searchByValue;
                        searchFilter.searchByValue = searchByValue;
                        searchFilter.searchByType = Integer.toString(searchByType);
                        searchFilter.fromDate = fromDate;
                        searchFilter.toDate = toDate;
                        // The filter is written before refreshList runs, so the forced request
                        // uses the new parameters.
                        FilterDialogFragment.this.dismiss();

                        fragment.refreshList(true);
                    }
                }
            });

            return view;
        }
    }

    /**
     * Holds the query parameters as strings ready for the request. Defaults are type ALL, value
     * "0" and a range from seven days ago through today.
     */
    private class SearchFilter {
        public String searchByType;
        public String searchByValue;
        public String toDate;
        public String fromDate;

        private SearchFilter() {
            this.searchByType = "0";
            this.searchByValue = "0";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar now = new GregorianCalendar();
            this.toDate = sdf.format(now.getTime());
            // Calendar.add carries across month and year boundaries, so the start date stays
            // correct at the start of a month.
            now.add(Calendar.DAY_OF_MONTH, -7);
            this.fromDate = sdf.format(now.getTime());
        }
    }

    /**
     * Binds transactions to rows. It keeps its own reference to the list it was given and inflates
     * a new row for every position without reusing convertView.
     */
    public class CustomArrayAdapter extends ArrayAdapter<BankingTransaction> {
        private List<BankingTransaction> objects;

        public CustomArrayAdapter(Context context, int textViewResourceId, List<BankingTransaction> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.banking_people_list_item, parent, false);

            BankingTransaction bt = this.objects.get(position);

            TextView nameView = (TextView) view.findViewById(R.id.name);
            nameView.setText(bt.beneficiaryName);

            TextView mobileView = (TextView) view.findViewById(R.id.mobile);
            mobileView.setText(bt.beneficiaryMobileNo);

            TextView countView = (TextView) view.findViewById(R.id.beneficiary_count);
            // The amount is shown in the view with id beneficiary_count.
            countView.setText(bt.amount);

            TextView dateView = (TextView) view.findViewById(R.id.created_date);
            dateView.setText(bt.transactionDate);

            // return the view
            return view;
        }
    }
}
