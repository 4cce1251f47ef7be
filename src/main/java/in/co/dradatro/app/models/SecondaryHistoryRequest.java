/*
 * Holds the six fields Gson writes for a history request, each under its annotated key. The
 * constructor is the only place they are set.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the primary/secondary history request for a date range (yyyy-MM-dd), sent inside
 * MainRequest.
 */
public class SecondaryHistoryRequest {

    @SerializedName("userId")
    private int userId;

    /**
     * Sent exactly as given, so callers must format both dates before constructing the request.
     */
    @SerializedName("fromDate")
    private String fromDate;

    @SerializedName("toDate")
    private String toDate;

    @SerializedName("basketId")
    private int basketId;

    @SerializedName("sessionKey")
    private String sessionKey;

    @SerializedName("deviceId")
    private String deviceId;

    public SecondaryHistoryRequest(int userId, String fromDate, String toDate, int basketId, String sessionKey,
                                   String deviceId) {
        this.userId = userId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.basketId = basketId;
        this.sessionKey = sessionKey;
        this.deviceId = deviceId;
    }
}
