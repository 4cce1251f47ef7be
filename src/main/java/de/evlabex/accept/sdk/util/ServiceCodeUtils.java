package de.evlabex.accept.sdk.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes a card's track 2 service code for the client_info sent with requests, so it does not
 * travel as plain digits.
 */
public final class ServiceCodeUtils {

    private ServiceCodeUtils() {
    }

    /**
     * The code's UTF-8 bytes as URL-safe Base64 without padding or line breaks, e.g. "201" gives
     * "MjAx".
     */
    public static String encodeServiceCode(String serviceCode) {
        return Base64.encodeToString(serviceCode.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
