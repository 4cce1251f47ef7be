package de.evlabex.accept.sdk.util.emv;

/**
 * Whether a tag's value is plain data or holds further TLVs (bit 6 of the tag's first byte).
 */
public enum TagType {
    PRIMITIVE,
    CONSTRUCTED
}
