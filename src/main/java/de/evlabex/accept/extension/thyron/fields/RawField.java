/*
 * Represents a single control byte for its tag. parseBytes consumes one byte only if it equals the
 * byte FieldConstant maps to the tag, and otherwise leaves the position unchanged. getBytes writes
 * the stored byte, or nothing when it is negative.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

public class RawField extends Field<Byte> {

    public RawField(int tag) {
        super(tag, 1);
        setValue((byte) -1);
    }

    public RawField(int tag, boolean lrcCheck) {
        super(tag, 1, lrcCheck);
    }

    @Override
    public byte[] getBytes() {
        return getValue() < 0 ? new byte[]{} : new byte[]{getValue()};
    }

    @Override
    public int parseBytes(byte[] data, int startPosition){
        // An out-of-range position is returned unchanged instead of throwing, so a missing byte at
        // the end of data leaves the position as it is.
        if (startPosition < 0 || startPosition >= data.length) {
            return startPosition;
        }
        int value = data[startPosition];
        if(value == FieldConstant.getValue(getTag())){
            setValue(data[startPosition]);
            startPosition++;
        }

        return startPosition;
    }
}
