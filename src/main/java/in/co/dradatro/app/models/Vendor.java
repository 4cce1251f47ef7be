/*
 * Holds a vendor's id, name, icon and the products it offers.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Vendor {

    @SerializedName("VendorID")
    public int id;

    @SerializedName("VendorName")
    public String name;

    /**
     * Has no annotation, so the JSON key is "icon".
     */
    public String icon;

    @SerializedName("product")
    public List<Product> products;

    /**
     * Prints only icon, name and id, leaving out the product list.
     */
    @Override
    public String toString() {
        return "Vendor{" +
                "icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                ", id=" + id +
                '}';
    }
}
