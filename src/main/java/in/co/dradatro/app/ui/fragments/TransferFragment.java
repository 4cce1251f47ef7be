/*
 * A list fragment showing transfer history, which is cached in TransferService between refreshes.
 * refreshList calls the server only when no request is pending and either the call is forced or
 * the last refresh is older than 15 minutes. Otherwise it redraws the cached lastResult.
 * RequestListener stores the response and its timestamps in the service, then redraws the list.
 * lastRefreshedDate survives recreation through the saved instance state, and the request-transfer
 * button follows the active basket through basketChanged.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.Transfer;
import in.co.dradatro.app.models.TransferHistoryData;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.TransferService;
import in.co.dradatro.app.ui.BasketChangeAware;
import in.co.dradatro.app.ui.TransferActivity;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DisplayHelper;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class TransferFragment extends RoboHoloListFragment implements BasketChangeAware {
    /**
     * 1000 × 60 × 15 = 900000 ms, fifteen minutes.
     */
    private static final long SYNC_INTERVAL_MS = 1000 * 60 * 15;

    private static final String LOG_TAG = TransferFragment.class.getSimpleName();

    @Inject
    private ProfileService profileService;

    @Inject
    private TransferService transferService;

    /**
     * Set in onViewCreated; isListViewAvailable treats the list as unavailable until then.
     */
    private boolean viewCreated = false;
    /**
     * Blocks a second history request until a listener callback clears it.
     */
    private boolean requestInProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The service keeps its own timestamp when it already has one, so a fresher in-memory
        // value is never overwritten by the saved one.
        if (NullChecker.isNotNull(savedInstanceState) && transferService.lastRefreshedDate ==0) {
            transferService.lastRefreshedDate = savedInstanceState.getLong("lastRefreshedDate", 0);
            LogUtil.d(LOG_TAG, "Fragment restored with state. Setting lastRefreshedDate to " + transferService.lastRefreshedDate);
        }
        // The forced request starts before any view exists; setListLoading does nothing yet
        // because viewCreated is false.
        refreshList(true);
        return inflater.inflate(R.layout.transfers, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("lastRefreshedDate", transferService.lastRefreshedDate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;

        // Sets the request-transfer button's enabled state as soon as the view exists.
        basketChanged();

        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList(true);
            }
        });

        view.findViewById(R.id.request_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTransfer();
            }
        });
        // When the request from onCreateView is still pending, this falls through to updateList
        // and shows the cached result, if any.
        refreshList(false);
    }


    private void requestTransfer() {
        Intent intent = new Intent(getActivity(), TransferActivity.class);
        startActivity(intent);
    }

    private void refreshList(boolean force) {
        // With lastRefreshedDate at 0, since equals the current epoch time, far above the
        // interval, so a refresh happens; a refresh 10 minutes ago gives 600000, which is below
        // 900000, so only a forced call goes to the server.
        long since = ((new Date().getTime() - transferService.lastRefreshedDate ));
        LogUtil.d(LOG_TAG, "Refresh list. Last updated " + (since / 1000) + "secs ago and forcing is " + force);

        if (!requestInProgress && (force || since > SYNC_INTERVAL_MS)) {
            // With an expired session no request is made; the user is shown a dialog and logged
            // out.
            if(profileService.isSessionActive()) {
                setListLoading(true);

                requestInProgress = true;
                RequestInfo requestInfo = RequestFactory.transferHistory(profileService.getSessionKey());
                DataRequest<DataResponse<TransferHistoryData>> request = new DataRequest<>(requestInfo,
                        new RequestListener());
                // Sent on the app-wide Volley queue; RequestListener handles both success and
                // error.
                DradaTroApp.volleyQueue.add(request);
            } else {
                LogUtil.d(LOG_TAG, "Session expired.");
                CommonUtil.showFailureDialogAndLogout(null, getActivity(), profileService,
                                                        true, getActivity().getResources().getString(R.string.label_session_expired));
            }

        } else {
            // Shows the cached result without contacting the server.
            updateList();
        }
    }

    protected boolean isListViewAvailable() {
        boolean available = false;
        try {
            // ListFragment.getListView throws IllegalStateException while its content view is not
            // ready, which is treated as not available.
            if (viewCreated && NullChecker.isNotNull(getView()) && NullChecker.isNotNull(getListView())) {
                available = true;
            }
        } catch (IllegalStateException ignored) {
            // List view not available yet
        }
        return available;
    }

    private void setListLoading(boolean loading) {
        if (isListViewAvailable()) {
            // Swaps the list frame with the loader frame.
            getView().findViewById(R.id.listFrame).setVisibility(loading ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.loaderFrame).setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void updateList() {
        // Does nothing until a history result has been cached.
        if (isListViewAvailable() && NullChecker.isNotNull(transferService.lastResult)) {
            setListLoading(false);

            ArrayAdapter adapter = new CustomArrayAdapter(getActivity(), R.layout.transfer_list_item,
                    transferService.lastResult.items);
            getListView().setAdapter(adapter);
            getListView().setItemsCanFocus(false);
        }
    }

    @Override
    public void basketChanged() {
        if (isListViewAvailable()) {
            Basket activeBasket = profileService.getActiveBasket();
            if (NullChecker.isNotNull(activeBasket)) {
                // The button is enabled only when the active basket has a nonzero parentId; with
                // no active basket the state is left unchanged.
                getView().findViewById(R.id.request_transfer).setEnabled(activeBasket.parentId != 0);
            }
        }
    }

    private class RequestListener implements Response.ErrorListener, DataResponse.Listener<DataResponse<TransferHistoryData>> {
        @Override
        public Type responseType() {
            // A TypeToken keeps the generic type so the response can be parsed as
            // DataResponse<TransferHistoryData>.
            return new TypeToken<DataResponse<TransferHistoryData>>() {}.getType();
        }

        @Override
        public void onResponse(DataResponse<TransferHistoryData> response) {
            requestInProgress = false;
            setListLoading(false);

            LogUtil.d(LOG_TAG, "Got response from service. Populating history list with " + response.data.items.size() + " items");
            transferService.onHistoryData(response.data);
            transferService.lastRefreshedDate = new Date().getTime();
            // lastServerRefreshDate is set one second earlier than lastRefreshedDate.
            transferService.lastServerRefreshDate = new Date().getTime() - 1000;

            updateList();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            requestInProgress = false;
            // A failure also stamps the time, so unforced refreshes wait the full interval before
            // trying again.
            transferService.lastRefreshedDate = new Date().getTime();
            setListLoading(false);
        }
    }

    public class CustomArrayAdapter extends ArrayAdapter<Transfer> {

        private List<Transfer> objects;

        public CustomArrayAdapter(Context context, int textViewResourceId,
                                  List<Transfer> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {
                // A new row is inflated on every call; convertView is not reused.
                view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.transfer_list_item,
                                                                            parent, false);
                Transfer item = objects.get(position);
                TextView tvAmount = (TextView) view.findViewById(R.id.transfer_item_amount);
                // The typeface is loaded from assets for each row and applied to the amount text.
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Rupee_Foradian.ttf");
                tvAmount.setTypeface(typeface);
                tvAmount.setText(DisplayHelper.formatAsINR(getActivity(), item.amount));

                TextView tvNameDate = (TextView) view.findViewById(R.id.transfer_item_name_date);
                tvNameDate.setText(DisplayHelper.toShortDisplay(item.transferDate)  + " - " + item.parentName);

                TextView tvBasketName = (TextView) view.findViewById(R.id.transfer_item_basket_name);
                // The basket name is looked up by id through ProfileService.
                tvBasketName.setText(profileService.getBasketName(item.basketId));
            } catch (NullPointerException e) {

            }
            return view;
        }
    }
}
