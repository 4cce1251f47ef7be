/*
 * Immutable description of one HTTP request: a Volley method code, a URL and a body string. The
 * static builders are the only way to make one; GET puts form-encoded parameters in the query
 * string, and POST puts them in the body.
 */
package in.co.dradatro.app.network;

import com.android.volley.Request;

import in.co.dradatro.app.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RequestInfo {
	private static final String logTag = RequestInfo.class.getSimpleName();

	/**
	 * Used for GET, whose body is the empty string.
	 */
	private RequestInfo(int method, String url) {
        this(method, url, "");
	}

	private RequestInfo(int method, String url, String requestBody) {
		this.method = method;
		this.url = url;
        this.requestBody = requestBody;
	}

	public static RequestInfo buildGetRequest(String url, List<NameValuePair> params) {
		LogUtil.d(logTag, "buildGetRequest url : [" + url + "]" + " params: " + params.toString());
		// Parameters are URL-encoded as UTF-8 and joined with &, so [a=1, b=x y] gives
		// url?a=1&b=x+y.
		url = url + '?' + URLEncodedUtils.format(params, "utf-8");
		return new RequestInfo(Request.Method.GET, url);
	}
	
	public static RequestInfo buildPostRequest(String url, List<NameValuePair> params) {
		LogUtil.d(logTag, "buildPostRequest url : [" + url + "]" + " params: " + params.toString());
        return new RequestInfo(Request.Method.POST, url, URLEncodedUtils.format(params, "utf-8"));
	}

    /**
     * Takes the body exactly as given, with no encoding.
     */
    public static RequestInfo buildPostRequest(String url, String params) {
        LogUtil.d(logTag, "buildPostRequest url : [" + url + "]" + " params: " + params.toString());
        return new RequestInfo(Request.Method.POST, url, params);
    }

	@Override
	public String toString() {
		return "RequestInfo{" +
				"method=" + method +
				", url='" + url + '\'' +
                ", requestBody='" + requestBody + '\'' +
				'}';
	}

	public final int method;
	public final String url;
    public final String requestBody;
}
