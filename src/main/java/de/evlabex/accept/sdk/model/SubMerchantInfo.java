/*
 * Holds seven text fields describing a sub-merchant, with value-based equals, hashCode and
 * toString over all of them. The constructor and setters accept any value, so values are checked
 * only when validate is called. validate first requires each field to be non-empty, then enforces
 * a maximum length for each. It throws IllegalArgumentException naming the field at the first
 * failure.
 */
package de.evlabex.accept.sdk.model;

import android.text.TextUtils;

public class SubMerchantInfo {
    private String subMerchantId;
    private String subMerchantName;
    private String subMerchantCountry;
    private String subMerchantState;
    private String subMerchantCity;
    private String subMerchantStreet;
    private String subMerchantPostCode;

    public SubMerchantInfo(String subMerchantId, String subMerchantName, String subMerchantCountry,
                           String subMerchantState, String subMerchantCity, String subMerchantStreet,
                           String subMerchantPostCode) {
        this.subMerchantId = subMerchantId;
        this.subMerchantName = subMerchantName;
        this.subMerchantCountry = subMerchantCountry;
        this.subMerchantState = subMerchantState;
        this.subMerchantCity = subMerchantCity;
        this.subMerchantStreet = subMerchantStreet;
        this.subMerchantPostCode = subMerchantPostCode;
    }

    public String getSubMerchantId() {
        return subMerchantId;
    }

    public void setSubMerchantId(String subMerchantId) {
        this.subMerchantId = subMerchantId;
    }

    public String getSubMerchantName() {
        return subMerchantName;
    }

    public void setSubMerchantName(String subMerchantName) {
        this.subMerchantName = subMerchantName;
    }

    public String getSubMerchantCountry() {
        return subMerchantCountry;
    }

    public void setSubMerchantCountry(String subMerchantCountry) {
        this.subMerchantCountry = subMerchantCountry;
    }

    public String getSubMerchantState() {
        return subMerchantState;
    }

    public void setSubMerchantState(String subMerchantState) {
        this.subMerchantState = subMerchantState;
    }

    public String getSubMerchantCity() {
        return subMerchantCity;
    }

    public void setSubMerchantCity(String subMerchantCity) {
        this.subMerchantCity = subMerchantCity;
    }

    public String getSubMerchantStreet() {
        return subMerchantStreet;
    }

    public void setSubMerchantStreet(String subMerchantStreet) {
        this.subMerchantStreet = subMerchantStreet;
    }

    public String getSubMerchantPostCode() {
        return subMerchantPostCode;
    }

    public void setSubMerchantPostCode(String subMerchantPostCode) {
        this.subMerchantPostCode = subMerchantPostCode;
    }

    @Override
    public boolean equals(Object o) {
        // Classes must match exactly, so a subclass instance is never equal to a plain
        // SubMerchantInfo.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubMerchantInfo that = (SubMerchantInfo) o;

        // Each getter result here is dereferenced, so this object's seven fields must all be
        // non-null, or a NullPointerException is thrown. A null only in the other object makes
        // that field compare unequal.
        return getSubMerchantId().equals(that.getSubMerchantId())
                && getSubMerchantName().equals(that.getSubMerchantName())
                && getSubMerchantCountry().equals(that.getSubMerchantCountry())
                && getSubMerchantState().equals(that.getSubMerchantState())
                && getSubMerchantCity().equals(that.getSubMerchantCity())
                && getSubMerchantStreet().equals(that.getSubMerchantStreet())
                && getSubMerchantPostCode().equals(that.getSubMerchantPostCode());

    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same seven fields, in the order equals compares them, so
        // equal objects hash alike. It needs the same non-null fields.
        int result = getSubMerchantId().hashCode();
        result = 31 * result + getSubMerchantName().hashCode();
        result = 31 * result + getSubMerchantCountry().hashCode();
        result = 31 * result + getSubMerchantState().hashCode();
        result = 31 * result + getSubMerchantCity().hashCode();
        result = 31 * result + getSubMerchantStreet().hashCode();
        result = 31 * result + getSubMerchantPostCode().hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints null fields as the text null, so it works on an object that would fail validate.
        return "SubMerchantInfo{" +
                "subMerchantId='" + subMerchantId + '\'' +
                ", subMerchantName='" + subMerchantName + '\'' +
                ", subMerchantCountry='" + subMerchantCountry + '\'' +
                ", subMerchantState='" + subMerchantState + '\'' +
                ", subMerchantCity='" + subMerchantCity + '\'' +
                ", subMerchantStreet='" + subMerchantStreet + '\'' +
                ", subMerchantPostCode='" + subMerchantPostCode + '\'' +
                '}';
    }

    /**
     * Validate method for entire sub merchant info
     * @throws IllegalArgumentException thrown if validate fails
     */
    public void validate() throws IllegalArgumentException {
        // TextUtils.isEmpty is true for null and for a zero-length string, so these checks also
        // protect the length calls below from null. All emptiness checks run first: an empty city
        // with an over-long id reports the city.
        if (TextUtils.isEmpty(subMerchantId)) {
            throw new IllegalArgumentException("subMerchantId is empty");
        }
        if (TextUtils.isEmpty(subMerchantName)) {
            throw new IllegalArgumentException("subMerchantName is empty");
        }
        if (TextUtils.isEmpty(subMerchantCountry)) {
            throw new IllegalArgumentException("subMerchantCountry is empty");
        }
        if (TextUtils.isEmpty(subMerchantState)) {
            throw new IllegalArgumentException("subMerchantState is empty");
        }
        if (TextUtils.isEmpty(subMerchantCity)) {
            throw new IllegalArgumentException("subMerchantCity is empty");
        }
        if (TextUtils.isEmpty(subMerchantStreet)) {
            throw new IllegalArgumentException("subMerchantStreet is empty");
        }
        if (TextUtils.isEmpty(subMerchantPostCode)) {
            throw new IllegalArgumentException("subMerchantPostCode is empty");
        }

        // Limits are in characters: id 15, name 22, country 2, state 3, city 13, street 38, post
        // code 10. A length equal to the limit passes, so a two-letter country such as DE passes
        // but DEU throws.
        if (subMerchantId.length() > 15) {
            throw new IllegalArgumentException("subMerchantId value cant be longer as 15");
        }
        if (subMerchantName.length() > 22) {
            throw new IllegalArgumentException("subMerchantName value cant be longer as 22");
        }
        if (subMerchantCountry.length() > 2) {
            throw new IllegalArgumentException("subMerchantCountry value cant be longer as 2");
        }
        if (subMerchantState.length() > 3) {
            throw new IllegalArgumentException("subMerchantState value cant be longer as 3");
        }
        if (subMerchantCity.length() > 13) {
            throw new IllegalArgumentException("subMerchantCity value cant be longer as 13");
        }
        if (subMerchantStreet.length() > 38) {
            throw new IllegalArgumentException("subMerchantStreet value cant be longer as 38");
        }
        if (subMerchantPostCode.length() > 10) {
            throw new IllegalArgumentException("subMerchantPostCode value cant be longer as 10");
        }
    }


}
