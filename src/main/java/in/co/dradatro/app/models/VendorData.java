/*
 * Holds the vendor list together with the date it was last updated.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VendorData {

    @SerializedName("Vendors")
    public List<Vendor> vendors;

    @SerializedName("UpdatedDate")
    public String lastRefreshedDate;

}
