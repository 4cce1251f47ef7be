/*
 * Loads one payment by its unique ID from payments/<id>.json with the auth token and builds a
 * Payment from the JSON object.
 */
package de.evlabex.accept.sdk;

import de.evlabex.accept.sdk.model.Payment;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class GetSinglePaymentRequest extends CustomRequest<Payment> {
    private String uniqueID = "";

    GetSinglePaymentRequest(String uniqueID) {
        super(RequestType.GET, RequestCollisionPolicy.PARALLEL);
        addGETParam(RequestParam.AUTH_TOKEN);
        this.uniqueID = uniqueID;
    }

    @Override
    protected Payment parseResponse(String result) throws JSONException, ParseException {
        JSONObject json = new JSONObject(result);
        Payment p = new Payment(json);
        // Payment-level errors in the body are read into the shared ApiResult only while it still
        // reports success, so an earlier failure is not overwritten.
        if (getApiResult().isSuccess()) {
            getApiResult().parsePaymentErrors(json);
        }
        return p;
    }

    @Override
    protected String getURI() {
        return "payments/" + uniqueID + ".json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
