package de.evlabex.accept.sdk;

/**
 * An error reply from a backend, reduced to a code and a user-facing message.
 */
abstract class ErrorResponse {

    protected String mCode;
    protected String mMessage;

    abstract void parseErrors(String data);

    String getCode() {
        return mCode;
    }

    String getMessage() {
        return mMessage;
    }
}
