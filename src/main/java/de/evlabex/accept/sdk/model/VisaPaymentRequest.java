/*
 * Wraps the server's answer to a payment request and builds the multipart form that creates one.
 * The constructor first strips null-valued keys, then reads phone, token, an optional
 * credit_card_payment object parsed into a Payment, and an optional sms_error message; a missing
 * object leaves the matching field null. entityForPaymentRequest reads the current payment from
 * AcceptSDK's static getters and turns it into payment_request[...] form parts, sending money as
 * whole cents.
 */
package de.evlabex.accept.sdk.model;

import android.location.Location;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class VisaPaymentRequest {

    private static final String TAG = "PaymentRequest model";

    private static final String AMOUNT = "amount";
    private static final String CALLBACK_URL = "callback_url";
    private static final String CREDIT_CARD_PAYMENT = "credit_card_payment";
    private static final String CURRENCY = "currency";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String NOTE = "note";
    private static final String PHONE = "phone";
    private static final String SERVICE_CHARGE = "service_charge_amount";
    private static final String SERVICE_CHARGE_HIDDEN = "service_charge_hidden";
    private static final String SMS_ERROR = "sms_error";
    private static final String TAX_HIDDEN = "tax_hidden";
    private static final String TIP = "tip";
    private static final String TIP_TAX_RATE = "tip_tax_rate";
    private static final String TOKEN = "token";
    private static final String TRANSACTION_TYPE = "transaction_type";

    /**
     * Holds the name of the Payment's status, or null when the response has no credit_card_payment
     * object or a JSONException occurs while reading it.
     */
    private String creditCardPaymentStatus;
    private final String phone;
    private String sms_message;
    private Payment newPayment;

    private final String token;

    public VisaPaymentRequest(JSONObject jsonObject) throws ParseException {
        cleanUp(jsonObject);
        // optString returns an empty string for a missing key, so phone and token are never null.
        phone = jsonObject.optString(PHONE);
        token = jsonObject.optString(TOKEN);
        try {
            JSONObject ccPaymentJSON = jsonObject.getJSONObject(CREDIT_CARD_PAYMENT);
            newPayment = new Payment(ccPaymentJSON);
            creditCardPaymentStatus = newPayment.getStatus().name();
        } catch (JSONException jsonException) {
            creditCardPaymentStatus = null;
        }

        try {
            JSONObject smsStatusJSON = jsonObject.getJSONObject(SMS_ERROR);
            // An sms_error object that has no message string also leaves sms_message null.
            sms_message = smsStatusJSON.getString("message");
        } catch (JSONException jsonException) {
            sms_message = null;
        }
    }

    /**
     * Removes the NULL values from the server response.
     *
     * @param jsonObject server response
     */
    private static void cleanUp(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Either test matches a JSON null, since JSONObject.NULL.equals(null) is true. A
                // JSONException on a key leaves that key in place, and the loop moves on.
                if (jsonObject.get(key).equals(null) || jsonObject.isNull(key)) {
                    keys.remove();
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Appends the "payment_request[" and "]" strings before and after the parameter name
     * to get parameter names that are required in the server protocol
     *
     * @param in parameter name
     * @return string with brackets around the parameter name, like this: "payment_request[param_name]"
     */
    private static String payBracket(String in) {
        StringBuilder ret = new StringBuilder("");
        ret.append("payment_request[").append(in).append("]");

        return ret.toString();

    }

    /**
     * All values except phone come from AcceptSDK's static payment state, which must be filled
     * before the call. Money fields are multiplied by 100 and truncated by intValue: 12.34 becomes
     * "1234", and 12.345 also becomes "1234". service_charge_hidden is "true" for GratuityType
     * NONE and TIP, "false" for SERVICE_CHARGE, and left out for any other value.
     */
    public static MultipartEntity entityForPaymentRequest(String phone) {
        AcceptSDK.GratuityType myGratuityType = AcceptSDK.getGratuityType();
        Location paymentLoc = AcceptSDK.getPaymentLocation();
        String callBackURL = AcceptSDK.getPaymentCallbackURL();
        AcceptSDK.TransactionType paymentTransType = AcceptSDK.getPaymentTransactionType();

        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            entity.addPart(payBracket(AMOUNT), new StringBody(Integer.toString(AcceptSDK.getPaymentTotalAmount().scaleByPowerOfTen(2).intValue()))); //total amount in cents
            entity.addPart(payBracket(CURRENCY), new StringBody(AcceptSDK.getCurrency())); //currency
            // Latitude and longitude are sent only as a pair, and only when a location is known.
            if (paymentLoc != null) {
                entity.addPart(payBracket(LAT), new StringBody(Double.toString(paymentLoc.getLatitude())));
                entity.addPart(payBracket(LNG), new StringBody(Double.toString(paymentLoc.getLongitude())));
            }

            // With no callback URL set, the part is omitted rather than sent empty.
            if (callBackURL != null) {
                entity.addPart(payBracket(CALLBACK_URL), new StringBody(callBackURL));
            }

            entity.addPart(payBracket(TIP), new StringBody(Integer.toString(AcceptSDK.getPaymentTip().scaleByPowerOfTen(2).intValue()))); //tip in cents
            // The rate goes out through Float.toString, so 19.0f is sent as "19.0".
            entity.addPart(payBracket(TIP_TAX_RATE), new StringBody(Float.toString(AcceptSDK.getPaymentTipTaxRate())));
            entity.addPart(payBracket(NOTE), new StringBody("")); //no note
            // Cash payments always send a service charge of 0, whatever amount AcceptSDK holds.
            if (paymentTransType == AcceptSDK.TransactionType.CASH_PAYMENT) {
                entity.addPart(payBracket(SERVICE_CHARGE), new StringBody(Integer.toString(0))); // no service charge for cash payments
            } else {

                entity.addPart(payBracket(SERVICE_CHARGE), new StringBody(Integer.toString(AcceptSDK.getPaymentServiceChargeAmount().scaleByPowerOfTen(2).intValue())));
            }

            //show service charge
            if (myGratuityType == AcceptSDK.GratuityType.NONE)
                entity.addPart(payBracket(SERVICE_CHARGE_HIDDEN), new StringBody("true"));
            else if (myGratuityType == AcceptSDK.GratuityType.TIP)
                entity.addPart(payBracket(SERVICE_CHARGE_HIDDEN), new StringBody("true"));
            else if (myGratuityType == AcceptSDK.GratuityType.SERVICE_CHARGE)
                entity.addPart(payBracket(SERVICE_CHARGE_HIDDEN), new StringBody("false"));

            //show tax
            if (AcceptSDK.isTaxIncluded()) {
                // tax_hidden is sent only as "true" when tax is included. Otherwise the part is
                // omitted rather than sent as "false".
                entity.addPart(payBracket(TAX_HIDDEN), new StringBody("true"));
            }

            if (paymentTransType != null) {
                // The type is sent as its toString() in lower case, for example "cash_payment"
                // when toString returns the enum name.
                entity.addPart(payBracket(TRANSACTION_TYPE), new StringBody(paymentTransType.toString().toLowerCase()));
            }

            entity.addPart(payBracket(PHONE), new StringBody(phone));
            if (AcceptSDK.getPaymentItems().size() > 0) {
                // items found, add inventory items to upload request
                List<PaymentItem> itemList = AcceptSDK.getPaymentItems();

                //UPLOAD PAYMENT ITEMS LIST
                for (PaymentItem pItem : itemList) {
                    // Each item adds four parts whose names end in "[]", such as
                    // payment_request[items][][gross_price], so the repeated names carry one value
                    // per item in list order. A price of 2.50 is sent as "250".
                    entity.addPart(payBracket("items") + "[][gross_price]", new StringBody(Integer.toString(pItem.getPrice().scaleByPowerOfTen(2).intValue())));
                    entity.addPart(payBracket("items") + "[][quantity]", new StringBody(Integer.toString(pItem.getQuantity())));
                    // Note and tax rate are encoded as UTF-8, while the other parts use
                    // StringBody's default charset.
                    entity.addPart(payBracket("items") + "[][note]", new StringBody(pItem.getNote(), Charset.forName("UTF-8")));
                    entity.addPart(payBracket("items") + "[][tax_rate]", new StringBody(Float.toString(pItem.getTaxRate()), Charset.forName("UTF-8")));
                }
            }


        } catch (UnsupportedEncodingException e1) {
            // On an encoding failure the error is only logged, and the entity is returned with the
            // parts added before it.
            L.e(TAG, "Unsupported encoding while uploading a payment", e1);
        }
        return entity;
    }

    public String getSmsMessage() {
        return sms_message;
    }

    public String getCreditCardPaymentStatus() {
        return creditCardPaymentStatus;
    }

    public String getPhone() {
        return phone;
    }

    public Payment getPayment() {
        return newPayment;
    }


    public String getToken() {
        return token;
    }
}
