/*
 * Holds a text value and converts it to and from raw bytes. getBytes emits the string's bytes in
 * the platform default charset. parseBytes reads from startPosition until a control byte, the end
 * of data or, for a non-negative length, that many bytes, then returns the index where reading
 * stopped.
 */
package de.evlabex.accept.extension.thyron.fields;

import android.text.TextUtils;

import de.evlabex.accept.extension.thyron.Field;

import java.io.ByteArrayOutputStream;

public class AlphaField extends Field<String> {

    /**
     * The value starts as null, so getBytes yields an empty array until a value is set or parsed.
     */
    public AlphaField(int tag, int length) {
        super(tag, length);
        setValue(null);
    }

    @Override
    public byte[] getBytes() {
        if (TextUtils.isEmpty(getValue())) {
            return new byte[]{};
        } else {
            return getValue().getBytes();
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
        // A read that stops at once, for example on a control byte at startPosition, stores an
        // empty string, not null.
        setValue(stream.toString());
        stream.reset();
        try {
            stream.close();
        } catch (Exception e) {

        }
        return i;
    }
}
