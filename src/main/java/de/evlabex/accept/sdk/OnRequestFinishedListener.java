package de.evlabex.accept.sdk;

/**
 * Told the outcome of a request: the ApiResult and the parsed body (null when there is none).
 */
public interface OnRequestFinishedListener<T> {
    void onRequestFinished(ApiResult apiResult, T result);
}
