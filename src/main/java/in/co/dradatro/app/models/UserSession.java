/*
 * Holds the logged-in user's identity, refresh and session-update details, and the user's basket
 * list, read from JSON by Gson.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Session data of the logged in user, where {@link #sessionKey} is the session key.
 */
public class UserSession {

    /**
     * Has no annotation, so the JSON key is "name".
     */
    public String name;

    @SerializedName("user_id")
    public int id;

    @SerializedName("updateUserInformation")
    public boolean updateUserInformation;

    @SerializedName("LastRefreshedDate")
    public String lastRefreshedDate;

    /**
     * Read from the all-lowercase key "sessionkey".
     */
    @SerializedName("sessionkey")
    public String sessionKey;

    @SerializedName("mobileNo")
    public String mobile;

    @SerializedName("sessionUpdateTime")
    public String sessionUpdateTime;

    @SerializedName("sessionUpdateURL")
    public String sessionUpdateUrl;

    /**
     * Read from the key "baskets", and null when that key is absent.
     */
    public List<Basket> baskets;
}
