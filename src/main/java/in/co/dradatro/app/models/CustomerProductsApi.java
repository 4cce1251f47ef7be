/*
 * Request body for fetching a vendor's customer products. The constructor sets all four fields,
 * the accessors read or replace them one at a time, and Gson writes each field under its annotated
 * key.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class CustomerProductsApi {

    @SerializedName("vendorId")
    private int vendorId;

    /**
     * The flexi flag is kept as a String and sent under the key "isFlexiCharge", so the server
     * receives whatever text the caller passes.
     */
    @SerializedName("isFlexiCharge")
    private String isFlexi;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("sessionKey")
    private String sessionKey;

    /**
     * Each argument is stored as given, with no check for null or empty values.
     */
    public CustomerProductsApi(int vendorId, String isFlexi, String deviceId, String sessionKey) {
        this.vendorId = vendorId;
        this.isFlexi = isFlexi;
        this.deviceId = deviceId;
        this.sessionKey = sessionKey;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getIsFlexi() {
        return isFlexi;
    }

    public void setIsFlexi(String isFlexi) {
        this.isFlexi = isFlexi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
