/*
 * Holds one beneficiary record that Gson fills from JSON using the annotated keys, whose spelling
 * and case vary from field to field.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Beneficiary {

    @SerializedName("beneficiaryAccountNo")
    public String accountNumber;

    /**
     * The key starts with a capital letter, unlike most keys here, and a missing key leaves the id
     * at 0.
     */
    @SerializedName("BeneficiaryID")
    public int id;

    @SerializedName("beneficiaryAccountID")
    public int accountId;

    @SerializedName("beneficiaryName")
    public String name;

    @SerializedName("beneficiaryNickName")
    public String nickname;

    @SerializedName("beneficiaryMobile")
    public String mobile;

    @SerializedName("beneficiaryBank")
    public String bank;

    @SerializedName("BankTxnTypeID")
    public String bankTransactionTypeId;

    @SerializedName("beneficiaryBranch")
    public String branch;

    @SerializedName("ECRelationshipID")
    public String ecRelationshipId;

    /**
     * Has no annotation, so Gson reads and writes it under the field's own name.
     */
    public String rblBeneficiaryID;

}
