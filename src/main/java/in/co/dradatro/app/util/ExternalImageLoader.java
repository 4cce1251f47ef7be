/*
 * Puts logo bitmaps into ImageViews, doing the file lookups off the calling thread. load shows a
 * cached bitmap at once, or shows the default logo and queues a request. One background thread
 * resolves the request from a per-width folder on external storage, then app assets, then the
 * default logo, caches the result, and posts it through each request's Handler. Queued requests
 * for the same name share one decode, because LogoTask compares by name only. Cache keys and
 * lookup folders carry DeviceInfoProvider.logoWidth, so a name resolves per size bucket, and
 * fetchDrawable runs a similar lookup synchronously.
 */
package in.co.dradatro.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import in.co.dradatro.app.core.DradaTroApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@Singleton
public class ExternalImageLoader {

    private static final String logTag = ExternalImageLoader.class.getSimpleName();
    /**
     * Holds at most 50 bitmaps, since LruCache counts each entry as 1 unless sizeOf is overridden.
     */
    private LruCache<String, Bitmap> imageCache;

    /**
     * Decoded once and reused; BackgroundFetch compares against this reference to keep the default
     * logo out of the cache.
     */
    private Bitmap defaultLogoBitmap;

    /**
     * A single worker runs every BackgroundFetch one after another, at one step below normal
     * priority.
     */
    private Executor executor  = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });

    private List<LogoTask> requestQueue;
    private String logosDir;
    private DeviceInfoProvider deviceInfoProvider;

    @Inject
    public ExternalImageLoader(Provider<Context> contextProvider, DeviceInfoProvider deviceInfoProvider) {
        this.deviceInfoProvider = deviceInfoProvider;
        imageCache = new LruCache<String, Bitmap>(50);
        requestQueue = Collections.synchronizedList(new ArrayList<LogoTask>());
        File sdcard = Environment.getExternalStorageDirectory();
        if (NullChecker.isNull(sdcard)) {
            LogUtil.w(logTag, "External storage unavailable");
        } else {
            // Ends with a slash so that logosDir plus logoWidth names a subfolder such as
            // .../ShopApp/logos/480; it stays null when no external storage directory is reported.
            logosDir = new File(sdcard, "ShopApp/logos/").getAbsolutePath() + "/";
        }
    }

    public void load(ImageView imageView, String logoName, Handler handler) {
        if (NullChecker.isNull(imageView)) {
            return;
        }

        if(NullChecker.isNotNull(logoName) && NullChecker.isNotEmpty(logoName) && NullChecker.isNotEmpty(logosDir)) {
            LogUtil.d(logTag, "logo name" + logoName);
            // logoName must contain a "/". The cache is looked up by the full name, as the fetch stores it.
            Bitmap bitmap = getFromCache(logoName);
            if (NullChecker.isNotNull(bitmap)) {
                setBitmap(imageView, bitmap);
            } else {
                try {
                    setBitmap(imageView, getDefaultLogo());
                } catch (IOException ioe) {
                    LogUtil.w(logTag, "Failed to load default logo", ioe);
                }
                // Each miss submits a new BackgroundFetch, but the first one drains the whole
                // queue, so later ones may find it empty and return.
                requestQueue.add(new LogoTask(imageView, logoName, handler));
                executor.execute(new BackgroundFetch());
            }
        } else {
            try {
                setBitmap(imageView, getDefaultLogo());
            } catch (IOException ioe) {
                LogUtil.w(logTag, "Failed to load default logo", ioe);
            }
        }
    }

    public void setBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Lazily decodes the asset "<logoWidth>/default.png" and keeps it; the stream is closed even
     * if decoding throws.
     */
    public Bitmap getDefaultLogo() throws IOException {
        if (NullChecker.isNull(defaultLogoBitmap)) {
            InputStream assetStream = DradaTroApp.getAssetStream(deviceInfoProvider.logoWidth() + "/default.png");
            try {
                defaultLogoBitmap = BitmapFactory.decodeStream(assetStream);
            } finally {
                closeQuietly(assetStream);
            }
        }

        return defaultLogoBitmap;
    }

    public Drawable fetchDrawable(Resources resources, String logoName) {
        try {
            // Keeps the segment after the first "/", so "x/a.png" becomes "a.png"; a name without
            // a slash throws ArrayIndexOutOfBoundsException, which is caught, and the name is used
            // as is.
            logoName = logoName.split("/")[1];
            LogUtil.d(logTag, "Fetching drawable for " + logoName);
        } catch (IndexOutOfBoundsException iobe) {
            // ignore it
        }
        // Unlike BackgroundFetch, the asset fallback below uses the stripped name, not the full
        // one.
        BitmapDrawable bitmap = new BitmapDrawable(resources, new File(logosDir + deviceInfoProvider.logoWidth(), String.valueOf(logoName)).getAbsolutePath());
        if (NullChecker.isEmpty(bitmap)) {
            // not found. Check assets
            InputStream assetStream = null;
            try {
                assetStream = DradaTroApp.getAssetStream(deviceInfoProvider.logoWidth() + "/" + logoName);
                bitmap =
                        new BitmapDrawable(resources, assetStream);
            } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException assetError) {
                LogUtil.w(logTag, "Failed to fetch bitmap from asset directory: " + logoName);
            } finally {
                closeQuietly(assetStream);
            }

            try {
                if (NullChecker.isEmpty(bitmap)) {
                    LogUtil.d(logTag, "Using default logo as could not fetch bitmap from asset directory: " + logoName);
                    bitmap = new BitmapDrawable(resources, getDefaultLogo());
                }
            } catch (IOException sharedException) {
                LogUtil.e(logTag, "Failed to load even default bitmap", sharedException);
            }
        }

        if (NullChecker.isNotNull(bitmap) && NullChecker.isNotNull(bitmap.getBitmap())) {
            LogUtil.d(logTag, "Using bitmap: " + bitmap.getBitmap().getWidth() + "x" + bitmap.getBitmap().getHeight());
        }

        return bitmap;
    }

    public void setDefaultLogo(ImageButton ib) throws IOException {
        setBitmap(ib, getDefaultLogo());
    }

    public class BackgroundFetch implements Runnable {

        @Override
        public void run() {
            // Loops until the queue is empty; a failure on one task is logged and the next task is
            // taken.
            while (true) {
                try {
                    LogoTask logoTask;
                    synchronized (BackgroundFetch.class) {
                        if (requestQueue.isEmpty()) {
                            return;
                        }

                        // The task is removed before its name is split, so a name without a slash
                        // throws, is logged by the outer catch, and its view keeps the default
                        // logo.
                        logoTask = requestQueue.remove(0);
                        String logoName;
                        if (NullChecker.isNotEmpty(logoTask.name)) {
                            logoName = logoTask.name.split("/")[1];
                        } else {
                            logoName = String.valueOf(logoTask.name);
                        }
                        // For "x/a.png" at width 480 this is .../logos/480/a.png; the asset
                        // fallback below uses the full name, "480/x/a.png".
                        File imagePath = new File(logosDir + deviceInfoProvider.logoWidth(), logoName);
                        Bitmap bitmap = null;
                        if (imagePath.exists()) {
                            bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                        }
                        if (NullChecker.isEmpty(bitmap)) {
                            LogUtil.d(logTag, "Trying to fetch logo from asset: " + logoTask.name);
                            InputStream assetStream = null;
                            try {
                                assetStream = DradaTroApp.getAssetStream(deviceInfoProvider.logoWidth() + "/" + logoTask.name);
                                bitmap = BitmapFactory.decodeStream(assetStream);
                            } catch (IOException ioe) {
                                LogUtil.w(logTag, "Failed to fetch logo from Assets folder: " + logoTask.name);
                            } finally {
                                closeQuietly(assetStream);
                            }

                            if (NullChecker.isEmpty(bitmap)) {
                                LogUtil.d(logTag, "Using default logo as could not fetch bitmap from path: " + logoTask.name);
                                bitmap = getDefaultLogo();
                            }
                        }

                        // The default logo is not cached, so a logo that arrives later is still fetched.
                        if (bitmap != defaultLogoBitmap) {
                            addToCache(logoTask.name, bitmap);
                        }
                        final Bitmap fetched = bitmap;

                        // serve every queued request for the same logo with the fetched bitmap
                        while (NullChecker.isNotNull(logoTask)) {
                            final LogoTask finalLogoTask = logoTask;
                            // setBitmap runs on the handler's thread, not on this worker.
                            logoTask.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setBitmap(finalLogoTask.imageView, fetched);
                                }
                            });

                            int nextItemIndex = requestQueue.indexOf(logoTask);

                            if (nextItemIndex == -1) {
                                logoTask = null;
                            } else {
                                logoTask = requestQueue.remove(nextItemIndex);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(logTag, "Failed to fetch logo", e);
                }
            }
        }
    }

    /**
     * Both cache methods build the same "<logoWidth>/<name>" key, so "x/a.png" at width 480 is
     * stored under "480/x/a.png".
     */
    private void addToCache(String logoName, Bitmap bitmap) {
        imageCache.put(deviceInfoProvider.logoWidth() + "/" + logoName, bitmap);
    }

    public Bitmap getFromCache(String logoName) {
        return imageCache.get(deviceInfoProvider.logoWidth() + "/" + logoName);
    }

    /**
     * Null streams are ignored and close failures swallowed, so callers can use it in finally
     * blocks.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    private class LogoTask {
        public ImageView imageView;
        public String name;
        public Handler handler;

        public LogoTask(ImageView imageView, String name, Handler handler) {
            this.imageView = imageView;
            this.name = name;
            this.handler = handler;
        }

        /**
         * Only name decides equality and hashCode, so requests for the same logo match even with
         * different views; two null names are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            LogoTask logoTask = (LogoTask)o;

            if (name != null ? !name.equals(logoTask.name) : logoTask.name != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }
}
