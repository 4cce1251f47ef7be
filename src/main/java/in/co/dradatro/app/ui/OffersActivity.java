/*
 * Displays a web page in a WebView, taking the URL and toolbar title from the link and title
 * intent extras. A progress dialog named after the title covers the page until a load finishes.
 * Load errors are reported with both a toast and an alert. Links clicked inside the page load in
 * the same WebView.
 */
package in.co.dradatro.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import in.co.dradatro.app.R;
import in.co.dradatro.app.network.OkHttpStack;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.LogUtil;

public class OffersActivity extends RoboHoloActivity {
    private WebView webview;
    private Toolbar toolbar;
    private Intent intent;
    private String title;
    private ProgressDialog progressBar;
    private static final String TAG = OffersActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers);
        webview = (WebView) findViewById(R.id.offers);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        intent = getIntent();
        title = intent.getExtras().getString("title");
        String url = intent.getExtras().getString("link");
        setupActionBar();
        // JavaScript is enabled so scripted pages run; scroll bars overlay the content instead of
        // taking layout space.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // One dialog is created up front and reused for every load error, so repeated errors
        // replace its text rather than stacking new dialogs.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        progressBar = ProgressDialog.show(this, title, "Loading...");
        webview.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing links to a browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d(TAG, "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }

            // Runs for each finished page; the isShowing check makes it a no-op once the dialog is
            // gone.
            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.d(TAG, "Finished loading URL: " + url);
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.d(TAG, "Error: " + description);
                Toast.makeText(OffersActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                // The OK handler is empty; pressing the button still closes the dialog.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
        // The initial URL goes through OkHttpStack.rewrite before loading; links clicked
        // afterwards are loaded as given.
        webview.loadUrl(OkHttpStack.rewrite(url));
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setIcon(getResources().getDrawable(R.drawable.app_icon));
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Dismisses the progress dialog if the screen closes before the page finishes, since a dialog
     * still showing when its activity is destroyed leaks its window.
     */
    @Override
    protected void onDestroy() {
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
