/*
 * Sends a JSON-bodied Volley request and parses the reply with Gson into the type the listener
 * reports. Errors pass through ParsingErrorListener, which branches on the HTTP status. A 401 body
 * is searched for a message, which goes to a DataResponseJson.ErrorListener. A 400 triggers that
 * listener's parsing-failure callback. Any other error is wrapped in a ParsedError and sent by
 * category to a DataResponse.ErrorListener. One listener object serves as the success listener,
 * the error listener and the source of the response Type.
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
public class DataRequestBanking<T> extends JsonRequest<T> {
  private static final String LS = DataRequestBanking.class.getSimpleName();

  private static final float DEFAULT_BACKOFF_MULT = 1f;
  private static final int DEFAULT_MAX_RETRIES = 0;

  private static final String PROTOCOL_CHARSET = "utf-8";
  private static final int TIMEOUT_MS = 60000; // Set to 60 seconds

  private static final String PROTOCOL_CONTENT_TYPE_JSON =
          String.format("application/json; charset=%s", PROTOCOL_CHARSET);

  private final Type responseType;

  public <U extends DataResponse.Listener<T> & Response.ErrorListener> DataRequestBanking(RequestInfo requestInfo,
                                                                                    U listener) {
    super(requestInfo.method, requestInfo.url, requestInfo.requestBody, listener, new ParsingErrorListener((Response.ErrorListener) listener));

    this.responseType = listener.responseType();

    // With zero retries, the backoff multiplier of 1 has no effect; each request gets one 60000 ms
    // attempt.
    setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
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
    private final Type ERROR_TYPE_RESPONSE = new TypeToken<DataResponse>() {}.getType();

    private final Response.ErrorListener errorListener;

    private ParsingErrorListener(Response.ErrorListener errorListener) {
      this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      LogUtil.d(LS, "Got error response with error type: " + error.getClass().getName());


      // Any exception in this block, including one thrown by a listener callback, is only logged,
      // and the listener then gets no callback.
      try {
        NetworkResponse resp = error.networkResponse;
        // A null network response, as when no reply was received, skips both status branches and
        // goes to the category dispatch.
        if( resp != null && resp.statusCode == 401)
        {
          // On 401 or 400, only a DataResponseJson.ErrorListener is notified; a listener of any
          // other type receives nothing for these codes.
          if(errorListener instanceof DataResponseJson.ErrorListener)
          {
            DataResponseJson.ErrorListener el = (DataResponseJson.ErrorListener) errorListener;
            String jsonStr = new String(
                    resp.data, HttpHeaderParser.parseCharset(resp.headers));
            LogUtil.d(LS, "Got error code 401. Response from server: <" + jsonStr + ">");
            String message;
            DataResponse errorBody = null;
            // The message is errorres.description, else remarks, else a fixed text. For a body
            // like {"remarks":"Expired"} with no errorres, reading description throws and the
            // message becomes Expired. For an empty or non-JSON body, errorBody is null, so
            // reading remarks throws too and the fixed text is used.
            try {
              errorBody = new Gson().fromJson(jsonStr, DataResponse.class);
              message = errorBody.errorres.description;

            }catch(RuntimeException e){
              try {
                message = errorBody.remarks;
              }catch (Exception f){
                message = "Something went wrong. Please try again later.";
              }
            }
            el.onErrorCodeFailure(message);
          }
        }
        else if( resp != null && resp.statusCode == 400)
        {
          if(errorListener instanceof DataResponseJson.ErrorListener)
          {
            DataResponseJson.ErrorListener el = (DataResponseJson.ErrorListener) errorListener;
            String jsonStr = new String(
                    resp.data, HttpHeaderParser.parseCharset(resp.headers));
            LogUtil.d(LS, "Got error code 400. Response from server: <" + jsonStr + ">");
            // The 400 body is only logged; the callback carries none of its details.
            el.onParsingCodeFailure();
          }
        }
        else
        {
          ParsedError wrappedError;
          // deliverDetailedError casts the listener to DataResponse.ErrorListener. For a listener
          // of another type the cast throws, and the outer catch logs it.
          wrappedError = new ParsedError(error);
          deliverDetailedError(wrappedError);
        }
      } catch (Exception e) {
        LogUtil.w(LS, "Failed to parse response JSON for " + errorListener.getClass().getSimpleName(), e);
      }

    }

    private void deliverDetailedError(ParsedError wrappedError) {
      DataResponse.ErrorListener el = (DataResponse.ErrorListener) errorListener;
      // The first matching category wins, tried as network, auth, server, then the generic
      // callback.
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
