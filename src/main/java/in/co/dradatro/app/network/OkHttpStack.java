/*
 * Implements Volley's HttpStack on OkHttp. performRequest rewrites the URL and copies the Volley
 * headers, method and body into an OkHttp request. It runs that request synchronously on a copy of
 * the shared client tuned to the request's timeout. It then converts the OkHttp response into an
 * Apache BasicHttpResponse for Volley to parse. The shared client is never changed: each call
 * derives its own client through newBuilder.
 */
package in.co.dradatro.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley transport on OkHttp. Every URL goes through {@link #rewrite(String)}, so the system
 * property dradatro.server can point the whole app at another server.
 */
public class OkHttpStack implements HttpStack {

    public static final String SERVER_PROPERTY = "dradatro.server";

    /**
     * Shared base client. Per-request copies come from newBuilder, which in OkHttp keeps the same
     * connection pool and dispatcher.
     */
    private final OkHttpClient client;

    public OkHttpStack() {
        this(new OkHttpClient());
    }

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    /**
     * When the system property dradatro.server is set (e.g. http://127.0.0.1:8089), returns url
     * with its scheme, host and port replaced by it, path and query kept; otherwise url itself.
     */
    public static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset or empty property, or a null url, leaves the url untouched.
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        // A url without a scheme separator has no host part to replace, so it is returned as is.
        if (start < 0) {
            return url;
        }
        int end = url.length();
        // The host and port end at the first '/', '?' or '#' after the "://". With no such
        // character the whole url is host, end stays at url.length(), and the result is just the
        // server value.
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, start + 3);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        // Trailing slashes are stripped because the kept part already starts with '/'. A server
        // value ending in "/" joined with "/p?q=1" would otherwise give a double slash; after
        // stripping it gives the server value followed by "/p?q=1".
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(end);
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Volley's timeout is applied to connect, read and write separately. A call can therefore
        // take longer than timeoutMs in total.
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(rewrite(request.getUrl()));
        // Request headers go first, then additionalHeaders. addHeader appends rather than
        // replaces, so a name present in both maps is sent twice.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // execute blocks, and the call runs on the thread Volley uses for network work. Any
        // IOException propagates to Volley.
        Response response = requestClient.newCall(builder.build()).execute();

        BasicStatusLine statusLine = new BasicStatusLine(protocolVersion(response.protocol()),
                response.code(), response.message());
        BasicHttpResponse httpResponse = new BasicHttpResponse(statusLine);
        httpResponse.setEntity(entityFrom(response));
        // Copied by index so that repeated header names each keep their own value.
        for (int i = 0; i < response.headers().size(); i++) {
            httpResponse.addHeader(new BasicHeader(response.headers().name(i), response.headers().value(i)));
        }
        return httpResponse;
    }

    @SuppressWarnings("deprecation")
    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // The legacy method becomes a POST only when getPostBody returns bytes. Otherwise the
            // builder keeps its default GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                // DELETE may go out with no body, since bodyOf returns null when the request has
                // none.
                builder.delete(bodyOf(request));
                break;
            case Request.Method.POST:
                // OkHttp rejects POST, PUT and PATCH without a body. bodyOrEmpty substitutes an
                // empty body of the request's content type.
                builder.post(bodyOrEmpty(request));
                break;
            case Request.Method.PUT:
                builder.put(bodyOrEmpty(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(bodyOrEmpty(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static RequestBody bodyOf(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        return body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static RequestBody bodyOrEmpty(Request<?> request) throws AuthFailureError {
        RequestBody body = bodyOf(request);
        return body != null ? body : RequestBody.create(MediaType.parse(request.getBodyContentType()), new byte[0]);
    }

    private static HttpEntity entityFrom(Response response) {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = response.body();
        entity.setContent(body.byteStream());
        // body.contentLength() is -1 when the response does not state a length, and that value is
        // passed on unchanged.
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(response.header("Content-Encoding"));
        // A response without a Content-Type leaves the entity's type unset rather than calling
        // toString on null.
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        return entity;
    }

    private static ProtocolVersion protocolVersion(Protocol protocol) {
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_2:
                return new ProtocolVersion("HTTP", 2, 0);
            // HTTP_1_1 and every protocol not listed above are reported to Volley as HTTP/1.1.
            default:
                return new ProtocolVersion("HTTP", 1, 1);
        }
    }
}
