/*
 * Stores a non-negative integer as ASCII decimal digits, with -1 meaning unset. getBytes writes
 * the digits, left-padded with '0' when the field has a fixed length. parseBytes accumulates
 * digits up to a control byte, the data end or the length.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

public class LongField extends Field<Long> {

    public LongField(int tag, int length) {
        super(tag, length);
        // -1 marks the unset state, for which getBytes returns an empty array.
        setValue(-1l);
    }

    @Override
    public byte[] getBytes() {

        byte[] ret;
        if (getValue() < 0) {
            ret = new byte[]{};
        } else {
            // The digit count comes from log10: 345 gives floor(2.54)+1 = 3. For 0, log10 is
            // -Infinity, the cast gives Integer.MIN_VALUE, and the clamp below raises it to 1.
            int len = (int) Math.floor(Math.log10(getValue())) + 1;
            if (len < 1) {
                len = 1;
            }
            int start = 0;
            if (getLength() == -1) {
                //field is not a bounded number
                ret = new byte[len];
            } else {
                // With length 6 and value 345, start is 3, so the first three bytes are '0' and
                // the output is "000345".
                ret = new byte[getLength()];
                start = getLength() - len;
                for (int i = 0; i < start; ++i) {
                    ret[i] = 0x30;
                }
                len = getLength();
            }

            long val = getValue();
            for (int i = len - 1; i >= start; --i) {
                ret[i] = (byte) (0x30 + (val % 10));
                val /= 10;
            }
        }


        return ret;
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {
        int i = startPosition;
        int len = getLength();

        long value = 0l;

        if (len < 0) {
            //search for control value
            while (i < data.length && !isControlValue(data[i])) {
                value *= 10;
                // Each byte is read as an ASCII digit, '0' being 0x30; for "0345" the value grows
                // 0, 3, 34, 345.
                value += (data[i] - 0x30);
                i++;
            }
        } else {
            while (i < (startPosition + len) && i < data.length && !isControlValue(data[i])) {
                value *= 10;
                value += (data[i] - 0x30);
                i++;
            }
        }
        // An empty read stores 0, not the -1 unset marker.
        setValue(value);

        return i;
    }
}
