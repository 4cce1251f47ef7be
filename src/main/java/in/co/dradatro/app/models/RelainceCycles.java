/*
 * Wraps the list of cycle strings read from the JSON "cycles" array.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelainceCycles {

    @SerializedName("cycles")
    public List<String> cycles;

    /**
     * Prints the list inside a "Cycles{...}" wrapper.
     */
    @Override
    public String toString() {
        return "Cycles{" +
                cycles +
                '}';
    }
}
