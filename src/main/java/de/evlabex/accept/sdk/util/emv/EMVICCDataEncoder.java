package de.evlabex.accept.sdk.util.emv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Encodes TLVs as the EMV ICC data field the backend takes: each TLV's tag, length and value, in
 * list order, as upper-case hex.
 */
public final class EMVICCDataEncoder {

    private EMVICCDataEncoder() {
    }

    public static String buildEmvIccData(List<BERTLV> tlvs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BERTLV tlv : tlvs) {
            out.write(tlv.toBERTLVByteArray());
        }
        return EmvUtils.hexFromBytes(out.toByteArray()).toUpperCase(Locale.US);
    }
}
