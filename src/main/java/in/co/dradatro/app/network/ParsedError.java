/*
 * Wraps a VolleyError into a coarse category (server, network, auth or unknown) and fills a
 * DataResponse with a message, the raw response body as technicalReason and the HTTP status. The
 * update methods later merge fields parsed from a server body into that same DataResponse.
 */
package in.co.dradatro.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import in.co.dradatro.app.util.NullChecker;

public class ParsedError extends VolleyError {
	public Type type;

	/**
	 * Static, so each new ParsedError replaces the DataResponse that earlier instances and both
	 * update methods work on.
	 */
	public static DataResponse dataResponse;

	public ParsedError(VolleyError volleyError) {


		dataResponse = new DataResponse();
		dataResponse.message = volleyError.getMessage();

		// Without a network response, technicalReason falls back to the error message and
		// responseCode to 0.
		dataResponse.technicalReason = NullChecker.isNull(volleyError.networkResponse) ?
				volleyError.getMessage() : new String(volleyError.networkResponse.data);

		dataResponse.responseCode = NullChecker.isNull(volleyError.networkResponse) ?
				0 : volleyError.networkResponse.statusCode;

		// TimeoutError and NoConnectionError get fixed messages; in Volley NoConnectionError
		// extends NetworkError, so it must be tested before the plain NetworkError branch.
		if(volleyError instanceof TimeoutError){
			type = Type.NETWORK;
			dataResponse.message = "Network request timed out";
		} else if (volleyError instanceof NoConnectionError){
			type = Type.NETWORK;
			dataResponse.message = "No network connection available";
		} else if (volleyError instanceof NetworkError){
			type = Type.NETWORK;
		} else if(volleyError instanceof ServerError){
			type = Type.SERVER;
		} else if(volleyError instanceof AuthFailureError){
			type = Type.AUTH;
		} else {
			type = Type.UNKNOWN;
		}
	}


	public boolean isServerError(){
		return Type.SERVER.equals(type);
	}

	public boolean isNetworkError(){
		return Type.NETWORK.equals(type);
	}

	public boolean isAuthError(){
		return Type.AUTH.equals(type);
	}

/**
 * Copies data only when non-null and status or message only when non-empty, so absent fields keep
 * the constructor's values.
 */
public void update(DataResponse data){

	if(NullChecker.isNotNull(data.data))
		dataResponse.data = data.data;
	if(NullChecker.isNotEmpty(data.status))
		dataResponse.status = data.status;
	if(NullChecker.isNotEmpty(data.message))
		dataResponse.message = data.message;
}

	/**
	 * A null errorres leaves the current banking fields untouched; otherwise a fresh ErrorBanking
	 * receives its status and description.
	 */
	public void updateBanking(DataResponse data){
		 if(NullChecker.isNotNull(data.errorres))
		 dataResponse.errorres = new ErrorBanking();
		 if(NullChecker.isNotNull(data.errorres))
		dataResponse.errorres.status = data.errorres.status;
		 if(NullChecker.isNotNull(data.errorres))
		dataResponse.errorres.description = data.errorres.description;
	}
	private enum Type{
		SERVER, NETWORK, AUTH, UNKNOWN
	}
}
