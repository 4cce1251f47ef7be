/*
 * Parses an encrypted reader packet by turning the raw bytes into hex and reading a ten-byte
 * header with the total length, three track lengths, a mask-present bitmask and a flags byte.
 * These values decide how the masked tracks, encrypted tracks and KSN are cut out of the hex
 * string. A running offset, begin, walks the masked tracks first and then the encrypted ones in
 * track order. The card number and holder name come from an ASCII view of the whole packet,
 * matched with the SDK patterns. Problems are reported through setError, which either ends parsing
 * or leaves fields unset.
 */
package de.evlabex.accept.sdk.swiper;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.model.POSEntryMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncryptedCard extends Card {
    private boolean isEft = false;

    public EncryptedCard(byte[] rawData, boolean isEft) {
        setRawData(rawData);
        this.isEft = isEft;

        // All offsets below count hex characters, two per byte, so byte n of the packet starts at
        // hex index 2n.
        String hexData = getHexStringFromBytes(rawData);

        setPOSEntryMode(POSEntryMode.usingMode(POSEntryMode.Mode.MAGNETIC_STRIPE_NO_UNALTERED_CONTENT).withPINEntryMode(POSEntryMode.PINEntry.NOT_CAPABLE));

        // Twenty hex characters are the ten header bytes; the message reports the length in bytes.
        if (hexData.length() < 20) {
            setError("Data length is invalid: " + hexData.length() / 2);
            return;
        }

        // Header bytes 1 and 2 hold the length with the low byte first; for example, 2C 01 gives
        // 1*256+44 = 300.
        int lenLow = htoi(hexData.substring(2, 4));
        int lenHigh = htoi(hexData.substring(4, 6));

        dataLength = lenHigh * 256 + lenLow;

        if (dataLength > 0) {
            // The masked string starts with the whole header in upper case, and each masked track
            // is appended to it below.
            String maskedString = hexData.substring(0, 20).toUpperCase();

            // Bytes 5, 6 and 7 give the track lengths in bytes, and byte 8 says which tracks carry
            // masked data, using the same bit values as the crypto flags.
            int track1Len = htoi(hexData.substring(10, 12));
            int track2Len = htoi(hexData.substring(12, 14));
            int track3Len = htoi(hexData.substring(14, 16));
            int maskedpresent = htoi(hexData.substring(16, 18));

            boolean hast1mask = false;
            boolean hast2mask = false;
            boolean hast3mask = false;

            if ((maskedpresent & T1CRYPTO) > 0) {
                hast1mask = true;
            }
            if ((maskedpresent & T2CRYPTO) > 0) {
                hast2mask = true;
            }
            if ((maskedpresent & T3CRYPTO) > 0) {
                hast3mask = true;
            }

            // flags must be set before hasFlag is called, because hasFlag reads this field; bit
            // 0x80 marks a KSN.
            flags = htoi(hexData.substring(18, 20));
            boolean hasKSN = hasFlag(KSN);
            boolean hast3crypto = hasFlag(T3CRYPTO);
            boolean hast2crypto = hasFlag(T2CRYPTO);
            boolean hast1crypto = hasFlag(T1CRYPTO);

            int begin = 20;

            // Summing every section up front keeps the substring calls below inside the hex
            // string. Masked tracks take their raw length and encrypted tracks take the length
            // rounded up to eight.
            int expectedLength = begin
                    + (hast1mask ? track1Len * 2 : 0)
                    + (hast2mask ? track2Len * 2 : 0)
                    + (hast3mask ? track3Len * 2 : 0)
                    + (hast1crypto ? upToEight(track1Len) * 2 : 0)
                    + (hast2crypto ? upToEight(track2Len) * 2 : 0)
                    + (hast3crypto ? upToEight(track3Len) * 2 : 0);
            if (expectedLength > hexData.length()) {
                setError("Data length is invalid: " + dataLength);
                return;
            }

            if (hast1mask) {
                maskedString = maskedString + hexData.substring(begin, begin + track1Len * 2).toUpperCase();
                begin += track1Len * 2;
            }

            if (hast2mask) {
                maskedString = maskedString + hexData.substring(begin, begin + track2Len * 2).toUpperCase();
                begin += track2Len * 2;
            }

            if (hast3mask) {
                maskedString = maskedString + hexData.substring(begin, begin + track3Len * 2).toUpperCase();
                begin += track3Len * 2;
            }

            setMaskedString(maskedString);

            // Encrypted track data is padded to a multiple of eight bytes
            if (hast1crypto) {
                // For a 37-byte track 1, upToEight gives 40, so 80 hex characters are taken.
                setTrack1(hexData.substring(begin, begin + upToEight(track1Len) * 2).toUpperCase());
                begin += upToEight(track1Len) * 2;
            }

            if (hast2crypto) {
                setTrack2(hexData.substring(begin, begin + upToEight(track2Len) * 2).toUpperCase());
                begin += upToEight(track2Len) * 2;
            }

            if (hast3crypto) {
                setTrack3(hexData.substring(begin, begin + upToEight(track3Len) * 2).toUpperCase());
                int i = begin + upToEight(track2Len) * 2;
            }

            // The card number and name are searched in an ASCII view of the whole packet,
            // including the header and encrypted parts.
            String stringData = hexToAscii(hexData);
            String cardNumber = "";

            // The credit-card pattern is tried first and the EFT pattern only if it finds nothing;
            // with no match an empty number is stored and no error is set.
            Pattern pattern = Pattern.compile(AcceptSDK.getCcNumbeRegex());
            Matcher matcher = pattern.matcher(stringData);
            if (matcher.find()) {
                cardNumber = matcher.group(1);
            } else {
                matcher = Pattern.compile(AcceptSDK.getEftNumbeRegex()).matcher(stringData);
                if (matcher.find()) {
                    cardNumber = matcher.group(1);
                }
            }

            matcher = Pattern.compile(AcceptSDK.getHolderNameRegex()).matcher(stringData);
            if (matcher.find()) {
                setCardHolderName(matcher.group(1));
            }

            setCardNumber(cardNumber);

            // The KSN is the ten bytes that end three bytes before the end of the packet, and 26
            // hex characters is the minimum length for that cut.
            if (hasKSN && hexData.length() >= 26) {
                setKSN(hexData.substring(hexData.length() - 26, hexData.length() - 6).toUpperCase());
            } else {
                setError("Encrypted card is missing KSN");
            }


        } else {
            // A zero length in the header is treated as invalid.
            setError("Data length is invalid: " + dataLength);
        }
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public boolean isEft() {
        return isEft;
    }

    /**
     * Two hex characters give a value from 0 to 255; non-hex input throws NumberFormatException.
     */
    private int htoi(String hex) {
        return Integer.parseInt(hex, 16);
    }

    private boolean hasFlag(int value) {
        return (flags & value) > 0;
    }

    /**
     * Rounds up to the next multiple of eight: 13 gives 16, while 0 and 16 stay as they are.
     */
    private int upToEight(int value) {
        if ((value % 8) != 0) {
            int temp = value / 8;
            temp = temp * 8;
            temp += 8;
            value = temp;
        }

        return value;
    }

    /**
     * Bit values used both for the mask-present byte and for the flags byte.
     */
    private static final int T1CRYPTO = 0x01;
    private static final int T2CRYPTO = 0x02;
    private static final int T3CRYPTO = 0x04;
    private static final int KSN = 0x80;

    /**
     * Header values kept as fields; dataLength is also printed by getExtraString.
     */
    int dataLength;
    int flags;

    @Override
    protected String getExtraString() {
        String ret = "";
        ret += "Extras:\n" + " > data length: " + dataLength + "\n";
        return ret;
    }

    @Override
    public boolean isOnlineTransaction() {
        return false;
    }
}
