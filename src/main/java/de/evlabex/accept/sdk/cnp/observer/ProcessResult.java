package de.evlabex.accept.sdk.cnp.observer;

/**
 * How a card process on the terminal ended.
 */
public enum ProcessResult {
    /**
     * The transaction completed.
     */
    SUCCESS,
    /**
     * The transaction was voided.
     */
    VOID,
    /**
     * The card holder or merchant cancelled on the terminal.
     */
    VOID_USER_CANCELED_ON_TERMINAL,
    /**
     * Voided after going online: the authorised payment must be reversed.
     */
    VOID_WITH_REVERSAL_REQUIRED,
    /**
     * The card declined the transaction offline.
     */
    VOID_OFFLINE_DECLINED,
    /**
     * The terminal's application data (EMV configuration) is not valid.
     */
    INVALID_APPLICATION_DATA
}
