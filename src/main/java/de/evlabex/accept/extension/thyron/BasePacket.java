/*
 * Holds a packet as an ordered list of tagged fields and gives typed access to them by tag.
 * Subclasses fill the list: the header step adds an optional ENQ field, then STX, the ID and
 * sequence number taken from the id and SEQ members and, when enabled, a response field; buildData
 * adds the body and the footer adds ETX. Every lookup, setter and getter scans the list for a tag.
 * The list's order is the order in which fields are serialized, reads return the first match and
 * writes reach every match. The id and SEQ members must hold their values before the header is
 * built.
 */
package de.evlabex.accept.extension.thyron;

import de.evlabex.accept.extension.thyron.fields.FieldConstant;
import de.evlabex.accept.extension.thyron.fields.LongField;
import de.evlabex.accept.extension.thyron.fields.RawField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BasePacket {

    /**
     * Tags for the framing fields. getTagStringCode and the typed getters find fields by these
     * numbers, so tags used by subclasses must differ from them.
     */
    public static final int TAG_BASE_STX = 1000;
    public static final int TAG_BASE_ID = 1001;
    public static final int TAG_BASE_SEQ = 1002;
    public static final int TAG_BASE_RESPONSE = 1003;
    public static final int TAG_BASE_FS = 1009;
    public static final int TAG_BASE_US = 1010;
    public static final int TAG_BASE_ENQ = 1020;
    public static final int TAG_BASE_ETX = 2000;

    public static enum ResponseCode {
        SUCCESS(0),
        PROCESS_FAILURE(1),
        SUPPLEMENTATY_NEEDED(2),
        ABORT(3),
        SUPPLEMENTARY_MAC_GENERATION(4),
        SUPPLEMENTARY_MAC_VERIFICATION(5);

        final int value;

        ResponseCode(int value) {
            this.value = value;
        }

        /**
         * Searches the constants one by one and returns null, rather than throwing, for a number
         * no constant carries. For example, from(4) gives SUPPLEMENTARY_MAC_GENERATION and from(9)
         * gives null.
         */
        public static ResponseCode from(int value){
            ResponseCode[] values = ResponseCode.values();
            for (int i = 0; i < values.length; i++) {
                if(values[i].value == value) {
                    return values[i];
                }
            }
            return null;
        }

        /**
         * Widened to long so that setResponseCode stores a Long in the response field, which
         * getLong later casts back.
         */
        public long getValue() {
            return value;
        }
    }

    /**
     * Starts false and changes only through setSuccess.
     */
    private boolean success = false;
    /**
     * Stays -1 until a subclass constructor sets it. buildHeader copies the current id and SEQ
     * into header fields, so changing these members later does not alter a field list that is
     * already built; setSEQ updates both.
     */
    protected long id = -1;
    protected long SEQ = -1;
    /**
     * The same tag may appear more than once, because addFS and addUS add a field with a fixed tag
     * on each call.
     */
    protected ArrayList<Field<?>> fields = new ArrayList<>();
    /**
     * Defaults to PROCESS_FAILURE. setResponseCode writes to the response field, not to this
     * member.
     */
    protected ResponseCode responseCode = ResponseCode.PROCESS_FAILURE;
    protected final PacketType type;
    protected final boolean hasResponseField;

	protected boolean isContactLessOrCashBack = false;
	protected boolean allowPromptingGratuity = false;

    public BasePacket(PacketType type, boolean hasResponseField) {
        this.type = type;
        this.hasResponseField = hasResponseField;
    }

	public BasePacket(PacketType type, boolean hasResponseField, boolean isContactLessOrCashBack,
			boolean allowPromptingGratuity) {
        this.type = type;
        this.hasResponseField = hasResponseField;
		this.isContactLessOrCashBack = isContactLessOrCashBack;
		this.allowPromptingGratuity = allowPromptingGratuity;
    }

    public PacketType getType() {
        return type;
    }

    protected void addField(Field<?> field) {
        fields.add(field);
    }

    public abstract void buildData();

    public void addFS() {
        addField(new RawField(TAG_BASE_FS, true).setValue(FieldConstant.getValue(FieldConstant.FS)));
    }
    public void addUS() {
        addField(new RawField(TAG_BASE_US, true).setValue(FieldConstant.getValue(FieldConstant.US)));
    }

    /**
     * Appends in a fixed order: ENQ only when hasEnq is overridden to return true, then STX, ID,
     * SEQ and, if hasResponseField is set, a response field whose value is given later through
     * setResponseCode.
     */
    protected void buildHeader() {
        if (hasEnq()) {
            addField(new RawField(TAG_BASE_ENQ, false).setValue(FieldConstant.getValue(FieldConstant.ENQ)));
        }
        addField(new RawField(TAG_BASE_STX, false).setValue(FieldConstant.getValue(FieldConstant.STX)));
        addField(new LongField(TAG_BASE_ID, 2).setValue(id));
        addField(new LongField(TAG_BASE_SEQ, 1).setValue(SEQ));
        // Without this field, getResponse throws IllegalArgumentException and setResponseCode
        // changes nothing.
        if (hasResponseField) {
            addField(new LongField(TAG_BASE_RESPONSE, 1));
        }
    }

    protected void buildFooter() {
        addField(new RawField(TAG_BASE_ETX).setValue(FieldConstant.getValue(FieldConstant.ETX)));
    }

    /**
     * True only when a SEQ field exists and SEQ lies in 1..9, so -1 (unset), 0 and 10 all fail.
     */
    public boolean isSEQValid() {
        return hasField(TAG_BASE_SEQ) && SEQ > 0 && SEQ < 10;
    }

    /**
     * Without a SEQ field the whole call is ignored, so this method never leaves the member and
     * the field disagreeing.
     */
    public void setSEQ(int SEQ) {
        if (hasField(TAG_BASE_SEQ)) {
            this.SEQ = SEQ;
            setValue(TAG_BASE_SEQ, (long) SEQ);
        }
    }

    /**
     * Writes to every field with this tag, not only the first. The cast is unchecked, so a value
     * of the wrong type is stored here without error. TAG is unboxed for the comparison, so a null
     * TAG throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public <T> void setValue(Integer TAG, T value) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                Field<T> f = (Field<T>) field;
                f.setValue(value);
            }
        }
    }

    /**
     * Hook that recreate runs after buildData; it does nothing unless overridden.
     */
    public void buildConditionalData() {
		return;
    }

    @Override
    public String toString() {
        // Builds one line per field as [name] value, followed by whatever the subclass hook adds
        // for that tag.
        String ret = getClass().getSimpleName();
        for (Field<?> field : fields) {
            String tag = getTagStringCode(field.getTag());
            ret += "\n [" + tag + "] " + field.toString() + getValueDescriptionForTag(field.toString(), field.getTag());
        }
        return ret;
    }

    /**
     * Maps the framing tags to short names and falls back to the decimal tag. For example, 1002
     * gives SEQ and 3005 gives "3005".
     */
    protected String getTagStringCode(int tag) {
        String s;
        switch (tag) {
            case BasePacket.TAG_BASE_ID:
                s = "ID";
                break;
            case BasePacket.TAG_BASE_SEQ:
                s = "SEQ";
                break;
            case BasePacket.TAG_BASE_ENQ:
                s = "ENG";
                break;
            case BasePacket.TAG_BASE_ETX:
                s = "ETX";
                break;
            case BasePacket.TAG_BASE_RESPONSE:
                s = "RESPONSE";
                break;
            case BasePacket.TAG_BASE_FS:
                s = "FS";
                break;
            case BasePacket.TAG_BASE_US:
                s = "US";
                break;
            case BasePacket.TAG_BASE_STX:
                s = "STX";
                break;
            default:
                s = tag + "";
        }
        return s;
    }

    /**
     * Hook for subclasses to append a readable meaning. It receives the field's toString text, not
     * the raw value, and the base class appends nothing.
     */
    protected String getValueDescriptionForTag(String value, int tagCode) {
        return "";
    }

    /**
     * All typed getters follow one pattern. The first field with the tag is returned cast to the
     * requested type, a value of another type throws ClassCastException and a missing tag throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public List<String> getTagList(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (List<String>) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getClass().getSimpleName() + " packet");
    }

    public byte[] getByteArray(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (byte[]) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getClass().getSimpleName() + " packet");
    }

    public byte[] getHexArray(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (byte[]) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getClass().getSimpleName() + " packet");
    }

    public byte getByte(int TAG) {
		for (Field<?> field : fields) {
			if (field.getTag() == TAG) {
				return (Byte) field.getValue();
			}
		}
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getClass().getSimpleName() + " packet");
	}

    /**
     * Unboxes the Long, so a matching field that holds null throws NullPointerException instead of
     * returning 0.
     */
    public long getLong(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (Long) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getName() + " packet");
    }

    public Date getDate(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (Date) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getName() + " packet");
    }

    public BigDecimal getBigDecimal(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (BigDecimal) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getName() + " packet");
    }

    public String getString(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return (String) field.getValue();
            }
        }
        throw new IllegalArgumentException("[" + TAG + "] tag is not supported in " + getClass().getSimpleName() + " packet");
    }


    /**
     * Base default. buildHeader adds the ENQ field only when a subclass returns true.
     */
    public boolean hasEnq() {
        return false;
    }


    /**
     * Reads the ID header field and narrows it to int.
     */
    public int getMessageCode() {
        return (int) getLong(TAG_BASE_ID);
    }

    /**
     * Returns null when the stored number matches no ResponseCode.
     */
    public ResponseCode getResponse() {
        int response = (int) getLong(TAG_BASE_RESPONSE);
        return ResponseCode.from(response);
    }

    public void setResponseCode(ResponseCode responseCode){
        setValue(TAG_BASE_RESPONSE, responseCode.getValue());
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public boolean enforceProcessing() {
        return false;
    }

    /**
     * Reads the header field, not the SEQ member. The two agree when SEQ was set before the header
     * was built, or when it was set through setSEQ.
     */
    public int getSEQ() {
        return (int) getLong(TAG_BASE_SEQ);
    }

    public boolean isSuccess() {
        return success;
    }

    protected void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * recreate calls this before rebuilding, so repeated rebuilds do not duplicate fields.
     */
    protected void clearFields() {
        fields.clear();
    }

    /**
     * Linear scan that stops at the first field with the tag.
     */
    public boolean hasField(int TAG) {
        for (Field<?> field : fields) {
            if (field.getTag() == TAG) {
                return true;
            }
        }
        return false;
    }

}
