package de.evlabex.accept.sdk.util.emv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes BER-TLV encoding.
 */
public final class EMVUtil {

    private EMVUtil() {
    }

    /**
     * Thrown for data that is not valid BER-TLV.
     */
    public static class TLVException extends RuntimeException {
        public TLVException(String message) {
            super(message);
        }
    }

    /**
     * Reads one TLV. A tag whose first byte has its low five bits set continues while the next
     * byte has bit 8 set. A length byte below 0x80 is the length; 0x81 to 0x84 say how many bytes
     * of length follow. A tag known to EMVTags is returned as that instance, any other as a new
     * tag.
     *
     * @throws TLVException when the data ends early or the length form is not supported
     */
    public static BERTLV getNextTLV(InputStream stream) {
        try {
            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            int b = readByte(stream, "tag");
            tag.write(b);
            if ((b & 0x1F) == 0x1F) {
                do {
                    b = readByte(stream, "tag");
                    tag.write(b);
                } while ((b & 0x80) != 0);
            }
            byte[] tagBytes = tag.toByteArray();

            ByteArrayOutputStream rawLength = new ByteArrayOutputStream();
            int first = readByte(stream, "length");
            rawLength.write(first);
            int length;
            if (first < 0x80) {
                length = first;
            } else {
                int count = first & 0x7F;
                if (count == 0 || count > 3) {
                    throw new TLVException("Unsupported length form 0x" + Integer.toHexString(first));
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    int l = readByte(stream, "length");
                    rawLength.write(l);
                    length = (length << 8) | l;
                }
            }

            byte[] value = new byte[length];
            int read = 0;
            while (read < length) {
                int n = stream.read(value, read, length - read);
                if (n < 0) {
                    throw new TLVException("Value of tag " + EmvUtils.hexFromBytes(tagBytes) + " ends after " + read + " of " + length + " bytes");
                }
                read += n;
            }

            EmvTag emvTag = EMVTags.find(tagBytes);
            if (emvTag == null) {
                emvTag = new TagImpl(tagBytes, TagValueType.BINARY, "[UNKNOWN TAG]", "");
            }
            return new BERTLV(emvTag, length, rawLength.toByteArray(), value);
        } catch (IOException e) {
            throw new TLVException(e.toString());
        }
    }

    private static int readByte(InputStream stream, String part) throws IOException {
        int b = stream.read();
        if (b < 0) {
            throw new TLVException("Data ends within the " + part);
        }
        return b;
    }

    /**
     * The BER encoding of a length: one byte below 128, else 0x81, 0x82 or 0x83 followed by the
     * length's bytes, e.g. 200 gives {0x81, 0xC8} and 300 gives {0x82, 0x01, 0x2C}.
     */
    public static byte[] encodeTagLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Negative length: " + length);
        }
        if (length < 0x80) {
            return new byte[]{(byte) length};
        } else if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        } else if (length <= 0xFFFF) {
            return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
        } else if (length <= 0xFFFFFF) {
            return new byte[]{(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
        }
        throw new IllegalArgumentException("Length too large: " + length);
    }
}
