/*
 * Plugs a card-reader controller into the Accept SDK as an extension. It hands out a
 * ThyronController when asked for "SpireExtension", builds a configuration-download request when
 * asked by name, and adds a configuration step to the login flow. The connection type passed to
 * getControllerForName is kept in isUsb and reused by later config requests. A controller should
 * therefore be requested before the config request is built.
 */
package de.evlabex.accept.extension;

import android.content.Context;

import de.evlabex.accept.extension.requests.ThyronConfigRequest;
import de.evlabex.accept.extension.thyron.ThyronController;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.CustomRequest;
import de.evlabex.accept.sdk.cnp.CNPController;
import de.evlabex.accept.sdk.extensions.Extension;
import de.evlabex.accept.sdk.extensions.ExtensionEvent;
import de.evlabex.accept.sdk.extensions.LoginStep;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpireExtension extends Extension {

    Context context;
    /**
     * Starts false and is overwritten on each getControllerForName call. getRequestByName reads it
     * to choose between the USB and the Bluetooth terminal file.
     */
    boolean isUsb;

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    public SpireExtension(Context c) {
        super(c);
        context = c;
        isUsb = false;
    }

    @Override
    public CNPController getControllerForName(String name, Context c, boolean checkContactless, boolean isUsb) {
        this.isUsb = isUsb;
        // The name match ignores case, so "spireextension" also gives a controller. Any other name
        // gives null, but isUsb has already been stored above.
        return name.equalsIgnoreCase("SpireExtension") ? new ThyronController(c, isUsb, checkContactless) : null;
    }

    @Override
    public void finish() {

    }

    @Override
    public <T> CustomRequest<T> getRequestByName(String name, Object[] params) {
        CustomRequest request = null;
        if (name.equals("THYRONEXTENSION_CONFIG_UPDATE")) {
            // The request is built with config version 0. Any other request name gives null.
            request = new ThyronConfigRequest(0, isUsb, context);
        }
        return request;
    }

    @Override
    public void onExtensionEvent(ExtensionEvent event) {
        switch (event.getCode()) {
            case ExtensionEvent.SESSION_TERMINATED:
                // When the session ends, the current SDK controller, if there is one, is
                // disconnected and then destroyed. All other event codes do nothing.
                CNPController controller = AcceptSDK.getCNPController();
                if (controller != null) {
                    controller.disconnect();
                    controller.destroy(true);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public Set<String> getSupportedSwipers() {
        // Returns null rather than an empty set.
        return null;
    }

    @Override
    public Set<String> getSupportedCNPControllers() {
        Set<String> ctr = new HashSet<>();
        ctr.add("SpireExtension");
        return ctr;
    }

    @Override
    public List<LoginStep> getLoginSteps() {
        List<LoginStep> loginSteps = super.getLoginSteps();
        // The configuration step is placed after the steps the base class returns.
        loginSteps.add(new GetConfigLoginStep(context));
        return loginSteps;
    }
}
