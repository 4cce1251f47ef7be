package de.evlabex.accept.sdk.cnp;

/**
 * The outcome of a preauthorisation as the terminal is told it.
 */
public enum PreAuthResultCodeType {
    SUCCESS,
    DECLINED,
    CANCEL,
    REFERRAL_NEEDED,
    SIGNATURE_REQUIRED,
    UNABLE_TO_GO_ONLINE,
    NETWORK_NOT_AVAILABLE,
    TIMEOUT
}
