package de.evlabex.accept.sdk;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for named values (e.g. the card recognition patterns). With no keys it only
 * keeps the session alive. The reply is a JSON object of key and value.
 */
class GetDataRequest extends CustomRequest<HashMap<String, String>> {

    private static final String PARAM_KEYS = "keys[]";

    GetDataRequest(String[] keys) {
        super(RequestType.GET, RequestCollisionPolicy.PARALLEL);
        addGETParam(RequestParam.AUTH_TOKEN);
        for (String key : keys) {
            addGETParam(PARAM_KEYS, key);
        }
    }

    @Override
    protected HashMap<String, String> parseResponse(String result) throws JSONException, ParseException {
        JSONObject json = new JSONObject(result);
        HashMap<String, String> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!json.isNull(key)) {
                values.put(key, json.getString(key));
            }
        }
        return values;
    }

    @Override
    protected String getURI() {
        return "data.json";
    }

    @Override
    protected void preExecuteRequest() {
    }
}
