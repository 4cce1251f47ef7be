/*
 * Pairs a Date with an array of BigDecimal values for grouped data. Points sort by date, and
 * toString prints the date and the bracketed list of values.
 */
package de.evlabex.accept.sdk.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Utility class. Used for grouping
 */
public class DateSubGroupPoint implements Comparable<DateSubGroupPoint>{
    private Date date;
    private BigDecimal[] values;
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    protected DateSubGroupPoint(Date date, BigDecimal[] values){
        this.date = date;
        // The array is stored as passed in. getValues returns that same array, so changes by the
        // caller show up here.
        this.values = values;
    }

    @Override
    public String toString() {
        return DATE_FORMAT.format(date) + " : " + Arrays.toString(values);
    }

    @Override
    public int compareTo(DateSubGroupPoint o) {
        // Orders by date only, so the values never affect sorting.
        return this.date.compareTo(o.getDate());
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal[] getValues() {
        return values;
    }
}
