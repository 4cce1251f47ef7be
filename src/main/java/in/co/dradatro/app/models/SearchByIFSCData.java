/*
 * Holds the bank, branch and city that match an IFSC search, as read by Gson.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class SearchByIFSCData {

    @SerializedName("BranchID")
    public int branchId;

    @SerializedName("BranchName")
    public String branchName;

    @SerializedName("City")
    public String city;

    @SerializedName("CityID")
    public int cityId;

    @SerializedName("BankID")
    public int bankId;

    @SerializedName("BankName")
    public String bankName;
}
