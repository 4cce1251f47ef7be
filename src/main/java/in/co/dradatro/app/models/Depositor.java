/*
 * Holds one depositor along with the beneficiaries linked to that depositor, read from JSON by
 * Gson.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Depositor {

    @SerializedName("DECID")
    public String DECID;

    @SerializedName("name")
    public String name;

    @SerializedName("depositorMobile")
    public String mobile;

    /**
     * The timestamp is kept as the raw text the server sends.
     */
    @SerializedName("dateTime")
    public String createdOn;

    @SerializedName("UpperLimit")
    public long upperLimit;

    /**
     * Stays null when the key is missing from the JSON.
     */
    @SerializedName("beneficiary")
    public List<Beneficiary> beneficiary;

}
