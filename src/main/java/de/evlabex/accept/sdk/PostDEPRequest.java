package de.evlabex.accept.sdk;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Asks the backend for the merchant's data export (DEP) and returns it as text.
 */
class PostDEPRequest extends CustomRequest<String> {

    PostDEPRequest() {
        super(RequestType.POST, RequestCollisionPolicy.CANCEL_OLD);
        addGETParam(RequestParam.AUTH_TOKEN);
    }

    @Override
    protected String parseResponse(String result) throws JSONException, ParseException {
        return result;
    }

    @Override
    protected String getURI() {
        return "merchant/dep.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
