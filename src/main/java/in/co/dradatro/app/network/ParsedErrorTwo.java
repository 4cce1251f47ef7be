/*
 * Classifies a VolleyError the same way as ParsedError, but the message starts from a
 * caller-supplied DataResponse rather than the error, and only the banking fields can be merged
 * afterwards. Timeouts and lost connections still replace that message with fixed text.
 */
package in.co.dradatro.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import in.co.dradatro.app.util.NullChecker;

public class ParsedErrorTwo extends VolleyError {
	public Type type;

	/**
	 * Static and separate from ParsedError's; each new instance replaces it.
	 */
	public static DataResponse dataResponse;

	public ParsedErrorTwo(VolleyError volleyError,DataResponse response) {


		dataResponse = new DataResponse();
		// response is dereferenced, so it must be non-null; only its message is taken.
		dataResponse.message = response.message;

		// Without a network response, technicalReason falls back to the error message and
		// responseCode to 0.
		dataResponse.technicalReason = NullChecker.isNull(volleyError.networkResponse) ?
				volleyError.getMessage() : new String(volleyError.networkResponse.data);

		dataResponse.responseCode = NullChecker.isNull(volleyError.networkResponse) ?
				0 : volleyError.networkResponse.statusCode;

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
	 * Creates a new ErrorBanking only when data.errorres is non-null, then copies its status and
	 * description; otherwise the existing banking fields stay.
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
