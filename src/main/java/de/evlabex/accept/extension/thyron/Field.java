/*
 * Base for one tagged packet field, holding a typed value, a declared length and flags for
 * optional, variable length and LRC inclusion. Subclasses supply getBytes and parseBytes. lrc
 * reuses getBytes to fold the encoded bytes into a running checksum, and the control-value helpers
 * let subclasses test bytes against the framing constants.
 */
package de.evlabex.accept.extension.thyron;

import de.evlabex.accept.extension.thyron.fields.FieldConstant;

import java.util.Arrays;

public abstract class Field<T> {
    public static final int VARIABLE_LENGTH = -1;

    private T value;
    private int length;
    private boolean optional = false;
    private boolean lrcCheck = true;
    private boolean variableLength = false;
    /**
     * Fixed at construction; every lookup in BasePacket matches on it.
     */
    private final int TAG;

    /**
     * This form keeps lrcCheck true, so the field counts toward the LRC.
     */
    public Field(int TAG, int length) {
        this.length = length;
        this.TAG = TAG;
    }

    public Field(int TAG, int length, boolean lrcCheck) {
        this.lrcCheck = lrcCheck;
        this.length = length;
        this.TAG = TAG;
    }

    public int getLength() {
        return length;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * Returns this so that construction and value can be chained, as buildHeader does.
     */
    public Field<T> setValue(T value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        // null prints as _ and byte arrays print as a bracketed list. BasePacket.toString shows
        // this text.
        return value == null ? "_" : value.getClass().isArray() && value instanceof byte[] ? Arrays.toString((byte[]) value) : value.toString();
    }

    public T getValue() {
        return value;
    }

    /**
     * Re-encodes the field through getBytes on each call. Because XOR is order-independent, the
     * order of fields does not change the final LRC.
     */
    public byte lrc(byte curLrc) {
        // XOR this field's bytes into the running LRC unless the field is excluded from the check
        if (lrcCheck) {
            byte[] data = getBytes();
            for (int i = 0; i < data.length; i++) {
                curLrc = (byte) (data[i] ^ curLrc);
            }
        }
        return curLrc;
    }

    public int getTag() {
        return TAG;
    }

    /**
     * Only these six constants count, and the NonFS variant drops FS from the set.
     */
    protected boolean isControlValue(byte value) {
        return value == FieldConstant.FS.value() || value == FieldConstant.US.value() || value == FieldConstant.ENQ.value() || value == FieldConstant.EOT.value() || value == FieldConstant.ETX.value() || value == FieldConstant.STX.value();
    }

    protected boolean isControlValueNonFS(byte value) {
        return value == FieldConstant.US.value() || value == FieldConstant.ENQ.value() || value == FieldConstant.EOT.value() || value == FieldConstant.ETX.value() || value == FieldConstant.STX.value();
    }

    /**
     * For each mask, a control byte is reported unless the mask shares a bit with that constant's
     * value. Results are ORed, so a single mask that does not exempt the byte is enough, and an
     * empty array always gives false.
     */
    protected boolean isControlValueWithException(byte value, int[] exceptions) {
        boolean ret = false;
        for (int i = 0; i < exceptions.length; i++) {
            ret |= (value == FieldConstant.FS.value() && ((FieldConstant.FS.value() & exceptions[i]) == 0)) || (value == FieldConstant.US.value() && ((FieldConstant.US.value() & exceptions[i]) == 0)) || (value == FieldConstant.ENQ.value() && ((FieldConstant.ENQ.value() & exceptions[i]) == 0))
                    || (value == FieldConstant.EOT.value() && ((FieldConstant.EOT.value() & exceptions[i]) == 0)) || (value == FieldConstant.ETX.value() && ((FieldConstant.ETX.value() & exceptions[i]) == 0))
                    || (value == FieldConstant.STX.value() && ((FieldConstant.STX.value() & exceptions[i]) == 0));
        }
        return ret;
    }

    public abstract byte[] getBytes();

    protected boolean isVariableLength() {
        return variableLength;
    }

    /**
     * Returns this for chaining.
     */
    public Field<T> setVariableLength(boolean variableLength) {
        this.variableLength = variableLength;
        return this;
    }

    public abstract int parseBytes(byte[] data, int offset);
}
