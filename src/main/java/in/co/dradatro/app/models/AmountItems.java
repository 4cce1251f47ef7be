/*
 * Gson model for one vendor product's amount setup, mapping server keys onto field names; the
 * amount list and the three parameter lists are kept as strings.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AmountItems {

    @SerializedName("VendorID")
    public int vendorId;

    @SerializedName("productID")
    public int productId;

    @SerializedName("amounts")
    public List<String> amounts;

    @SerializedName("parameter1")
    public List<String> parameter1;

    @SerializedName("parameter2")
    public List<String> parameter2;

    @SerializedName("parameter3")
    public List<String> parameter3;

    /**
     * The server sends isFixedAmount as an integer flag, not a boolean.
     */
    @SerializedName("isFixedAmount")
    public int isFixed;

    /**
     * Filled from the server key "salesInstruction".
     */
    @SerializedName("salesInstruction")
    public String dueText;

    @SerializedName("htmldwnLink")
    public String htmlLink;

    @Override
    public String toString() {
        return "AmountItems{" + vendorId + ", " + productId + "}";
    }
}
