/*
 * Sends a JSON-bodied Volley request and parses the reply with Gson into a Class given by the
 * caller, rather than a Type taken from the listener. The success and error listeners are separate
 * objects. Errors go straight to the given error listener, with no body parsing or status
 * handling.
 */
package in.co.dradatro.app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.co.dradatro.app.util.LogUtil;

import java.io.UnsupportedEncodingException;

/**
 * HttpRequest to send Data to server and receive/handle response and error.
 *
 * @param <T> type of response model from server.
 */
public class DataRequestBankingArray<T> extends JsonRequest<T> {
  private static final String LS = DataRequestBankingArray.class.getSimpleName();

  private static final String PROTOCOL_CHARSET = "utf-8";
  private static final int TIMEOUT_MS = 60000; // Set to 60 seconds

  private static final String PROTOCOL_CONTENT_TYPE_JSON =
          String.format("application/json; charset=%s", PROTOCOL_CHARSET);

  protected final Class<T> clazz;
  private final Response.Listener<T> listener;
  /**
   * One Gson instance per request, reused by parseNetworkResponse.
   */
  protected final Gson gson;

  public DataRequestBankingArray(RequestInfo requestInfo,
                                 Class<T> clazzT,
                                 Response.Listener<T> listener,
                                 Response.ErrorListener errorListener) {
    super(requestInfo.method, requestInfo.url, requestInfo.requestBody, listener, errorListener);

    this.clazz = clazzT;
    this.listener = listener;
    gson = new Gson();

    // One attempt with a 60000 ms timeout and no retries.
    setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 0.0f));
  }


  @Override
  public String getBodyContentType() {
    return PROTOCOL_CONTENT_TYPE_JSON;
  }

  @Override
  protected void deliverResponse(T response) {
    // Hands the parsed object to the listener the constructor stored.
    listener.onResponse(response);
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      String json = new String(
              response.data, HttpHeaderParser.parseCharset(response.headers));
      LogUtil.d(LS, "Got response from server: <" + json + ">");

      // Both an unknown charset and malformed JSON become a ParseError, so a bad body reaches the
      // error listener instead of a success callback.
      return Response.success(
              gson.fromJson(json, clazz),
              HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    } catch (JsonSyntaxException e) {
      return Response.error(new ParseError(e));
    }
  }
}
