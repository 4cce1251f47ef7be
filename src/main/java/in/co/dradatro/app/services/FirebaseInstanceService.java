/*
 * Stores each refreshed Firebase messaging token in the private "fcm_keys" preferences under
 * "key_fcm_token". Clearing the editor first drops every other entry in that file, so it holds
 * only the latest token. commit writes synchronously before the log line runs.
 */
package in.co.dradatro.app.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import in.co.dradatro.app.util.LogUtil;

public class FirebaseInstanceService extends FirebaseInstanceIdService {

    private static final String LS = FirebaseInstanceService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        LogUtil.d(LS, "FCM Token received");
        saveTokenInPref(token);
    }

    private void saveTokenInPref(String token) {
        SharedPreferences spFCM = getSharedPreferences("fcm_keys", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spFCM.edit();
        editor.clear();
        editor.putString("key_fcm_token", token);
        editor.commit();
        LogUtil.d(LS, "FCM Token saved in pref");
    }
}
