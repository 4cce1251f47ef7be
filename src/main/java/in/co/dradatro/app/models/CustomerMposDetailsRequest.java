package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the merchant's mPOS details (reader serial, e-mail and password) for one product of a
 * vendor. The keys are those of the other mPOS requests.
 */
public class CustomerMposDetailsRequest {

    @SerializedName("vendorID")
    private int vendorId;

    @SerializedName("productID")
    private int productId;

    @SerializedName("basketID")
    private int basketId;

    @SerializedName("customerID")
    private int customerId;

    @SerializedName("cbid")
    private int cbid;

    @SerializedName("categoryType")
    private int productCategoryId;

    @SerializedName("mobileNo")
    private String mobileNo;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("sessionKey")
    private String sessionKey;

    public CustomerMposDetailsRequest(int vendorId, int productId, int basketId, int customerId, int cbid,
                                      int productCategoryId, String mobileNo, String deviceId, String sessionKey) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.basketId = basketId;
        this.customerId = customerId;
        this.cbid = cbid;
        this.productCategoryId = productCategoryId;
        this.mobileNo = mobileNo;
        this.deviceId = deviceId;
        this.sessionKey = sessionKey;
    }
}
