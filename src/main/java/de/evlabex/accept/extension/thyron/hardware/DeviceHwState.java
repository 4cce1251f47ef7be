package de.evlabex.accept.extension.thyron.hardware;

/**
 * <p>Enumeration class for the Hardware Device State.</p>
 * <p>In addition it has an <code>actionCode</code> property that is set to <code>-1</code> by default.</p>
 * <p>Available states are:</p>
 * <ul>
 * <li>DISABLED</li>
 * <li>ENABLING</li>
 * <li>DISABLING</li>
 * <li>IDLE</li>
 * <li>CONNECTING</li>
 * <li>CONNECTED</li>
 * </ul>
 */

public enum DeviceHwState {
    DISABLED(1),
    ENABLING(2),
    DISABLING(3),
    IDLE(4),
    CONNECTING(5),
    CONNECTED(6);

    /** actionCode set */
    private int actionCode;
    /** int value set */
    private int mValue;

    /**
     * Creates the state with its int value.
     */
    DeviceHwState(int value) {
        // -1 marks that no action code has been set yet.
        actionCode = -1;
        mValue = value;
    }

    /**
     * Returns the int value for the Enum state.
     * @return int value for the Enum state.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Sets the value for the actionCode property.
     * @param code The value for the actionCode property
     */
    public void setActionCode(int code) {
        // The code stays on the constant until the next call sets it again, whichever caller makes
        // it.
        actionCode = code;
    }

    /**
     * Returns the int value for the actionCode property.
     * @return Returns the int value for the actionCode property.
     */
    public int getActionCode() {
        return actionCode;
    }

    /**
     * Returns the DeviceHwState for the int value passed in the constructor
     * @param value int representation for the enum state
     * @return DeviceHwState for the int value passed, or null if none matches
     */
    public static DeviceHwState valueOf(int value) {
        for (DeviceHwState state : DeviceHwState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // Any value outside 1 to 6, such as 0 or 7, gives null rather than an exception.
        return null;
    }

    /**
     * Utility method to set the actionCode on a state.
     * @param state DeviceHwState to set the actionCode
     * @param code value to set as actionCode
     * @return the DeviceHwState with the actionCode set.
     */
    public static DeviceHwState stateFor(DeviceHwState state, int code) {
        // Enum constants are single shared instances, so this changes the code seen by every
        // holder of this state; the state returned is the same object passed in.
        state.setActionCode(code);
        return state;
    }
}
