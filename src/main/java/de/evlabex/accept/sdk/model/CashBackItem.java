/*
 * A cashback entry: an optional note plus the amount paid out to the customer. Equality and
 * hashing use the note and the amount. As a Parcelable it writes the amount, then the note, and
 * CREATOR reads them back in that order while rescaling the amount.
 */
package de.evlabex.accept.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CashBackItem  extends MoneyDisplayItem implements Parcelable {
    /**
     * Creates cashback object. You are allowed to pass null note
     *
     * @param note note
     * @param postCashbackAmount amount of money that will be given to the customer
     */
    public CashBackItem(String note, BigDecimal postCashbackAmount){
        this.note = note;
        this.amount = postCashbackAmount;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    /*default*/ void setAmount(BigDecimal amount){
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CashBackItem) {
            CashBackItem that = (CashBackItem) o;

            // The note may be null on both sides. The amounts are compared with BigDecimal.equals,
            // which also compares scale, so 5.0 and 5.00 are unequal.
            return (getNote() != null ? getNote().equals(that.getNote()) :
                    that.getNote() == null)
                    && getAmount().equals(that.getAmount());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = getNote() != null ? getNote().hashCode() : 0;
        // BigDecimal.hashCode also depends on scale, which keeps this consistent with equals.
        result = 31 * result + getAmount().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CashBackItem{" +
                "note='" + note + '\'' +
                ", amount=" + amount +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The amount goes in first as a Serializable, then the note. createFromParcel must read
        // them in the same order.
        dest.writeSerializable(this.getAmount());
        dest.writeString(this.getNote());
    }

    public static final Creator<CashBackItem> CREATOR = new Creator<CashBackItem>() {
        @Override
        public CashBackItem createFromParcel(Parcel source) {
            BigDecimal description = (BigDecimal) source.readSerializable();
            // A null amount stays null. Any other amount is rounded to two decimals with HALF_UP:
            // 12.345 becomes 12.35 and 7 becomes 7.00. So an item rebuilt from a Parcel equals its
            // source only if the amount already had scale 2.
            if(description != null) {
                description = description.setScale(2, RoundingMode.HALF_UP);
            }
            String note = source.readString();
            return new CashBackItem(note, description);
        }

        @Override
        public CashBackItem[] newArray(int i) {
            return new CashBackItem[i];
        }
    };
}
