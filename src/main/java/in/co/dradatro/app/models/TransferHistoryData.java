/*
 * Holds the transfers read from the JSON "items" array.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransferHistoryData {
    @SerializedName("items")
    public List<Transfer> items;
}
