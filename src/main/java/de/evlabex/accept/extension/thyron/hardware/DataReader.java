package de.evlabex.accept.extension.thyron.hardware;

/**
 * Receives the raw bytes a transport layer read from the terminal.
 */
public interface DataReader {

    void onDataRead(byte[] data);
}
