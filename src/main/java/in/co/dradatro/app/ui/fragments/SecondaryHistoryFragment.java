/*
 * Shows a list of secondary transactions for the user's active basket over a date range, with a
 * loader while a request is pending and a dialog for changing the range. refreshList wraps the
 * user id, the range, the basket id, the session key and the device id in a MainRequest,
 * serialises it with Gson and queues it on the shared Volley queue. The listener then hides the
 * loader and, on a "Success" status, binds the returned details to a new adapter. The fragment and
 * the filter dialog share the range through the static SearchFilter fields. The dialog reaches the
 * list through the single static instance that newInstance keeps.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.MainRequest;
import in.co.dradatro.app.models.SecondaryDetails;
import in.co.dradatro.app.models.SecondaryHistoryRequest;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.presenter.SecondaryHistoryContract;
import in.co.dradatro.app.presenter.SecondaryHistoryPresenter;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.support.RoboHoloFragment;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.inject.Inject;

public class SecondaryHistoryFragment extends RoboHoloFragment implements SecondaryHistoryContract.View {

    /**
     * Single shared instance, so code without a reference, such as the filter dialog, can reach
     * the fragment on screen.
     */
    private static SecondaryHistoryFragment fragment;

    private static final String LS = SecondaryHistoryFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private RelativeLayout progress;

    private SecondaryHistoryPresenter presenter;

    /**
     * The argument is not read; the instance is created on the first call and the same object is
     * returned on every later call.
     */
    public static SecondaryHistoryFragment newInstance(String param) {
        if (NullChecker.isNull(fragment)) {
            fragment = new SecondaryHistoryFragment();
        }
        return fragment;
    }

    @Inject
    private ProfileService profileService;

    @Inject
    private DeviceInfoProvider deviceInfoProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on each creation, so a range picked earlier is replaced by the default last-30-days
        // range.
        SearchFilter.initialiseDate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.secondary_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_secondary_history);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        progress = (RelativeLayout) view.findViewById(R.id.loaderFrame);

        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });
        view.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // Loads the list as soon as the views exist, using the current filter range.
        refreshList();
    }

    private void showFilterDialog() {
        FragmentManager fm = getFragmentManager();
        FilterDialogFragment filter = new FilterDialogFragment();
        filter.show(fm, "filter_dialog");
    }

    /**
     * Reads a picker into zero-padded yyyy-MM-dd text. DatePicker and GregorianCalendar both count
     * months from 0, so the month passes through unchanged.
     */
    private static String filterDateToString(View dialog, int widgetId) {
        DatePicker datePicker = (DatePicker) dialog.findViewById(widgetId);
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = sdf.format(new GregorianCalendar(year, month, day).getTime());
        LogUtil.d(LS, "Parsed date from picker with id " + widgetId + " to " + formattedDate);
        return formattedDate;
    }

    /**
     * Shows a stored yyyy-MM-dd filter date on a picker; if the text does not parse, the failure
     * is logged and the picker keeps its own date.
     */
    private static void setDateOnPicker(final View dialog, final int widgetId, String date) {
        LogUtil.d(LS, "Setting date " + date + " on picker with id " + widgetId);
        try {
            DatePicker datePicker = (DatePicker) dialog.findViewById(widgetId);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = sdf.parse(date);
            LogUtil.d(LS, parsedDate.toString());
            Calendar cal = Calendar.getInstance();
            cal.setTime(parsedDate);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            LogUtil.d(LS, "Updating date picker with values (" + year + "," + month + "," + day +")");
            // Caps the picker at the current moment, so the range cannot end in the future.
            datePicker.setMaxDate(System.currentTimeMillis());
            datePicker.updateDate(year, month, day);

            // Only the from picker gets this listener; init also sets the same date again, so the
            // visible value does not change.
            if (widgetId == R.id.from_date) {
                // Scroll the dialog down to the "to" picker once the "from" date changes
                datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scroll);
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }
        catch (ParseException e) {
            LogUtil.w(LS, "Failed to set date on picker", e);
        }
    }

    @Override
    public void setPresenter(SecondaryHistoryPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Uses mRecyclerView and progress, which are assigned in onViewCreated, so this must not run
     * before the view exists. The list is hidden and the loader shown until a listener callback
     * reverses it.
     */
    public void refreshList() {
        mRecyclerView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        LogUtil.d(LS, "Refresh List");
        SecondaryHistoryRequest req = new SecondaryHistoryRequest(profileService.getUserId(), SearchFilter.fromDate, SearchFilter.toDate,
                profileService.getActiveBasket().id, profileService.getSessionKey(), deviceInfoProvider.deviceId());

        MainRequest<SecondaryHistoryRequest> mainRequest = new MainRequest<>(req);
        String json = new Gson().toJson(mainRequest);
        RequestInfo requestInfo = RequestFactory.getCustPrimarySecondryDetails(json);
        DataRequestJsonJson<DataResponse> dataRequest = new DataRequestJsonJson<>(
                requestInfo, new GetCustPrimarySecondryDetailsListener(null, null));
        DradaTroApp.volleyQueue.add(dataRequest);
    }

    private class GetCustPrimarySecondryDetailsListener extends BaseRequestListener {

        public GetCustPrimarySecondryDetailsListener(Activity parent, ProgressDialog progressDialog) {
            super(parent, progressDialog);
        }

        @Override
        public Type responseType() {
            // The anonymous TypeToken subclass carries DataResponse as the runtime type used to
            // deserialise the reply.
            return new TypeToken<DataResponse>() {
            }.getType();
        }

        @Override
        public void onResponse(DataResponse response) {
            // Visibility is restored before the status check, so the loader goes away even when
            // the reply is not a success.
            progress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // The status must equal "Success" exactly; a null response or any other status keeps
            // the adapter from the previous load.
            if (NullChecker.isNotNull(response) && response.status.equals("Success")) {
                mAdapter = new CustomHistoryAdapter(response.secondaryDetails);
                mRecyclerView.setAdapter(mAdapter);
            }
        }

        /**
         * Each failure callback runs the base handling first, then shows the list again in place
         * of the loader.
         */
        @Override
        public void onAuthFailure(ParsedError error) {
            super.onAuthFailure(error);
            progress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNetworkFailure(ParsedError error) {
            super.onNetworkFailure(error);
            progress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            super.onServerFailure(error);
            progress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds one row per SecondaryDetails entry; the list from the response is held as given.
     */
    public class CustomHistoryAdapter extends RecyclerView.Adapter<CustomHistoryAdapter.ViewHolder> {

        private List<SecondaryDetails> details;

        public CustomHistoryAdapter(List<SecondaryDetails> details) {
            this.details = details;
        }

        /**
         * Caches the row's text views so binding does not search the layout each time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView item1;
            public TextView item2;
            public TextView item3;
            public TextView item4;
            public TextView item5;
            public TextView item6;
            public TextView item7;
            public TextView item8;

            public ViewHolder(View view) {
                super(view);
                item1 = (TextView) view.findViewById(R.id.history_item_1);
                item2 = (TextView) view.findViewById(R.id.history_item_2);
                item3 = (TextView) view.findViewById(R.id.history_item_3);
                item4 = (TextView) view.findViewById(R.id.history_item_4);
                item5 = (TextView) view.findViewById(R.id.history_item_5);
                item6 = (TextView) view.findViewById(R.id.history_item_6);
                item7 = (TextView) view.findViewById(R.id.history_item_7);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.secondary_history_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each row gets labelled text: three rupee balances (opening, transferred out,
            // credited, closing), the counterparty, the transaction date and the medium. Values
            // are appended as the getters return them.
            holder.item1.setText("Opening Balance: Rs. " + details.get(position).getOpeningBalance());
            holder.item2.setText("To: " + details.get(position).getToCustomer());
            holder.item3.setText("Secondary Transferred: Rs. " + details.get(position).getDebitAmt());
            holder.item4.setText("Primary Updated: Rs. " + details.get(position).getCreditAmt());
            holder.item5.setText("Closing Balance: Rs. " + details.get(position).getClosingBalance());
            holder.item6.setText("Date: " + details.get(position).getTransactionDate());
            holder.item7.setText("Medium: " + details.get(position).getTransMedium());
        }

        @Override
        public int getItemCount() {
            return details.size();
        }
    }

    /**
     * A static nested dialog, so the fragment manager can create it without an outer instance. It
     * reads and writes the range only through SearchFilter.
     */
    public static class FilterDialogFragment extends DialogFragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.secondary_history_filter, container);

            // Starts both pickers on the range currently in use.
            setDateOnPicker(view, R.id.from_date, SearchFilter.fromDate);
            setDateOnPicker(view, R.id.to_date, SearchFilter.toDate);

            Button apply = (Button) view.findViewById(R.id.apply);
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fromDate = filterDateToString(view, R.id.from_date);
                    String toDate = filterDateToString(view, R.id.to_date);

                    // Plain string comparison orders these dates correctly because both are
                    // zero-padded yyyy-MM-dd; for example, a 9th sorts before a 10th of the same
                    // month. Equal dates pass.
                    if (fromDate.compareTo(toDate) > 0) {
                        Toast.makeText(FilterDialogFragment.this.getActivity(), "From date cannot be greater than to date", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The range is stored only when it is valid; on the error toast the dialog
                        // stays open and the old range remains.
                        SearchFilter.fromDate = fromDate;
                        SearchFilter.toDate = toDate;
                        FilterDialogFragment.this.dismiss();

                        // newInstance returns the existing shared instance, so this reloads the
                        // list already shown, using the range just stored.
                        SecondaryHistoryFragment.newInstance("").refreshList();
                    }
                }
            });

            return view;
        }
    }


    /**
     * The static fields outlive any single fragment or dialog. The list fragment's onCreate sets
     * them, and the filter dialog reads and replaces them.
     */
    private static class SearchFilter {
        public static String fromDate;
        public static String toDate;

        // Defaults the filter to the last 30 days
        public static void initialiseDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Calendar now = new GregorianCalendar();
            toDate = sdf.format(now.getTime());
            // Going back 30 days moves into an earlier month or year when needed; the 10th of a
            // month gives a day near the end of the month before.
            now.add(Calendar.DAY_OF_MONTH, -30);
            fromDate = sdf.format(now.getTime());
        }
    }
}
