package de.evlabex.accept.extension.thyron;

import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVUtil;
import de.evlabex.accept.sdk.util.emv.EmvTag;
import de.evlabex.accept.sdk.util.emv.EmvUtils;
import de.evlabex.accept.sdk.util.emv.TagValueType;

import java.nio.charset.StandardCharsets;

/**
 * Turns a tag value as the terminal reports it (hex digits for binary and numeric tags, plain
 * text for text tags) into a BER-TLV object.
 */
public class ThyronBERTLVDecoder {

    /**
     * @return the TLV, or null when the value is empty or is not valid for the tag's type
     */
    public static BERTLV decodeTag(String value, EmvTag tag) {
        if (value == null || value.isEmpty() || tag == null) {
            return null;
        }
        byte[] valueBytes;
        try {
            if (tag.getValueType() == TagValueType.TEXT) {
                valueBytes = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                valueBytes = EmvUtils.fromHexString(value);
            }
            return new BERTLV(tag, valueBytes.length, EMVUtil.encodeTagLength(valueBytes.length), valueBytes);
        } catch (IllegalArgumentException e) {
            L.e("ThyronBERTLVDecoder", "Value of tag " + tag.getId() + " is not valid: " + value);
            return null;
        }
    }
}
