/*
 * Holds a vendor with its category, display colour, toggle state and a new-vendor flag.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class VendorTwo {
    @SerializedName("vendorId")
    public int id;

    @SerializedName("vendorName")
    public String name;

    @SerializedName("icon")
    public String icon;

    @SerializedName("categoryColor")
    public String color;

    @SerializedName("productCategoryId")
    public int productCategoryId;

    /**
     * The toggle and new-vendor flags are ints, not booleans.
     */
    @SerializedName("isToggled")
    public int toggle;

    @SerializedName("toggledOffMessage")
    public String toggleMessage;

    @SerializedName("isNewVendor")
    public int newVendor;

    /**
     * Has no annotation, so Gson fills it only if the JSON contains this exact key.
     */
    public String productCategoryName;

    /**
     * Prints icon, name, category name and id.
     */
    @Override
    public String toString() {
        return "Vendor{" +
                "icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                "category='" + productCategoryName + '\'' +
                ", id=" + id +
                '}';
    }
}
