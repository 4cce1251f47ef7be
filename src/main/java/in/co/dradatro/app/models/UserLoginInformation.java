/*
 * Carries the phone number, device IMEI, location and login type, sent as JSON under lowercase
 * keys.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * This is the user login info POJO.
 */

public class UserLoginInformation {

    @SerializedName("phoneno")
    public String phoneNumber;

    @SerializedName("imei")
    public String imei;

    /**
     * Latitude and longitude are passed as text, not as numbers.
     */
    @SerializedName("latitude")
    public String latitude;

    @SerializedName("longitude")
    public String longitude;

    @SerializedName("logintype")
    public int loginType;

}
