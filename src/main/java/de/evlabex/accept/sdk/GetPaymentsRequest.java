/*
 * Fetches a list of payments with the session's auth token, turning optional paging, text query,
 * time range, since-id, ordering and state filters into query parameters. The path depends on
 * whether a query or a state filter was given. The JSON array in the response becomes Payment
 * objects, and when a query is set each payment is also matched against it locally before it is
 * kept.
 */
package de.evlabex.accept.sdk;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import de.evlabex.accept.sdk.model.Payment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetPaymentsRequest extends CustomRequest<List<Payment>> {

    private static final String PARAM_PAGE = "page";
    private static final String PARAM_PAGE_SIZE = "per_page";
    private static final String PARAM_QUERY = "query";
    private static final String PARAM_SINCE = "since_timestamp";
    private static final String PARAM_UNTIL = "until_timestamp";
    private static final String PARAM_SINCE_PAYMENT = "since_id";
    private static final String PARAM_ORDER_BY = "order_by";
    private static final String PARAM_ORDER = "order";
    private static final String PARAM_STATUS = "state";

    /**
     * Setting statusFilter sends the request to the search path even when the query is empty.
     * query may be null; TextUtils.isEmpty treats null and "" alike.
     */
    GetPaymentsRequest(Integer pageNumber, Integer pageSize, String query, AcceptSDK.Status status, Long since, Long until, String paymentSince, String orderBy, String order) {
        super(RequestType.GET, RequestCollisionPolicy.PARALLEL);
        addGETParam(RequestParam.AUTH_TOKEN);
        addParams(pageNumber, pageSize, query, status, since, until, paymentSince, orderBy, order);
        this.query = query;
        statusFilter = true;
    }

    /**
     * Without a status, statusFilter stays false, so an empty query uses the plain list path.
     */
    GetPaymentsRequest(Integer pageNumber, Integer pageSize, String query, Long since, Long until, String paymentSince, String orderBy, String order) {
        super(RequestType.GET, RequestCollisionPolicy.PARALLEL);
        addGETParam(RequestParam.AUTH_TOKEN);
        addParams(pageNumber, pageSize, query, null, since, until, paymentSince, orderBy, order);
        this.query = query;
    }

    GetPaymentsRequest(Integer pageNumber, Integer pageSize, String query, Long since, Long until, String paymentSinceId) {
        this(pageNumber, pageSize, query, since, until, paymentSinceId, null, null);
    }


    /**
     * Forwards to the full form with no status, ordering or order.
     */
    private void addParams(Integer pageNumber, Integer pageSize, String query, Long since, Long until, String paymentSinceId) {
        addParams(pageNumber, pageSize, query, null, since, until, paymentSinceId, null, null);
    }

    /**
     * Each filter is added only when present; query and since-id must also be non-empty.
     */
    private void addParams(Integer pageNumber, Integer pageSize, String query, AcceptSDK.Status status, Long since, Long until, String paymentSinceId, String orderBy, String order) {
        if (pageNumber != null) {
            addGETParam(PARAM_PAGE, Integer.toString(pageNumber));
        }
        if (pageSize != null) {
            addGETParam(PARAM_PAGE_SIZE, Integer.toString(pageSize));
        }
        if (!TextUtils.isEmpty(query)) {
            addGETParam(PARAM_QUERY, query);
        }
        if (since != null) {
            // Times are given in milliseconds and sent in whole seconds, truncated, e.g. 1500999
            // becomes "1500".
            addGETParam(PARAM_SINCE, Long.toString(since / 1000));
        }
        if (until != null) {
            addGETParam(PARAM_UNTIL, Long.toString(until / 1000));
        }
        if (!TextUtils.isEmpty(paymentSinceId)) {
            addGETParam(PARAM_SINCE_PAYMENT, paymentSinceId);
        }
        if (orderBy != null) {
            addGETParam(PARAM_ORDER_BY, orderBy);
        }
        if (order != null) {
            addGETParam(PARAM_ORDER, order);
        }
        if (status != null) {
            // The status is sent as its toString() text in lower case.
            addGETParam(PARAM_STATUS, status.toString().toLowerCase());
        }
    }

    @Override
    protected List<Payment> parseResponse(String result) throws JSONException, ParseException {
        List<Payment> payments = new ArrayList<Payment>();
        // The body must be a JSON array; anything else throws JSONException, which the base class
        // records as an IllegalArguments failure.
        JSONArray json = new JSONArray(result);
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);
            Payment payment = new Payment(jsonObject);
            // With no query every payment is kept; otherwise only those matching it locally.
            if (TextUtils.isEmpty(query)) {
                payments.add(payment);
            } else if (validatePaymentForQuery(payment, query)) {
                payments.add(payment);
            }
        }
        return payments;
    }

    private String query = "";

    @SuppressLint("SimpleDateFormat")
    private boolean validatePaymentForQuery(Payment payment, String query) {
        String queryLowerCase = query.toLowerCase();
        String cardHolderFirstName = payment.getCardHolderFirstName();
        String cardHolderLastName = payment.getCardHolderLastName();
        String amount = payment.getTotalAmount().toString();
        String date = new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(payment.getProcessUTC());
        return (cardHolderFirstName != null && cardHolderFirstName.toLowerCase().contains(queryLowerCase)) ||
                (cardHolderLastName != null && cardHolderLastName.toLowerCase().contains(queryLowerCase)) ||
                (amount.toLowerCase().contains(queryLowerCase.replace(",", "."))) ||
                (date.toLowerCase().contains(queryLowerCase)) ||
                (payment.getTransactionTypeString().contains(query)) ||
                (query.contains(payment.getTransactionTypeString()));
    }

    @Override
    protected String getURI() {
        // The plain list path is used only when there is no query and no status filter.
        return (TextUtils.isEmpty(query) && !statusFilter) ? "payments.json" : "payments/search.json";
    }

    @Override
    protected void preExecuteRequest() {
    }

    /**
     * Set only by the constructor that takes a status.
     */
    private boolean statusFilter;
}
