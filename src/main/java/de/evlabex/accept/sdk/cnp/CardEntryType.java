package de.evlabex.accept.sdk.cnp;

/**
 * How the terminal is asked to read the card.
 */
public enum CardEntryType {
    /**
     * Chip only.
     */
    ICC,
    /**
     * Magnetic stripe only.
     */
    SWIPE,
    /**
     * Chip or magnetic stripe.
     */
    SWIPE_OR_ICC,
    /**
     * Contactless, chip or magnetic stripe.
     */
    CONTACT_LESS
}
