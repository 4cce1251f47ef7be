package in.co.dradatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import in.co.dradatro.app.core.DradaTroApp;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * The app as a user starts it, for the tests: the stub server, the launcher, log-in, and waiting
 * for the app's calls to the server.
 */
public final class Start {

    private static StubServer server;

    private Start() {
    }

    /** The one stub server of this test run; the app is pointed at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("dradatro.server", server.url());
        return server;
    }

    /** The manifest's launcher activity, created, started and resumed; the user allows what it asks. */
    public static Activity launch() {
        server();
        // a new application: no receivers of an earlier test's screens
        try {
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            if (shadowOf(activity).getLastRequestedPermission() != null) {
                shadowOf(RuntimeEnvironment.getApplication())
                        .grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the launcher's own views and returns the screen the app opens next. */
    public static Activity login(String user, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.text_username)).setText(user);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        idle();
        return next(login);
    }

    /** Creates and resumes the next activity started since the last call; null if none was. */
    public static Activity next(Activity from) {
        Intent intent;
        do {
            // permission requests stand in the same list; the launcher's were answered already
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until every request the app queued has been answered and delivered. */
    public static void idle() {
        waitFor(() -> pendingRequests() == 0);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting for the app");
    }

    private static int pendingRequests() {
        try {
            Field f = DradaTroApp.volleyQueue.getClass().getDeclaredField("mCurrentRequests");
            f.setAccessible(true);
            Set<?> current = (Set<?>) f.get(DradaTroApp.volleyQueue);
            synchronized (current) {
                return current.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
