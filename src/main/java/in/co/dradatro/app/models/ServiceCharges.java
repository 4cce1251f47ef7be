/*
 * Holds the service tax, the transaction amount range and the bank charge as doubles.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class ServiceCharges {

    @SerializedName("ServiceTax")
    public double serviceTax;

    /**
     * The minimum and maximum come from the keys "TxnMin" and "TxnMax".
     */
    @SerializedName("TxnMin")
    public double minAmount;

    @SerializedName("TxnMax")
    public double maxAmount;

    @SerializedName("Bankcharge")
    public double bankCharge;
}
