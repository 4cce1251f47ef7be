/*
 * Parses a statistics JSON object into public final fields: turnover and average series keyed by
 * date, the currency, and a count for each status name. The constructor strips JSON-null keys and
 * picks the currency. It then parses each series and the statuses in turn, logging the turnover
 * list and each status read. A missing section throws JSONException.
 */
package de.evlabex.accept.sdk.model;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStats {

    private static final String CURRENCY = "currency", TURNOVER = "turnover", AVERAGE = "average", STATUSES = "statuses";

    public final List<DatePoint> turnover;
    public final List<DatePoint> average;
    public final String currency;
    public final Map<String, Long> paymentStatusesPoints;

    public PaymentStats(JSONObject obj) throws ParseException, JSONException {
        // Removing null keys lets a JSON-null currency fall back to the SDK currency through
        // optString.
        cleanUp(obj);
        currency = obj.optString(CURRENCY, AcceptSDK.getCurrency());
        turnover = getArrayForKey(TURNOVER, obj);
        L.d("PaymentStats", "turnover: " + turnover);
        average = getArrayForKey(AVERAGE, obj);
        JSONObject paymentStatusesJson = obj.getJSONObject(STATUSES);

        Iterator<String> i = paymentStatusesJson.keys();
        paymentStatusesPoints = new HashMap<>();

        while (i.hasNext()) {
            String next = i.next();
            Long amountLong = paymentStatusesJson.getLong(next);
            L.d("PaymentStats", "next: " + next + ", amountLong: " + amountLong);
            // Every status is kept, pending included.
            paymentStatusesPoints.put(next, amountLong);
        }
    }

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
        // Both series are divided by ten to the power of the currency's fraction digits, so "250"
        // with a two-digit currency gives 2.50. Zero points are kept, not filtered.
        int scale = -fractionDigitsCount(currency, Locale.getDefault());
        while (i.hasNext()) {
            String next = i.next();
            String value = (itemsArray.getString(next));
            // Keys must match DatePoint.DATE_FORMAT, or parse throws ParseException.
            Date date = DatePoint.DATE_FORMAT.parse(next);
            BigDecimal dec = new BigDecimal(value);
            if (TURNOVER.equalsIgnoreCase(key) || AVERAGE.equalsIgnoreCase(key)) {
                dec = dec.scaleByPowerOfTen(scale);
            }
            ret.add(new DatePoint(date, dec));
        }
        Collections.sort(ret);
        return ret;
    }

    private static Currency currencyForISO4217(final String id) {
        try {
            return Currency.getInstance(id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static int fractionDigitsCount(final String c, final Locale l) {
        final Currency currency = currencyForISO4217(c);
        // Codes that Currency.getInstance rejects count as two fraction digits.
        return (currency == null ? 2 : currency.getDefaultFractionDigits());
    }
}
