/*
 * Holds one balance transfer with the parent name, amount, date and basket.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Transfer {
    @SerializedName("ParentName")
    public String parentName;

    /**
     * A whole-number long read from the key "amount".
     */
    public long amount;

    @SerializedName("dated")
    public String transferDate;

    @SerializedName("cbid")
    public int CBID;

    @SerializedName("basketid")
    public int basketId;
}
