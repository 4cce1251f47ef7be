package de.evlabex.accept.sdk;

/**
 * Thrown when the SDK is used without the context that init gives it. The message is the string
 * resource named by resId.
 */
public class UninitializedSDK extends IllegalStateException {

    private final int resId;

    public UninitializedSDK(int resId) {
        super("Accept SDK is not initialized (resource " + resId + ")");
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
