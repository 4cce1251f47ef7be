/*
 * Holds one money-transfer recipient's account, bank and contact details, each under its
 * field-name key.
 */
package in.co.dradatro.app.models;

public class Recipient {

    public int recipientId;
    public int remitterId;
    public String recipientName;
    public String recipientAcc;
    public int recipientBankId;
    public String recipientBankCode;
    public String recipientBankName;
    /**
     * An int flag, not a boolean.
     */
    public int isActivated;
    public int customerId;
    public String recipientIFSC;
    public int recipientBranchId;
    public String recipientMobileNo;
    public String bankRecipientId;
}
