/*
 * Gson model for a transaction row that adds opening and closing balances, transfer type and
 * cancellation status. All amounts and dates are kept as strings.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class BankingTransactionRbl {


    @SerializedName("accountNo")
    public String accountNumber;

    @SerializedName("txnDate")
    public String transactionDate;

    /**
     * Filled from "marginAfterTDS", so the margin arrives already labelled after that deduction by
     * the server.
     */
    @SerializedName("marginAfterTDS")
    public String margin;

    @SerializedName("openingBalance")
    public String openingBalance;

    @SerializedName("transactionAmount")
    public String amount;

    @SerializedName("closingBalance")
    public String closingBalance;

    @SerializedName("IFSCCode")
    public String IFSCCode;

    @SerializedName("beneficiaryName")
    public String beneficiaryName;

    @SerializedName("BankReferenceNo")
    public String bankReferenceNo;

    @SerializedName("depositorName")
    public String depositorName;

    @SerializedName("transactionType")
    public String transactionType;

    @SerializedName("status")
    public String status;

    /**
     * Without SerializedName, Gson fills this from the key "txnStatus", separate from status,
     * which reads "status".
     */
    public String txnStatus;

    @SerializedName("beneficiaryMobileNo")
    public String beneficiaryMobileNo;

    @SerializedName("depositorMobileNo")
    public String depositorMobileNo;

    /**
     * Filled from "moneyTransferType".
     */
    @SerializedName("moneyTransferType")
    public String transferType;


    @SerializedName("EPRSRefNumber")
    public String eprsRefNumber;

    /**
     * The server sends cancellation as an integer flag.
     */
    @SerializedName("isCancelled")
    public int isCancelled;



}
