/*
 * Request body for a balance transfer to another customer. The constructor sets all four fields
 * and the accessors replace them one at a time. With no annotations, Gson uses the field names,
 * including their case, as the JSON keys.
 */
package in.co.dradatro.app.models;

public class QuickTransferRequest {

    /**
     * Transfer Balance
     */
    private String balance;

    /**
     * Serialized under the key "basketID", with a capital ID.
     */
    private int basketID;

    private String sessionKey;

    private String toCustomerID;

    /**
     * The amount is passed as text and stored without validation.
     */
    public QuickTransferRequest(String balance, int basketID, String sessionKey, String toCustomerID) {
        this.balance = balance;
        this.basketID = basketID;
        this.sessionKey = sessionKey;
        this.toCustomerID = toCustomerID;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public int getBasketID() {
        return basketID;
    }

    public void setBasketID(int basketID) {
        this.basketID = basketID;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getToCustomerID() {
        return toCustomerID;
    }

    public void setToCustomerID(String toCustomerID) {
        this.toCustomerID = toCustomerID;
    }
}
