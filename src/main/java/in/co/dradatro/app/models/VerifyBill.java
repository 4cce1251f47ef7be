/*
 * Holds a bill check's status, valid amount, code and SMS text.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class VerifyBill {

    /**
     * Read from the JSON key "status".
     */
    @SerializedName("status")
    public int verifyStatus;

    public String validAmt;

    public int code;

    public String outSMS;
}
