/*
 * Builds two things from the backend's terminal configuration. For the level 2 settings,
 * buildLevel2InitializationPacket fills a Level2Data, taking each value from the configuration
 * unless it is empty and otherwise from the SDK's EMVConfig. For a transaction,
 * buildApplicationDataResponse looks up the AID's settings by longest matching prefix and fills an
 * EPOS_GetTransactionAppData_42 packet with amounts, identifiers and risk parameters. The private
 * helpers treat null and empty strings as absent. They log a value that is not a number and fall
 * back or give null instead of throwing. The class keeps no state between calls apart from the
 * context it is built with.
 */
package de.evlabex.accept.extension.thyron;

import android.content.Context;
import android.text.TextUtils;

import de.evlabex.accept.extension.thyron.BasePacket.ResponseCode;
import de.evlabex.accept.extension.thyron.model.Level2Data;
import de.evlabex.accept.extension.thyron.packet.EPOS_GetTransactionAppData_42;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.backend.AcceptTerminalAidConfiguration;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.model.EMVConfig;
import de.evlabex.accept.sdk.util.CountryCode;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the terminal's level 2 settings (EPOS_Initialization_12) and the application data for the
 * AID the terminal selected (EPOS_GetTransactionAppData_42) from the backend's terminal
 * configuration, falling back to the SDK's EMV configuration where the backend gives no value.
 */
public class ThyronApplicationDataBuilder {

    /**
     * Log tag for the "Not a number" messages written by parseLong and parseDecimal.
     */
    private static final String TAG = ThyronApplicationDataBuilder.class.getSimpleName();

    /**
     * Seconds the terminal waits for card entry, PIN entry and amount confirmation.
     */
    private static final long CARD_ENTRY_TIMEOUT = 60;
    private static final long PIN_ENTRY_TIMEOUT = 30;
    private static final long CONFIRMATION_TIMEOUT = 30;

    /**
     * Bit of the first byte of the additional terminal capabilities: cashback.
     */
    private static final int ADDITIONAL_CAPABILITY_CASHBACK = 0x10;

    private final Context context;

    public ThyronApplicationDataBuilder(Context context) {
        this.context = context;
    }

    /**
     * The serial is sent as its decimal string. The other fields come from the configuration, with
     * EMVConfig as the fallback. Cashback only changes the additional capabilities; the three
     * timeouts are the fixed constants above.
     */
    public Level2Data buildLevel2InitializationPacket(AcceptTerminalConfiguration configuration, long serialNo, AcceptSDK.CashBack cashBack) {
        EMVConfig emvConfig = AcceptSDK.getEMVConfig();
        Level2Data data = new Level2Data();

        data.setTerminalSerial(String.valueOf(serialNo));
        // parseLong returns the EMV terminal type when the configured value is empty or not a
        // number.
        data.setTerminalType(parseLong(configuration.emvTerminalType, emvConfig.getTerminalType()));

        // The configured country may be numeric or a letter code; an empty or unknown value falls
        // back to the EMV country code.
        long countryCode = countryCode(configuration.terminalCountryCode, emvConfig.getTerminalCountryCode());
        // With useGermanCountryCodeBeforeUnification set, the DE numeric code is replaced by the
        // DE_WEST one; every other country is left unchanged.
        if (configuration.useGermanCountryCodeBeforeUnification && countryCode == CountryCode.DE.getNumeric()) {
            countryCode = CountryCode.DE_WEST.getNumeric();
        }
        data.setTerminalCountryCode(countryCode);

        data.setTerminalCapabilities(valueOr(configuration.terminalCapabilities, emvConfig.getTerminalCapabilities()));
        String additional = valueOr(configuration.terminalAdditionalCapabilities, emvConfig.getTerminalAdditionalCapabilities());
        // Only when cashback is on and the hex string has at least one byte. For example,
        // "6000F0A001" has first byte 0x60, and 0x60 | 0x10 = 0x70, so the result is "7000F0A001".
        // A first byte that is not hex makes Integer.parseInt throw NumberFormatException.
        if (cashBack != null && cashBack != AcceptSDK.CashBack.off && additional != null && additional.length() >= 2) {
            int first = Integer.parseInt(additional.substring(0, 2), 16) | ADDITIONAL_CAPABILITY_CASHBACK;
            additional = String.format("%02X", first) + additional.substring(2);
        }
        data.setAdditionalCapabilities(additional);

        // The configured code is trimmed; the SDK currency is used only when the configuration
        // holds none.
        String currency = TextUtils.isEmpty(configuration.currencyCode) ? AcceptSDK.getCurrency() : configuration.currencyCode.trim();
        // Numeric branch, for example "978": the code 978 is sent as is. The exponent is taken
        // from the Java Currency with that numeric code, or stays the EMV exponent when Java knows
        // none. The loop does not break, so the last match wins.
        if (TextUtils.isDigitsOnly(currency)) {
            // already the numeric ISO 4217 code
            int numeric = Integer.parseInt(currency);
            data.setCurrencyCode((long) numeric);
            long exponent = emvConfig.getTerminalCurrencyExponent();
            for (Currency known : Currency.getAvailableCurrencies()) {
                if (known.getNumericCode() == numeric) {
                    exponent = known.getDefaultFractionDigits();
                }
            }
            data.setCurrencyExponent(exponent);
        } else {
            data.setCurrencyCode((long) EMVConfig.getNumericCurrencyCode(currency));
            data.setCurrencyExponent(EMVConfig.getCurrencyExponent(currency));
        }

        data.setMerchantCategoryCode(parseLong(configuration.merchantCategoryCode, emvConfig.getMerchantCategoryCode()));
        String name = valueOr(configuration.merchantName, emvConfig.getMerchantNameAndLocation());
        // Names over 32 characters are cut to their first 32; a 40-character name keeps characters
        // 0 to 31.
        if (name != null && name.length() > 32) {
            name = name.substring(0, 32);
        }
        data.setMerchantNameLocation(name);
        data.setTransCategoryCode(valueOr(configuration.transactionCategoryCode, emvConfig.getTransactionCategoryCode()));
        data.setTimeout1(CARD_ENTRY_TIMEOUT);
        data.setTimeout2(PIN_ENTRY_TIMEOUT);
        data.setTimeout3(CONFIRMATION_TIMEOUT);
        data.setOperatorPIN(emvConfig.getOperatorPIN());
        data.setMerchantLanguageCode(emvConfig.getMerchantLanguage());
        return data;
    }

    /**
     * @param amount         amount in minor units
     * @param cashBackAmount cashback in minor units
     * @throws IllegalArgumentException when the configuration holds nothing for the AID
     */
    public EPOS_GetTransactionAppData_42 buildApplicationDataResponse(AcceptTerminalConfiguration configuration, String aid,
                                                                      boolean promptForGratuity, BigDecimal amount,
                                                                      BigDecimal cashBackAmount, AcceptSDK.CashBack cashBack)
            throws IllegalArgumentException {
        // The AID lookup comes first, so nothing is built for an AID the configuration doesn't
        // cover. amount must not be null, because amount.longValue() is called on it.
        AcceptTerminalAidConfiguration aidConfiguration = findAidConfiguration(configuration, aid);
        if (aidConfiguration == null) {
            throw new IllegalArgumentException("No configuration for application " + aid);
        }

        EPOS_GetTransactionAppData_42 packet = new EPOS_GetTransactionAppData_42(ResponseCode.SUCCESS);
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_DATE, new Date());
        // Without cashback the AID's configured transaction type is used, or 0 when it is missing
        // or invalid. With cashback the cashback mode's own value is used.
        long transactionType = (cashBack == null || cashBack == AcceptSDK.CashBack.off)
                ? parseLong(aidConfiguration.emvTransactionType, 0) : cashBack.getValue();
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TRANSACTION_TYPE, transactionType);
        long other = cashBackAmount == null ? 0 : cashBackAmount.longValue();
        // longValue drops any fraction. With amount 1000 and cashback 200, the amount is 1200 when
        // cashback is on and 1000 when it is off.
        long authorised = amount.longValue() + (cashBack == null || cashBack == AcceptSDK.CashBack.off ? 0 : other);
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_AMOUNT, authorised);
        // The other amount is sent even when cashback is off, so a caller passing a cashback
        // amount with cashback off still sends it here.
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_OTHER_AMOUNT, other);
        // parseDecimal gives null for an empty or invalid value, and that null is what the packet
        // receives.
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_ACQUIRER_ID, parseDecimal(aidConfiguration.acquirerIdentifier));
        // TID and MID are chosen per AID by longest prefix, else from the default key.
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TERMINAL_ID,
                findValueForAid(configuration.applicationTid, aid, AcceptTerminalConfiguration.DEFAULT_TID_KEY));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_MERCHANT_ID,
                findValueForAid(configuration.applicationMid, aid, AcceptTerminalConfiguration.DEFAULT_MID_KEY));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_APP_VERSION_NO, aidConfiguration.emvApplicationVersionNumber);
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TAC_DEFAULT, aidConfiguration.emvTacDefault);
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TAC_DENIAL, aidConfiguration.emvTacDenial);
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TAC_ONLINE, aidConfiguration.emvTacOnline);
        // -1 stands in for these three values when they are missing or not a number.
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_FORCE_ONLINE, parseLong(aidConfiguration.emvForceOnline, -1));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TARGET_PERCENTAGE, parseLong(aidConfiguration.emvTargetPercentage, -1));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_MAX_TARGET_PERCENTAGE, parseLong(aidConfiguration.emvMaxTargetPercentage, -1));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_THRESHOLD_VALUE, parseDecimal(aidConfiguration.emvThresholdValue));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_FLOOR_LIMIT, parseDecimal(aidConfiguration.emvFloorLimit));
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_TDOL, aidConfiguration.emvTdol);
        packet.setValue(EPOS_GetTransactionAppData_42.TAG_GETAPP_DDOL, aidConfiguration.emvDdol);
        if (promptForGratuity) {
            packet.addAdditionalConstraintCheck(EPOS_GetTransactionAppData_42.AdditionalConstraintChecksICC.PromptForGratuity);
        }
        return packet;
    }

    /**
     * The value stored for the AID, else the one under defaultKey; null when the map is null or
     * holds neither.
     */
    public String findValueForAid(HashMap<String, String> values, String aid, String defaultKey) {
        // A null map gives null.
        if (values == null) {
            return null;
        }
        // The match is a case-insensitive prefix match and the longest key wins. With keys
        // "A000000003" and "A0000000031010", the AID "a0000000031010" picks the second. A matching
        // key whose value is null still returns null and does not fall through to the default.
        if (aid != null) {
            String found = null;
            int foundLength = -1;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getKey() != null && aid.toUpperCase().startsWith(entry.getKey().toUpperCase())
                        && entry.getKey().length() > foundLength) {
                    found = entry.getValue();
                    foundLength = entry.getKey().length();
                }
            }
            if (foundLength >= 0) {
                return found;
            }
        }
        // Reached when aid is null or no key is a prefix of it.
        return values.get(defaultKey);
    }

    /**
     * The configuration whose AID is the selected AID or a prefix of it (the terminal may report
     * the AID with its extension).
     */
    private AcceptTerminalAidConfiguration findAidConfiguration(AcceptTerminalConfiguration configuration, String aid) {
        // A null configuration, a null map or an empty AID gives null, which
        // buildApplicationDataResponse turns into IllegalArgumentException.
        if (configuration == null || configuration.aidConfigurations == null || TextUtils.isEmpty(aid)) {
            return null;
        }
        AcceptTerminalAidConfiguration found = null;
        int foundLength = -1;
        for (Map.Entry<String, AcceptTerminalAidConfiguration> entry : configuration.aidConfigurations.entrySet()) {
            String key = entry.getKey();
            // The same longest, case-insensitive prefix rule as findValueForAid.
            if (key != null && aid.toUpperCase().startsWith(key.toUpperCase()) && key.length() > foundLength) {
                found = entry.getValue();
                foundLength = key.length();
            }
        }
        return found;
    }

    /**
     * null and "" both count as missing.
     */
    private static String valueOr(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Trims before parsing, so " 22 " gives 22; an invalid value is logged and replaced by the
     * fallback.
     */
    private static long parseLong(String value, long fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            L.e(TAG, "Not a number: " + value);
            return fallback;
        }
    }

    /**
     * Like parseLong, but gives null on empty or invalid input instead of a fallback.
     */
    private static BigDecimal parseDecimal(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            L.e(TAG, "Not a number: " + value);
            return null;
        }
    }

    /**
     * A code that is all digits after trimming is parsed directly. Otherwise the untrimmed value
     * is looked up as a letter code, and an unknown code gives the fallback.
     */
    private static long countryCode(String value, long fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        if (TextUtils.isDigitsOnly(value.trim())) {
            return Long.parseLong(value.trim());
        }
        CountryCode code = CountryCode.getByCode(value);
        return code == null ? fallback : code.getNumeric();
    }
}
