package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the retailer lookup for a secondary transfer, sent inside MainRequest.
 */
public class SecondaryTransferRequest {

    @SerializedName("customerId")
    private int customerId;

    @SerializedName("basketId")
    private int basketId;

    @SerializedName("sessionKey")
    private String sessionKey;

    public SecondaryTransferRequest(int customerId, int basketId, String sessionKey) {
        this.customerId = customerId;
        this.basketId = basketId;
        this.sessionKey = sessionKey;
    }
}
