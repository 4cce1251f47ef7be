package de.evlabex.accept.sdk.cnp;

import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Wrapper class for the device driver
 */
public abstract class CNPDevice<T> implements Parcelable{

    /** static representation of name field */
    public static final String ID = "id";
    /** static representation of address field */
    public static final String ADDRESS = "address";
    /** device id */
    protected String id;
    /** device address */
    protected String address;
    /** device driver */
    @SuppressWarnings("WeakerAccess")
    protected T device;

    /**
     * Gets driver
     * @return driver for device
     */
    public abstract T getDevice();

    /**
     * Gets the device name
     * @return device name
     */
    public abstract String getName();

    /**
     * Gets the device address
     * @return device address
     */
    public abstract String getAddress();

    /**
     * To json
     * @return json representation, null on failure
     */
    public JSONObject toJSON() {
        JSONObject obj;

        // Any exception while building, such as a JSONException from put, yields null instead of a
        // partial object, so callers must check for null.
        try {
            obj = new JSONObject();
            obj.put(CNPDevice.ADDRESS, getAddress());
            // The ID key holds the device name, not the id field.
            obj.put(CNPDevice.ID, getName());
        } catch (Exception ignored) {
            obj = null;
        }

        return obj;
    }

    protected String valueOrNA(String value) {
        // Null and empty strings both map to "N/a".
        return TextUtils.isEmpty(value) ? "N/a" : value;
    }
}
