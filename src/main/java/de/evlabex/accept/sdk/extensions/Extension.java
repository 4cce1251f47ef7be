package de.evlabex.accept.sdk.extensions;

import android.content.Context;

import de.evlabex.accept.sdk.CustomRequest;
import de.evlabex.accept.sdk.cnp.CNPController;
import de.evlabex.accept.sdk.swiper.Swiper;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Base for reader extensions. Subclasses override the default methods, which return nothing.
 */
public abstract class Extension{
    public static final String WISEPAD_NAME = "WisepadExtension";
    public static final String UNIMAG_NAME = "UnimagExtension";
    public static final String SPIRE_NAME = "SpireExtension";
    public static final String BBPOS_CHIPPER_NAME = "BBPosExtension";

    /**
     * The context is not kept here, so subclasses must store it themselves if they need it.
     */
    public Extension(Context context){

    }

    /**
     * Gets the controller for given extension name
     * @param name extension name
     * @param context extension will use this context to initialize the controller
     * @param supportContactLess whether contactless payments should be supported
     * @param useUsb whether the reader should be connected over USB
     * @return initialized controller, or null if the extension provides none
     */
    public CNPController getControllerForName(String name, Context context, boolean supportContactLess, boolean useUsb){
        // By default there is no controller for any name, so callers get null unless a subclass
        // overrides this.
        return null;
    }

    /**
     * Returns an instance of a Swiper type for a given extension name
     * @param name extension name
     * @return swiper, or null if the extension provides none
     */
    public Swiper getSwiper(String name, Context context){
        return null;
    }

    /**
     * Before user login some extra steps can be required
     * @return list of login steps
     */
    public List<LoginStep> getLoginSteps() {
        // Returns a fresh empty list on every call, so callers may add to it without affecting
        // later calls.
        return new LinkedList<>();
    }

    public abstract <T> CustomRequest<T> getRequestByName(String name, Object[] params);

    public abstract Set<String> getSupportedCNPControllers();

    public abstract Set<String> getSupportedSwipers();

    public abstract String getName();

    public abstract void onExtensionEvent(ExtensionEvent event);

    public abstract void finish();
}
