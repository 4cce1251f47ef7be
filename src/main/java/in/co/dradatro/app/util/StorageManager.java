/*
 * Stores strings, string sets and Gson-serialized objects in the app's default SharedPreferences,
 * under key constants shared with callers. Every write calls commit(), which writes synchronously
 * before returning. Object methods round-trip through JSON: put(Object) serializes and get(...,
 * Class) parses. getEx and putEx add an expiry by wrapping a string in ExpiringObject stored as
 * JSON. An expired entry reads as null but stays stored until evict removes its key.
 */
package in.co.dradatro.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Set;

public class StorageManager {

    private static final String LS = StorageManager.class.getSimpleName();

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String KEY_GCM_REGISTRATION_ID = "key_gcm_registration_id";
    public static final String KEY_FCM_TOKEN = "key_fcm_token";
    public  static final String KEY_SPIRE_TOKEN = "key_spire_token";
    public static final String KEY_USER_INFO = "customer_info";
    public static final String KEY_ECM_REGISTRATION_SESSIONID = "key_ecm_registration_sessionid";
    public static final String KEY_USER_SESSION = "key_user_session";
    public static final String KEY_LAST_SESSION_REFRESH_DATE = "key_last_session_refresh_date";
    public static final String KEY_USER_CACHE = "user_cache";
    public static final String KEY_USER_LOCATION = "key_user_location";
    /**
     * Removes the key and commits synchronously, so a read straight after no longer finds it.
     */
    public static void evict(Context context, String key){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public static String get(Context context, String key) {
        // The cast selects the String overload; a bare null would match the String, Set and Class
        // overloads ambiguously and fail to compile.
        return get(context, key, (String)null);
    }

    public static String get(Context context, String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(key, defaultValue);
    }

    /**
     * The lint suppression covers getStringSet's API level; returns defaultValue when the key is
     * absent.
     */
    @SuppressLint("NewApi")
    public static Set<String> get(Context context, String key, Set<String> defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getStringSet(key, defaultValue);
    }

    /**
     * When NullChecker.isEmpty reports the stored text empty, returns null without parsing;
     * otherwise Gson maps the JSON onto clazz.
     */
    public static <T> T get(Context context, String key, Class<T> clazz) throws IOException{
        String data =  get(context, key);
        return NullChecker.isEmpty(data)? null : (new Gson()).fromJson(data, clazz);
    }

    public static void put(Context context, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @SuppressLint("NewApi")
    public static void put(Context context, String key, Set<String> value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Serializes with Gson and stores the JSON through the String overload. An argument whose
     * static type is String binds to put(String) instead and is stored without JSON quoting.
     */
    public static void put(Context context, String key, Object object) throws IOException{
        put(context, key, (new Gson()).toJson(object));
    }

    public static String getEx(Context context, String key) throws IOException{
        String data =  get(context, key);
        String val = null;
        if(!NullChecker.isEmpty(data)){
            // The anonymous TypeToken subclass keeps the generic argument, so Gson rebuilds
            // ExpiringObject<String> rather than a raw type.
            Type expObjTypeToken = new TypeToken<ExpiringObject<String>>(){}.getType();
            ExpiringObject<String> expObject = (new Gson()).fromJson(data, expObjTypeToken);
            // getValue returns null once expired, so an expired entry reads like a missing one
            // while its JSON stays stored.
            val = expObject.getValue();
        }
        return val;
    }

    /**
     * Example: millis 60000 sets expiresAt to now plus one minute, so a getEx 61 seconds later
     * returns null.
     */
    public static void putEx(Context context, String key, String value, long millis) throws IOException{
        ExpiringObject<String> expObject = new ExpiringObject<>(value, millis);
        put(context, key, expObject);
    }

    /**
     * Gson stores the fields object and expiresAt by name, so renaming them makes entries written
     * earlier read back as null.
     */
    public static class ExpiringObject<T> implements Serializable{

        private T object;
        private long expiresAt;

        public ExpiringObject(T object, long millis){
            this.object = object;
            // expiresAt is absolute wall-clock milliseconds. A negative millis, or one large
            // enough to overflow the sum, yields an entry that is already expired, and changing
            // the device clock shifts when it expires.
            this.expiresAt = (new Date().getTime()) + millis;
        }

        public T getValue(){
            long now = new Date().getTime();
            // The comparison is strict less-than, so at exactly expiresAt the value is already
            // treated as gone.
            return now < expiresAt ? object : null;
        }
    }
}
