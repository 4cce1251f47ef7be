package de.evlabex.accept.sdk.model;

/**
 * The numeric error code of a gateway (WD) error reply.
 */
public final class WCDCode {

    private final int value;

    private WCDCode(int value) {
        this.value = value;
    }

    public static WCDCode forValue(int value) {
        return new WCDCode(value);
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
