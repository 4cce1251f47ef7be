/*
 * Holds one retailer's identity, contact details, balance, shop name and basket.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Retailer {

    @SerializedName("customerId")
    public int id;

    /**
     * Unannotated fields use their own names as JSON keys.
     */
    public String firstName;

    public String lastName;

    @SerializedName("retailerMobile")
    public String mobile;

    public String balance;

    @SerializedName("company")
    public String shopName;

    public int cbid;

    public int basketId;
}
