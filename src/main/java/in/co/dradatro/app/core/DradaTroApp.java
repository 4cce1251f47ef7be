/*
 * Process-wide Android application object. onCreate stores the context, request queue and image
 * loader in static fields that the static helpers use, reads two boolean resources and registers a
 * local receiver whose broadcast triggers a logout. Payment SDK setup is split into separate init,
 * default-settings and extension-loading calls. Exceptions from init and from extension loading
 * are caught and kept in errorMessage instead of being thrown. onTerminate unregisters the
 * receiver and shuts the SDK down.
 */
package in.co.dradatro.app.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.OnRequestFinishedListener;

import in.co.dradatro.app.R;
import in.co.dradatro.app.network.OkHttpStack;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.FlurryHelper;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DradaTroApp extends Application {
    private static final String logTag = DradaTroApp.class.getSimpleName();

    /**
     * Passed to AcceptSDK.setDebug by loadSpireDefaultSettings.
     */
    public static final boolean SPIRE_DEBUGGABLE = false;
    /**
     * Passed to AcceptSDK.setPrefTimeout; the unit is whatever that call expects.
     */
    public static final int SPIRE_API_TIMEOUT = 1000;
    /**
     * Null until onCreate runs; string and getAssetStream throw ApplicationException while it is
     * null, whereas appStarted and appPaused only log a warning.
     */
    public static Context applicationContext;
    public static RequestQueue volleyQueue;
    public static ImageLoader mImageLoader;
    /**
     * The same instance registered in onCreate must be passed to unregisterReceiver in
     * onTerminate.
     */
    SessionTerminatedReceiver receiver = null;
    /**
     * Starts empty and is overwritten by the message of the last caught init or extension
     * exception; nothing resets it.
     */
    String errorMessage = "";
    /**
     * Both flags are read from boolean resources in onCreate and forwarded to
     * AcceptSDK.loadExtensions.
     */
    public Boolean contactless = false;
    public Boolean usb = false;

    public static String string(int id) {
        if (NullChecker.isNull(applicationContext)) {
            throw new ApplicationException("Context is unavailable");
        }
        return applicationContext.getResources().getString(id);
    }

    public static void appStarted() {
        if (NullChecker.isNull(applicationContext)) {
            LogUtil.w(DradaTroApp.class.getSimpleName(), "Application has started but no context available");
        } else {
            // On start the alarm is set with CommonUtil.SHORT_BEACON, while on pause it uses the
            // fixed value 300000.
            CommonUtil.setBeaconAlarm(applicationContext, CommonUtil.SHORT_BEACON);
        }
    }

    public static void appPaused() {
        if (NullChecker.isNull(applicationContext)) {
            LogUtil.w(DradaTroApp.class.getSimpleName(), "Application has paused but no context available");
        } else {
            CommonUtil.setBeaconAlarm(applicationContext, 300000L);
        }
    }

    public static InputStream getAssetStream(String name) throws IOException {
        if (NullChecker.isNull(applicationContext)) {
            throw new ApplicationException("Context is unavailable");
        }
        return applicationContext.getAssets().open(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // The queue uses OkHttpStack as its transport and must exist before the image loader below
        // is built on it.
        volleyQueue = Volley.newRequestQueue(this, new OkHttpStack());
        FlurryHelper.onInit(this);
        usb = getResources().getBoolean(R.bool.communicate_with_spire_on_usb);
        contactless = getResources().getBoolean(R.bool.support_contactless);
        receiver = new SessionTerminatedReceiver();
        // Any local broadcast with action "session_terminated" reaches SessionTerminatedReceiver,
        // which calls spireLogout.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("session_terminated"));
        mImageLoader = new ImageLoader(volleyQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf an LruCache counts entries, so it keeps at most 10 bitmaps
            // keyed by URL and evicts the least recently used one.
            private final LruCache<String, Bitmap>
                    mCache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
    }

    public void loadSpireExtensions() {
        try {
            // Only IllegalArgumentException is caught; its message is kept in errorMessage for
            // getErrorMessage.
            AcceptSDK.loadExtensions(this.getApplicationContext(), null, contactless, usb);
        } catch (IllegalArgumentException e) {
            errorMessage = e.getMessage();
        }
    }

    /**
     * Empty string until SDK init throws IllegalStateException or extension loading throws
     * IllegalArgumentException.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns true as soon as the refresh request is issued; success or failure arrives later in
     * the listener and is only logged, so true does not mean the session was renewed.
     */
    public boolean spireSessionRefresh() {
        if (AcceptSDK.isLoggedIn()) {
            //Spire Mpos Update Session
            AcceptSDK.sessionRefresh(new OnRequestFinishedListener<HashMap<String, String>>() {
                @Override
                public void onRequestFinished(ApiResult apiResult, HashMap<String, String> result) {
                    if (apiResult.isSuccess()) {
                        LogUtil.w(DradaTroApp.class.getSimpleName(), "Spire Mpos login session update success");
                    } else {
                        LogUtil.w(DradaTroApp.class.getSimpleName(), "Spire Mpos login session update failed");
                    }
                }
            });
            return true;
        }
        LogUtil.d(DradaTroApp.logTag, "Spire Login Session was destroyed.");
        return false;
    }

    public void loadSpireDefaultSettings() {

        AcceptSDK.setPrefTimeout(SPIRE_API_TIMEOUT);
        AcceptSDK.setDebug(SPIRE_DEBUGGABLE);
    }

    public void initSpireDevice() {
        try {
            // An IllegalStateException from init is kept in errorMessage rather than rethrown.
            AcceptSDK.init(this.getApplicationContext(), "YOUR_ACCEPT_CLIENT_ID"
                    , "YOUR_ACCEPT_CLIENT_SECRET"
                    , OkHttpStack.rewrite("https://accept.bijlipay.com/"));
        } catch (IllegalStateException e) {
            this.errorMessage = e.getMessage();
        }
    }

    /**
     * Inner, non-static class, so onReceive can call spireLogout on the enclosing application
     * instance.
     */
    private class SessionTerminatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            LogUtil.d(DradaTroApp.logTag, "Spire Mpos logout");
            spireLogout();
        }
    }

    @Override
    public void onTerminate() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        AcceptSDK.finish();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // Called after super.attachBaseContext, so the secondary dex files are installed before
        // onCreate runs.
        MultiDex.install(this);
    }

    public void spireLogout() {
        AcceptSDK.logout();
        // After logging out, sends a local "acceptsdk_intent" broadcast with type extra 1 so
        // in-process listeners can react to the logout.
        Intent intent = new Intent("acceptsdk_intent");
        intent.putExtra("acceptsdk_intent_type", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
