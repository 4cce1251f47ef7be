/*
 * A line item that keeps a unit gross price rounded to two decimals and a cached total, recomputed
 * from price and quantity on every change. Each mutator except setItemId then passes the item to
 * AcceptSDK.updatePaymentItems. writeToParcel and CREATOR move the item through an Android Parcel
 * and must keep the same field order. The total is never parceled; the constructor rebuilds it.
 * Equality is by identity, while the hash comes from the normalized note.
 */
package de.evlabex.accept.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.util.DecimalWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PaymentItem extends MoneyDisplayItem implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them (quantity, price, note, tax
     * rate, id). Reordering either side shifts every field after the change.
     */
    public static final Parcelable.Creator<PaymentItem> CREATOR = new Parcelable.Creator<PaymentItem>() {
        @Override
        public PaymentItem createFromParcel(Parcel in) {
            int quantity = in.readInt();
            BigDecimal grossPrice = (BigDecimal) in.readSerializable();
            grossPrice = grossPrice.setScale(2, RoundingMode.HALF_UP);
            String note = in.readString();
            Float taxRate = in.readFloat();
            long itemId = in.readLong();

            return new PaymentItem(quantity, note, grossPrice, taxRate, itemId);
        }

        @Override
        public PaymentItem[] newArray(int size) {
            return new PaymentItem[size];
        }
    };
    private int quantity;
    private BigDecimal grossPrice;
    /**
     * Cached product of grossPrice and quantity. Every method that changes either field recomputes
     * it, so getAmount and getTotalPrice never multiply.
     */
    private BigDecimal totalPrice;
    private float taxRate;
    private long itemId;

    public PaymentItem(int quantity, String note, BigDecimal price, float taxRate) {
        this(quantity, note, price, taxRate, 0);
    }

    public PaymentItem(int quantity, String note, BigDecimal price, float taxRate, long itemId) {
        this.quantity = quantity;
        this.note = note;
        // Rounds half up to cents, so 10.005 becomes 10.01 and 10 becomes 10.00, and all later
        // arithmetic starts from a two-decimal price.
        this.grossPrice = price.setScale(2, RoundingMode.HALF_UP);
        this.totalPrice = DecimalWrapper.multiply(grossPrice, getQuantity());
        this.taxRate = taxRate;
        this.itemId = itemId;
    }

    @Override
    public BigDecimal getAmount() {
        return totalPrice;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    /**
     * A null discount returns the cached total. Otherwise the discount is a fraction subtracted
     * from one, so 0.15 charges 85 percent of the price.
     */
    public BigDecimal getTotalPrice(BigDecimal discount) {
        BigDecimal totalPrice;
        if (discount == null) {
            totalPrice = this.totalPrice;
        } else {
            // Rounds the unit price before multiplying by quantity. Price 0.99 with discount 0.5
            // gives 0.495, rounded to 0.50, times 3 is 1.50; rounding only the final product would
            // give 1.49.
            BigDecimal grossWithDiscount = grossPrice.multiply(BigDecimal.ONE.subtract(discount)).setScale(2, BigDecimal.ROUND_HALF_UP);
            totalPrice = grossWithDiscount.multiply(new BigDecimal(getQuantity())).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return totalPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
        AcceptSDK.updatePaymentItems(this);
    }

    public float getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(float taxRate) {
        this.taxRate = taxRate;
        AcceptSDK.updatePaymentItems(this);
    }

    public BigDecimal getPrice() {
        return this.grossPrice;
    }

    public static Parcelable.Creator<PaymentItem> getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getQuantity());
        // Only the unit gross price is written. The total is rebuilt from it and the quantity when
        // CREATOR calls the constructor.
        dest.writeSerializable(getPrice());
        dest.writeString(getNote());
        dest.writeFloat(taxRate);
        dest.writeLong(getItemId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(")
                .append(getQuantity()).append("x ")
                .append(getNote()).append(" ")
                .append(getPrice()).append(" ")
                .append(getTaxRate()).append(" ")
                .append(getItemId())
                .append(")");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The hash depends only on the note with spaces removed and lowercased, so it changes when
        // setNote runs. Identity-based equals still gives equal objects the same hash.
        return canonicalName().hashCode();
    }

    @Override
    public boolean equals(Object ob) {
        boolean equal = false;
        if (ob instanceof PaymentItem) {
            PaymentItem other = (PaymentItem) ob;
            if (this == other) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Treats a null note as empty, so all items without a note share one hash.
     */
    private String canonicalName() {
        String str = getNote() == null ? "" : getNote();
        str = str.replace(" ", "");
        str = str.toLowerCase();
        return str;
    }

    public void addItem() {
        this.quantity = quantity + 1;
        this.totalPrice = DecimalWrapper.multiply(grossPrice, getQuantity());
        AcceptSDK.updatePaymentItems(this);
    }

    /**
     * No lower bound is checked, so repeated calls can take quantity to zero or below, and the
     * total follows with the same sign.
     */
    public void removeItem() {
        this.quantity = quantity - 1;
        this.totalPrice = DecimalWrapper.multiply(grossPrice, getQuantity());
        AcceptSDK.updatePaymentItems(this);
    }

    public void setQuantity(int value) {
        this.quantity = value;
        this.totalPrice = DecimalWrapper.multiply(grossPrice, getQuantity());
        AcceptSDK.updatePaymentItems(this);
    }

    public void setPrice(BigDecimal newPrice) {
        this.grossPrice = newPrice.setScale(2, RoundingMode.HALF_UP);
        this.totalPrice = DecimalWrapper.multiply(grossPrice, getQuantity());
        AcceptSDK.updatePaymentItems(this);
    }

    /**
     * Unlike the other setters, this does not call AcceptSDK.updatePaymentItems.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getItemId() {
        return itemId;
    }
}
