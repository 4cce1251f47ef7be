package de.evlabex.accept.sdk.cnp.observer;

/**
 * Steps of a card process reported to observers. Each constant carries an action code. Codes 1 to
 * 4 are card prompts, and codes from 100 up belong to the signature and preauthorization steps, so
 * the two groups never share a value.
 */
public enum ProcessState {
    /**
     * Cardholder should swipe or insert the card.
     */
    SWIPE_OR_INSERT,
    /**
     * Card requires signature.
     */
    SIGNATURE_REQUIRED,
    /**
     * Internal adapter step. Should appear right before disabling. May appear to show information about disconnect
     * with the external reader or microphone or other failure on the lower level.
     */
    TERMINATING,
    /**
     * Card data was read. This means the preauthorization was either performed or skipped.
     * In case of skipped preauthorization the result should be sent from this step to the payment processing
     */
    CARD_DATA_READ,
    FOLLOW_INSTRUCTIONS_ON_MOBILE,
    RESTARTING,
    RESTARTING_AFTER_CONFIGURATION_UPDATE,
    /**
     * Preauthorization transaction was sent correctly and should be followed by sending acknowledgement object.
     * After successful preauthorization the transaction data is ready for sending to server
     */
    PREAUTHORIZATION_REQUIRED,
    /**
     * Preauthorization transaction acknowledged but your need to process credit card without preauthorization using the same object provided in this message.
     * After successful preauthorization the transaction data is ready for sending to server
     */
    CAPTURE_REQUIRED_OFFLINE,
    /**
     * Preauthorization transaction acknowledged but your need to process credit card without preauthorization using the same object provided in this message.
     * After successful preauthorization the transaction data is ready for sending to server.
     * In this cardholder signature has top be checked manually
     */
    CAPTURE_REQUIRED_OFFLINE_WITH_SIGNATURE,
    /**
     * Prompt the cardholder to remove the card.
     */
    PROMPT_REMOVE_CARD,
    /**
     * Step which can be used to continue with PIN entry.
     */
    PIN_ENTRY_STARTED,
    /**
     * Pin entry on external hardware device was completed.
     */
    PIN_ENTRY_COMPLETED,
    /**
     * Called amount confirmation is about to start. This indicates that external hardware waits for the user to confirm the amount.
     */
    AMOUNT_CONFIRMATION_STARTED,
    /**
     * Called after amount confirmation was completed.
     */
    AMOUNT_CONFIRMATION_COMPLETED,
    TC_UPDATE,
    FALL_FORWARD_TO_INSERT_SWIPE_BECAUSE_CONTACT_LESS_DECLINED;

    /**
     * Prompt the cardholder to swipe the card.
     */
    public static final int ACTION_PROMPT_SWIPE = 1;
    /**
     * Prompt the cardholder to insert the card.
     */
    public static final int ACTION_PROMPT_ICC = 2;
    /**
     * Prompt the cardholder to insert or swipe the card.
    */
    public static final int ACTION_PROMPT_ICC_OR_SWIPE = 3;
    /**
     * Prompt the cardholder to insert, swipe or tap the card.
    */
    public static final int ACTION_PROMPT_ICC_SWIPE_OR_TAP = 4;
    /**
     * Action code showing that the application is waiting for the signature or accept button click
     */
    public static final int ACTION_SIGN_AND_FIRE_SIGN_CONFIRM = 100;
    /**
     * Perform preauthorization step. This means that server response is expected and you
     * have to perform a request first.
     */
    public static final int ACTION_PREAUTHORIZATION_FIRST = 101;
    /**
     * Retry preauthorization request. This state can be used to continue preauthorization
     * when eg. there was a networking problem.
     */
    public static final int ACTION_PREAUTHORIZATION_RETRY = 110;
    /**
     * Signature required is just an ACK. This step allows the observer to immediately continue execution
     * e.g checking if a signature can be accepted.
     */
    public static final int ACTION_SIGNATURE_REQUIRED_CONFIRMATION = 112;
    /**
     * Sits between the preauthorization retry and signature confirmation codes. A new code must
     * not reuse any value already taken here.
     */
    public static final int ACTION_SIGNATURE_PREAUTHORIZATION_FIRST = 111;

    /**
     * Package-private with no initializer, so it reads 0 until set, which matches none of the
     * ACTION_ constants. The value is held on the single enum constant and stays until the next
     * set.
     */
    int actionCode;

    /**
     * Returns the same constant with its code replaced.
     */
    public static ProcessState stateWith(ProcessState state, int actionCode){
        return state.setActionCode(actionCode);
    }

    /**
     * Returns this so the call can be chained.
     */
    public ProcessState setActionCode(int actionCode){
        this.actionCode = actionCode;
        return this;
    }

    public int getActionCode(){
        return actionCode;
    }

}
