/*
 * Carries the four fields of a distributor balance request, set once by the constructor. Gson
 * writes each under its annotated key; there are no setters.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the distributor balance request, sent inside MainRequest.
 */
public class GetDistributorBalance {

    @SerializedName("userId")
    private int userId;

    @SerializedName("basketId")
    private int basketId;

    @SerializedName("sessionKey")
    private String sessionKey;

    @SerializedName("deviceId")
    private String deviceId;

    public GetDistributorBalance(int userId, int basketId, String sessionKey, String deviceId) {
        this.userId = userId;
        this.basketId = basketId;
        this.sessionKey = sessionKey;
        this.deviceId = deviceId;
    }
}
