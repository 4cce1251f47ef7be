package de.evlabex.accept.sdk;

/**
 * Thrown when a request could not be started.
 */
public class RequestNotStartedException extends Exception {

    public RequestNotStartedException(String message) {
        super(message);
    }
}
