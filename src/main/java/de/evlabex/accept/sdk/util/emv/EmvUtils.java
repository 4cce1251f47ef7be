package de.evlabex.accept.sdk.util.emv;

import java.util.Locale;

/**
 * Byte, hex and BCD conversions for EMV data. Hex is written in lower case and read in either
 * case.
 */
public final class EmvUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private EmvUtils() {
    }

    /**
     * Two lower-case hex digits a byte, e.g. {0x9F, 0x02} gives "9f02".
     */
    public static String hexFromBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The same as hexFromBytes.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return hexFromBytes(bytes);
    }

    /**
     * Reads hex digits in either case; spaces are skipped.
     *
     * @throws IllegalArgumentException for an odd number of digits or a character that is not hex
     */
    public static byte[] fromHexString(String hex) {
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * The eight bits of a byte, most significant first, e.g. 0x9F gives "10011111".
     */
    public static String byte2BinaryLiteral(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append(((b >> i) & 1) == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * @param bit 1 to 8, counted from the least significant bit as EMV does (bit 6 is 0x20)
     */
    public static boolean isBitSet(byte b, int bit) {
        if (bit < 1 || bit > 8) {
            throw new IllegalArgumentException("Bit out of range 1..8: " + bit);
        }
        return ((b >> (bit - 1)) & 1) == 1;
    }

    /**
     * The decimal digits of a value as BCD, two digits a byte, with a leading zero digit when the
     * count is odd, e.g. 5411 gives {0x54, 0x11} and 123 gives {0x01, 0x23}.
     *
     * @throws IllegalArgumentException for a negative value
     */
    public static byte[] intToNumericEncodedByteArray(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative value: " + value);
        }
        String digits = Integer.toString(value);
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        return fromHexString(digits);
    }

    /**
     * The bytes as one unsigned big-endian number, e.g. {0x9F, 0x26} gives 0x9F26. At most four
     * bytes.
     */
    public static int byteArrayToInt(byte[] bytes) {
        if (bytes.length > 4) {
            throw new IllegalArgumentException("More than 4 bytes: " + hexFromBytes(bytes).toUpperCase(Locale.US));
        }
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
