package de.evlabex.accept.sdk.util.emv;

/**
 * The class of a tag, from the top two bits of its first byte.
 */
public enum TagClass {
    UNIVERSAL,
    APPLICATION,
    CONTEXT_SPECIFIC,
    PRIVATE
}
