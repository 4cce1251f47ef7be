/*
 * Holds the product categories, baskets and vendors that arrive together in one JSON response.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserSessionTwo {
    @SerializedName("listProductCategory")
    public List<ProductCategory> categories;

    @SerializedName("listBasketData")
    public List<Basket> baskets;

    @SerializedName("listVendors")
    public List<VendorTwo> vendors;
}
