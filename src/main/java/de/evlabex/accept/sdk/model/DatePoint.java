/*
 * Pairs a Date with a BigDecimal value. Points sort by date alone, and toString prints the date as
 * year-month-day followed by the value.
 */
package de.evlabex.accept.sdk.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class
 */
public class DatePoint implements Comparable<DatePoint>{
    private Date date;
    private BigDecimal value;
    /**
     * A single static formatter shared by all instances. It drops the time of day when printing.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    protected DatePoint(Date date, BigDecimal value){
        this.date = date;
        this.value = value;
    }

    @Override
    public String toString() {
        return DATE_FORMAT.format(date) + " : " + value;
    }

    @Override
    public int compareTo(DatePoint o) {
        // Only the dates are compared; the value is ignored. Two points on the same instant
        // compare as 0 whatever their values.
        return this.date.compareTo(o.getDate());
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getValue() {
        return value;
    }
}
