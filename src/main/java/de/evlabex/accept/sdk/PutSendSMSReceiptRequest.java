/*
 * Builds a PUT that asks the backend to send a payment's receipt by SMS. The payment id goes into
 * the URI path, the phone number into the request body and the auth token into the query.
 */
package de.evlabex.accept.sdk;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Asks the backend to send a payment's receipt by SMS to a phone number.
 */
class PutSendSMSReceiptRequest extends CustomRequest<Object> {

    private static final String PARAM_PHONE_NUMBER = "phone_number";

    private final String paymentId;

    PutSendSMSReceiptRequest(String paymentId, String phoneNumber) {
        // CANCEL_OLD means a newer request of this kind takes over from one still running.
        super(RequestType.PUT, RequestCollisionPolicy.CANCEL_OLD);
        addGETParam(RequestParam.AUTH_TOKEN);
        this.paymentId = paymentId;
        addPOSTParam(PARAM_PHONE_NUMBER, phoneNumber);
    }

    @Override
    protected Object parseResponse(String result) throws JSONException, ParseException {
        // The reply body is ignored, so this always yields null.
        return null;
    }

    @Override
    protected String getURI() {
        return "payments/" + paymentId + "/send_sms_receipt.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
