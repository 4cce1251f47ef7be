/*
 * Runs the secondary transfer screen over Volley: it fetches a customer's retailers for a basket,
 * checks and sends a quick transfer to the chosen retailer, and after a successful transfer
 * refreshes the basket balance. Each request body is built as a model and turned into JSON with
 * Gson. The retailer and balance calls wrap it in MainRequest; the transfer sends it bare. Each
 * request is added to the app-wide DradaTroApp.volleyQueue with a listener that reports back to
 * the view. The balance refresh is queued only from the transfer's success callback.
 */
package in.co.dradatro.app.presenter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.GetDistributorBalance;
import in.co.dradatro.app.models.MainRequest;
import in.co.dradatro.app.models.QuickTransferRequest;
import in.co.dradatro.app.models.Retailer;
import in.co.dradatro.app.models.SecondaryTransferRequest;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataRequestJsonString;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.List;

public class SecondaryTransferPresenter implements SecondaryTransferContract.Presenter{

    private static final String LOG_TAG = SecondaryTransferPresenter.class.getSimpleName();
    private SecondaryTransferContract.View view;
    /**
     * Set only in GetRetailerInfoForSecondary.onResponse on a "Success" reply, and replaced on
     * each such reply.
     */
    private List<Retailer> retailers;

    public SecondaryTransferPresenter(SecondaryTransferContract.View view){
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void callRetailerInfoApi(int basketId, String sessionKey, int customerId) {
        view.showDialog(R.string.label_loading, R.string.label_please_wait);
        SecondaryTransferRequest secondaryTransferRequest = new SecondaryTransferRequest(customerId, basketId, sessionKey);
        // The request model is serialized inside a MainRequest, not on its own.
        MainRequest<SecondaryTransferRequest> request = new MainRequest<>(secondaryTransferRequest);

        Gson gson = new Gson();
        String req = gson.toJson(request);
        RequestInfo requestInfo = RequestFactory.getRetailerInfoForSecondry(req);
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(requestInfo, new GetRetailerInfoForSecondary());
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    @Override
    public void callQuickTransferApi(final String sessionKey, final int basketId, String amount, Retailer selectedRetailer, final int userId, final String deviceId) {
        // A failed check sets one field error on the view and returns before any dialog is shown
        // or request is made.
        if(!validate(selectedRetailer, amount)) return;
        view.showDialog(R.string.label_loading, R.string.label_please_wait);

        // The retailer id is sent as a decimal string. The amount is sent as typed, already
        // checked to be a nonzero int.
        QuickTransferRequest quickTransferRequest = new QuickTransferRequest(amount, basketId, sessionKey,Integer.toString(selectedRetailer.id));
        Gson gson = new Gson();
        String req = gson.toJson(quickTransferRequest);
        RequestInfo requestInfo = RequestFactory.quickTransfer(req);

        // Only onResponse is defined here; error callbacks come from QuickTransferListener. The
        // reply text is shown with killActivity true, then the balance request is queued without
        // waiting for that message.
        DataRequestJsonString requestVolley = new DataRequestJsonString<>(requestInfo, new QuickTransferListener() {
            @Override
            public void onResponse(String response) {
                view.disableDialog();
                view.showMessage(response, true);
                callGetDistributorBalanceApi(sessionKey, basketId, userId, deviceId);
            }
        });
        DradaTroApp.volleyQueue.add(requestVolley);
    }

    /**
     * A failed quick transfer closes the loading dialog: 401/402 bodies are shown as sent, other
     * failures as a server failure.
     */
    private abstract class QuickTransferListener implements Response.Listener<String>, DataResponseJson.ErrorListener<String> {

        @Override
        public void onErrorCodeFailure(String err) {
            view.disableDialog();
            view.showMessage(err, false);
        }

        @Override
        public void onParsingCodeFailure() {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            view.disableDialog();
            view.showServerFailureDialog();
        }
    }

    /**
     * id is the userId from callQuickTransferApi. Unlike the retailer call, this opens no loading
     * dialog.
     */
    private void callGetDistributorBalanceApi(String sessionKey, final int basketId, int id, String deviceId) {
        GetDistributorBalance getDistributorBalance = new GetDistributorBalance(id, basketId, sessionKey, deviceId);
        MainRequest mainRequest = new MainRequest<>(getDistributorBalance);
        String req = new Gson().toJson(mainRequest);
        RequestInfo requestInfo = RequestFactory.getDistributorBalance(req);
        DataRequestJsonJson<DataResponse> request = new DataRequestJsonJson<>(requestInfo, new GetDistributorBalanceListener(basketId));
        DradaTroApp.volleyQueue.add(request);
    }

    /**
     * Built with null for both base-constructor arguments, so every dialog change in its callbacks
     * goes through the view.
     */
    private class GetRetailerInfoForSecondary extends BaseRequestListener {

        public GetRetailerInfoForSecondary(){
            super(null, null);
        }

        @Override
        public void onResponse(DataResponse response) {
            view.disableDialog();
            // Retailers are passed on only when status equals "Success" exactly (case-sensitive);
            // any other status just closes the dialog.
            if(NullChecker.isNotNull(response) && response.status.equals("Success")){
                retailers = response.retailers;
                view.setRetailerData(retailers);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Runs the base handler first, then closes the dialog and shows the Volley error
            // message with kill true.
            super.onErrorResponse(error);
            view.disableDialog();
            view.showFailureDialog(false, true, error.getMessage());
        }


        @Override
        public void onNetworkFailure(ParsedError error) {
            super.onNetworkFailure(error);

            view.disableDialog();
            // The message is read from the static ParsedError.dataResponse, not from the error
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
            // Does not call the base handler; it only shows the server failure dialog.
            view.showServerFailureDialog();
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {}.getType();
        }

    }

    /**
     * Stores the basketId given at construction so the view learns which basket the returned
     * balance belongs to.
     */
    private class GetDistributorBalanceListener extends BaseRequestListener{

        private int basketId;

        public GetDistributorBalanceListener(int basketId){
            super(null, null);
            this.basketId = basketId;
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>(){}.getType();
        }

        @Override
        public void onResponse(DataResponse response) {
            // Replies without status "Success" are dropped. No error callbacks are overridden
            // here, so failures go to BaseRequestListener's handlers.
            if(NullChecker.isNotNull(response) && response.status.equals("Success")){
                LogUtil.d(LOG_TAG, "success");
                view.setBasketBalance(basketId, response.basketBalance);
            }
        }
    }

    /**
     * Checks run in order and report only the first problem: missing retailer, then empty or
     * non-integer amount, then zero. For example, "" gives the invalid-amount error, and "0" or "00" gives the
     * zero-amount error.
     */
    public boolean validate(Retailer selectedRetailer, String amount){
        boolean result = true;
        if(selectedRetailer == null){
            view.setInvalidRetailerError();
            result = false;
        } else if(NullChecker.isEmpty(amount)){
            view.setInvalidAmountError();
            result = false;
        } else if(!isInteger(amount)){
            view.setInvalidAmountError();
            result = false;
        } else if(Integer.parseInt(amount) == 0){
            view.setZeroAmountError();
            result = false;
        }

        return result;
    }

    /**
     * Accepts exactly what Integer.parseInt accepts: an optional sign and decimal digits within
     * int range. So " 5" (leading space) and "2147483648" (too large) both count as invalid
     * amounts.
     */
    private static boolean isInteger(String value){
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
