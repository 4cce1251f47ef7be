// Stand-in for the WebView engine, which Robolectric leaves out (its WebView loads nothing): a
// page the app loads is fetched over HTTP, as from the stub server, and the view's WebViewClient
// then hears that the page finished loading, or that it failed, as on a device.
package stub;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

    /** The text of the last page that loaded, in any WebView. */
    public static volatile String lastPage;

    @RealObject
    private WebView webView;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        String page = null;
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                error = "HTTP " + connection.getResponseCode();
            }
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        final String loaded = page;
        final String failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (loaded != null) {
                lastPage = loaded;
                if (client != null) client.onPageFinished(webView, url);
            } else if (client != null) {
                client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, failure, url);
            }
        });
    }
}
