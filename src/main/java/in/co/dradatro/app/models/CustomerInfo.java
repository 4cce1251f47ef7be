/*
 * Holds a customer's company, contact and location details, plus a bank approval flag, all read by
 * Gson as strings.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class CustomerInfo {
    @SerializedName("Company")
    public String company;

    @SerializedName("Mobile")
    public String mobile;

    @SerializedName("City")
    public String city;

    @SerializedName("State")
    public String state;

    @SerializedName("PinCode")
    public String pinCode;

    /**
     * Filled from the JSON key "UID", not from a key matching the field name.
     */
    @SerializedName("UID")
    public String userType;

    @SerializedName("BankApprovedFlag")
    public String bankApprovedFlag;

}
