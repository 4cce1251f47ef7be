package in.co.dradatro.app.util;

import android.util.Base64;

/**
 * Base64 text for binary data kept in string storage, such as BankingDataService's cache.
 */
public class Base64Coder {

    public static char[] encode(byte[] in) {
        return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }
}
