/*
 * Concrete EMV tag built from raw tag bytes or a hex id. Both constructors hand off to build,
 * which derives the hex id, the primitive or constructed type and the tag class once from the
 * first byte. The value type, name and description are stored as passed, and the string value
 * stays null until setStringValue is called.
 */
package de.evlabex.accept.sdk.util.emv;

class TagImpl
        extends EmvTag {

    private String tag;
    private String name;
    private String description;
    private TagType tagType;
    private TagValueType tagValueType;
    private TagClass tagClass;
    /**
     * Holds the array passed to the constructor itself, not a copy; the hex id in tag is computed
     * from it only once, in build.
     */
    private byte[] tagBytes;
    private String stringValue;

    @Override
    public boolean isConstructed() {
        return getTagType() == TagType.CONSTRUCTED;
    }

    @Override
    public byte[] getTagBytes() {
        return tagBytes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public TagType getType() {
        return getTagType();
    }

    @Override
    public TagValueType getValueType() {
        return tagValueType;
    }

    @Override
    public TagClass getTagClass() {
        return tagClass;
    }

    @Override
    public int getNumTagBytes() {
        return tagBytes.length;
    }

    /**
     * Reads tagBytes[0], so an empty array fails here with ArrayIndexOutOfBoundsException before
     * the type or class is set.
     */
    private void build(byte[] bytes, TagValueType tagValueType, String name, String description) {

        tagBytes = bytes;
        tag = EmvUtils.hexFromBytes(tagBytes);

        this.name = name;
        this.description = description;
        this.tagValueType = tagValueType;

        if (EmvUtils.isBitSet(tagBytes[0], 6)) {
            setTagType(TagType.CONSTRUCTED);
        } else {
            setTagType(TagType.PRIMITIVE);
        }

        // The byte is sign-extended to an int before the shift, but masking with 0x03 keeps only
        // its top two bits, so the switch sees 0 to 3; for example 0x9F gives binary 10, which is
        // 2, CONTEXT_SPECIFIC, and 0x70 gives 01, which is APPLICATION.
        byte classValue = (byte) ((tagBytes[0] >>> 6) & 0x03);
        switch (classValue) {
            case 0:
                tagClass = TagClass.UNIVERSAL;
                break;
            case 1:
                tagClass = TagClass.APPLICATION;
                break;
            case 2:
                tagClass = TagClass.CONTEXT_SPECIFIC;
                break;
            case 3:
                tagClass = TagClass.PRIVATE;
                break;
            default:
                throw new RuntimeException("UNEXPECTED TAG CLASS: " + EmvUtils.byte2BinaryLiteral(classValue) + " " + EmvUtils.byteArrayToHexString(tagBytes) + " " + name);
        }
    }

    public TagImpl(String id, TagValueType tagValueType, String name, String description) {
        // The id is parsed to bytes first, so getId later returns the hex re-encoded by
        // EmvUtils.hexFromBytes, not this string.
        build(EmvUtils.fromHexString(id), tagValueType, name, description);
    }

    public TagImpl(byte[] bytes, TagValueType tagValueType, String name, String description) {
        build(bytes, tagValueType, name, description);
    }

    @Override
    public String toString() {
        return "EMV-TAG[" + getName() + "]";
    }

    @Override
    public String getId() {
        return tag;
    }

    public TagType getTagType() {
        return tagType;
    }

    public void setTagType(TagType tagType) {
        this.tagType = tagType;
    }

    @Override
    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }
}
