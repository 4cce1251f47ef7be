// Stand-in for Firebase Cloud Messaging's service, which needs Google's servers: a plain Service
// that a test or the start hands a RemoteMessage to, as the push server would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
