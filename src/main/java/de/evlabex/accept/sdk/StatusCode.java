package de.evlabex.accept.sdk;

/**
 * An HTTP status: its code and reason phrase.
 */
class StatusCode {

    private final int code;
    private final String description;

    StatusCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    int getCode() {
        return code;
    }

    String getDescription() {
        return description;
    }
}
