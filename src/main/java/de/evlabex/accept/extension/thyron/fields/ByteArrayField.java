/*
 * Carries opaque bytes. getBytes returns the stored array as held. parseBytes copies bytes from
 * startPosition up to a control byte, the data end or the fixed length, and returns the index
 * after the last byte taken.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

import java.io.ByteArrayOutputStream;

public class ByteArrayField extends Field<byte[]> {


    public ByteArrayField(int tag, int length) {
        super(tag, length, true);
    }

    @Override
    public byte[] getBytes() {
        return getValue();
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {
        int i = startPosition;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (getLength() < 0) {
            //search for control value
            while (i < data.length && isControlValue(data[i]) == false) {
                stream.write(data[i]);
                i++;
            }
        } else {
            while (i < (startPosition + getLength()) && i < data.length && isControlValue(data[i]) == false) {
                stream.write(data[i]);
                i++;
            }
        }
        // An empty read stores a zero-length array, not null.
        setValue(stream.toByteArray());

        return i;
    }
}
