/*
 * Builds the refund request for one payment: the id from the constructor goes into the path, and
 * the auth token is sent as a GET parameter. The reply is read as a Payment, which is both handed
 * to setResult and returned.
 */
package de.evlabex.accept.sdk;

import de.evlabex.accept.sdk.model.Payment;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refunds a payment by GET, like GetReversePayment reverses one.
 */
class GetRefundPayment extends CustomRequest<Object> {

    private final String uniqueID;

    GetRefundPayment(String uniqueID) {
        super(RequestType.GET, RequestCollisionPolicy.PARALLEL);
        this.uniqueID = uniqueID;
        addGETParam(RequestParam.AUTH_TOKEN);
    }

    @Override
    protected Object parseResponse(String result) throws JSONException, ParseException {
        Payment payment = new Payment(new JSONObject(result));
        setResult(payment);
        if (payment.getStatus().equals(AcceptSDK.Status.REFUNDED)) {
            setSuccess();
        } else {
            // Any status other than REFUNDED is reported as RefundRejected, while the parsed
            // payment is still kept as the result.
            fail(ApiResult.Fail.RefundRejected, null);
        }
        return payment;
    }

    @Override
    protected String getURI() {
        return "payments/" + uniqueID + "/refund.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
