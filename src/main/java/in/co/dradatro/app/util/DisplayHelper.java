/*
 * Static helpers for showing prices, converting server UTC timestamps to a day/month/year display,
 * reading a stream into text and ordering category names. The shared formatters are configured
 * once in the static block.
 */
package in.co.dradatro.app.util;

import android.content.Context;

import in.co.dradatro.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class DisplayHelper {

    private static final String CATEGORY_SATELLITE = "satellitetv";
    private static final String CATEGORY_CELLULAR = "cellular";
    private static final String logTag = DisplayHelper.class.getSimpleName();
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Currency formatter of the default locale; the static block blanks its currency symbol and
     * gives negatives a plain "-" prefix, so formatAsINR supplies its own label from a string
     * resource.
     */
    private static final DecimalFormat INR_FORMATTER = (DecimalFormat) NumberFormat.getCurrencyInstance();

    static {
        // Server timestamps are parsed and written in UTC, while SHORT_DATE_FORMAT keeps the
        // default time zone, so the displayed day is the local one.
        DB_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        DecimalFormatSymbols decimalFormatSymbols = INR_FORMATTER.getDecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol("");

        INR_FORMATTER.setNegativePrefix("-");
        INR_FORMATTER.setNegativeSuffix("");
        INR_FORMATTER.setDecimalFormatSymbols(decimalFormatSymbols);
    }

    public static String formatAsINR(Context context, double priceInINR) {
        return context.getResources().getString(R.string.rs) + " " + INR_FORMATTER.format(priceInINR);
    }

    public static String formatAsINR(Context context) {
        return context.getResources().getString(R.string.rs);
    }

    public static String toUTCServerFormat(Date theDate) {
        return DB_DATETIME_FORMAT.format(theDate);
    }

    /**
     * Reformats to dd/MM/yyyy; text that does not parse is logged and returned unchanged.
     */
    public static String toShortDisplay(String serverDate) {
        try {
            serverDate = SHORT_DATE_FORMAT.format(DB_DATETIME_FORMAT.parse(serverDate));
        } catch (ParseException e) {
            LogUtil.e(logTag, "Failed to parse date " + serverDate, e);
        }
        return serverDate;
    }

    public static String slurp (final InputStream is) throws IOException {
        // Reads only if available() reports bytes up front, otherwise returns an empty string; it
        // then reads to end of stream in 4 KB chunks, decodes with the default charset and trims.
        // The stream is left open.
        if (is.available() > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) != -1;) {
                out.write(b, 0, n);
            }
            return out.toString().trim();
        }

        return "";
    }

    /**
     * Puts satellitetv first and cellular second, both matched case-insensitively, then every
     * other name by case-sensitive compareTo. Example: b, cellular, satellitetv, a sorts to
     * satellitetv, cellular, a, b.
     */
    public static Comparator<String> categoryComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (!lhs.equalsIgnoreCase(CATEGORY_SATELLITE)) {
                    if (rhs.equalsIgnoreCase(CATEGORY_SATELLITE)) {
                        return 1;
                    }

                    if (!lhs.equalsIgnoreCase(CATEGORY_CELLULAR)) {
                        if (rhs.equalsIgnoreCase(CATEGORY_CELLULAR)) {
                            return 1;
                        }

                        return lhs.compareTo(rhs);
                    }
                }

                // Reached only when lhs is a special category that rhs does not outrank: equal
                // names tie, anything else sorts after lhs.
                if (lhs.equalsIgnoreCase(rhs)) {
                    return 0;
                }

                return -1;
            }
        };
    }
}
