/*
 * Gson wrapper that reads the "depoInfo" array as depositors.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BankingPeopleData {

    @SerializedName("depoInfo")
    public List<Depositor> depositors;

}
