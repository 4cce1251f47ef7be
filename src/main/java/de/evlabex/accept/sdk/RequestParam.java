package de.evlabex.accept.sdk;

/**
 * Values a request takes from EvlabexAPI when it runs.
 */
public enum RequestParam {
    API_URL,
    API_VERSION,
    AUTH_TOKEN
}
