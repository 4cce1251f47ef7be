/*
 * Holds one ledger entry: opening and closing balance, credit and debit amounts, medium, both
 * parties and date. Every field is a String, so amounts are never parsed here. The constructor
 * fills all fields at once, and each field then has a plain getter and setter that Gson bypasses,
 * since it reads the annotated fields directly.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class SecondaryDetails {
    /**
     * All balances and amounts stay as text in whatever format the server sends, so arithmetic
     * needs parsing first.
     */
    @SerializedName("openingBalance")
    private String openingBalance;

    /**
     * Kept as the raw date text, with no parsing or time zone handling.
     */
    @SerializedName("transactionDate")
    private String transactionDate;

    @SerializedName("creditAmt")
    private String creditAmt;

    @SerializedName("debitAmt")
    private String debitAmt;

    @SerializedName("transMedium")
    private String transMedium;

    @SerializedName("fromCustomer")
    private String fromCustomer;

    @SerializedName("toCustomer")
    private String toCustomer;

    @SerializedName("closingBalance")
    private String closingBalance;

    /**
     * The parameters come in alphabetical order, not field order, and all eight are Strings. A
     * swapped argument therefore compiles without error, so match callers against the parameter
     * names, for example closingBalance first and transactionDate last.
     */
    public SecondaryDetails(String closingBalance, String creditAmt, String debitAmt, String fromCustomer, String openingBalance, String toCustomer, String transMedium, String transactionDate) {
        this.closingBalance = closingBalance;
        this.creditAmt = creditAmt;
        this.debitAmt = debitAmt;
        this.fromCustomer = fromCustomer;
        this.openingBalance = openingBalance;
        this.toCustomer = toCustomer;
        this.transMedium = transMedium;
        this.transactionDate = transactionDate;
    }

    public String getClosingBalance() {
        return closingBalance;
    }

    /**
     * Each setter replaces a single field and leaves the others as they were.
     */
    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }

    public String getCreditAmt() {
        return creditAmt;
    }

    public void setCreditAmt(String creditAmt) {
        this.creditAmt = creditAmt;
    }

    public String getDebitAmt() {
        return debitAmt;
    }

    public void setDebitAmt(String debitAmt) {
        this.debitAmt = debitAmt;
    }

    public String getFromCustomer() {
        return fromCustomer;
    }

    public void setFromCustomer(String fromCustomer) {
        this.fromCustomer = fromCustomer;
    }

    public String getOpeningBalance() {
        return openingBalance;
    }

    public void setOpeningBalance(String openingBalance) {
        this.openingBalance = openingBalance;
    }

    public String getToCustomer() {
        return toCustomer;
    }

    public void setToCustomer(String toCustomer) {
        this.toCustomer = toCustomer;
    }

    public String getTransMedium() {
        return transMedium;
    }

    public void setTransMedium(String transMedium) {
        this.transMedium = transMedium;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }
}
