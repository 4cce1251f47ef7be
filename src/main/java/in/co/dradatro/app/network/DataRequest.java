/*
 * Sends a Volley request with a form-encoded body and parses the reply with Gson into the
 * listener's response type. The constructor takes one listener object for both success and errors.
 * It is passed to Volley as the success listener and is also wrapped in ParsingErrorListener,
 * which tries to read the error body as a DataResponse before choosing a callback. The same object
 * supplies the Gson Type that parseNetworkResponse parses into.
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
public class DataRequest<T> extends JsonRequest<T> {
  private static final String LS = DataRequest.class.getSimpleName();

  private static final String PROTOCOL_CHARSET = "utf-8";
  private static final int TIMEOUT_MS = 60000; // Set to 60 seconds

  private static final String PROTOCOL_CONTENT_TYPE =
          String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);

  private final Type responseType;
  public <U extends DataResponse.Listener<T> & Response.ErrorListener> DataRequest(RequestInfo requestInfo,
                                                                              U listener) {
    super(requestInfo.method, requestInfo.url, requestInfo.requestBody, listener, new ParsingErrorListener((Response.ErrorListener) listener));

    this.responseType = listener.responseType();

    // A 60000 ms timeout with zero retries and no backoff, so each request is tried only once.
    setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 0.0f));
  }

  @Override
  public String getBodyContentType() {
    return PROTOCOL_CONTENT_TYPE;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      // Bytes are decoded with the charset named in the response headers; only an unsupported
      // charset is turned into a ParseError here.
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
     * The Gson type for error bodies, read as a raw DataResponse with no type argument.
     */
    private final Type ERROR_TYPE_RESPONSE = new TypeToken<DataResponse>() {}.getType();

    private final Response.ErrorListener errorListener;

    private ParsingErrorListener(Response.ErrorListener errorListener) {
      this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      LogUtil.d(LS, "Got error response with error type: " + error.getClass().getName());

      ParsedError wrappedError = null;
      try {
        // The wrapper is built before the body is read. If the body is missing or is not JSON, the
        // catch only logs, and the unparsed error is still delivered.
        wrappedError = new ParsedError(error);

        // Decodes with the platform default charset, not the header charset used for successful
        // replies.
        String message = new String(error.networkResponse.data);
        LogUtil.d(LS, "Found error JSON: " + message);

        wrappedError.update(new Gson().<DataResponse>fromJson(message, ERROR_TYPE_RESPONSE));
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
      // Checks run in a fixed order: network, auth, server, then the generic callback. Only the
      // first category that matches is called.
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
