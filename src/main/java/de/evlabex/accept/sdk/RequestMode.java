package de.evlabex.accept.sdk;

/**
 * How EvlabexAPI runs a request: as an AsyncTask that reports to its listener, or inline on the
 * calling thread, returning the ApiResult.
 */
public enum RequestMode {
    ASYNCHRONOUS,
    SYNCHRONOUS
}
