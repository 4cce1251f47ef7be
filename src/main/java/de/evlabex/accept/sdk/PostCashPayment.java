/*
 * Sends a prepared multipart form as a POST, with the auth token as a GET parameter, and reads the
 * reply into a Payment. The constructor taking an entity lets subclasses such as
 * PostZeroTransaction add fields before posting.
 */
package de.evlabex.accept.sdk;

import de.evlabex.accept.sdk.model.Payment;

import java.text.ParseException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the current cash payment to payments.json and returns the payment the backend recorded.
 * Alipay and zero-amount payments post the same way.
 */
class PostCashPayment extends CustomRequest<Payment> {

    PostCashPayment(RequestPayment payment) {
        this(payment.getFormEntity());
    }

    PostCashPayment(MultipartEntity entity) {
        super(RequestType.POST, RequestCollisionPolicy.CANCEL_OLD);
        addGETParam(RequestParam.AUTH_TOKEN);
        setPostEntity(entity);
    }

    @Override
    protected Payment parseResponse(String result) throws JSONException, ParseException {
        JSONObject json = new JSONObject(result);
        Payment payment = new Payment(json);
        // Errors must be parsed into the ApiResult before hasErrors reads them. Either an error
        // there or a REJECTED status makes the request fail with IllegalArguments.
        getApiResult().parsePaymentErrors(json);
        if (getApiResult().getApiErrorResponse().hasErrors() || payment.getStatus() == AcceptSDK.Status.REJECTED) {
            fail(ApiResult.Fail.IllegalArguments, null);
        }
        AcceptSDK.setLastTransactionID(payment.getTransactionId());
        return payment;
    }

    @Override
    protected String getURI() {
        return "payments.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
