/*
 * Multiplies a BigDecimal by a primitive and rounds the product to two decimal places with
 * HALF_EVEN rounding.
 */
package de.evlabex.accept.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utils for decimal values handling
 *
 */
public class DecimalWrapper {
    public static BigDecimal multiply(BigDecimal p1, double p2) {
        // For example, 2.345 times 1.0 gives 2.3450, which rounds to 2.34 because an exact half
        // goes to the even neighbour.
        return p1.multiply(asBigDecimal(p2)).setScale(2, RoundingMode.HALF_EVEN);
    }

    public static BigDecimal multiply(BigDecimal p1, int p2) {
        return p1.multiply(new BigDecimal(p2)).setScale(2, RoundingMode.HALF_EVEN);
    }

    public static BigDecimal multiply(BigDecimal p1, float p2) {
        return p1.multiply(asBigDecimal(p2)).setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Going through Double.toString keeps the short decimal form, so 0.1 becomes exactly 0.1. A
     * float widens to double first, so 0.1f arrives as 0.10000000149011612.
     */
    private static BigDecimal asBigDecimal(double aDouble) {
        String asString = Double.toString(aDouble);
        return new BigDecimal( asString );
    }
}
