/*
 * Gson wrapper that reads the "Items" array as a list of Bank.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BankListData {

    @SerializedName("Items")
    public List<Bank> items;

}
