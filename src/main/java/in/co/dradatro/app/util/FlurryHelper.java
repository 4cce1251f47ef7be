/*
 * Static wrappers around FlurryAgent analytics. onInit builds the agent with logging turned off
 * and the key held in this class, and the session methods pass a Context straight through. The
 * event methods log plain, parameterised or timed events. The single-parameter overloads wrap
 * their pair into a one-entry map and delegate to the map overload, so both forms reach the same
 * FlurryAgent call.
 */
package in.co.dradatro.app.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static final String PARAM_SOURCE = "source";

    public static void onStartSession(Context context) { FlurryAgent.onStartSession(context); }

    public static void onInit(Context context) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(context, FLURRY_API_KEY);
    }

    public static void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void trackEvent(String eventId) {
        FlurryAgent.logEvent(eventId);
    }

    /**
     * Builds a map sized for one entry so a single parameter takes the same path as a full map.
     * HashMap accepts a null paramId or paramValue.
     */
    public static void trackEvent(String eventId, String paramId, String paramValue) {
        Map<String, String> extras = new HashMap<>(1);
        extras.put(paramId, paramValue);
        trackEvent(eventId, extras);
    }

    public static void trackEvent(String eventId, Map<String, String> extras) {
        FlurryAgent.logEvent(eventId, extras);
    }

    public static void startTimedEvent(String eventId) {
        // Passing true marks the event as timed, so its duration runs until endTimedEvent is
        // called with the same eventId.
        FlurryAgent.logEvent(eventId, true);
    }

    public static void startTimedEvent(String eventId, Map<String, String> extras) {
        FlurryAgent.logEvent(eventId, extras, true);
    }

    public static void endTimedEvent(String eventId) {
        FlurryAgent.endTimedEvent(eventId);
    }

    /**
     * Mirrors the untimed single-parameter overload, delegating to the timed map version.
     */
    public static void startTimedEvent(String eventId, String paramId, String paramValue) {
        Map<String, String> extras = new HashMap<>(1);
        extras.put(paramId, paramValue);
        startTimedEvent(eventId, extras);
    }
}
