/*
 * Reads and writes a decimal number as ASCII text, using the same scan rules as the other fields.
 * parseBytes collects bytes up to a control byte or the fixed length and parses them as a
 * BigDecimal. getBytes writes the plain form, without an exponent, cut to the field length.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

public class BigDecimalField extends Field<BigDecimal> {


    public BigDecimalField(int tag, int length) {
        super(tag, length);
        setValue(null);
    }

    @Override
    public byte[] getBytes() {
        if (getValue() == null) {
            return new byte[]{};
        } else {
            byte[] ret = getValue().toPlainString().getBytes();
            // Truncation keeps the leading bytes, so with length 3 the value 12.50 becomes "12.".
            // A negative length means the field is unbounded and nothing is cut.
            if (ret.length > getLength() && getLength() >= 0) {
                byte[] tmp = new byte[getLength()];
                System.arraycopy(ret, 0, tmp, 0, tmp.length);
                ret = tmp;
            }
            return ret;
        }
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {
        int i = startPosition;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (getLength() < 0) {
            //search for control value
            while (i < data.length && !isControlValue(data[i])) {
                stream.write(data[i]);
                i++;
            }
        } else {
            while (i < (startPosition + getLength()) && i < data.length && !isControlValue(data[i])) {
                stream.write(data[i]);
                i++;
            }
        }
        byte[] ret = stream.toByteArray();
        // An empty read yields null instead of passing "" to BigDecimal, which would throw;
        // non-numeric bytes still throw NumberFormatException.
        if (ret != null && ret.length > 0) {
            setValue(new BigDecimal(new String(ret)));
        } else {
            setValue(null);
        }
        return i;
    }

}
