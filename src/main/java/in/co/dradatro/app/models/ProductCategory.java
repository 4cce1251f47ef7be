/*
 * Holds one product category's id and display name.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class ProductCategory {

    @SerializedName("productCategoryId")
    public int id;

    @SerializedName("productCategoryName")
    public String name;

}
