package de.evlabex.accept.sdk.cnp.observer;

/**
 * Configuration and firmware events of the terminal.
 */
public enum TerminalEvent {
    CONFIG_UPDATE_AVAILABLE,
    CONFIG_UPDATE_STARTED,
    CONFIG_UPDATE_FINISHED,
    FIRMWARE_UPDATE_AVAILABLE,
    FIRMWARE_UPDATE_STARTED,
    FIRMWARE_UPDATE_FINISHED
}
