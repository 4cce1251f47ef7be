/*
 * Holds a product with its price, margins, flags and owning basket, read from JSON by Gson.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class ProductTwo {
    @SerializedName("productId")
    public int id;

    @SerializedName("productName")
    public String name;

    /**
     * Price and both margins are kept as text.
     */
    @SerializedName("price")
    public String price;

    @SerializedName("purchaseMargin")
    public String margin;

    @SerializedName("instantMargin")
    public String instantMargin;

    /**
     * Stored as an int flag, unlike the boolean in Product.
     */
    @SerializedName("isFlexi")
    public int isFlexi;

    @SerializedName("productNotification")
    public String notification;

    @SerializedName("productCategoryId")
    public int productCategoryId;

    @SerializedName("vendorId")
    public int vendorId;

    @SerializedName("basketName")
    public String basketName;

    @SerializedName("basketId")
    public int basketId;

    @SerializedName("cbid")
    public int CBID;
}
