/*
 * Wraps android.util.Log so every message is written under the single DradaTro tag. When a caller
 * gives its own tag, it goes into the message text rather than the Log tag. Error, warning and
 * debug levels each come with optional tag and Throwable arguments, and a(...) adds a marker and
 * routes to the error level.
 */
package in.co.dradatro.app.util;

import android.util.Log;

public class LogUtil {


    /**
     * Log tag shared by every call, so filtering logcat on this one tag shows all of these
     * messages.
     */
    public static final String LOG_CATEGORY = "DradaTro";
    // Logs as error with a ">>> " marker prefix
    public static void a(String message){
        // Goes through e(String), so it shares the DradaTro tag and error level.
        e(">>> "+message);
    }

    /**
     * Uses the same marker as a(String) and passes the Throwable on so its stack trace is logged
     * with the message.
     */
    public static void a(String message, Throwable ex){
        e(">>> "+message, ex);
    }

    public static void e(String msg) {
        Log.e(LOG_CATEGORY, msg);
    }

    /**
     * Example: e("Login", "failed") logs "[Login] - failed" under DradaTro. String.format prints a
     * null tag or msg as the text null.
     */
    public static void e(String tag, String msg){
        Log.e(LOG_CATEGORY, String.format("[%s] - %s", tag, msg));
    }

    public static void e(String msg, Throwable e) {
        Log.e(LOG_CATEGORY, msg, e);
    }

    public static void e(String tag, String msg, Throwable e){
        Log.e(LOG_CATEGORY,String.format("[%s] - %s", tag, msg) ,e);
    }

    public static void w(String msg) {
        Log.w(LOG_CATEGORY, msg);
    }

    public static void w(String tag, String msg){
        Log.w(LOG_CATEGORY, String.format("[%s] - %s", tag, msg));
    }

    public static void w(String msg, Throwable e) {
        Log.w(LOG_CATEGORY, msg , e);
    }

    public static void w(String tag, String msg, Throwable e){
        Log.w(LOG_CATEGORY, String.format("[%s] - %s", tag, msg) ,e);
    }

    public static void d(String msg) {
        Log.d(LOG_CATEGORY, msg);
    }

    public static void d(String tag, String msg){
        Log.d(LOG_CATEGORY, String.format("[%s] - %s", tag, msg));
    }

    public static void d(String msg, Throwable e) {
        Log.d(LOG_CATEGORY, msg , e);
    }

    public static void d(String tag, String msg, Throwable e){
        Log.d(LOG_CATEGORY, String.format("[%s] - %s", tag, msg) , e);
    }
}
