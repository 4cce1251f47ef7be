/*
 * Gson model for one page of banking transactions from "Items", plus the server's lastRow and
 * lastPageRow counters.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BankingTransactionHistoryData {

    @SerializedName("lastRow")
    public int lastRow;

    @SerializedName("lastPageRow")
    public int lastPageRow;

    @SerializedName("Items")
    public List<BankingTransaction> transactions;

}
