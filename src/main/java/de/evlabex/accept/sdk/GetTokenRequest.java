/*
 * Requests an access token from "oauth2/token" with a password grant, sending login, password and
 * client credentials as POST parameters. On a successful result, parseResponse stores the user
 * name and the token with its expiry. postExecuteRequest then calls tryGetRegex and dispatches
 * SESSION_INITIALIZED before the base class step runs.
 */
package de.evlabex.accept.sdk;

import de.evlabex.accept.sdk.extensions.ExtensionEvent;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class GetTokenRequest extends CustomRequest<Object> {

	/**
	 * Held only so parseResponse can store the login name once the result is successful.
	 */
	private String username;

	private static final String PARAM_CLIENT_ID = "client_id";
	private static final String PARAM_CLIENT_SECRET = "client_secret";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_USERNAME = "username";
	private static final String PARAM_GRANT_TYPE = "grant_type";

	private static final String VALUE_GRANT_TYPE = "password";

	private static final String RESPONSE_TOKEN = "access_token";
	private static final String RESPONSE_EXPIRES_IN = "expires_in";

	GetTokenRequest(String login, String password, String clientID, String clientSecret) {
		super(RequestType.POST, RequestCollisionPolicy.CANCEL_OLD);
		username = login;
		addPOSTParam(PARAM_USERNAME, login);
		addPOSTParam(PARAM_PASSWORD, password);
		addPOSTParam(PARAM_GRANT_TYPE, VALUE_GRANT_TYPE);
		addPOSTParam(PARAM_CLIENT_ID, clientID);
		addPOSTParam(PARAM_CLIENT_SECRET, clientSecret);
	}

	@Override
	protected Object parseResponse(String response) throws JSONException, ParseException {
		JSONObject data = new JSONObject(response);

		// getString throws JSONException when "access_token" is absent, while optInt gives 0 for a
		// missing "expires_in".
		String accessToken = data.getString(RESPONSE_TOKEN);
		Integer expiresIn = data.optInt(RESPONSE_EXPIRES_IN);
		if (getApiResult().isSuccess()) {
			getAPI().getPreferences().storeUserName(username);
			AcceptSDK.setAccessToken(accessToken, expiresIn);
			// The result is checked again after storing; if it is no longer successful, the token
			// is reset to an empty string with no expiry.
			if (!getApiResult().isSuccess()) {
				AcceptSDK.setAccessToken("", null);
			}
		}
		return null;
	}

	@Override
	protected void postExecuteRequest() {
		if (getApiResult().isSuccess()) {
			AcceptSDK.tryGetRegex();
			AcceptSDK.dispatchExtensionEvent(ExtensionEvent.withCode(ExtensionEvent.SESSION_INITIALIZED));
		}
		super.postExecuteRequest();
	}

	@Override
	protected String getURI() {
		return "oauth2/token";
	}

	@Override
	protected void preExecuteRequest() {
		//no additional action required
	}

	@Override
	protected boolean useFullPath() {
		return false;
	}
}
