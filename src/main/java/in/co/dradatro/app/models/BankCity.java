/*
 * Serializable Gson model for a bank city, with equality and hashing based on id alone.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BankCity implements Serializable{

    @SerializedName("CityID")
    public int id;

    @SerializedName("City")
    public String name;

    public BankCity(){};

    public BankCity(int id, String name){
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BankCity bankCity = (BankCity) o;

        // The name is ignored here, so a city with id 5 equals any other city with id 5.
        if (id != bankCity.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, consistent with the id-only equals.
        return id;
    }

    @Override
    public String toString() {
        return "BankCity{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
