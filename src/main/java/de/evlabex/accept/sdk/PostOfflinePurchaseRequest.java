/*
 * Sends an offline-processed card payment to "payments.json" as a multipart POST, with the auth
 * token added as a query parameter. The constructor takes the payment's form entity and adds
 * offline markers, card data, sub-merchant information, additional fields and cash-back attributes
 * before attaching it. parseResponse turns the JSON reply into a Payment. For a rejected status
 * without API errors it maps error code 55 to IncorrectPIN, 51 to InsufficientFunds and any other
 * code to IllegalArguments. It then stores the authorization code on the card details and the
 * guwid and transaction id in AcceptSDK.
 */
package de.evlabex.accept.sdk;

import android.content.Context;

import de.evlabex.accept.sdk.model.Payment;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

class PostOfflinePurchaseRequest extends CustomRequest<Payment> {

    private final RequestPayment payment;

    PostOfflinePurchaseRequest(Context context, RequestPayment payment, boolean offlineDeclined) {
        super(RequestType.POST, RequestCollisionPolicy.CANCEL_OLD);

        addGETParam(RequestParam.AUTH_TOKEN);

        // Every part added below goes into this one entity, which setPostEntity attaches at the
        // end.
        MultipartEntity entity = payment.getFormEntity();
        try {
            // The decline marker is sent only for offline-declined payments; the two zero flags
            // are sent on every request.
            if (offlineDeclined) {
                entity.addPart("payment[offline_decline]", new StringBody("1"));
            }


            entity.addPart(payBracket("online_indicator"), new StringBody("0"));
            entity.addPart(payBracket("expects_tc"), new StringBody("0"));

        } catch (UnsupportedEncodingException e) {
            //ignored
        }

        boolean useCnpRawData = context.getApplicationContext().getResources().getBoolean(R.bool.use_cnp_raw_data);

        //raw card-not-present data is not used for entry modes 90/02 when a signature is present
        if (payment.getCardDetails() != null && payment.getCardDetails().getPOSEntryMode() != null) {
            // For example, entry mode "901" or "021" with stored signature bytes turns raw data
            // off; "051" keeps the configured resource value.
            if ((payment.getCardDetails().getPOSEntryMode().startsWith("90")
                || payment.getCardDetails().getPOSEntryMode().startsWith("02"))
                && AcceptSDK.getSignatureBytes() != null) {
                useCnpRawData = false;
            }
        }
        PaymentRequestV3.decoratePaymentRequest(entity, payment.getCardDetails(), useCnpRawData);

        if (AcceptSDK.getSubMerchant() != null) {
            PaymentRequestV3.addSubMerchantInfo(entity, AcceptSDK.getSubMerchant());
        }

        PaymentRequestV3.addPaymentAdditionalFields(entity, AcceptSDK.getPaymentAdditionalFields());

        PaymentRequestV3.addCashBackAttributes(entity);

        setPostEntity(entity);

        this.payment = payment;

    }

    @Override
    protected Payment parseResponse(String response) throws JSONException, ParseException {
        JSONObject json = new JSONObject(response);
        Payment returnedPayment = new Payment(json);
        getApiResult().parsePaymentErrors(json);

        // The status check runs only when the reply parsed without API errors; with errors, only
        // the unsupported-scheme code gets its own failure.
        if (!getApiResult().getApiErrorResponse().hasErrors() && returnedPayment.getStatus().equals(AcceptSDK.Status.REJECTED)) {
            if (returnedPayment.getErrorCode() == 55 ) {
                fail(ApiResult.Fail.IncorrectPIN, null);
            } else if (returnedPayment.getErrorCode() == 51) {
                fail(ApiResult.Fail.InsufficientFunds, null);
            } else
            {
                fail(ApiResult.Fail.IllegalArguments, null);
            }
        } else if (getApiResult().getApiErrorResponse().hasErrors() && getApiResult().getApiErrorResponse().getCode().equals(ApiErrorResponse.NOT_SUPPORTED_SCHEME)) {
            fail(ApiResult.Fail.SchemeNotSupported, null);
        }

        // Missing keys read as empty strings, which are then stored as they are.
        String GUWID = json.optString("guwid");
        String authCode = json.optString("authorization_code");
        json.optString("emvicc_data");
        payment.getCardDetails().setAuthorozationNumber(authCode);
        AcceptSDK.setLastGuwid(GUWID);

        if(returnedPayment != null){
            AcceptSDK.setLastTransactionID(returnedPayment.getTransactionId());
        }

        if (returnedPayment.getStatus().equals(AcceptSDK.Status.APPROVED)) {
        }

        return returnedPayment;
    }

    @Override
    protected void preExecuteRequest() {
        //nothing need to be done here
    }

    @Override
    protected String getURI() {
        // Path of the request, without host or query string.
        return "payments.json";
    }
}
