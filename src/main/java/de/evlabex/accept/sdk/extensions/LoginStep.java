package de.evlabex.accept.sdk.extensions;

import de.evlabex.accept.sdk.ApiResult;

/**
 * A step an extension runs after the user data has been fetched at login (on the request's
 * background thread). A network or timeout failure it returns ends the login with that result.
 */
public interface LoginStep {

    ApiResult execute();
}
