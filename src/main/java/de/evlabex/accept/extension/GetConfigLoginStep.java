package de.evlabex.accept.extension;

import android.content.Context;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.RequestMode;
import de.evlabex.accept.sdk.RequestNotStartedException;
import de.evlabex.accept.sdk.extensions.LoginStep;

/**
 * Login step of the extension: fetches the terminal configuration files from the backend
 * (THYRONEXTENSION_CONFIG_UPDATE), so they can be uploaded to the terminal on its next
 * connection.
 */
public class GetConfigLoginStep implements LoginStep {

    Context context;

    public GetConfigLoginStep(Context context) {
        this.context = context;
    }

    @Override
    public ApiResult execute() {
        try {
            return AcceptSDK.executeRequestByName("THYRONEXTENSION_CONFIG_UPDATE", RequestMode.SYNCHRONOUS, null);
        } catch (RequestNotStartedException e) {
            return new ApiResult(ApiResult.Code.Unexpected, false, e.getMessage(), "");
        }
    }
}
