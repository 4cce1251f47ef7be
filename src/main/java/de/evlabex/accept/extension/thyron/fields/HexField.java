/*
 * Holds bytes and renders them as hex text: getBytes turns the stored bytes into one hex character
 * per group of bitsPerHex bits via hexForBytes. parseBytes keeps the received bytes as they are,
 * scanning up to a control byte, the data end or the fixed length.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

import java.io.ByteArrayOutputStream;

public class HexField extends Field<byte[]> {

    /**
     * Width in bits of each group that hexForBytes turns into one output character.
     */
    private int bitsPerHex = 4;

    public HexField(int tag, int length, int bitsPerHex) {
        super(tag, length, true);
        this.bitsPerHex = bitsPerHex;
        // A positive length preallocates that many zero bytes, so a fresh field with length 2 and
        // 4 bits per digit returns "0000". Otherwise the value stays unset, and hexForBytes
        // returns "" for null.
        if (length > 0) {
            setValue(new byte[length]);
        }
    }

    @Override
    public byte[] getBytes() {
        String newHex = hexForBytes(getValue(), bitsPerHex);

        byte[] ret = newHex.getBytes();
        return ret;
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {
        int i = startPosition;
        int len = getLength();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (len < 0) {
            //search for control value
            while (i < data.length && !isControlValue(data[i])) {
                stream.write(data[i]);
                i++;
            }
        } else {
            while (i < (startPosition + len) && i < data.length && !isControlValue(data[i])) {
                stream.write(data[i]);
                i++;
            }
        }

        setValue(stream.toByteArray());
        return i;
    }

    /**
     * Walks the bytes as a bit stream, most significant bits first, and collects a_bitsPerHex bits
     * at a time into worker. bitPos, bitIndex and bytePos track the read position, and bits counts
     * the bits still to consume.
     */
    public static String hexForBytes(byte[] dat, int a_bitsPerHex) {
        if (dat == null) {
            return "";
        } else {
            StringBuilder retVal = new StringBuilder("");
            //create bit mask for reading values
            int bitMask = 0x00;
            for (int i = 0; i < a_bitsPerHex; i++) {
                bitMask = bitMask << 1;
                bitMask |= 0x01;
            }

            int bytePos = 0;
            int bitIndex = 0;
            int bitPos = 8;
            int toRead = a_bitsPerHex;
            int bits = dat.length * Byte.SIZE;
            int worker = 0;
            // With 4 bits per digit each byte takes two passes. The first pass has correction 4
            // and shifts the high nibble down. The second has correction 0 and takes the low
            // nibble, after which bitIndex reaches 8 and reading moves to the next byte. So {0x3A}
            // gives "3a", and 0xFF gives "ff" despite the sign-extending shift, because of the
            // mask.
            while (bits > 0) {
                worker = 0x00;
                while (toRead > 0) {
                    int correction = (bitPos - toRead);
                    if (correction < 0) correction = 0;
                    int maskCorrection = a_bitsPerHex - bitPos;
                    if (maskCorrection < 0) maskCorrection = 0;

                    bits -= bitPos;
                    bits += correction;
                    byte b = (byte) (dat[bytePos] >> correction);

                    int mask = bitMask >> (maskCorrection);
                    int maxShift = toRead;
                    if (maxShift > 8) maxShift = 8;

                    worker = worker << maxShift;
                    b = (byte) (b & mask);
                    worker |= b;

                    int bitPosOld = bitPos;
                    bitPos -= toRead;
                    toRead -= (8 - bitIndex);
                    bitIndex += (bitPosOld - correction);
                    if (bitIndex >= Byte.SIZE) {
                        bytePos++;
                        bitIndex = 0;
                        bitPos = 8;
                    }
                }
                // Only the low four bits of each group are printed, as one lowercase hex
                // character.
                retVal.append(Integer.toHexString(worker & 0x000F));
                if (toRead <= 0) toRead = a_bitsPerHex;
            }
            return retVal.toString();
        }
    }
}
