/*
 * Holds one product with its top-up limits, validation regex, input hint and price, read from JSON
 * by Gson.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Product {

    @SerializedName("productID")
    public int id;

    @SerializedName("ProductName")
    public String name;

    /**
     * This limit and the max limit are doubles, so they can hold fractional amounts.
     */
    @SerializedName("MinTopupLimit")
    public double minTopupLimit;

    @SerializedName("MaxTopupLimit")
    public double maxTopupLimit;

    @SerializedName("ProductCategory")
    public String category;

    /**
     * The pattern arrives as text from the server, and callers compile it themselves.
     */
    @SerializedName("Regex")
    public String validationRegex;

    @SerializedName("Hint")
    public String hint;

    /**
     * A boolean here, whereas ProductTwo stores its flexi flag as an int.
     */
    @SerializedName("IsFlexiCharge")
    public boolean isFlexiCharge;

    @SerializedName("Price")
    public double price;
}
