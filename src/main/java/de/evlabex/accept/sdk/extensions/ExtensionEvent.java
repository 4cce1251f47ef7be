/*
 * An event object sent to extensions. It carries an int code, such as SESSION_INITIALIZED (0), and
 * a Bundle of extras.
 */
package de.evlabex.accept.sdk.extensions;

import android.os.Bundle;

public class ExtensionEvent {
    private int code = -1;
    private Bundle extras = new Bundle();

    public ExtensionEvent(int code){
        super();
        this.code = code;
    }

    public static ExtensionEvent withCode(int code){
        return new ExtensionEvent(code);
    }

    public static final int SESSION_INITIALIZED = 0;
    public static final int SESSION_TERMINATED = 1;
    public static final int PREAUTHORIZATION_COMPLETED = 2;

    public Bundle getExtras() {
        return extras;
    }

    public int getCode() {
        return code;
    }

    /**
     * A null argument is ignored, so the initial empty Bundle stays. Because of this, getExtras
     * never returns null.
     */
    public void setExtras(Bundle extras) {
        if (extras != null) {
            this.extras = extras;
        }
    }
}
