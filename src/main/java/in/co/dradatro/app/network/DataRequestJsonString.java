/*
 * Sends a Volley request whose method, URL and body come from a RequestInfo, and hands the raw
 * response text to a String listener instead of a parsed object. Success bodies are decoded with
 * the header charset and logged. Failures pass through ParsingErrorListener, which routes 401 and
 * 402 statuses to DataResponseJson.ErrorListener.onErrorCodeFailure and other errors to
 * onErrorResponse. The one listener object is both the success and the error target, so its type
 * decides which error callbacks can be reached.
 */
package in.co.dradatro.app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import in.co.dradatro.app.util.LogUtil;

import java.io.UnsupportedEncodingException;

public class DataRequestJsonString<T> extends JsonRequest<T> {

  /**
   * Log tag shared by the request and its nested error listener.
   */
  private static final String LS = DataRequestJsonString.class.getSimpleName();
  private static final int TIMEOUT_MS = 60000;

  /**
   * Charset for request.
   */
  private static final String PROTOCOL_CHARSET = "utf-8";
  /**
   * Content type for request.
   */
  private static final String PROTOCOL_CONTENT_TYPE_JSON = String.format(
      "application/json; charset=%s", PROTOCOL_CHARSET);

  public DataRequestJsonString(final RequestInfo requestInfo,
      Response.Listener<String> responseListener) {

    // The String listener is cast unchecked to Listener<T>; this only works because
    // parseNetworkResponse always delivers a String, so T is in effect String.
    super(requestInfo.method, requestInfo.url, requestInfo.requestBody,
        (Response.Listener<T>) responseListener, new ParsingErrorListener(responseListener));
    // Each attempt waits up to 60 seconds, and zero retries with a zero backoff multiplier mean a
    // timed-out request fails at once instead of being resent.
    setRetryPolicy(
        new DefaultRetryPolicy(TIMEOUT_MS, 0, 0.0F));
  }


  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    Response parsedResponse = null;
    try {
      // The charset is read from the Content-Type header, with Volley's default used when none is
      // named; an unknown charset name raises UnsupportedEncodingException, which becomes a
      // ParseError below.
      String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      LogUtil.d(LS, "Got response from server: <" + jsonString + ">");
      parsedResponse = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      parsedResponse = Response.error(new ParseError(e));
    }
    return parsedResponse;
  }

  /**
   * A place to put internal generic error handling. All error handling goes through here, before
   * being given to the subsequent listener.
   */
  private static class ParsingErrorListener implements Response.ErrorListener {

    /**
     * This is the success listener given to the request; the instanceof checks below decide which
     * error callbacks it can receive.
     */
    private final Response.Listener<String> errorListener;

    private ParsingErrorListener(Response.Listener<String> errorListener) {
      this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      LogUtil.d(LS, "Got error response with error type: " + error.getClass().getName());
      try {
        NetworkResponse response = error.networkResponse;
        // 401 and 402 go to onErrorCodeFailure. Other statuses, and errors with no network
        // response such as timeouts, go to onErrorResponse when the listener takes errors.
        if (response != null && response.statusCode == 401
            && errorListener instanceof DataResponseJson.ErrorListener) {

          // Parse ErrorCodeFailure and pass it as error
          DataResponseJson.ErrorListener errorListener1 =
              (DataResponseJson.ErrorListener) this.errorListener;

          final String jsonString = new String(response.data,
              HttpHeaderParser.parseCharset(response.headers));
          errorListener1.onErrorCodeFailure(jsonString);

        }else if(response != null && response.statusCode == 402){
          // A 402 reaches no callback when the listener lacks DataResponseJson.ErrorListener,
          // because the final branch is never tried.
          if(errorListener instanceof DataResponseJson.ErrorListener){
            DataResponseJson.ErrorListener errorListener1 =
                (DataResponseJson.ErrorListener) this.errorListener;

            // The text keeps its surrounding double quotes, so it has the form of a JSON string
            // literal rather than the server body.
            errorListener1.onErrorCodeFailure("\"Insufficient Balance\"");
          }
        } else if (errorListener instanceof Response.ErrorListener) {
          ((Response.ErrorListener) errorListener).onErrorResponse(error);
        }
      } catch (Exception e) {
        // Catches decoding failures and any exception thrown inside the listener callbacks, so
        // they are logged here rather than propagating.
        LogUtil.w(LS, "Failed to parse response JSON for " + errorListener.getClass().getSimpleName(), e);
      }

    }
  }
}
