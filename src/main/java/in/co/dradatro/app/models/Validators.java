/*
 * Holds one input validator: a label, input type, product id, regex and error message.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Validators {

    @SerializedName("lableName")
    public String text;

    @SerializedName("inputType")
    public int type;

    @SerializedName("productId")
    public int productId;

    @SerializedName("regex")
    public String regex;

    @SerializedName("message")
    public String error;


    /**
     * Two validators are equal when they have the same input type.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;

        // Requires the exact same runtime class, so a subclass instance never equals a base
        // instance.
        if (object != null && object.getClass() == getClass()) {
            Validators validators = (Validators) object;
            if (this.type == validators.type)
                equal = true;
        }

        return equal;
    }

    /**
     * Returns the type, which keeps equal validators in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return type;
    }
}
