/*
 * Sends a JSON-bodied Volley request and parses the reply with Gson into the listener's response
 * Type. Errors go through ParsingErrorListener, which wraps the Volley error and tries to fill it
 * through updateBanking from the body read as a DataResponse. It then either dispatches by
 * category to a DataResponse.ErrorListener or passes the wrapped error to the plain error
 * callback. One listener object is used for success, for errors and for the response Type.
 */
package in.co.dradatro.app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * HttpRequest to send Data to server and receive/handle response and error.
 *
 * @param <T> type of response model from server.
 */
public class DataRequestJsonJson<T> extends JsonRequest<T> {
  private static final String LS = DataRequestJsonJson.class.getSimpleName();

  private static final String PROTOCOL_CHARSET = "utf-8";
  private static final int TIMEOUT_MS = 60000; // Set to 60 seconds

  private static final String PROTOCOL_CONTENT_TYPE_JSON =
          String.format("application/json; charset=%s", PROTOCOL_CHARSET);

  private final Type responseType;
  public <U extends DataResponse.Listener<T> & Response.ErrorListener> DataRequestJsonJson(RequestInfo requestInfo,
                                                                                      U listener) {
    super(requestInfo.method, requestInfo.url, requestInfo.requestBody, listener, new ParsingErrorListener((Response.ErrorListener) listener));

    this.responseType = listener.responseType();

    // A 60000 ms timeout, zero retries and zero backoff give a single attempt.
    setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 0.0f));
  }

  @Override
  public String getBodyContentType() {
    return PROTOCOL_CONTENT_TYPE_JSON;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      // The charset comes from the response headers; only an unsupported charset is mapped to
      // ParseError in this method.
      String jsonStr = new String(
              response.data, HttpHeaderParser.parseCharset(response.headers));
      LogUtil.d(LS, "Got response from server: <" + jsonStr + ">");

      return Response.success(
              new Gson().fromJson(jsonStr, responseType),
              HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    }
  }

  /** Wraps an error listener to parse out error responses first. */
  private static class ParsingErrorListener implements Response.ErrorListener {
    /**
     * The raw DataResponse type used to read error bodies.
     */
    private final Type ERROR_TYPE_RESPONSE = new TypeToken<DataResponse>() {}.getType();

    private final Response.ErrorListener errorListener;

    private ParsingErrorListener(Response.ErrorListener errorListener) {
      this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError errorRes) {
      LogUtil.d(LS, "Got error response with error type: " + errorRes.getClass().getName());

      ParsedError wrappedError = null;
      try {
        // Because the wrapper is created first, it is still delivered, without body details, when
        // the body is absent or is not valid JSON and the catch below runs.
        wrappedError = new ParsedError(errorRes);

        // Reads the body with the platform default charset.
        String message = new String(errorRes.networkResponse.data);
        LogUtil.d(LS, "Found error JSON: " + message);
        
        wrappedError.updateBanking(new Gson().<DataResponse>fromJson(message, ERROR_TYPE_RESPONSE));
      } catch (Exception e) {
          LogUtil.w(LS, "Failed to parse response JSON for " + errorListener.getClass().getSimpleName(), e);
      }

      if (errorListener instanceof DataResponse.ErrorListener) {
        // This error listener is specific to responses; deliver in the finer detail.
        deliverDetailedError(wrappedError);
      } else {
        errorListener.onErrorResponse(wrappedError);
      }
    }

    private void deliverDetailedError(ParsedError wrappedError) {
      DataResponse.ErrorListener el = (DataResponse.ErrorListener) errorListener;
      // The order network, auth, server, generic decides the callback when more than one check
      // would match.
      if (wrappedError.isNetworkError()) {
        el.onNetworkFailure(wrappedError);
        return;
      } else if (wrappedError.isAuthError()) {
        el.onAuthFailure(wrappedError);
        return;
      } else if (wrappedError.isServerError()) {
        el.onServerFailure(wrappedError);
        return;
      } else {
        el.onErrorResponse(wrappedError);
      }
    }
  }
}
