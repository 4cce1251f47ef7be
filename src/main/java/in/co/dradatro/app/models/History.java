package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import in.co.dradatro.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the history data for the logged in user.
 */
public class History {

    @SerializedName("errorid")
    public int errorId;

    @SerializedName("UniqueID")
    public long uniqueId;

    @SerializedName("cbid")
    public int CBID;

    @SerializedName("statusid")
    public int statusId;

    @SerializedName("mobileno")
    public String mobileNumber;

    @SerializedName("IdentificationNo")
    public String identificationNumber;

    @SerializedName("transactiontype")
    public int transactionType;

    @SerializedName("timestamp")
    public String purchaseDate;

    @SerializedName("vendorid")
    public int vendorId;

    public int amount;

    public String html;

    /**
     * This field has no JSON key. Only postProcessing fills it, so it stays 0 until that runs.
     */
    public int statusImage;

    /**
     * Maps the status id to its status button drawable.
     */
    public void postProcessing() {
        // statusId should be one of the six keys below. Any other value leaves statusImage at 0.
        Integer image = STATUS_BUTTONS.get(statusId);
        statusImage = image != null ? image : 0;
    }

    private static final Map<Integer, Integer> STATUS_BUTTONS = new HashMap<Integer, Integer>() {
        {
            put(101, R.drawable.btn_status_queued);
            put(102, R.drawable.btn_status_working);
            put(201, R.drawable.btn_status_error);
            put(202, R.drawable.btn_status_invalid);
            put(401, R.drawable.btn_status_get_pins);
            put(402, R.drawable.btn_status_complete);
        }
    };

}
