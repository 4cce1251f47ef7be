/*
 * Gson model for one money-transfer history row. Every value, including date, amount and margin,
 * arrives as a string, so any arithmetic or date handling needs parsing first.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class BankingTransaction {
    @SerializedName("Date")
    public String transactionDate;

    @SerializedName("AccountNo")
    public String accountNumber;

    @SerializedName("Amount")
    public String amount;

    /**
     * Filled from the server key "MarginAdded".
     */
    @SerializedName("MarginAdded")
    public String marginAdded;

    @SerializedName("ReferenceNo")
    public String referenceNo;

    @SerializedName("BeneficiaryMobileNo")
    public String beneficiaryMobileNo;

    @SerializedName("BeneficiaryName")
    public String beneficiaryName;

    @SerializedName("IFSCCode")
    public String IFSCCode;

    @SerializedName("DepositorName")
    public String depositorName;

    @SerializedName("Status")
    public String status;

    @SerializedName("DepositorMobileNo")
    public String depositorMobileNo;



}
