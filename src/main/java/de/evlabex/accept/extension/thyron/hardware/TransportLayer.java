package de.evlabex.accept.extension.thyron.hardware;

import android.content.Context;

import de.evlabex.accept.sdk.cnp.CNPDevice;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Byte link to the terminal (Bluetooth or USB). Read bytes go to the data reader, state changes to
 * the registered listeners.
 */
public abstract class TransportLayer {

    protected Context mContext;

    protected DataReader dataReader;

    protected Set<TransportStateListener> stateListeners = new CopyOnWriteArraySet<>();

    protected DeviceHwState state = DeviceHwState.DISABLED;

    public abstract void setDataReader(DataReader observer);

    public abstract void registerListener(TransportStateListener listener);

    public abstract void unregisterListener(TransportStateListener listener);

    public abstract void finish();

    public abstract void disconnect(int actionCode);

    public abstract CNPDevice getCurrentDevice();

    public abstract void connect(CNPDevice device, boolean isReconnection);

    public abstract boolean writeBytes(byte[] data);

    public abstract DeviceHwState getState();
}
