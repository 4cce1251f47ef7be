/*
 * Bean holding the level 2 settings, filled by ThyronApplicationDataBuilder and read back through
 * its getters. The boxed types let a value be null: the builder leaves a field null when neither
 * the configuration nor EMVConfig gives one.
 */
package de.evlabex.accept.extension.thyron.model;

/**
 * Level 2 (EMV kernel) settings sent to the terminal in EPOS_Initialization_12. Each value has the
 * type of the packet field it fills: Long for numeric fields, String for alphanumeric ones.
 */
public class Level2Data {

    /**
     * Decimal string of the terminal serial number.
     */
    private String terminalSerial;
    private Long terminalType;
    private Long terminalCountryCode;
    /**
     * Hex digits, taken from the configuration or from EMVConfig.
     */
    private String terminalCapabilities;
    /**
     * Hex digits; when cashback is on, the builder sets bit 0x10 of the first byte.
     */
    private String additionalCapabilities;
    private Long currencyCode;
    /**
     * Decimal places of the currency, taken from Java's Currency data or EMVConfig.
     */
    private Long currencyExponent;
    private Long merchantCategoryCode;
    /**
     * At most 32 characters when filled by the builder.
     */
    private String merchantNameLocation;
    private String transCategoryCode;
    /**
     * Timeouts in seconds: card entry (60), PIN entry (30) and confirmation (30), as set by the
     * builder.
     */
    private Long timeout1;
    private Long timeout2;
    private Long timeout3;
    /**
     * Taken unchanged from EMVConfig.
     */
    private Long operatorPIN;
    private String merchantLanguageCode;

    public String getTerminalSerial() {
        return terminalSerial;
    }

    public void setTerminalSerial(String terminalSerial) {
        this.terminalSerial = terminalSerial;
    }

    public Long getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(Long terminalType) {
        this.terminalType = terminalType;
    }

    public Long getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public void setTerminalCountryCode(Long terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    public String getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public void setTerminalCapabilities(String terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    public String getAdditionalCapabilities() {
        return additionalCapabilities;
    }

    public void setAdditionalCapabilities(String additionalCapabilities) {
        this.additionalCapabilities = additionalCapabilities;
    }

    public Long getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(Long currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Long getCurrencyExponent() {
        return currencyExponent;
    }

    public void setCurrencyExponent(Long currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public Long getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setMerchantCategoryCode(Long merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public String getMerchantNameLocation() {
        return merchantNameLocation;
    }

    public void setMerchantNameLocation(String merchantNameLocation) {
        this.merchantNameLocation = merchantNameLocation;
    }

    public String getTransCategoryCode() {
        return transCategoryCode;
    }

    public void setTransCategoryCode(String transCategoryCode) {
        this.transCategoryCode = transCategoryCode;
    }

    public Long getTimeout1() {
        return timeout1;
    }

    public void setTimeout1(Long timeout1) {
        this.timeout1 = timeout1;
    }

    public Long getTimeout2() {
        return timeout2;
    }

    public void setTimeout2(Long timeout2) {
        this.timeout2 = timeout2;
    }

    public Long getTimeout3() {
        return timeout3;
    }

    public void setTimeout3(Long timeout3) {
        this.timeout3 = timeout3;
    }

    public Long getOperatorPIN() {
        return operatorPIN;
    }

    public void setOperatorPIN(Long operatorPIN) {
        this.operatorPIN = operatorPIN;
    }

    public String getMerchantLanguageCode() {
        return merchantLanguageCode;
    }

    public void setMerchantLanguageCode(String merchantLanguageCode) {
        this.merchantLanguageCode = merchantLanguageCode;
    }
}
