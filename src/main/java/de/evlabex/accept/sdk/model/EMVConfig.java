/*
 * Holds the terminal and merchant settings for EMV card processing and moves them between three
 * forms: nested user-data JSON, a flat serialized JSON string, and typed getters. fromUserData
 * runs fillWithUserData, which finds each key with checkField in the top-level object, then under
 * "merchant", then under "merchant"/"white_label_app", and converts some values on the way:
 * alphabetic country and currency codes become numeric codes, and locales become two-letter
 * languages. serialize writes the stored values flat under the same key names, and deserialize
 * reads that flat form back. A value of -1 or null in any field means it was never set.
 */
package de.evlabex.accept.sdk.model;

import android.text.TextUtils;

import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.util.CountryCode;
import de.evlabex.accept.sdk.util.CurrencyCode;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EMV Configuration parameters
 */
public class EMVConfig {
    /**
     * Names of the nested objects that checkField searches after the top level: first the
     * "merchant" object, then the "white_label_app" object inside it.
     */
    private static String PRIORITY1 = "merchant";
    private static String PRIORITY2 = "white_label_app";

    /**
     * Each key is looked up in the user data and also used as the key in the serialized string, so
     * renaming one changes both formats.
     */
    private static String POS_ENTRY_MODE_KEY = "cnp_pos_entry_mode";
    private static String TERMINAL_TYPE_KEY = "cnp_terminal_type";
    private static String TERMINAL_COUNTRY_CODE_KEY = "country_code";
    private static String TERMINAL_CAPABILITIES_KEY = "cnp_terminal_capabilities";
    private static String TERMINAL_ADDITIONAL_CAPABILITIES_KEY = "cnp_terminal_additional_capabilities";
    private static String TERMINAL_CURRENCY_CODE_KEY = "currency";
    private static String TERMINAL_CURRENCY_DEFAULT_CODE_KEY = "default_currency";
    /**
     * Used only by serialize and deserialize; fillWithUserData derives the exponent from the
     * currency code instead.
     */
    private static final String TERMINAL_CURRENCY_EXPONENT_KEY = "TerminalCurrencyExponent";
    private static String MERCHANT_CATEGORY_CODE_KEY = "merchant_category_code";
    private static String MERCHANT_NAME_AND_LOCATION_KEY = "name";
    private static String TRANSACTION_CATEGORY_CODE_KEY = "cnp_transaction_category_code";
    private static String MERCHANT_LANGUAGE_KEY = "locale";
    private static String TRANSACTION_TYPE_KEY = "cnp_transaction_type";
    private static String ACQUIRER_IDENTIFIER_KEY = "acquirer_identifier";
    private static String TERMINAL_IDENTIFIER_KEY = "terminal_id";
    private static String MERCHANT_IDENTIFIER_KEY = "cnp_merchant_identifier";
    private static String APPLICATION_VERSION_NUMBER_KEY = "cnp_application_version_number";
    private static String TAC_DEFAULT_KEY = "cnp_tac_default";
    private static String TAC_ONLINE_KEY = "cnp_tac_online";
    private static String TAC_DENIAL_KEY = "cnp_tac_denial";
    private static String FORCE_ONLINE_KEY = "cnp_force_online";
    private static String TARGET_PERCENTAGE_KEY = "cnp_target_percentage";
    private static String MAX_TARGET_PERCENTAGE_KEY = "cnp_max_target_percentage";
    private static String THRESHOLD_VALUE_KEY = "cnp_treshold_value";
    private static String FLOOR_LIMIT_KEY = "cnp_floor_limit";
    private static String TDOL_TAG_KEY = "cnp_tdol";
    private static String DDOL_TAG_KEY = "cnp_ddol";
    private static String CONSTRAINT_CHECKS_KEY = "cnp_constraint_checks";
    private static String OPERATOR_PIN = "cnp_operator_pin";

    /**
     * The int and long fields start at -1, and the object fields at null, to mark them as unset;
     * the fill and read code passes these values back unchanged when a key is missing.
     */
    private int POSEntryMode = -1;
    private int TerminalType = -1;
    private int TerminalCountryCode = -1;
    private String TerminalCapabilities = null;
    private String TerminalAdditionalCapabilities = null;
    private int TerminalCurrencyCode = -1;
    private long TerminalCurrencyExponent = -1;
    private int MerchantCategoryCode = -1;
    private String MerchantNameAndLocation = null;
    private String TransactionCategoryCode = null;
    private String MerchantLanguage = null;
    private int TransactionType = -1;
    /**
     * The three BigDecimal fields are read from text and written back with toPlainString or as the
     * object itself, never as a double.
     */
    private BigDecimal AcquirerIdentifier = null;
    private String TerminalIdentifier = null;
    private String MerchantIdentifier = null;
    private String ApplicationVersionNumber = null;
    private String TACDefault = null;
    private String TACOnline = null;
    private String TACDenial = null;
    private int ForceOnline = -1;
    private int TargetPercentage = -1;
    private int MaxTargetPercentage = -1;
    private BigDecimal ThresholdValue = null;
    private BigDecimal FloorLimit = null;
    private String TDOL = null;
    private String DDOL = null;
    private String ConstraintChecks = null;
    private String OperatorPIN = null;

    /**
     * Leaves every field unset; fromUserData and deserialize fill a fresh instance after calling
     * this.
     */
    public EMVConfig() {
    }

    /**
     * Sets every field from user data, in declaration order. For each key, checkField returns the
     * object holding it (or null), and the value is read from that object. When checkField returns
     * null, the setter gets the field's current value, so a missing key leaves the field as it
     * was. Any JSONException ends the method, and fields not yet reached keep their defaults.
     */
    private void fillWithUserData(JSONObject json) throws JSONException {
        // checkField is called twice: once to test, once to read. Both calls follow the same
        // top-level, merchant, white_label_app order, so they return the same object.
        setPOSEntryMode(checkField(json, POS_ENTRY_MODE_KEY) != null
            ? checkField(json, POS_ENTRY_MODE_KEY).getInt(POS_ENTRY_MODE_KEY)
            : POSEntryMode);
        setTerminalType(checkField(json, TERMINAL_TYPE_KEY) != null
            ? checkField(json, TERMINAL_TYPE_KEY).getInt(TERMINAL_TYPE_KEY)
            : TerminalType);

        // The user data holds an alphabetic country code. CountryCode.getByCode turns it into an
        // object whose numeric value is stored. If the key is absent or getByCode returns null,
        // the field stays -1.
        String cCode = checkField(json, TERMINAL_COUNTRY_CODE_KEY) != null
            ? checkField(json, TERMINAL_COUNTRY_CODE_KEY).getString(TERMINAL_COUNTRY_CODE_KEY)
            : null;
        CountryCode code = cCode != null ? CountryCode.getByCode(cCode) : null;
        setTerminalCountryCode(code == null ? TerminalCountryCode : code.getNumeric());
        setTerminalCapabilities(checkField(json, TERMINAL_CAPABILITIES_KEY) != null
            ? checkField(json, TERMINAL_CAPABILITIES_KEY).getString(TERMINAL_CAPABILITIES_KEY)
            : TerminalCapabilities);

        setTerminalAdditionalCapabilities(checkField(json, TERMINAL_ADDITIONAL_CAPABILITIES_KEY) != null
            ? checkField(json, TERMINAL_ADDITIONAL_CAPABILITIES_KEY).getString(TERMINAL_ADDITIONAL_CAPABILITIES_KEY)
            : TerminalAdditionalCapabilities);

        // The "currency" text is converted to its numeric code by getNumericCurrencyCode. If the
        // key is absent, the field stays -1, and the branch below tries "default_currency".
        setTerminalCurrencyCode(checkField(json, TERMINAL_CURRENCY_CODE_KEY) != null
            ? getNumericCurrencyCode(checkField(json, TERMINAL_CURRENCY_CODE_KEY).getString(TERMINAL_CURRENCY_CODE_KEY))
            : TerminalCurrencyCode);

        // A negative code here means "currency" was not found. "default_currency" then supplies
        // both the code and the exponent, so the two always come from the same currency text.
        if (getTerminalCurrencyCode() < 0) {
            setTerminalCurrencyCode(checkField(json, TERMINAL_CURRENCY_DEFAULT_CODE_KEY) != null
                ? getNumericCurrencyCode(checkField(json, TERMINAL_CURRENCY_DEFAULT_CODE_KEY).getString(TERMINAL_CURRENCY_DEFAULT_CODE_KEY))
                : TerminalCurrencyCode);

            // Reads the same "default_currency" text again, this time through Currency, for the
            // number of fraction digits. If that key is absent too, the exponent stays -1.
            setTerminalCurrencyExponent(checkField(json, TERMINAL_CURRENCY_DEFAULT_CODE_KEY) != null
                ? getCurrencyExponent(checkField(json, TERMINAL_CURRENCY_DEFAULT_CODE_KEY).getString(TERMINAL_CURRENCY_DEFAULT_CODE_KEY))
                : TerminalCurrencyExponent);
        } else {
            // "currency" supplied the code, so the exponent comes from that same text. For "EUR"
            // that gives 2.
            setTerminalCurrencyExponent(checkField(json, TERMINAL_CURRENCY_CODE_KEY) != null
                ? getCurrencyExponent(checkField(json, TERMINAL_CURRENCY_CODE_KEY).getString(TERMINAL_CURRENCY_CODE_KEY))
                : TerminalCurrencyExponent);
        }

        // getInt fails with a JSONException if the value is not numeric. That ends
        // fillWithUserData, so all later fields stay at their defaults.
        setMerchantCategoryCode(checkField(json, MERCHANT_CATEGORY_CODE_KEY) != null
            ? checkField(json, MERCHANT_CATEGORY_CODE_KEY).getInt(MERCHANT_CATEGORY_CODE_KEY)
            : MerchantCategoryCode);
        setMerchantNameAndLocation(checkField(json, MERCHANT_NAME_AND_LOCATION_KEY) != null
            ? checkField(json, MERCHANT_NAME_AND_LOCATION_KEY).getString(MERCHANT_NAME_AND_LOCATION_KEY)
            : MerchantNameAndLocation);
        setTransactionCategoryCode(checkField(json, TRANSACTION_CATEGORY_CODE_KEY) != null
            ? checkField(json, TRANSACTION_CATEGORY_CODE_KEY).getString(TRANSACTION_CATEGORY_CODE_KEY)
            : TransactionCategoryCode);
        // The locale text is cut to a two-letter lower-case language by getLocaleLanguageISO2. For
        // example, "de_DE" is stored as "de".
        setMerchantLanguage(checkField(json, MERCHANT_LANGUAGE_KEY) != null
            ? getLocaleLanguageISO2(checkField(json, MERCHANT_LANGUAGE_KEY).getString(MERCHANT_LANGUAGE_KEY))
            : MerchantLanguage);
        setTransactionType(checkField(json, TRANSACTION_TYPE_KEY) != null
            ? checkField(json, TRANSACTION_TYPE_KEY).getInt(TRANSACTION_TYPE_KEY)
            : TransactionType);
        // An empty string is skipped before new BigDecimal is built, because "" would raise
        // NumberFormatException. Non-empty text that is not a number still raises it, and
        // fromUserData does not catch that exception type.
        setAcquirerIdentifier(checkField(json, ACQUIRER_IDENTIFIER_KEY) != null &&
                !TextUtils.isEmpty(checkField(json, ACQUIRER_IDENTIFIER_KEY).getString(ACQUIRER_IDENTIFIER_KEY))
            ? new BigDecimal(checkField(json, ACQUIRER_IDENTIFIER_KEY).getString(ACQUIRER_IDENTIFIER_KEY))
            : AcquirerIdentifier);
        setTerminalIdentifier(checkField(json, TERMINAL_IDENTIFIER_KEY) != null
            ? checkField(json, TERMINAL_IDENTIFIER_KEY).getString(TERMINAL_IDENTIFIER_KEY)
            : TerminalIdentifier);
        setMerchantIdentifier(checkField(json, MERCHANT_IDENTIFIER_KEY) != null
            ? checkField(json, MERCHANT_IDENTIFIER_KEY).getString(MERCHANT_IDENTIFIER_KEY)
            : MerchantIdentifier);
        setApplicationVersionNumber(checkField(json, APPLICATION_VERSION_NUMBER_KEY) != null
            ? checkField(json, APPLICATION_VERSION_NUMBER_KEY).getString(APPLICATION_VERSION_NUMBER_KEY)
            : ApplicationVersionNumber);
        setTACDefault(checkField(json, TAC_DEFAULT_KEY) != null
            ? checkField(json, TAC_DEFAULT_KEY).getString(TAC_DEFAULT_KEY)
            : TACDefault);
        setTACOnline(checkField(json, TAC_ONLINE_KEY) != null
            ? checkField(json, TAC_ONLINE_KEY).getString(TAC_ONLINE_KEY)
            : TACOnline);
        setTACDenial(checkField(json, TAC_DENIAL_KEY) != null
            ? checkField(json, TAC_DENIAL_KEY).getString(TAC_DENIAL_KEY)
            : TACDenial);
        // These three values are read as text and parsed with Integer.parseInt. A
        // NumberFormatException is printed and caught, and the field keeps its current value, so
        // the rest of the fill still runs.
        try {
            setForceOnline(checkField(json, FORCE_ONLINE_KEY) != null
                ? Integer.parseInt(checkField(json, FORCE_ONLINE_KEY).getString(FORCE_ONLINE_KEY))
                : ForceOnline);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            setForceOnline(ForceOnline);
        }
        try {
            setTargetPercentage(checkField(json, TARGET_PERCENTAGE_KEY) != null
                ? Integer.parseInt(checkField(json, TARGET_PERCENTAGE_KEY).getString(TARGET_PERCENTAGE_KEY))
                : TargetPercentage);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            setTargetPercentage(TargetPercentage);
        }
        try {
            setMaxTargetPercentage(checkField(json, MAX_TARGET_PERCENTAGE_KEY) != null
                ? Integer.parseInt(checkField(json, MAX_TARGET_PERCENTAGE_KEY).getString(MAX_TARGET_PERCENTAGE_KEY))
                : MaxTargetPercentage);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            setMaxTargetPercentage(MaxTargetPercentage);
        }
        // Threshold value and floor limit follow the acquirer identifier's rule: absent or empty
        // text leaves null, and otherwise the exact decimal text is kept, e.g. "12.50" keeps scale
        // 2.
        setThresholdValue(checkField(json, THRESHOLD_VALUE_KEY) != null &&
                !TextUtils.isEmpty(checkField(json, THRESHOLD_VALUE_KEY).getString(THRESHOLD_VALUE_KEY))
            ? new BigDecimal(checkField(json, THRESHOLD_VALUE_KEY).getString(THRESHOLD_VALUE_KEY))
            : ThresholdValue);
        setFloorLimit(checkField(json, FLOOR_LIMIT_KEY) != null &&
                !TextUtils.isEmpty(checkField(json, FLOOR_LIMIT_KEY).getString(FLOOR_LIMIT_KEY))
            ? new BigDecimal(checkField(json, FLOOR_LIMIT_KEY).getString(FLOOR_LIMIT_KEY))
            : FloorLimit);
        // TDOL, DDOL and the constraint checks are stored as the raw strings found, with no format
        // check.
        setTDOL(checkField(json, TDOL_TAG_KEY) != null
            ? checkField(json, TDOL_TAG_KEY).getString(TDOL_TAG_KEY)
            : TDOL);
        setDDOL(checkField(json, DDOL_TAG_KEY) != null
            ? checkField(json, DDOL_TAG_KEY).getString(DDOL_TAG_KEY)
            : DDOL);
        setConstraintChecks(checkField(json, CONSTRAINT_CHECKS_KEY) != null
            ? checkField(json, CONSTRAINT_CHECKS_KEY).getString(CONSTRAINT_CHECKS_KEY)
            : ConstraintChecks);

        // Kept as text here; getOperatorPIN parses it into a number when read.
        setOperatorPIN(checkField(json, OPERATOR_PIN) != null
            ? checkField(json, OPERATOR_PIN).getString(OPERATOR_PIN)
            : OperatorPIN);
    }

    /**
     * Entry point for user data. A JSONException inside the fill is swallowed, so the returned
     * config may be only partly filled, up to the failing key. Other runtime exceptions still
     * propagate.
     */
    public static EMVConfig fromUserData(JSONObject json) {
        EMVConfig config = new EMVConfig();
        try {
            config.fillWithUserData(json);
        } catch (JSONException ignored) {
        }
        return config;
    }

    /**
     * Returns the top-level object when it holds a non-null value for key; otherwise it defers to
     * the nested lookups. For example, if "currency" is absent at the top but present under
     * "merchant", the "merchant" object is returned. A JSON null counts as absent at every level.
     */
    private static JSONObject checkField(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key)
            ? json
            : getObjectPriority1(json, key);
    }

    /**
     * Last step of the lookup: returns the "white_label_app" object inside "merchant" if it holds
     * a non-null key, else null. getJSONObject throws JSONException if either nested object is
     * missing.
     */
    private static JSONObject getObjectPriority2(JSONObject json, String key) throws JSONException {
        return json.getJSONObject(PRIORITY1).getJSONObject(PRIORITY2).has(key) && !json.getJSONObject(PRIORITY1).getJSONObject(PRIORITY2).isNull(key)
            ? json.getJSONObject(PRIORITY1).getJSONObject(PRIORITY2)
            : null;
    }

    /**
     * Second step: checks the "merchant" object, then falls through to the white_label_app level.
     * If json has no "merchant" object, getJSONObject throws a JSONException, so every key not
     * found at the top level ends the fill.
     */
    private static JSONObject getObjectPriority1(JSONObject json, String key) throws JSONException {
        return json.getJSONObject(PRIORITY1).has(key) && !json.getJSONObject(PRIORITY1).isNull(key)
            ? json.getJSONObject(PRIORITY1)
            : getObjectPriority2(json, key);
    }

    /**
     * get the numeric code of the currency
     *
     * @param currencyCode the currency code to convert
     * @return the numeric code
     */
    public static int getNumericCurrencyCode(String currencyCode) {
        // Looks up the named currency with CurrencyCode.getCodeByName and returns the numeric code
        // from the result. The result is used without a null check.
        CurrencyCode ccode = CurrencyCode.getCodeByName(currencyCode);
        return ccode.getNumericCode();
    }

    /**
     * get the language as 2 character lower case abbreviation
     * @param languageISO3 the locale or language string
     * @return the first two characters in lower case, or "en" if shorter
     */
    private static String getLocaleLanguageISO2(String languageISO3) {
        // Keeps only the first two characters, then lower-cases them. For example, "ENG" becomes
        // "en" and "fr_FR" becomes "fr".
        if (languageISO3.length() > 2) {
            languageISO3 = languageISO3.substring(0, 2);
        }

        languageISO3 = languageISO3.toLowerCase();

        // Only input shorter than two characters reaches this point with the wrong length, e.g.
        // "x" or "". That input is replaced by "en".
        if (languageISO3.length() != 2) {
            languageISO3 = "en";
        }

        return languageISO3;
    }

    /**
     * get the country currency exponent
     * @param currencyCode the ISO4217 named currency
     * @return the exponent
     */
    public static long getCurrencyExponent(String currencyCode) {
        // java.util.Currency takes an ISO 4217 alphabetic code and throws IllegalArgumentException
        // for unknown ones. The default fraction digits are 2 for "EUR" and 0 for "JPY", and can
        // be -1 for codes without minor units.
        Currency currency = Currency.getInstance(currencyCode);
        return currency.getDefaultFractionDigits();
    }

    /**
     * Writes all stored values into one flat JSON object, with no "merchant" nesting, so
     * deserialize, not fromUserData, reads the result back. The country and currency codes are
     * written in numeric form, and the exponent is written under its own key.
     */
    public String serialize() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key rather than storing JSON null, so
            // unset object fields are simply absent from the output. deserialize's has checks then
            // leave them null.
            json.put(POS_ENTRY_MODE_KEY, POSEntryMode);
            json.put(TERMINAL_TYPE_KEY, TerminalType);
            json.put(TERMINAL_COUNTRY_CODE_KEY, TerminalCountryCode);
            json.put(TERMINAL_CAPABILITIES_KEY, TerminalCapabilities);
            json.put(TERMINAL_ADDITIONAL_CAPABILITIES_KEY, TerminalAdditionalCapabilities);
            json.put(TERMINAL_CURRENCY_CODE_KEY, TerminalCurrencyCode);
            // The exponent is written only here, under its own key, so a round trip keeps it even
            // though fillWithUserData never reads this key.
            json.put(TERMINAL_CURRENCY_EXPONENT_KEY, TerminalCurrencyExponent);
            json.put(MERCHANT_CATEGORY_CODE_KEY, MerchantCategoryCode);
            json.put(MERCHANT_NAME_AND_LOCATION_KEY, MerchantNameAndLocation);
            json.put(TRANSACTION_CATEGORY_CODE_KEY, TransactionCategoryCode);
            json.put(MERCHANT_NAME_AND_LOCATION_KEY, MerchantNameAndLocation);
            json.put(MERCHANT_LANGUAGE_KEY, MerchantLanguage);
            json.put(TRANSACTION_TYPE_KEY, TransactionType);
            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is written as
            // "1000" and can be parsed back as text.
            json.put(ACQUIRER_IDENTIFIER_KEY, AcquirerIdentifier == null ? null : AcquirerIdentifier.toPlainString());
            json.put(TERMINAL_IDENTIFIER_KEY, TerminalIdentifier);
            json.put(MERCHANT_IDENTIFIER_KEY, MerchantIdentifier);
            json.put(APPLICATION_VERSION_NUMBER_KEY, ApplicationVersionNumber);
            json.put(TAC_DEFAULT_KEY, TACDefault);
            json.put(TAC_ONLINE_KEY, TACOnline);
            json.put(TAC_DENIAL_KEY, TACDenial);
            json.put(FORCE_ONLINE_KEY, ForceOnline);
            json.put(TARGET_PERCENTAGE_KEY, TargetPercentage);
            json.put(MAX_TARGET_PERCENTAGE_KEY, MaxTargetPercentage);
            json.put(THRESHOLD_VALUE_KEY, ThresholdValue == null ? null : ThresholdValue.toPlainString());
            json.put(FLOOR_LIMIT_KEY, FloorLimit != null ? FloorLimit : null);
            json.put(TDOL_TAG_KEY, TDOL);
            json.put(DDOL_TAG_KEY, DDOL);
            json.put(CONSTRAINT_CHECKS_KEY, ConstraintChecks);
            json.put(OPERATOR_PIN, OperatorPIN);
        } catch (Exception ignored) {
        }
        // Returned unchanged if pretty-printing fails, so the caller always gets parsable JSON
        // text.
        String ret = "{}";
        try {
            // Indents nested levels by two spaces. The indentation makes the output readable and
            // has no effect on what deserialize reads.
            ret = json.toString(2);
        } catch (JSONException ignored) {
        }
        return ret;
    }

    /**
     * Reverse of serialize: each key present in the flat string is copied to the matching setter,
     * and absent keys leave the field at its default. Any exception, such as unparsable text, a
     * non-numeric int field or a JSON null read as a number, stops reading. The exception message
     * is handed to L.d, and the config filled up to that point is returned.
     */
    public static EMVConfig deserialize(String serializedString) {
        EMVConfig config = new EMVConfig();
        try {
            JSONObject json = new JSONObject(serializedString);
            if (json.has(POS_ENTRY_MODE_KEY)) {
                config.setPOSEntryMode(json.getInt(POS_ENTRY_MODE_KEY));
            }
            if (json.has(TERMINAL_TYPE_KEY)) {
                config.setTerminalType(json.getInt(TERMINAL_TYPE_KEY));
            }
            if (json.has(TERMINAL_COUNTRY_CODE_KEY)) {
                // Here the country code is read as an int, because serialize stores the numeric
                // code, not the alphabetic one found in user data.
                config.setTerminalCountryCode(json.getInt(TERMINAL_COUNTRY_CODE_KEY));
            }
            if (json.has(TERMINAL_CAPABILITIES_KEY)) {
                config.setTerminalCapabilities(json.getString(TERMINAL_CAPABILITIES_KEY));
            }
            if (json.has(TERMINAL_ADDITIONAL_CAPABILITIES_KEY)) {
                config.setTerminalAdditionalCapabilities(json.getString(TERMINAL_ADDITIONAL_CAPABILITIES_KEY));
            }
            if (json.has(TERMINAL_CURRENCY_CODE_KEY)) {
                config.setTerminalCurrencyCode(json.getInt(TERMINAL_CURRENCY_CODE_KEY));
            }
            if (json.has(TERMINAL_CURRENCY_EXPONENT_KEY)) {
                // Read with getInt and widened to long by the setter. The -1 for an unset exponent
                // survives the round trip.
                config.setTerminalCurrencyExponent(json.getInt(TERMINAL_CURRENCY_EXPONENT_KEY));
            }
            if (json.has(MERCHANT_CATEGORY_CODE_KEY)) {
                config.setMerchantCategoryCode(json.getInt(MERCHANT_CATEGORY_CODE_KEY));
            }
            if (json.has(MERCHANT_NAME_AND_LOCATION_KEY)) {
                config.setMerchantNameAndLocation(json.getString(MERCHANT_NAME_AND_LOCATION_KEY));
            }
            if (json.has(TRANSACTION_CATEGORY_CODE_KEY)) {
                config.setTransactionCategoryCode(json.getString(TRANSACTION_CATEGORY_CODE_KEY));
            }
            if (json.has(MERCHANT_LANGUAGE_KEY)) {
                config.setMerchantLanguage(json.getString(MERCHANT_LANGUAGE_KEY));
            }
            if (json.has(TRANSACTION_TYPE_KEY)) {
                config.setTransactionType(json.getInt(TRANSACTION_TYPE_KEY));
            }
            if (json.has(ACQUIRER_IDENTIFIER_KEY)) {
                // The text from serialize is turned back into a BigDecimal. Non-numeric text
                // raises NumberFormatException, which the catch below handles like any other
                // failure.
                config.setAcquirerIdentifier(new BigDecimal(json.getString(ACQUIRER_IDENTIFIER_KEY)));
            }
            if (json.has(TERMINAL_IDENTIFIER_KEY)) {
                config.setTerminalIdentifier(json.getString(TERMINAL_IDENTIFIER_KEY));
            }
            if (json.has(MERCHANT_IDENTIFIER_KEY)) {
                config.setMerchantIdentifier(json.getString(MERCHANT_IDENTIFIER_KEY));
            }
            if (json.has(APPLICATION_VERSION_NUMBER_KEY)) {
                config.setApplicationVersionNumber(json.getString(APPLICATION_VERSION_NUMBER_KEY));
            }
            if (json.has(TAC_DEFAULT_KEY)) {
                config.setTACDefault(json.getString(TAC_DEFAULT_KEY));
            }
            if (json.has(TAC_ONLINE_KEY)) {
                config.setTACOnline(json.getString(TAC_ONLINE_KEY));
            }
            if (json.has(TAC_DENIAL_KEY)) {
                config.setTACDenial(json.getString(TAC_DENIAL_KEY));
            }
            if (json.has(FORCE_ONLINE_KEY)) {
                config.setForceOnline(json.getInt(FORCE_ONLINE_KEY));
            }
            if (json.has(TARGET_PERCENTAGE_KEY)) {
                config.setTargetPercentage(json.getInt(TARGET_PERCENTAGE_KEY));
            }
            if (json.has(MAX_TARGET_PERCENTAGE_KEY)) {
                config.setMaxTargetPercentage(json.getInt(MAX_TARGET_PERCENTAGE_KEY));
            }
            if (json.has(THRESHOLD_VALUE_KEY)) {
                // The threshold value and floor limit are rebuilt from their text form, just like
                // the acquirer identifier.
                config.setThresholdValue(new BigDecimal(json.getString(THRESHOLD_VALUE_KEY)));
            }
            if (json.has(FLOOR_LIMIT_KEY)) {
                config.setFloorLimit(new BigDecimal(json.getString(FLOOR_LIMIT_KEY)));
            }
            if (json.has(TDOL_TAG_KEY)) {
                config.setTDOL(json.getString(TDOL_TAG_KEY));
            }
            if (json.has(DDOL_TAG_KEY)) {
                config.setDDOL(json.getString(DDOL_TAG_KEY));
            }
            if (json.has(CONSTRAINT_CHECKS_KEY)) {
                config.setConstraintChecks(json.getString(CONSTRAINT_CHECKS_KEY));
            }
            if (json.has(OPERATOR_PIN)) {
                // The only caller-visible way to set the operator PIN besides fillWithUserData,
                // because its setter is private.
                config.setOperatorPIN(json.getString(OPERATOR_PIN));
            }
        } catch (Exception ex){
            L.d("EMVConfig","deserialize: " + ex.getMessage());
        }
        return config;
    }

    public int getPOSEntryMode() {
        return POSEntryMode;
    }

    public void setPOSEntryMode(int pOSEntryMode) {
        POSEntryMode = pOSEntryMode;
    }

    public int getTerminalType() {
        return TerminalType;
    }

    public void setTerminalType(int terminalType) {
        TerminalType = terminalType;
    }

    public int getTerminalCountryCode() {
        return TerminalCountryCode;
    }

    public void setTerminalCountryCode(int terminalCountryCode) {
        TerminalCountryCode = terminalCountryCode;
    }

    public String getTerminalCapabilities() {
        return TerminalCapabilities;
    }

    public void setTerminalCapabilities(String terminalCapabilities) {
        TerminalCapabilities = terminalCapabilities;
    }

    public String getTerminalAdditionalCapabilities() {
        return TerminalAdditionalCapabilities;
    }

    public void setTerminalAdditionalCapabilities(String terminalAdditionalCapabilities) {
        TerminalAdditionalCapabilities = terminalAdditionalCapabilities;
    }

    public int getTerminalCurrencyCode() {
        return TerminalCurrencyCode;
    }

    public void setTerminalCurrencyCode(int terminalCurrencyCode) {
        TerminalCurrencyCode = terminalCurrencyCode;
    }

    /**
     * A long, because fillWithUserData stores Currency's int fraction digits widened to long; -1
     * means no exponent was found.
     */
    public long getTerminalCurrencyExponent() {
        return TerminalCurrencyExponent;
    }

    public void setTerminalCurrencyExponent(long terminalCurrencyExponent) {
        TerminalCurrencyExponent = terminalCurrencyExponent;
    }

    public int getMerchantCategoryCode() {
        return MerchantCategoryCode;
    }

    public void setMerchantCategoryCode(int merchantCategoryCode) {
        MerchantCategoryCode = merchantCategoryCode;
    }

    public String getMerchantNameAndLocation() {
        return MerchantNameAndLocation;
    }

    public void setMerchantNameAndLocation(String merchantNameAndLocation) {
        MerchantNameAndLocation = merchantNameAndLocation;
    }

    public String getTransactionCategoryCode() {
        return TransactionCategoryCode;
    }

    public void setTransactionCategoryCode(String transactionCategoryCode) {
        TransactionCategoryCode = transactionCategoryCode;
    }

    public String getMerchantLanguage() {
        return MerchantLanguage;
    }

    public void setMerchantLanguage(String merchantLanguage) {
        MerchantLanguage = merchantLanguage;
    }

    public int getTransactionType() {
        return TransactionType;
    }

    public void setTransactionType(int transactionType) {
        TransactionType = transactionType;
    }

    public BigDecimal getAcquirerIdentifier() {
        return AcquirerIdentifier;
    }

    public void setAcquirerIdentifier(BigDecimal acquirerIdentifier) {
        AcquirerIdentifier = acquirerIdentifier;
    }

    public String getTerminalIdentifier() {
        return TerminalIdentifier;
    }

    public void setTerminalIdentifier(String terminalIdentifier) {
        TerminalIdentifier = terminalIdentifier;
    }

    public String getMerchantIdentifier() {
        return MerchantIdentifier;
    }

    public void setMerchantIdentifier(String merchantIdentifier) {
        MerchantIdentifier = merchantIdentifier;
    }

    public String getApplicationVersionNumber() {
        return ApplicationVersionNumber;
    }

    public void setApplicationVersionNumber(String applicationVersionNumber) {
        ApplicationVersionNumber = applicationVersionNumber;
    }

    public String getTACDefault() {
        return TACDefault;
    }

    public void setTACDefault(String tACDefault) {
        TACDefault = tACDefault;
    }

    public String getTACOnline() {
        return TACOnline;
    }

    public void setTACOnline(String tACOnline) {
        TACOnline = tACOnline;
    }

    public String getTACDenial() {
        return TACDenial;
    }

    public void setTACDenial(String tACDenial) {
        TACDenial = tACDenial;
    }

    /**
     * Returns -1 when unset or when the user-data value could not be parsed as an int.
     */
    public int getForceOnline() {
        return ForceOnline;
    }

    public void setForceOnline(int forceOnline) {
        ForceOnline = forceOnline;
    }

    public int getTargetPercentage() {
        return TargetPercentage;
    }

    public void setTargetPercentage(int targetPercentage) {
        TargetPercentage = targetPercentage;
    }

    public int getMaxTargetPercentage() {
        return MaxTargetPercentage;
    }

    public void setMaxTargetPercentage(int maxTargetPercentage) {
        MaxTargetPercentage = maxTargetPercentage;
    }

    public BigDecimal getThresholdValue() {
        return ThresholdValue;
    }

    public void setThresholdValue(BigDecimal thresholdValue) {
        ThresholdValue = thresholdValue;
    }

    /**
     * May be null when no floor limit was configured, or when the configured text was empty.
     */
    public BigDecimal getFloorLimit() {
        return FloorLimit;
    }

    public void setFloorLimit(BigDecimal floorLimit) {
        FloorLimit = floorLimit;
    }

    public String getTDOL() {
        return TDOL;
    }

    public void setTDOL(String tDOL) {
        TDOL = tDOL;
    }

    public String getDDOL() {
        return DDOL;
    }

    public void setDDOL(String dDOL) {
        DDOL = dDOL;
    }

    public String getConstraintChecks() {
        return ConstraintChecks;
    }

    public void setConstraintChecks(String constraintChecks) {
        ConstraintChecks = constraintChecks;
    }

    /**
     * Parses the stored text on every call. A null or empty value gives -1. Text that is not a
     * whole number makes Long.parseLong throw NumberFormatException to the caller.
     */
    public long getOperatorPIN() {
        return TextUtils.isEmpty(OperatorPIN) ? -1 : Long.parseLong(OperatorPIN);
    }

    /**
     * Private, so only fillWithUserData and deserialize can set the PIN. Callers read it only as a
     * number through getOperatorPIN.
     */
    private void setOperatorPIN(String operatorPIN) {
        this.OperatorPIN = operatorPIN;
    }
}
