/*
 * Serializable Gson model for a bank branch; equality and hashing use only id.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BankBranch implements Serializable{

    @SerializedName("BranchID")
    public int id;

    @SerializedName("Branch")
    public String name;

    /**
     * This field has no SerializedName, so Gson reads it from the JSON key "ifscCode".
     */
    public String ifscCode;

    public BankBranch() {
    }

    public BankBranch(int id, String name, String ifscCode){
        this.id = id;
        this.name = name;
        this.ifscCode = ifscCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BankBranch that = (BankBranch) o;

        // Name and IFSC code do not take part in equality; branches with the same id are equal.
        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, matching equals.
        return id;
    }

    @Override
    public String toString() {
        return "BankBranch{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", ifscCode='" + ifscCode + '\'' +
                '}';
    }
}
