/*
 * Makes an AppCompat activity act as a RoboGuice context. It keeps a map of scoped objects, gets
 * its injector and event manager in onCreate, and fires create, content-changed and destroy events
 * to observers. Member injection comes before super.onCreate and view injection after each content
 * change. The onStart and onStop overrides open and close an analytics session.
 */
package in.co.dradatro.app.ui.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Key;

import in.co.dradatro.app.util.FlurryHelper;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * An AppCompat activity that is a RoboGuice context: members and extras are injected before
 * super.onCreate, views once the content is set, and the injector is destroyed with the activity.
 */
public class RoboHoloActivity extends AppCompatActivity implements RoboContext {

    protected EventManager eventManager;
    /**
     * Handed to RoboGuice through getScopedObjectMap to hold objects bound to this activity's
     * context scope.
     */
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        // Runs before super.onCreate, so subclasses can use injected services and extras from the
        // first line of their own onCreate.
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        eventManager.fire(new OnCreateEvent(savedInstanceState));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        FlurryHelper.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView calls this, so @InjectView fields are filled only once a layout has been
        // set.
        RoboGuice.getInjector(this).injectViewMembers(this);
        eventManager.fire(new OnContentChangedEvent());
    }

    @Override
    protected void onDestroy() {
        // The nested finally blocks still destroy the injector and call super.onDestroy if an
        // OnDestroyEvent observer throws.
        try {
            eventManager.fire(new OnDestroyEvent());
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
