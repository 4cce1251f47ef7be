/*
 * Shared Android helpers: modal dialogs for failures and notices, a web page dialog, the repeating
 * BeaconService alarm, SHA-1 hashing, connectivity and debug checks, recursive file deletion,
 * downloads and date conversions. Every dialog helper starts with buildDialog, which first
 * dismisses any showing progress dialog and returns null when there is no activity, and each
 * caller then returns early. The four variants that take a ProfileService all funnel into
 * showDialog, whose OK button can finish the activity and end the session. showWebDialog and
 * downloadLink both pass the link through OkHttpStack.rewrite before using it. setBeaconAlarm
 * takes its interval as an argument rather than reading SHORT_BEACON itself.
 */
package in.co.dradatro.app.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import in.co.dradatro.app.R;
import in.co.dradatro.app.network.OkHttpStack;
import in.co.dradatro.app.services.BeaconService;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.LoginActivity;

public class CommonUtil {

    private static final String LOG_TAG = CommonUtil.class.getSimpleName();

    /** Font in assets that draws the Rupee sign. */
    private static final String RUPEE_FONT = "Rupee_Foradian.ttf";

    /** Beacon interval in ms while the app is in use; ProfileService sets it from the session. */
    public static long SHORT_BEACON = 3 * 60 * 1000;

    /**
     * Reads the running device's SDK level; showDialog compares it with 10 to pick the intent
     * flags for the login screen.
     */
    public static int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Failure dialog with one OK button. On OK the session is ended when logout is set (the
     * login screen then replaces the task). Without an activity the message is only logged.
     */
    public static void showFailureDialog(ProgressDialog progressDialog, Activity activity,
                                         ProfileService profileService, boolean logout, String message) {
        // Passes kill as false, so the activity stays open unless logout finishes it; the title is
        // always the failed label.
        showDialog(progressDialog, activity, profileService, logout, false, message, R.string.label_failed);
    }

    /**
     * The same call as showFailureDialog: whether the session ends depends only on the logout
     * argument.
     */
    public static void showFailureDialogAndLogout(ProgressDialog progressDialog, Activity activity,
                                                  ProfileService profileService, boolean logout, String message) {
        showDialog(progressDialog, activity, profileService, logout, false, message, R.string.label_failed);
    }

    /** As showFailureDialog; on OK the activity is also finished when kill is set. */
    public static void showFailureDialogActivityKill(ProgressDialog progressDialog, Activity activity,
                                                     ProfileService profileService, boolean logout,
                                                     boolean kill, String message) {
        // With both kill and logout set, the activity is finished first and the logout runs after
        // it in the same click.
        showDialog(progressDialog, activity, profileService, logout, kill, message, R.string.label_failed);
    }

    /**
     * Like the failure variants, but the caller chooses the title resource, so the same OK, kill
     * and logout handling serves other notices.
     */
    public static void showInternalDialog(ProgressDialog progressDialog, Activity activity,
                                          ProfileService profileService, boolean logout, boolean kill,
                                          String message, int title) {
        showDialog(progressDialog, activity, profileService, logout, kill, message, title);
    }

    /**
     * This variant uses a caller-chosen button label and listener instead of the built-in OK
     * handling. It never logs out or finishes the activity itself, so the listener owns any
     * follow-up.
     */
    public static void showInternalDialog(ProgressDialog progressDialog, Activity activity, String message,
                                          int title, int buttonText, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = buildDialog(progressDialog, activity, message, title);
        if (NullChecker.isNull(alertDialog)) {
            return;
        }
        // activity is known to be non-null here, because buildDialog returns null without one.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(buttonText), listener);
        alertDialog.show();
    }

    /** As showInternalDialog, with the message drawn in the Rupee font. */
    public static void showInternalDialogRupeeFontFace(ProgressDialog progressDialog, Activity activity,
                                                       String message, int title,
                                                       DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = buildDialog(progressDialog, activity, message, title);
        if (NullChecker.isNull(alertDialog)) {
            return;
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(android.R.string.ok), listener);
        alertDialog.show();
        // The message view is looked up only after show, because an AlertDialog creates its
        // content views when it is first shown; the null check covers a missing view.
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (NullChecker.isNotNull(messageView)) {
            // The font is loaded from assets on each call; the message text is already set, so
            // only the way it is drawn changes.
            messageView.setTypeface(Typeface.createFromAsset(activity.getAssets(), RUPEE_FONT));
        }
    }

    /**
     * This is the first step of every dialog helper. It returns an unshown dialog with its title
     * and message set and no buttons, and leaves the buttons and the call to show to the caller.
     */
    private static AlertDialog buildDialog(ProgressDialog progressDialog, Activity activity, String message,
                                           int title) {
        // Close the progress dialog first so the failure message is not left behind it.
        if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (NullChecker.isNull(activity)) {
            LogUtil.e(LOG_TAG, "No activity to show the dialog: " + message);
            return null;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Keeps the soft keyboard hidden while the dialog is up, so a field focused behind it does
        // not leave the keyboard open.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return alertDialog;
    }

    /**
     * Adds the neutral OK button, whose handler applies kill and logout, and then shows the
     * dialog; with both flags false, OK only closes it.
     */
    private static void showDialog(ProgressDialog progressDialog, final Activity activity,
                                   final ProfileService profileService, final boolean logout,
                                   final boolean kill, String message, int title) {
        final AlertDialog alertDialog = buildDialog(progressDialog, activity, message, title);
        if (NullChecker.isNull(alertDialog)) {
            return;
        }

        // Setting Ok Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (NullChecker.isNotNull(alertDialog)) {
                            alertDialog.dismiss();
                        }
                        if (kill) {
                            activity.finish();                        //kill the activity
                        }
                        if (logout) {
                            // Without a ProfileService the logout is only logged; the dialog still
                            // closes and kill still applies.
                            if (NullChecker.isNull(profileService)) {
                                LogUtil.e(LOG_TAG, "Logout expected but no ProfileService available. Will not log out");
                            } else {
                                // The session is ended before LoginActivity starts, so the login
                                // screen opens with no session. Finishing the current activity
                                // keeps it off the back stack, even on the CLEAR_TOP path.
                                profileService.logout();
                                activity.finish();
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so older versions
                                // fall back to CLEAR_TOP.
                                intent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK :
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                            }
                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /** Shows the page at link in a full-height dialog once it has loaded (or failed). */
    public static void showWebDialog(String link, final Activity activity) {
        // Works in two stages. A cancellable progress dialog shows while the page loads, and the
        // full-height dialog holding the WebView appears only when onPageFinished or
        // onReceivedError finds the progress dialog still up.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.simple_webview, null);
        final WebView webview = (WebView) dialogView.findViewById(R.id.html_view);
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading...");

        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel dismisses the progress dialog, so any callback that still arrives sees it
                // not showing, and the page dialog never opens.
                webview.stopLoading();
                dialog.dismiss();
            }
        });
        progressDialog.show();

        // Set up web view dialog
        Button close = (Button) dialogView.findViewById(R.id.webview_close);
        // JavaScript is enabled for every page shown through this dialog, including links followed
        // inside it.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setContentView(dialogView);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loading followed links in the same WebView keeps navigation inside the dialog;
                // returning true marks the URL as handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished fires again for redirects and for followed links; the isShowing
                // check lets only the first call swap the progress dialog for the page dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    dialog.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.d(LOG_TAG, "Error: " + description);
                // Once the page dialog is showing, a later error is only logged.
                if (!progressDialog.isShowing()) {
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                dialog.show();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        // Loading starts last, after the client and the listeners are in place, so no callback
        // arrives before its handler exists.
        webview.loadUrl(OkHttpStack.rewrite(link));
    }

    /**
     * Schedules BeaconService to run every interval ms, replacing any earlier schedule; an
     * interval of -1 cancels it.
     */
    public static void setBeaconAlarm(Context context, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BeaconService.class);
        // The same service intent with request code 0 yields a matching PendingIntent on each
        // call, so the cancel below removes the earlier schedule before a new one is set.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        // Only exactly -1 cancels; 0 and other negative values fall through to setRepeating.
        if (interval == -1) {
            LogUtil.d(LOG_TAG, "Beacon alarm cancelled");
            return;
        }
        // The elapsed-time clock keeps counting in deep sleep, and WAKEUP wakes the device. The
        // first run is one interval from now, so 180000 ms fires about three minutes after the
        // call and then every three minutes.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
        LogUtil.d(LOG_TAG, "Beacon alarm set every " + interval + " ms");
    }

    /** SHA-1 of the UTF-8 bytes of text, as lower-case hex. */
    public static String shaHex(String text) {
        try {
            // A null text throws here. The UTF-8 bytes are hashed, so the same text gives the same
            // digest on every device.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each of the 20 digest bytes becomes two digits, so the result is always 40
                // characters. %02x keeps leading zeros (10 gives 0a), and a negative byte prints
                // as its unsigned value (-1 gives ff).
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so this turns a checked
            // exception that should not occur into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(String email) {
        // Delegates to NullChecker, so null or empty text returns false before the pattern is
        // tried.
        return NullChecker.isValidEmail(email);
    }

    public static boolean isDebuggable(Context context) {
        // Reads the flag from the installed application's info, so it reflects the build that is
        // actually running.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean deviceIsOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and counts as offline; a network that exists but is still
        // connecting also returns false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return NullChecker.isNotNull(networkInfo) && networkInfo.isConnected();
    }

    /** Deletes directory with everything in it; true when it is gone. */
    public static boolean deleteDirectory(File directory) {
        // listFiles returns null when directory is not a directory or cannot be read; then only
        // the final delete is tried.
        File[] files = directory.listFiles();
        if (NullChecker.isNotNull(files)) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // The results of the inner deletes are ignored. The final delete fails while
                    // anything is left inside, so its result covers them all.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return directory.delete();
    }

    /** Hands link to the system's download manager, saved under Downloads by its file name. */
    public static void downloadLink(Context context, String link) {
        // The rewritten link is the download source, and its last path segment serves as both the
        // notification title and the saved file name.
        Uri uri = Uri.parse(OkHttpStack.rewrite(link));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue only queues the request, so the toast appears before any data has arrived.
        downloadManager.enqueue(request);
        Toast.makeText(context, "Downloading " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();
    }

    /** Today as yyyy-MM-dd. */
    public static String getDate() {
        // Uses the default time zone and locale, so the result is the local calendar day.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Returns whole days from startDate to endDate, truncated toward zero, with 86,400,000 ms per
     * day. Example: an expiry parsed as midnight yesterday and a current time of 09:00 today gives
     * 1.375 days, returned as 1. An expiry of today gives 0, and a future expiry gives 0 or a
     * negative value.
     */
    public static long getDateDifference(Date startDate, Date endDate){

        // A negative difference means endDate is before startDate, and long division truncates it
        // toward zero, so -36 hours gives -1.
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;

        LogUtil.d(LOG_TAG, "Difference is" +elapsedDays);

        return elapsedDays;
    }

    /** A time in ms since the epoch as yyyy-MM-dd HH:mm:ss, local time. */
    public static String getDatefromStamp(long timestamp) {
        // Uses the default time zone: timestamp 0 prints as 1970-01-01 00:00:00 only on a device
        // set to UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    /** A yyyy-MM-dd date as ms since the epoch (local midnight); 0 when it does not parse. */
    public static long getTimestamp(String date) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range parts roll over: 2020-02-30
            // becomes 2020-03-01. A null date throws rather than returning 0.
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (ParseException e) {
            LogUtil.e(LOG_TAG, "Not a yyyy-MM-dd date: " + date, e);
            return 0;
        }
    }
}
