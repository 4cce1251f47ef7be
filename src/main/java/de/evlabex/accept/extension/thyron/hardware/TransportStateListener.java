package de.evlabex.accept.extension.thyron.hardware;

/**
 * Hears the state changes of a transport layer.
 */
public interface TransportStateListener {

    void onStateChanged(DeviceHwState state);
}
