/*
 * Builds a PUT that captures a payment by its id. It parses the backend's JSON reply into a
 * Payment and checks that reply for payment errors.
 */
package de.evlabex.accept.sdk;

import de.evlabex.accept.sdk.model.Payment;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures a preauthorised payment, which then counts as approved.
 */
class PutTransactionCaptureRequest extends CustomRequest<Payment> {

    private final String paymentId;

    PutTransactionCaptureRequest(String paymentId) {
        super(RequestType.PUT, RequestCollisionPolicy.CANCEL_OLD);
        addGETParam(RequestParam.AUTH_TOKEN);
        this.paymentId = paymentId;
    }

    @Override
    protected Payment parseResponse(String result) throws JSONException, ParseException {
        JSONObject json = new JSONObject(result);
        // The Payment is built before the error check, so it is always parsed from the same JSON
        // object.
        Payment payment = new Payment(json);
        getApiResult().parsePaymentErrors(json);
        // When the reply holds errors, the request is failed as IllegalArguments, yet the parsed
        // payment is still returned.
        if (getApiResult().getApiErrorResponse().hasErrors()) {
            fail(ApiResult.Fail.IllegalArguments, null);
        }
        return payment;
    }

    @Override
    protected String getURI() {
        return "payments/" + paymentId + "/capture.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
