/*
 * Builds a PUT that asks the backend to e-mail a payment's receipt. The payment id goes into the
 * URI path, the e-mail address into the request body and the auth token into the query.
 */
package de.evlabex.accept.sdk;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Asks the backend to send a payment's receipt to an e-mail address.
 */
class PutSendReceiptEmailRequest extends CustomRequest<Object> {

    private static final String PARAM_EMAIL = "email";

    private final String paymentId;

    PutSendReceiptEmailRequest(String paymentId, String email) {
        super(RequestType.PUT, RequestCollisionPolicy.CANCEL_OLD);
        addGETParam(RequestParam.AUTH_TOKEN);
        this.paymentId = paymentId;
        addPOSTParam(PARAM_EMAIL, email);
    }

    @Override
    protected Object parseResponse(String result) throws JSONException, ParseException {
        // The reply body is never read, so a successful call always yields null.
        return null;
    }

    @Override
    protected String getURI() {
        return "payments/" + paymentId + "/send_email_receipt.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
