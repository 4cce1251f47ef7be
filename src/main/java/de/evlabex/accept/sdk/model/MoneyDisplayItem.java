package de.evlabex.accept.sdk.model;

import java.math.BigDecimal;

/**
 * An amount shown on a payment with its note: the base of items, cashback, reversals and refunds.
 */
public abstract class MoneyDisplayItem {

    protected String note;
    protected BigDecimal amount;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
