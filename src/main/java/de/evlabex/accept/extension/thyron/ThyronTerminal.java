/*
 * Plain holder for the connected terminal's serial, firmware and EMV identity; fields start as 0
 * or null and the setters store values without checking them.
 */
package de.evlabex.accept.extension.thyron;

/**
 * The connected terminal as the controller knows it: serial and firmware from GetInformation,
 * type, country and capabilities from the SDK's EMV configuration.
 */
public class ThyronTerminal {

    /**
     * A long, like the serialNo that buildLevel2InitializationPacket takes and sends as a decimal
     * string.
     */
    private long serialNo;
    private String firmwareVersion;
    /**
     * Type and country are ints here, while Level2Data carries the same settings as Long.
     */
    private int terminalType;
    private int countryCode;
    private String capabilities;
    private String additionalCapabilities;

    public long getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(long serialNo) {
        this.serialNo = serialNo;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getAdditionalCapabilities() {
        return additionalCapabilities;
    }

    public void setAdditionalCapabilities(String additionalCapabilities) {
        this.additionalCapabilities = additionalCapabilities;
    }
}
