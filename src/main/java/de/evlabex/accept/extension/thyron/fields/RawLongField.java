/*
 * Stores an unsigned big-endian integer in a fixed number of raw bytes. getBytes takes the lowest
 * len bytes of the 8-byte big-endian form, and parseBytes shifts bytes in one at a time. A
 * negative length throws IllegalStateException in both directions.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

import java.nio.ByteBuffer;

public class RawLongField extends Field<Long> {

    public RawLongField(int tag, int length) {
        super(tag, length, true);
    }

    @Override
    public byte[] getBytes() {
        byte[] ret;
        if (getValue() < 0) {
            ret =  new byte[]{};
        } else {
            byte[] bytes = ByteBuffer.allocate(8).putLong(getValue()).array();

            int len = getLength();
            if(len < 0){
                throw new IllegalStateException("RawLongField must have fixed length");
            }else if(len == 0){
                // Length 0 still writes one byte. Value 0x1234 with length 3 copies buffer bytes 5
                // to 7, giving 00 12 34; with length 1 only 0x34 remains.
                len = 1;
            }

            ret = new byte[len];
            System.arraycopy(bytes, bytes.length-len, ret, 0, len);
        }

        return ret;
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {

        int len = getLength();

        long value = 0l;
        int i = startPosition;

        if (len < 0){
            throw new IllegalStateException("RawLongField must have fixed length");
        }else{
            for (; i <(startPosition + len) && i < data.length && !isControlValue(data[i]); i++) {
                // Masking with 0xFF treats each byte as unsigned, so 0x12 0xF4 parses to 0x12F4,
                // which is 4852, rather than going negative.
                value= (value << 8) + (data[i] & 0xFF);
            }
        }
        setValue(value);

        return i;
    }
}
