package de.evlabex.accept.sdk.util.emv;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a hex string of concatenated BER-TLVs.
 */
public final class EMVHelper {

    private EMVHelper() {
    }

    /**
     * Thrown for a string that is not hex or not valid BER-TLV.
     */
    public static class EMVHelperException extends Exception {
        public EMVHelperException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @return the TLVs in their order; an empty string gives an empty list
     */
    public static List<BERTLV> parseString(String hex) throws EMVHelperException {
        List<BERTLV> list = new ArrayList<>();
        if (hex == null) {
            return list;
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(EmvUtils.fromHexString(hex));
            while (stream.available() > 0) {
                list.add(EMVUtil.getNextTLV(stream));
            }
        } catch (RuntimeException e) {
            throw new EMVHelperException("Can't parse EMV data: " + e.getMessage(), e);
        }
        return list;
    }
}
