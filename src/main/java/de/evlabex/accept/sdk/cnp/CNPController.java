package de.evlabex.accept.sdk.cnp;

import android.content.Context;
import android.os.Handler;

import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.cnp.observer.AdapterEvent;
import de.evlabex.accept.sdk.cnp.observer.CNPListener;
import de.evlabex.accept.sdk.cnp.observer.ProcessResult;
import de.evlabex.accept.sdk.cnp.observer.ProcessState;
import de.evlabex.accept.sdk.cnp.observer.TerminalEvent;

import java.io.File;
import java.util.List;

/**
 * Controller class
 * This class is the base class for all CNP controllers
 */
public abstract class CNPController<T extends CNPDevice<?>> {

    /**
     * Enum constants are singletons, so these payload fields are shared by every controller in the
     * process. Each dispatch overwrites the payload of its own constant. A constant that is no
     * longer current keeps its old payload.
     */
    public enum LastProcessState {
        ADAPTER_EVENT, CONNECTION_START, CONNECTION_ESTABLISHED,
        TERMINAL_EVENT, PROCESS_STARTED, PROCESS_UPDATE, PROCESS_FINISHED;

        protected boolean restartRequired = false;
        public AdapterEvent adapterEvent = null;
        protected ProcessState processState = null;
        protected ProcessResult processResult = null;
        protected TerminalEvent terminalEvent = null;
    }
    private CNPListener listener = null;
    /**
     * Guards listener and lastState. The posted runnables take it too, so swapping the listener
     * and delivering a callback never overlap.
     */
    private Object listenerLock = new Object();
    private final File filesDir;
    /**
     * The last dispatched state, kept so that a listener set later is sent it again. It is null
     * until the first dispatch or listener.
     */
    private LastProcessState lastState;
    /** Current card entry type, ICC by default */
    protected CardEntryType entryType = CardEntryType.ICC;
    /** Allow prompting for gratuity */
    protected boolean allowGratuity = false;
    /** Observer handler */
    protected ObserverHandler handler = new ObserverHandler();

    public CNPController(Context context) {
        lastState = null;
        // The files directory is read once here and returned as is by getFilesDir().
        filesDir = context.getFilesDir();
    }

    public abstract String getDeviceType();

    /**
     * Sets current preauthorization result
     * @param result to set
     */
    public abstract void setPreauthorizationResult(PreAuthorisationResult result);

    /**
     * Restart the device
     */
    public abstract void restartDevice();

    /**
     * Cancel current transaction
     */
    public abstract void cancel();

    /**
     * Adapter enabled
     */
    @Deprecated
    public abstract void enableAdapter();

    /**
     * Connects and configures new bonded device
     * @param selectedDevice device to connect to
     * @param listener call-back
     */
    @Deprecated
    public abstract void connectAndConfigure(CNPDevice selectedDevice, ConfigureListener listener);

    /**
     * Fetches the bound devices
     * @return collection of devices
     */
    public abstract List<T> getBoundDevices();

    /**
     * Gets the last known connected device
     * @return last connected device
     */
    public abstract T getLastConnectedDevice();

    /**
     * Does the graceful disconnect
     */
    public abstract void disconnect();

    /**
     * Starts transaction using the last connected reader
     * @param type of card entry
     * @param cardReversible is card reversible
     * @param configuration terminal configuration
     * @throws IllegalArgumentException on invalid arguments
     */
    protected abstract void startTransaction(CardEntryType type, boolean cardReversible,
                                             AcceptTerminalConfiguration configuration) throws IllegalArgumentException;

    /**
     * Destroys the controller
     * @param force also finish the underlying transport
     */
    public abstract void destroy(boolean force);

    /**
     * Sets the CNP Listener
     * @param listener to set
     */
    public final void setCNPListener(CNPListener listener, boolean isUsb) {
        synchronized (listenerLock) {
            this.listener = listener;

            // handle last event if exists
            if (lastState!= null) {
                L.v("CNP", "LS: " + lastState.name() + "  / " + lastState.processResult);
                // For USB a known state is always replaced by CONNECTION_ESTABLISHED without a
                // restart flag, and nothing is sent to the new listener.
                if (isUsb) {
                    lastState = LastProcessState.CONNECTION_ESTABLISHED;
                    lastState.restartRequired = false;
                    return;
                } else if (lastState != LastProcessState.CONNECTION_ESTABLISHED) {
                    return;
                }
            }
            // Only true when no state was known on entry, because every other non-null path has
            // either returned or kept CONNECTION_ESTABLISHED.
            if (lastState == null) {
                lastState = getDefaultLastProcessState();
                L.e("CNP", "LS: " + lastState.name() + "  / " + lastState.processResult);
                lastState.restartRequired = false;
            }

            // dispatch last state
            if (listener != null && lastState != null) {
                // Each dispatch call sets lastState to the same constant again and posts the
                // callback. It runs under listenerLock, which the dispatch methods take again;
                // Java locks are reentrant.
                switch (lastState) {
                    case ADAPTER_EVENT:
                        dispatchOnAdapterEvent(lastState.adapterEvent);
                        break;

                    case CONNECTION_START:
                        dispatchOnConnectionStarted();
                        break;

                    case CONNECTION_ESTABLISHED:
                        dispatchOnConnectionEstablished(lastState.restartRequired);
                        break;

                    case PROCESS_FINISHED:
                        // The exception of the original finish is not stored, so a replay always
                        // delivers null.
                        dispatchOnProcessFinished(lastState.processResult, null);
                        break;

                    case PROCESS_STARTED:
                        dispatchOnProcessStarted();
                        break;

                    case PROCESS_UPDATE:
                        dispatchOnProcessUpdate(lastState.processState);
                        break;

                    case TERMINAL_EVENT:
                        dispatchOnTerminalEvent(lastState.terminalEvent);
                        break;

                }
            }
        }
    }

    /**
     * Gets default last process state
     * @return default state
     */
    protected abstract LastProcessState getDefaultLastProcessState();

    /**
     * Resets the action code of the last adapter event and
     * dispatches the last state again unless silent
     * @param silent should the event be dispatched or not
     */
    public final void resetActionCode(boolean silent) {
        synchronized (listenerLock) {
            // lastState must be non-null here: switching on null throws NullPointerException. It
            // is set once setCNPListener or any dispatch has run.
            switch (lastState) {
                case ADAPTER_EVENT:
                    // Only the adapter event carries an action code. For the other states this
                    // method just repeats the last callback.
                    lastState.adapterEvent.setActionCode(AdapterEvent.ACTION_IDLE);
                    if (!silent)
                        dispatchOnAdapterEvent(lastState.adapterEvent);
                    break;

                case CONNECTION_START:
                    if (!silent)
                        dispatchOnConnectionStarted();
                    break;

                case CONNECTION_ESTABLISHED:
                    if (!silent)
                        dispatchOnConnectionEstablished(lastState.restartRequired);
                    break;

                case PROCESS_FINISHED:
                    if (!silent)
                        dispatchOnProcessFinished(lastState.processResult, null);
                    break;

                case PROCESS_STARTED:
                    if (!silent)
                        dispatchOnProcessStarted();
                    break;

                case PROCESS_UPDATE:
                    if (!silent)
                        dispatchOnProcessUpdate(lastState.processState);
                    break;

                case TERMINAL_EVENT:
                    if (!silent)
                        dispatchOnTerminalEvent(lastState.terminalEvent);
                    break;

            }
        }
    }

    /**
     *  Connects to the device
     * @param device to connect to
     * @param autoStart if we should start after connecting
     * @param forceUpdate if it's a forced update or not
     */
    protected abstract void connect(T device, boolean autoStart, boolean forceUpdate);

    /**
     * Fires adapter events
     * @param event to dispatch
     */
    protected void dispatchOnAdapterEvent(final AdapterEvent event) {
        synchronized (listenerLock) {
            lastState = LastProcessState.ADAPTER_EVENT;
            lastState.adapterEvent = event;
            // The callback runs later on the handler's thread, after this lock is released. The
            // listener is read at that point, so a listener replaced in between gets the event
            // instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onAdapterEvent(event);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires terminal events
     * @param event to dispatch
     */
    protected void dispatchOnTerminalEvent(final TerminalEvent event) {
        synchronized (listenerLock) {
            lastState = LastProcessState.TERMINAL_EVENT;
            lastState.terminalEvent = event;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onTerminalEvent(event);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires connection started callback
     */
    protected void dispatchOnConnectionStarted() {
        synchronized (listenerLock) {
            lastState = LastProcessState.CONNECTION_START;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onConnectionStarted();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires process started callback
     */
    protected void dispatchOnProcessStarted() {
        synchronized (listenerLock) {
            lastState = LastProcessState.PROCESS_STARTED;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onProcessStarted();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires process updates
     * @param state updated state
     */
    protected void dispatchOnProcessUpdate(final ProcessState state) {
        synchronized (listenerLock) {
            lastState = LastProcessState.PROCESS_UPDATE;
            lastState.processState = state;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onProcessUpdate(state);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires process finished callback with result of the process
     * @param success process result
     * @param errorException optional error exception that can be null
     */
    protected void dispatchOnProcessFinished(final ProcessResult success,
                                             final Exception errorException) {
        synchronized (listenerLock) {
            lastState = LastProcessState.PROCESS_FINISHED;
            // Only the result is kept for replay; the exception is passed to this one callback.
            lastState.processResult = success;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onProcessFinished(success, errorException);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires connection established callback
     * @param restartRequired indicator that you should restart the device
     */
    protected void dispatchOnConnectionEstablished(final boolean restartRequired) {
        synchronized (listenerLock) {
            lastState = LastProcessState.CONNECTION_ESTABLISHED;
            // Stored on the shared constant, so a later replay from setCNPListener or
            // resetActionCode uses this flag.
            lastState.restartRequired = restartRequired;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (listener != null) {
                            listener.onConnectionEstablished(restartRequired);
                        }
                    }
                }
            });
        }
    }

    protected File getFilesDir() {
        return filesDir;
    }

    /**
     * Returns current card entry type
     * @return card entry type, ICC by default
     */
    protected CardEntryType getCardEntryType() {
        return entryType;
    }

    /**
     * Should we allow gratuity to be prompted during start transaction
     * @return true if the gratuity prompt should be allowed
     */
    protected boolean allowPromptingGratuity() {
        return allowGratuity;
    }

    /**
     * Sets entry type to controller
     * @param type of entry
     */
    protected void setEntryType(CardEntryType type) {
        entryType = type;
    }

    /**
     * A listener to get data about the reader configuration
     * @see CNPController#connectAndConfigure(CNPDevice, ConfigureListener)
     */
    @Deprecated
    public interface ConfigureListener {
        void onConfigurationStarted();
        void onConfigureSuccess(boolean restartRequired);
        void onConfigureError(String errorMessage);
    }

    /**
     * Handler for observers
     */
    public static class ObserverHandler extends Handler {
        /**
         * The no-argument Handler constructor binds to the Looper of the constructing thread. A
         * controller must therefore be created on a thread with a Looper, and that thread receives
         * all listener callbacks.
         */
        protected ObserverHandler() {}
    }

}
