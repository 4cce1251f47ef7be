/*
 * Asks the server to reverse a payment by its unique ID with a GET to payments/<id>/reverse.json,
 * sending the auth token, an optional note, the reversal kind and an optional response code. The
 * returned payment decides the outcome: a REVERSED status marks success, and any other status
 * records a ReverseRejected failure.
 */
package de.evlabex.accept.sdk;

import android.text.TextUtils;

import de.evlabex.accept.sdk.model.Payment;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class GetReversePayment extends CustomRequest<Object> {
    private String uniqueID = "";
    private static final String NOTE_PARAM = "note";
    private static final String RRC_TYPE_PARAM = "rupay_response_code";
    private static final String FNC_TYPE_PARAM = "fnc_type";

    /**
     * @param uniqueID             payment uniqueID
     * @param note                 optional note
     * @param technicalReversal    if true, this is the technical reversal
     * @param reversalResponseCode optional RuPay response code
     */
    GetReversePayment(String uniqueID, String note, boolean technicalReversal, String reversalResponseCode) {
        super(RequestType.GET, RequestCollisionPolicy.PARALLEL);
        this.uniqueID = uniqueID;
        addGETParam(RequestParam.AUTH_TOKEN);
        if (!TextUtils.isEmpty(note)) {
            addGETParam(NOTE_PARAM, note);
        }
        // fnc_type is "technical" for a technical reversal, otherwise "void".
        addGETParam(FNC_TYPE_PARAM, technicalReversal  ? "technical" : "void");
        if (!TextUtils.isEmpty(reversalResponseCode)) {
            addGETParam(RRC_TYPE_PARAM, reversalResponseCode);
        }
    }

    @Override
    protected Object parseResponse(String result) throws JSONException, ParseException {
        Payment payment = new Payment(new JSONObject(result));

        // The payment is stored before the status check, so callers get it even when the reversal
        // is rejected.
        setResult(payment);
        if (payment.getStatus().equals(AcceptSDK.Status.REVERSED)) {
            setSuccess();
        } else {
            fail(ApiResult.Fail.ReverseRejected, null);
        }
        return payment;
    }

    @Override
    protected String getURI() {
        return "payments/" + uniqueID + "/reverse.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
