/*
 * Sends a JSON-bodied Volley request and parses the reply with Gson into the listener's response
 * Type. Its error path parses the body before wrapping. The parsed DataResponse goes into a
 * ParsedErrorTwo and is also passed on its own to the server-failure callback of a
 * DataResponse.ErrorListenerTwo. When the body cannot be read, an empty DataResponse takes its
 * place, so the listener still gets a category callback.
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
public class DataRequestJsonJsonTwo<T> extends JsonRequest<T> {
  private static final String LS = DataRequestJsonJsonTwo.class.getSimpleName();

  private static final String PROTOCOL_CHARSET = "utf-8";
  private static final int TIMEOUT_MS = 60000; // Set to 60 seconds

  private static final String PROTOCOL_CONTENT_TYPE_JSON =
          String.format("application/json; charset=%s", PROTOCOL_CHARSET);

  private final Type responseType;
  public <U extends DataResponse.Listener<T> & Response.ErrorListener> DataRequestJsonJsonTwo(RequestInfo requestInfo,
                                                                                      U listener) {
    super(requestInfo.method, requestInfo.url, requestInfo.requestBody, listener, new ParsingErrorListener((Response.ErrorListener) listener));

    this.responseType = listener.responseType();

    // A single 60000 ms attempt, with no retries and no backoff.
    setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 0.0f));
  }

  @Override
  public String getBodyContentType() {
    return PROTOCOL_CONTENT_TYPE_JSON;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      String jsonStr = new String(
              response.data, HttpHeaderParser.parseCharset(response.headers));
      // Decoded with the header charset; only an unsupported charset is mapped to ParseError here.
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
     * The raw DataResponse type for reading error bodies.
     */
    private final Type ERROR_TYPE_RESPONSE = new TypeToken<DataResponse>() {}.getType();

    private final Response.ErrorListener errorListener;

    private ParsingErrorListener(Response.ErrorListener errorListener) {
      this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError errorRes) {
      LogUtil.d(LS, "Got error response with error type: " + errorRes.getClass().getName());

      
      try {

        // When the error carries no network response, reading its data throws a
        // NullPointerException, which is handled below.
        String message = new String(errorRes.networkResponse.data);
        LogUtil.d(LS, "Found error JSON: " + message);
        // The body is parsed once and used both to build the wrapper and, through updateBanking,
        // to fill it.
        DataResponse<?> response = new Gson().<DataResponse>fromJson(message, ERROR_TYPE_RESPONSE);
        ParsedErrorTwo wrappedError = new ParsedErrorTwo(errorRes, response);
        wrappedError.updateBanking(response);
        // The listener type is checked only on this path. The two catch branches below call
        // deliverDetailedError directly, and it casts to ErrorListenerTwo.
        if (errorListener instanceof DataResponse.ErrorListenerTwo) {
          // This error listener is specific to responses; deliver in the finer detail.
          deliverDetailedError(wrappedError, response);
        } else {
          errorListener.onErrorResponse(wrappedError);
        }
      } catch (NullPointerException e){
        LogUtil.w(LS, "Failed to parse response JSON for " + errorListener.getClass().getSimpleName() + e);
        // An empty DataResponse replaces the unread body, so onServerFailure still gets a non-null
        // response object.
        DataResponse<?> response = new DataResponse<>();
        ParsedErrorTwo wrappedError = new ParsedErrorTwo(errorRes, response);
        deliverDetailedError(wrappedError, response);

      }catch (Exception e) {
        // Other failures, such as a body that is not valid JSON, are logged, and the listener
        // gets the category callback with an empty DataResponse.
        LogUtil.w(LS, "Failed to parse response JSON for " + errorListener.getClass().getSimpleName(), e);
        DataResponse<?> response = new DataResponse<>();
        deliverDetailedError(new ParsedErrorTwo(errorRes, response), response);
      }


    }

    private void deliverDetailedError(ParsedErrorTwo wrappedError, DataResponse response) {
      DataResponse.ErrorListenerTwo el = (DataResponse.ErrorListenerTwo) errorListener;
      // Categories are tried as network, auth, server, then generic; only the server callback also
      // receives the parsed response.
      if (wrappedError.isNetworkError()) {
        el.onNetworkFailure(wrappedError);
        return;
      } else if (wrappedError.isAuthError()) {
        el.onAuthFailure(wrappedError);
        return;
      } else if (wrappedError.isServerError()) {
        el.onServerFailure(wrappedError,response);
        return;
      } else {
        el.onErrorResponse(wrappedError);
      }
    }
  }
}
