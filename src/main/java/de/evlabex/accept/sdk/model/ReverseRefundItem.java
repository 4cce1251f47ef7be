/*
 * A single reversal or refund shown on a payment, passed between Android components as a Parcel.
 * writeToParcel and CREATOR must keep the same field order. Note and amount live in
 * MoneyDisplayItem, and only this constructor sets the amount.
 */
package de.evlabex.accept.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * One reversal or refund of a payment: its note, time (epoch milliseconds), who triggered it and
 * the amount. Parcelled in the order of the constructor's arguments.
 */
public class ReverseRefundItem extends MoneyDisplayItem implements Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them: note, date, triggeredBy,
     * amount. Changing one side alone misreads every later field.
     */
    public static final Parcelable.Creator<ReverseRefundItem> CREATOR = new Parcelable.Creator<ReverseRefundItem>() {
        @Override
        public ReverseRefundItem createFromParcel(Parcel in) {
            String note = in.readString();
            long date = in.readLong();
            String triggeredBy = in.readString();
            // Parcel has no BigDecimal method, so the amount travels as a Serializable and must be
            // cast back.
            BigDecimal amount = (BigDecimal) in.readSerializable();
            return new ReverseRefundItem(note, date, triggeredBy, amount);
        }

        @Override
        public ReverseRefundItem[] newArray(int size) {
            return new ReverseRefundItem[size];
        }
    };

    private final long date;
    private final String triggeredBy;

    /**
     * Sets the inherited note and amount directly, because MoneyDisplayItem offers no setter for
     * the amount.
     */
    public ReverseRefundItem(String note, long date, String triggeredBy, BigDecimal amount) {
        this.note = note;
        this.date = date;
        this.triggeredBy = triggeredBy;
        this.amount = amount;
    }

    public long getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(note);
        dest.writeLong(date);
        dest.writeString(triggeredBy);
        dest.writeSerializable(amount);
    }
}
