/*
 * Receives Firebase push messages and reads a JSON body from the notification text or the data
 * payload's "message" entry. It acts on the body's integer "type": 1 and 2 post a text
 * notification at default or high priority, and 3 passes the parsed baskets to ProfileService.
 * Type 4 downloads each offer's image through Volley and posts a picture notification that opens
 * OffersActivity with the offer link. Because it extends FirebaseMessagingService and not a
 * RoboGuice service class, it builds its own injection in onCreate and fires RoboGuice lifecycle
 * events so scoped listeners still receive them. Handling errors are logged, not rethrown.
 */
package in.co.dradatro.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.Offers;
import in.co.dradatro.app.ui.LoginActivity;
import in.co.dradatro.app.ui.OffersActivity;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.service.event.OnConfigurationChangedEvent;
import roboguice.service.event.OnCreateEvent;
import roboguice.service.event.OnDestroyEvent;
import roboguice.service.event.OnStartEvent;
import roboguice.util.RoboContext;

public class FirebaseResponseService extends FirebaseMessagingService implements RoboContext {

    private static final String LS = FirebaseResponseService.class.getSimpleName();

    protected EventManager                  eventManager;
    /**
     * Backing map returned through RoboContext, where RoboGuice keeps instances scoped to this
     * service.
     */
    protected HashMap<Key<?>, Object>       scopedObjects   = new HashMap<Key<?>, Object>();

    @Inject
    private ProfileService profileService;

    @Override
    public void onCreate() {
        // Members are injected before super.onCreate, so profileService is set before any message
        // can arrive.
        final Injector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        injector.injectMembers(this);
        super.onCreate();
        eventManager.fire(new OnCreateEvent());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        eventManager.fire(new OnStartEvent());
    }

    @Override
    public void onDestroy() {
        // The nested finally blocks still destroy the injector and call super.onDestroy when a
        // destroy listener or the teardown itself throws.
        try {
            if (eventManager != null) {
                eventManager.fire(new OnDestroyEvent());
            }
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Configuration currentConfig = getResources().getConfiguration();
        super.onConfigurationChanged(newConfig);
        eventManager.fire(new OnConfigurationChangedEvent(currentConfig, newConfig));
    }

    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Without a notification or data payload this stays empty, and JSONObject then throws into
        // the logging catch below.
        String message = "";

        if (!NullChecker.isNull(remoteMessage)) {
            LogUtil.d(LS, "FCM message received " + remoteMessage);
            LogUtil.d(LS, "FCM message received from" + remoteMessage.getFrom());
            if(NullChecker.isNotNull(remoteMessage.getNotification())) {
                LogUtil.d(LS, "FCM Notification received: " + remoteMessage.getNotification().getBody());
                message = remoteMessage.getNotification().getBody();
            }

            // A data payload replaces the notification body. A missing "message" entry ends in the
            // logging catch.
            if (remoteMessage.getData().size() > 0) {
                Log.e(LS, "FCM Data Payload received: " + remoteMessage.getData().toString());
                message = remoteMessage.getData().get("message");
            }

            try {
                // Empty or non-JSON text makes this constructor throw. getString and getInt throw
                // when "msg", "subject" or "type" is missing. Each case reaches the outer catch,
                // so nothing is posted.
                JSONObject jsonObj = new JSONObject(message);
                LogUtil.d(LS, "Received message in Json Format: " + jsonObj.getString("msg"));
                String msg = jsonObj.getString("msg");
                String subject = jsonObj.getString("subject");
                int type = jsonObj.getInt("type");
                // Types 1 and 2 differ only in priority. Types 3 and 4 also need a "data" string
                // that holds a nested JSON document.
                switch (type) {
                    case 1:
                        notify(getApplicationContext(), subject, msg, NotificationCompat.PRIORITY_DEFAULT);
                        break;
                    case 2:
                        notify(getApplicationContext(), subject, msg, NotificationCompat.PRIORITY_HIGH);
                        break;
                    case 3:
                        String dataMessage = jsonObj.getString("data");
                        List<Basket> baskets = parseBasketData(dataMessage);
                        // An empty or unparsed basket list makes get(0) throw. The outer catch
                        // logs it, so updateBasketsFromGCM runs only when at least one basket
                        // arrived.
                        LogUtil.d(LS,"basket received" + baskets.get(0).name + "with id " + baskets.get(0).id + "and bal "+ baskets.get(0).balance);
                        profileService.updateBasketsFromGCM(baskets);
                        break;
                    case 4:
                        String dataOffers = jsonObj.getString("data");
                        LogUtil.d(LS, "Received message for data offers: " + dataOffers);
                        try {
                            // Each offer starts its own image request and later its own
                            // notification. A throw here stops the remaining offers, but the inner
                            // catch keeps it from reaching the outer handler.
                            List<Offers> offers = parseOfferData(dataOffers);
                            for (Offers f : offers)  getImageAndLink(this, subject, msg, f.image, f.link);
                        } catch (Exception e){
                            LogUtil.d(LS, "Tracked exception for FCM type " + type);
                            e.printStackTrace();
                        }
                        break;
                    default:
                        LogUtil.w(LS, "Unhandled FCM message encountered of type: "+type+" (" + type + ")");
                }
            } catch (Exception e) {
                LogUtil.e(LS, "Failed to handle FCM message", e);
            }
        }
    }

    private static class FCMDataContainer {
        @SerializedName("baskets")
        public List<Basket> baskets;
    }

    private static class FCMDataOffersContainer {
        @SerializedName("offers")
        public List<Offers> offers;
    }

    private List<Basket> parseBasketData(String data) {
        // Returns the empty list when Gson throws, including on an empty or null input where
        // fromJson yields null. JSON without a "baskets" field gives a null list.
        List<Basket> baskets = Collections.emptyList();
        try {
            Gson gson = new Gson();
            FCMDataContainer container = gson.fromJson(data, FCMDataContainer.class);
            baskets = container.baskets;
        } catch (Exception ex) {
            LogUtil.e(LS, "Failed to parse baskets. Will ignore update", ex);
        }
        return baskets;
    }

    private List<Offers> parseOfferData(String data) {
        // Same fallback as parseBasketData: the empty list on failure, null when "offers" is
        // absent.
        List<Offers> offers = Collections.emptyList();
        try {
            Gson gson = new Gson();
            FCMDataOffersContainer container = gson.fromJson(data, FCMDataOffersContainer.class);
            offers = container.offers;
        } catch (Exception ex) {
            LogUtil.e(LS, "Failed to parse offers. Will ignore notification", ex);
        }
        return offers;
    }

    private void notify(Context context, String subject, String message, int priority) {
        // Request code 0 with no flags, so every text notification shares one PendingIntent that
        // opens LoginActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, LoginActivity.class), 0);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                .setContentTitle(subject)
                .setContentText(message)
                .setPriority(priority)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        final NotificationCompat.BigTextStyle bigTextBuilder = new NotificationCompat.BigTextStyle(b).bigText(message);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A random id keeps each message as its own notification instead of replacing the previous
        // one.
        notificationManager.notify(randomizer.nextInt(), bigTextBuilder.build());
    }

    private final Random        randomizer  = new Random();
    private void sendNotification(Context mContext, String title, String message, Bitmap result, String link) {

        // nextInt(8999) gives 0 to 8998, so ids run from 1000 to 9998. The id is also the
        // PendingIntent request code, which gives each offer a separate intent carrying its own
        // link, and FLAG_CANCEL_CURRENT replaces any earlier intent with the same code.
        int notificationId = (new Random()).nextInt(8999) + 1000;
        Bitmap appIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
        Intent notificationIntent = new Intent(getApplicationContext(), OffersActivity.class);
        notificationIntent.putExtra("link", link);
        notificationIntent.putExtra("title", getString(R.string.label_title_offers));
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(getNotificationIcon());
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(appIcon);
        builder.setAutoCancel(true);
        Notification n;
        int apiVersion = Build.VERSION.SDK_INT;
        // Below API level 16 this method builds the notification but never posts it.
        if (apiVersion >= 16) {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
            bigPictureStyle.bigLargeIcon(appIcon);
            bigPictureStyle.bigPicture(result);
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(message);
            n = bigPictureStyle.build();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, n);
        }
    }

    private int getNotificationIcon() {
        // From Lollipop on, the alternate small icon is used.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.app_icon_32_marshmallow : R.drawable.app_icon_32;
    }

    private void getImageAndLink(final Context mContext, final String title, final String message, String imageUrl, final String link) {
        // Widths of 0 request the image at full size, and null leaves the decode config to Volley.
        // Volley delivers the bitmap on the main thread, and a failed download posts no
        // notification.
        ImageRequest request = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap bitmap) {
                        sendNotification(mContext, title, message, bitmap, link);
                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError ignored) {

                    }
                });

        // Uses the app-wide Volley queue held statically by DradaTroApp.
        DradaTroApp.volleyQueue.add(request);
    }
}
