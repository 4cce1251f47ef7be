/*
 * Declares the error callback that DataRequestJsonString looks for, which receives 401 and 402
 * responses as plain strings.
 */
package in.co.dradatro.app.network;

import com.android.volley.Response;

public class DataResponseJson {

  /**
   * Error callback interface.
   */
  public interface ErrorListener<T> extends Response.ErrorListener {

    void onErrorCodeFailure(String err);

    void onParsingCodeFailure();

  }
}
