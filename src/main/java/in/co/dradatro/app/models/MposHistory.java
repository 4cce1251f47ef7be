/*
 * Holds one card-payment history entry, read from JSON by Gson, with card, status, amount and
 * subscriber contact details.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class MposHistory {

    @SerializedName("maskedCardNo")
    public String cardNumber;

    @SerializedName("cardholderName")
    public String cardHolderName;

    @SerializedName("cardBrand")
    public String cardType;

    @SerializedName("mposGUIWID")
    public String mposGUIWID;

    @SerializedName("mposTransactionStatus")
    public String mposStatus;

    @SerializedName("mposTransactionId")
    public String mposTransactionId;

    @SerializedName("mposTechnicalMessage")
    public String mposTechnicalMessage;

    /**
     * This field and the next have no annotation, so Gson uses their field names as the JSON keys.
     */
    public String eprsTransactionId;

    public String externalRefTransactionId;

    @SerializedName("transactionDateTime")
    public String dateTime;

    @SerializedName("transactionStatus")
    public String status;

    /**
     * The amount is kept as text, not as a number, so callers must parse it before doing
     * arithmetic.
     */
    public String amount;

    @SerializedName("subscriberEmailID")
    public String email;

    @SerializedName("subscriberMobileNo")
    public String mobile;

}
