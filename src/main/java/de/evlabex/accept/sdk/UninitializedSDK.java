package de.evlabex.accept.sdk;

/**
 * Thrown when the SDK is used without the context that init gives it; resId names the string
 * resource that explains it (the SDK has no context to read it with).
 */
public class UninitializedSDK extends IllegalStateException {

    public UninitializedSDK(int resId) {
        super("Accept SDK is not initialized (resource " + resId + ")");
    }
}
