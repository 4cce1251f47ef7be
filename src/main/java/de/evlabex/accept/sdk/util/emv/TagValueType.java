package de.evlabex.accept.sdk.util.emv;

/**
 * The format of a tag's value as EMV describes it.
 */
public enum TagValueType {
    /**
     * Binary data.
     */
    BINARY,
    /**
     * Numeric digits, two per byte (BCD), right aligned.
     */
    NUMERIC,
    /**
     * Compressed numeric: BCD digits, left aligned and padded with F.
     */
    COMPRESSED_NUMERIC,
    /**
     * Text.
     */
    TEXT,
    /**
     * A data object list: tags and lengths.
     */
    DOL,
    /**
     * A template holding further TLVs.
     */
    TEMPLATE
}
