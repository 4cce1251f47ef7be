/*
 * Turns a statistics JSON object into date-keyed series for one currency. The constructor first
 * strips JSON-null keys and picks the currency. It then fills either the daily turnover list and
 * status counts, or the four sub-group lists, and leaves the other set null. Amounts are divided
 * by ten to the power of the currency's fraction digits. Each list is sorted by its point type's
 * natural order before it is stored.
 */
package de.evlabex.accept.sdk.model;

import de.evlabex.accept.sdk.AcceptSDK;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a statistics response in one of two shapes. Without subGroup it reads daily turnover plus
 * status counts; with it, per-period turnover, average, min and max split by outcome. Currency,
 * the status map and the sub-group lists are held per instance, so each instance returns what it
 * read itself.
 */
public class PaymentStatistics {

    private static final String CURRENCY = "currency", TURNOVER = "turnover", AVERAGE = "average", STATUSES = "statuses", MIN = "min", MAX = "max";
    private String group;
    private String currency;
    private List<DatePoint> turnover = null;
    private List<DateSubGroupPoint> turnoverSubGroup = null;
    private List<DateSubGroupPoint> averageSubGroup = null;
    private List<DateSubGroupPoint> minSubGroup = null;
    private List<DateSubGroupPoint> maxSubGroup = null;
    /**
     * Count per status name. Stays null when the sub-group shape was parsed, just as turnover
     * does; the four sub-group lists stay null in the other shape.
     */
    private Map<String, Long> paymentStatusesPoints = null;

    private static String YYYY_MM_DD = "yyyy-MM-dd";
    private static String YYYY_MM = "yyyy-MM";
    private static String YYYY = "yyyy";

    public static SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat(YYYY_MM_DD);
    public static SimpleDateFormat DATE_FORMAT_YYYY_MM = new SimpleDateFormat(YYYY_MM);
    public static SimpleDateFormat DATE_FORMAT_YYYY = new SimpleDateFormat(YYYY);
    public static SimpleDateFormat DATE_FORMAT_DD = new SimpleDateFormat("dd");
    public static SimpleDateFormat DATE_FORMAT_MM = new SimpleDateFormat("MM");

    public PaymentStatistics(JSONObject obj, boolean subGroup, String group) throws ParseException, JSONException {
        // Removing JSON-null keys first means a null currency counts as absent, so optString falls
        // back to the SDK currency. A null section makes the getJSONObject calls below throw
        // JSONException.
        cleanUp(obj);
        currency = obj.optString(CURRENCY, AcceptSDK.getCurrency());
        this.group = group;

        if (!subGroup) {
            turnover = getArrayForKey(TURNOVER, obj);
            JSONObject paymentStatusesJson = obj.getJSONObject(STATUSES);
            Iterator<String> i = paymentStatusesJson.keys();
            paymentStatusesPoints = new HashMap<>();
            while (i.hasNext()) {
                String next = i.next();
                Long amountLong = paymentStatusesJson.getLong(next);
                // getLong runs before this check, so even a pending entry must hold a number.
                // Pending is then dropped, whatever its case.
                if (!next.equalsIgnoreCase("pending")) {
                    paymentStatusesPoints.put(next, amountLong);
                }
            }
        } else {
            turnoverSubGroup = getArrayForKeySubGroup(TURNOVER, obj);
            averageSubGroup = getArrayForKeySubGroup(AVERAGE, obj);
            minSubGroup = getArrayForKeySubGroup(MIN, obj);
            maxSubGroup = getArrayForKeySubGroup(MAX, obj);
        }
    }

    /**
     * Removes keys through the keys() iterator while walking it. JSONObject.NULL equals null, so
     * either test matches a JSON null, and any JSONException leaves the key in place.
     */
    private static void cleanUp(JSONObject obj) {
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                if (obj.get(key).equals(null) || obj.isNull(key)) {
                    it.remove();
                }
            } catch (JSONException jsone) {
            }
        }
    }

    private ArrayList<DatePoint> getArrayForKey(String key, JSONObject obj) throws ParseException, JSONException {
        ArrayList<DatePoint> ret = new ArrayList<>();
        JSONObject itemsArray = obj.getJSONObject(key);
        Iterator<String> i = itemsArray.keys();
        // A negative digit count divides by a power of ten. With a two-digit currency "12345"
        // becomes 123.45; with a zero-digit currency it is unchanged.
        int scale = -fractionDigitsCount(currency);
        while (i.hasNext()) {
            String next = i.next();
            String value = (itemsArray.getString(next));
            Date date = DATE_FORMAT_YYYY_MM_DD.parse(next);
            BigDecimal dec = new BigDecimal(value);
            if (TURNOVER.equalsIgnoreCase(key)) {
                dec = dec.scaleByPowerOfTen(scale);
            }
            // BigDecimal.equals compares scale, so only a zero of scale two is dropped. A raw "0"
            // shifted for a two-digit currency becomes 0.00 and is skipped, but the same value
            // under a zero-digit currency is kept.
            if (!dec.equals(new BigDecimal("0.00"))) {
                ret.add(new DatePoint(date, dec));
            }
        }
        Collections.sort(ret);
        return ret;
    }

    private ArrayList<DateSubGroupPoint> getArrayForKeySubGroup(String key, JSONObject obj) throws ParseException, JSONException {
        int scale = -fractionDigitsCount(currency);
        ArrayList<DateSubGroupPoint> ret = new ArrayList<>();
        JSONObject itemsArray = obj.getJSONObject(key);
        Iterator<String> i = itemsArray.keys();
        while (i.hasNext()) {
            String next = i.next();
            String value = (itemsArray.getString(next));
            Date date = getTransactionsDate(next);
            BigDecimal[] values = new BigDecimal[4];
            // The literal "0" means a period with no data and gives four unscaled zeros. Any other
            // non-empty text must be a JSON object, or getJSONObject throws. An empty string
            // leaves all four entries null.
            if (value.equalsIgnoreCase("0")) {
                values[0] = BigDecimal.ZERO;
                values[1] = BigDecimal.ZERO;
                values[2] = BigDecimal.ZERO;
                values[3] = BigDecimal.ZERO;
            } else if (value.length() > 0) {
                JSONObject item = itemsArray.getJSONObject(next);
                // Slots hold approved, reversed, rejected and refunded, in that order.
                values = saveValues(values, item);
                for (int j = 0; j < values.length; j++) {
                    values[j] = values[j].scaleByPowerOfTen(scale);
                }
            }
            ret.add(new DateSubGroupPoint(date, values));
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * Chooses the key pattern from the group name, ignoring case. group must be non-null here, and
     * an unknown group is parsed as a full day.
     */
    private Date getTransactionsDate(String next) throws ParseException {
        SimpleDateFormat df;
        Date date;
        if (group.equalsIgnoreCase("day")) {
            df = new SimpleDateFormat(YYYY_MM_DD);
        } else if (group.equalsIgnoreCase("month")) {
            df = new SimpleDateFormat(YYYY_MM);
        } else if (group.equalsIgnoreCase("quarter")) {
            // Only the year is parsed, since SimpleDateFormat ignores text after its match. The
            // month is then set to the quarter's first month, zero-based, so Q3 gives 6. A key
            // with no quarter marker stays in January.
            df = new SimpleDateFormat(YYYY);
            date = df.parse(next);
            if (next.contains("Q1")) {
                date.setMonth(0);
            } else if (next.contains("Q2")) {
                date.setMonth(3);
            } else if (next.contains("Q3")) {
                date.setMonth(6);
            } else if (next.contains("Q4")) {
                date.setMonth(9);
            }
            return date;
        } else if (group.equalsIgnoreCase("year")) {
            df = new SimpleDateFormat(YYYY);
        } else {
            df = new SimpleDateFormat(YYYY_MM_DD);
        }
        date = df.parse(next);
        return date;
    }

    private BigDecimal[] saveValues(BigDecimal[] values, JSONObject item) {
        // optString yields an empty string for a missing key, and the checks below turn that into
        // zero.
        String approved = item.optString("approved");
        String reversed = item.optString("reversed");
        String rejected = item.optString("rejected");
        String refunded = item.optString("refunded");

        if (approved.length() > 0) {
            values[0] = new BigDecimal(approved);
        } else {
            values[0] = BigDecimal.ZERO;
        }

        if (reversed.length() > 0) {
            values[1] = new BigDecimal(reversed);
        } else {
            values[1] = BigDecimal.ZERO;
        }

        if (rejected.length() > 0) {
            values[2] = new BigDecimal(rejected);
        } else {
            values[2] = BigDecimal.ZERO;
        }

        if (refunded.length() > 0) {
            values[3] = new BigDecimal(refunded);
        } else {
            values[3] = BigDecimal.ZERO;
        }
        return values;
    }

    private static int fractionDigitsCount(final String c) {
        final Currency currency = currencyForISO4217(c);
        // Codes that Currency.getInstance rejects count as two fraction digits.
        return (currency == null ? 2 : currency.getDefaultFractionDigits());
    }

    private static Currency currencyForISO4217(final String id) {
        try {
            return Currency.getInstance(id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public List<DatePoint> getTurnover() {
        return turnover;
    }

    public List<DateSubGroupPoint> getTurnoverSubGroup() {
        return turnoverSubGroup;
    }
    public List<DateSubGroupPoint> getAverageSubGroup() {
        return averageSubGroup;
    }
    public List<DateSubGroupPoint> getMinSubGroup() {
        return minSubGroup;
    }
    public List<DateSubGroupPoint> getMaxSubGroup() {
        return maxSubGroup;
    }

    public Map<String, Long> getPaymentStatusesPoints() {
        return paymentStatusesPoints;
    }

    public String getCurrency() {
        return currency;
    }
}
