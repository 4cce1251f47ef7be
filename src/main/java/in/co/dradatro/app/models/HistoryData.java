/*
 * Holds the history entries read from the JSON "items" array.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryData {

    @SerializedName("items")
    public List<History> items;

}
