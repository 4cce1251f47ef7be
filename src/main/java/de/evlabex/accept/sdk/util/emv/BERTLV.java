/*
 * Holds one parsed EMV data object. It keeps the length bytes exactly as they were encoded, so
 * toBERTLVByteArray gives back the wire bytes without re-encoding the length. EMVICCDataEncoder
 * joins these arrays in list order.
 */
package de.evlabex.accept.sdk.util.emv;

/**
 * One BER-TLV data object: its tag, the value's length, the length as it was encoded and the value.
 */
public class BERTLV {

    private final EmvTag tag;
    private final int length;
    private final byte[] rawEncodedLengthBytes;
    private final byte[] valueBytes;

    public BERTLV(EmvTag tag, int length, byte[] rawEncodedLengthBytes, byte[] valueBytes) {
        if (tag == null) {
            throw new IllegalArgumentException("tag is null");
        }
        // The declared length must equal the number of value bytes, e.g. length 2 with three value
        // bytes throws, and so does a null value. The raw length bytes are not checked against it.
        if (valueBytes == null || valueBytes.length != length) {
            throw new IllegalArgumentException("length " + length + " does not match the value of tag " + tag.getId());
        }
        this.tag = tag;
        this.length = length;
        this.rawEncodedLengthBytes = rawEncodedLengthBytes;
        this.valueBytes = valueBytes;
    }

    public EmvTag getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValueBytes() {
        return valueBytes;
    }

    /**
     * Tag, length and value bytes as they go on the wire.
     */
    public byte[] toBERTLVByteArray() {
        byte[] tagBytes = tag.getTagBytes();
        // The size is tag, plus length, plus value bytes, e.g. a two-byte tag, one length byte and
        // six value bytes give nine bytes.
        byte[] out = new byte[tagBytes.length + rawEncodedLengthBytes.length + valueBytes.length];
        System.arraycopy(tagBytes, 0, out, 0, tagBytes.length);
        System.arraycopy(rawEncodedLengthBytes, 0, out, tagBytes.length, rawEncodedLengthBytes.length);
        System.arraycopy(valueBytes, 0, out, tagBytes.length + rawEncodedLengthBytes.length, valueBytes.length);
        return out;
    }

    @Override
    public String toString() {
        // Shows only the tag id and the value in hex, leaving out the encoded length.
        return tag.getId() + ":" + EmvUtils.hexFromBytes(valueBytes);
    }
}
