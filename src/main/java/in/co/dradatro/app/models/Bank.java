/*
 * Serializable Gson model for a bank; equality and hashing use only id.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Bank implements Serializable{

    @SerializedName("ID")
    public int id;

    @SerializedName("BankName")
    public String name;

    @SerializedName("AccountNumlength")
    public String accountNumLength;

    /**
     * The no-argument constructor is used for deserialization.
     */
    public Bank() {
    }

    public Bank(int id, String name, String accountNumLength){
        this.id = id;
        this.name = name;
        this.accountNumLength = accountNumLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bank bank = (Bank) o;

        // Name and account length are ignored, so two banks with the same id are equal even when
        // their names differ.
        if (id != bank.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals, which also compares only id.
        return id;
    }

    @Override
    public String toString() {
        return "Bank{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", accountNumLength=" + accountNumLength +
                '}';
    }
}
