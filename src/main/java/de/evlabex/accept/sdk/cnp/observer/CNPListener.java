package de.evlabex.accept.sdk.cnp.observer;

/**
 * Observer of a CNP controller: connection, adapter, terminal and process events.
 */
public interface CNPListener {

    void onConnectionStarted();

    void onConnectionEstablished(boolean restartRequired);

    void onAdapterEvent(AdapterEvent adapterEvent);

    void onTerminalEvent(TerminalEvent terminalEvent);

    void onProcessStarted();

    void onProcessUpdate(ProcessState processState);

    void onProcessFinished(ProcessResult processResult, Exception exception);
}
