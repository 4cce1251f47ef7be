/*
 * Gson model for a basket; balance has no SerializedName and so reads the key "balance".
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Basket {
    public double balance;

    @SerializedName("basketName")
    public String name;

    @SerializedName("basketId")
    public int id;

    @SerializedName("parentID")
    public int parentId;

    @SerializedName("distributerNo")
    public String dtCode;

    @Override
    public String toString() {
        // Prints balance, name and id only; parentId and dtCode are left out.
        return "Basket{" +
                "balance=" + balance +
                ", name='" + name + '\'' +
                ", id=" + id +
                '}';
    }
}
