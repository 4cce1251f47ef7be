package de.evlabex.accept.extension.thyron.hardware;

/**
 * Callbacks of a connection thread: its connection state and the bytes it read.
 */
public interface ConnectThreadDelegate extends DataReader {

    void onConnectStateChanged(DeviceHwState state);
}
