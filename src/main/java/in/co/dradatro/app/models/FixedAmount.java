/*
 * Wraps the list of amount items read from the JSON "items" array.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FixedAmount {

    @SerializedName("items")
    public List<AmountItems> items;

    /**
     * Prints the list inside an "Items{...}" wrapper.
     */
    @Override
    public String toString() {
        return "Items{" +
                items +
                '}';
    }
}
