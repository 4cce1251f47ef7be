package de.evlabex.accept.sdk.util.emv;

/**
 * Natural order groups tags by ID length first and by ID text second, so sorted collections list
 * shorter IDs first.
 */
public abstract class EmvTag implements Comparable<EmvTag> {

    /**
     * Compare two EMV Tag objects: shorter IDs sort first, IDs of equal length are compared as strings.
     * @param object the {@link EmvTag} to be compared with
     * @return a negative value, zero or a positive value as this tag sorts before, equal to or after object
     */
    @Override
    public int compareTo(EmvTag object) {
    	
        // Example: "84" sorts before "5F20" because it is shorter, even though "5F20" comes first
        // as a plain string.
        Integer myLen = getId().length();

        Integer otherLen = object.getId().length();
        
        // Equal IDs give zero, so two tags with the same ID count as duplicates in sorted sets and
        // maps.
        return myLen == otherLen ?
        		getId().compareTo(object.getId()) : myLen.compareTo(otherLen);
    	
    }

    /**
     * A constructed tag has bit 6 of its first byte set.
     *
     * @return if the tag is constructed
     */
    public abstract boolean isConstructed();

    /**
     * Get the full, original tag bytes
     * 
     * @return Full tag data
     */
    public abstract byte[] getTagBytes();

    /**
     * Get the short name - or EMV Tag Name
     *
     * @return tag name
     */
    public abstract String getName();

    /**
     * Get the tag ID as a hex string
     * 
     * @return tag ID
     */
    public abstract String getId();

    /**
     * Get tag description
     * 
     * @return tag description
     */
    public abstract String getDescription();

    /**
     * Get tag type - primitive or constructed.
     * 
     * @return {@link TagType#PRIMITIVE} or {@link TagType#CONSTRUCTED}
     */
    public abstract TagType getType();

    /**
     * Get tag value type
     * 
     * @return {@link TagValueType}
     */
    public abstract TagValueType getValueType();

    /**
     * Get tag class
     * 
     * @return tag class
     */
    public abstract TagClass getTagClass();

    /**
     * Get the number of bytes of the tag
     * 
     * @return number of tag bytes
     */
    public abstract int getNumTagBytes();

    /**
     * Get the value of this tag
     * 
     * @return the value of this tag
     */
    public abstract String getStringValue();

    /**
     * Set the value of this tag
     *
     * @param value the value to set
     */
    public abstract void setStringValue(String value);
}
