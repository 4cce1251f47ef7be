package de.evlabex.accept.sdk.cnp.observer;

/**
 * Adapter states reported to observers. Each constant also carries an action code, one of the
 * ACTION_ constants below, giving the reason for the state.
 */
public enum AdapterEvent {
    /**
     * Indicates that this CNP adapter is disabled.
     * This happens when card.io is closed,
     * external audio jack pins are changed or
     * bluetooth cannot connect to the required devices.
     */
    ADAPTER_DISABLED,
    /**
     * This adapter enabled. Right now communicating with the provided drivers.
     * This intermediate state can lead both into {@link #ADAPTER_IDLE} or {@link #ADAPTER_DISABLED} states
     */
    ADAPTER_ENABLING,
    /**
     * This adapter is enabled and polling for cards.
     * In this state currently they can be initialized if the adapter setup is proper.
     * ChipNPinAdapter is in IDLE state only if the last action was successful
     */
    ADAPTER_IDLE,
    /**
     * This adapter enabled. Right now disabling the external drivers.
     * This intermediate state can lead both into {@link #ADAPTER_IDLE} or {@link #ADAPTER_DISABLED} states
     */
    ADAPTER_DISABLING;

    /**
     * Adapter action when plugged or tapped event happened and is waiting for one or the other
     */
    public static final int ACTION_IDLE = 1;
    /**
     * Adapter action when unplugged of lost connection unexpectedly
     */
    public static final int ACTION_IDLE_CONNECTION_FAILED = 2;
    /**
     * Adapter action when unplugged of lost connection unexpectedly. <b>User should restart payment.</b>
     */
    public static final int ACTION_IDLE_CONNECTION_FAILED_CRITICAL = 6;
    /**
     * Adapter action when the connection was lost.
     */
    public static final int ACTION_IDLE_CONNECTION_LOST = 3;
    /**
     * Adapter action when finished transmitting all the required data.
     */
    public static final int ACTION_IDLE_CONNECTION_FINISHED = 4;
    /**
     * Adapter action when the configuration update failed.
     */
    public static final int ACTION_IDLE_CONF_UPDATE_FAILED = 5;

    /**
     * -1 means no action code has been set. The code lives on the single enum constant, so it
     * keeps the last value set for that constant until the next call.
     */
    private int actionCode = -1;

    public void setActionCode(int actionCode){
        this.actionCode = actionCode;
    }

    public int getActionCode(){
        return this.actionCode;
    }

    /**
     * Sets the code on the given constant and returns that same constant, not a new object.
     */
    public static AdapterEvent eventFor(AdapterEvent event, int actionCode){
       event.setActionCode(actionCode);
       return event;
    }

}
