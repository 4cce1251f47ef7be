/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key constant per
 * value. Single-value setters each open their own editor and call commit, which writes
 * synchronously on the calling thread. storeMerchantInfo, storeAmountPreferences and
 * setFirmwareNumberAndUrlOnBackend write several keys in one commit so they are stored together.
 * When a key is absent, getters fall back to defaults: null for the session token and date and for
 * the card patterns, "" for most text, -1 for ids and codes, and 0 for amounts and charges.
 * Passing null to a string setter removes the key, so its getter returns its default again.
 */
package de.evlabex.accept.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.evlabex.accept.sdk.model.PaymentItem;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's stored state in one SharedPreferences file: the session, the merchant and user data
 * from the last login, amount limits, tax and service charge, the EMV configuration, the request
 * timeout, the payment items, the last terminal, firmware info and the card recognition patterns.
 */
class Preferences {

    /**
     * Every Preferences instance uses this one file name, so all of them read and write the same
     * store whatever Context they were built from.
     */
    private static final String NAME = "ACCEPTSDK_PREFERENCES";

    /**
     * Returned by getTimeoutInSeconds when no timeout has ever been stored.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * These strings are the names used on disk; renaming one leaves the value stored under the old
     * name unreachable.
     */
    static final String SESSION_TOKEN = "session_token";
    static final String SESSION_EXPIRATION_AT = "session_expiration_at";
    static final String SESSION_EXPIRATION_BASE = "session_expiration_base";
    static final String USER_NAME = "user_name";
    static final String GRATUITY_TYPE = "gratuity_type";
    static final String TIMEOUT_SECONDS = "timeout_seconds";
    static final String EMV_CONFIG = "emv_config";
    static final String FIRMWARE_NUMBER = "firmware_number";
    static final String FIRMWARE_URL = "firmware_url";
    static final String LAST_USED_TERMINAL = "last_used_terminal";
    static final String PAYMENT_ITEMS = "payment_items";

    static final String CURRENCY = "currency";
    static final String CURRENCIES = "currencies";
    static final String MIN_AMOUNT = "min_amount";
    static final String MAX_AMOUNT = "max_amount";
    static final String SERVICE_CHARGE = "service_charge";
    static final String SERVICE_CHARGE_TAX = "service_charge_tax";
    static final String SERVICE_CHARGE_HIDDEN = "service_charge_hidden";
    static final String TAX_RATES = "tax_rates";
    static final String MERCHANT_CATEGORY_CODE = "merchant_category_code";
    static final String MERCHANT_SERVICE_CHARGE = "merchant_service_charge";
    static final String MERCHANT_SERVICE_CHARGE_TAX = "merchant_service_charge_tax";
    static final String MERCHANT_SERVICE_CHARGE_FIXED_AMOUNT = "merchant_service_charge_fixed_amount";
    static final String MERCHANT_WAIT_FOR_RECEIPT_MS = "merchant_wait_for_receipt_ms";
    static final String MERCHANT_REFRESH_RECEIPT_FREQ_MS = "merchant_refresh_receipt_freq_ms";

    static final String MERCHANT_ID = "merchant_id";
    static final String MERCHANT_NAME = "merchant_name";
    static final String MERCHANT_EMAIL = "merchant_email";
    static final String MERCHANT_PHONE = "merchant_phone";
    static final String MERCHANT_ADDRESS_LINE_1 = "merchant_address_line_1";
    static final String MERCHANT_ADDRESS_LINE_2 = "merchant_address_line_2";
    static final String MERCHANT_CITY = "merchant_city";
    static final String MERCHANT_ZIP_CODE = "merchant_zip_code";
    static final String MERCHANT_NET_TAXATION = "merchant_net_taxation";
    static final String CUSTOMER_SUPPORT_NUMBER = "customer_support_number";
    static final String COUNTRY_CODE = "country_code";
    static final String COUNTRY_LOCALE = "country_locale";
    static final String RKSV_READY = "rksv_ready";
    static final String RKSV_INITIATED = "rksv_initiated";
    static final String USER_ID = "user_id";
    static final String USER_FIRST_NAME = "user_first_name";
    static final String USER_LAST_NAME = "user_last_name";

    static final String EFT_REGEX = "eft_regex";
    static final String EFT_NUMBER_REGEX = "eft_number_regex";
    static final String CC_NUMBER_REGEX = "cc_number_regex";
    static final String HOLDER_NAME_REGEX = "holder_name_regex";
    static final String EFT_REGEX_UPDATE = "eft_regex_update";

    private final SharedPreferences sharedPreferences;

    /**
     * When the card recognition patterns were last fetched (AcceptSDK's date format), or null.
     * Kept in step with the stored value by setEftRegexUpdate.
     */
    public String regexLastUpdate;

    Preferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        regexLastUpdate = sharedPreferences.getString(EFT_REGEX_UPDATE, null);
    }

    /**
     * Each helper commits its own edit, so the value is written before the method returns; the
     * boolean result of commit is ignored.
     */
    private void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    private void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    private void putFloat(String key, float value) {
        sharedPreferences.edit().putFloat(key, value).commit();
    }

    // ---- session

    String getSessionToken() {
        // null until a token is stored, and null again after setSessionToken(null) removes the
        // key.
        return sharedPreferences.getString(SESSION_TOKEN, null);
    }

    /**
     * null or "" ends the session.
     */
    void setSessionToken(String token) {
        // null removes the key, while "" is stored as an empty string, so getSessionToken returns
        // "" and not null afterwards.
        putString(SESSION_TOKEN, token);
    }

    String getExpirationDate() {
        return sharedPreferences.getString(SESSION_EXPIRATION_AT, null);
    }

    void setSessionExpirationAt(String date) {
        putString(SESSION_EXPIRATION_AT, date);
    }

    /**
     * @return the session lifetime in seconds last given by the backend, -1 when none
     */
    Integer getBaseExpiresIn() {
        // getInt returns a primitive that is boxed into the Integer, so the result is never null.
        return sharedPreferences.getInt(SESSION_EXPIRATION_BASE, -1);
    }

    void setSessionExpirationBase(int seconds) {
        putInt(SESSION_EXPIRATION_BASE, seconds);
    }

    void storeUserName(String userName) {
        putString(USER_NAME, userName);
    }

    String getUserName() {
        // Defaults to "" rather than null, unlike the session token.
        return sharedPreferences.getString(USER_NAME, "");
    }

    // ---- settings

    /**
     * @return the stored gratuity type, NONE when none or an unknown name is stored
     */
    AcceptSDK.GratuityType getGratuityType() {
        String name = sharedPreferences.getString(GRATUITY_TYPE, null);
        // hasValue guards valueOf, which would throw for a name that is not a constant of the
        // enum.
        return AcceptSDK.GratuityType.hasValue(name) ? AcceptSDK.GratuityType.valueOf(name) : AcceptSDK.GratuityType.NONE;
    }

    void setGratuityType(AcceptSDK.GratuityType gratuityType) {
        // Stores the constant's name; null removes the key, which then reads back as NONE.
        putString(GRATUITY_TYPE, gratuityType == null ? null : gratuityType.name());
    }

    int getTimeoutInSeconds() {
        // Falls back to DEFAULT_TIMEOUT_SECONDS, 30, when nothing is stored.
        return sharedPreferences.getInt(TIMEOUT_SECONDS, DEFAULT_TIMEOUT_SECONDS);
    }

    void setTimeoutSeconds(int seconds) {
        putInt(TIMEOUT_SECONDS, seconds);
    }

    String getEMVConfigString() {
        return sharedPreferences.getString(EMV_CONFIG, null);
    }

    void setEMVConfig(String serializedConfig) {
        putString(EMV_CONFIG, serializedConfig);
    }

    /**
     * null forgets the stored firmware.
     */
    void setFirmwareNumberAndUrlOnBackend(FirmwareNumberAndUrl firmware) {
        // Both keys go in one commit so the number and the URL are written together; passing null
        // removes both.
        sharedPreferences.edit()
                .putString(FIRMWARE_NUMBER, firmware == null ? null : firmware.getFwNumber())
                .putString(FIRMWARE_URL, firmware == null ? null : firmware.getFwUrl())
                .commit();
    }

    /**
     * @return the stored firmware, or null when none is stored
     */
    FirmwareNumberAndUrl getFirmwareNumberAndUrlOnBackend() {
        String number = sharedPreferences.getString(FIRMWARE_NUMBER, null);
        String url = sharedPreferences.getString(FIRMWARE_URL, null);
        // The result is null only when both keys are missing; if just one is stored, the returned
        // object carries null for the other.
        if (number == null && url == null) {
            return null;
        }
        return new FirmwareNumberAndUrl(number, url);
    }

    String getLastUsedTerminalSerialNumber() {
        // Defaults to "", not null, when no terminal has been stored.
        return sharedPreferences.getString(LAST_USED_TERMINAL, "");
    }

    void setLastUsedTerminalSerialNumber(String serialNumber) {
        putString(LAST_USED_TERMINAL, serialNumber);
    }

    // ---- merchant and user (from the user request)

    void storeMerchantInfo(Merchant merchant) {
        // All merchant and user fields are written in one commit. A null string from the merchant
        // removes that key, so its getter returns "" again. SERVICE_CHARGE_TAX is written here
        // too, replacing any value set by setServiceChargeTax.
        sharedPreferences.edit()
                .putString(MERCHANT_ID, String.valueOf(merchant.getId()))
                .putString(MERCHANT_NAME, merchant.getName())
                .putString(MERCHANT_EMAIL, merchant.getEmail())
                .putString(MERCHANT_PHONE, merchant.getPhoneNumber())
                .putString(MERCHANT_ADDRESS_LINE_1, merchant.getAddressLine1())
                .putString(MERCHANT_ADDRESS_LINE_2, merchant.getAddressLine2())
                .putString(MERCHANT_CITY, merchant.getCity())
                .putString(MERCHANT_ZIP_CODE, merchant.getZipCode())
                .putBoolean(MERCHANT_NET_TAXATION, merchant.getNetTaxation())
                .putString(CUSTOMER_SUPPORT_NUMBER, merchant.getSupportNumber())
                .putString(COUNTRY_CODE, merchant.getCountryCode())
                .putString(COUNTRY_LOCALE, merchant.getCountryLocale())
                .putBoolean(RKSV_READY, merchant.isRksv_ready())
                .putBoolean(RKSV_INITIATED, merchant.isRksv_initiated())
                .putFloat(SERVICE_CHARGE_TAX, merchant.getServiceChargeTax())
                .putInt(USER_ID, merchant.getUserId())
                .putString(USER_FIRST_NAME, merchant.getUserFirstName())
                .putString(USER_LAST_NAME, merchant.getUserLastName())
                .commit();
    }

    /**
     * @param currency         the selected currency
     * @param minAmount        lower amount limit in hundredths
     * @param maxAmount        upper amount limit in hundredths
     * @param serviceCharge    service charge percent
     * @param taxRates         tax rates separated by spaces
     * @param currencies       the currencies the merchant may take
     */
    void storeAmountPreferences(String currency, long minAmount, long maxAmount, float serviceCharge, String taxRates,
                                Set<String> currencies) {
        // The set is copied, so the caller can change its own set afterwards. Passing null for
        // currencies removes the key, and getCurrencies then returns an empty set.
        sharedPreferences.edit()
                .putString(CURRENCY, currency)
                .putLong(MIN_AMOUNT, minAmount)
                .putLong(MAX_AMOUNT, maxAmount)
                .putFloat(SERVICE_CHARGE, serviceCharge)
                .putString(TAX_RATES, taxRates)
                .putStringSet(CURRENCIES, currencies == null ? null : new HashSet<>(currencies))
                .commit();
    }

    String getCurrency() {
        return sharedPreferences.getString(CURRENCY, "");
    }

    void setCurrency(String currency) {
        putString(CURRENCY, currency);
    }

    Set<String> getCurrencies() {
        // A set returned by getStringSet must not be modified, so a copy is returned. A missing
        // key gives a new empty set, never null.
        Set<String> set = sharedPreferences.getStringSet(CURRENCIES, null);
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    Long getMinAmount() {
        // 0 when no limits are stored; the long is boxed, so the result is never null.
        return sharedPreferences.getLong(MIN_AMOUNT, 0L);
    }

    Long getMaxAmount() {
        return sharedPreferences.getLong(MAX_AMOUNT, 0L);
    }

    String getTaxRatesStringArray() {
        // Returns the stored space-separated string as it is; nothing is split here.
        return sharedPreferences.getString(TAX_RATES, "");
    }

    float getServiceChargePercent() {
        return sharedPreferences.getFloat(SERVICE_CHARGE, 0.0F);
    }

    void setServiceChargeAmount(float serviceCharge) {
        // Writes SERVICE_CHARGE, the same key that storeAmountPreferences fills and
        // getServiceChargePercent reads.
        putFloat(SERVICE_CHARGE, serviceCharge);
    }

    float getServiceChargeTaxPercent() {
        return sharedPreferences.getFloat(SERVICE_CHARGE_TAX, 0.0F);
    }

    /**
     * Shares SERVICE_CHARGE_TAX with storeMerchantInfo; whichever commits last wins.
     */
    void setServiceChargeTax(float serviceChargeTax) {
        putFloat(SERVICE_CHARGE_TAX, serviceChargeTax);
    }

    boolean getServiceChargeHidden() {
        // false when the key is absent.
        return sharedPreferences.getBoolean(SERVICE_CHARGE_HIDDEN, false);
    }

    int getMerchantCategoryCode() {
        // -1 when no code has been stored.
        return sharedPreferences.getInt(MERCHANT_CATEGORY_CODE, -1);
    }

    void setMerchantCategoryCode(int code) {
        putInt(MERCHANT_CATEGORY_CODE, code);
    }

    float getMerchantServiceCharge() {
        return sharedPreferences.getFloat(MERCHANT_SERVICE_CHARGE, 0.0F);
    }

    void setMerchantServiceCharge(float value) {
        putFloat(MERCHANT_SERVICE_CHARGE, value);
    }

    float getMerchantServiceChargeTax() {
        return sharedPreferences.getFloat(MERCHANT_SERVICE_CHARGE_TAX, 0.0F);
    }

    void setMerchantServiceChargeTax(float value) {
        putFloat(MERCHANT_SERVICE_CHARGE_TAX, value);
    }

    float getMerchantServiceChargeFixedAmount() {
        return sharedPreferences.getFloat(MERCHANT_SERVICE_CHARGE_FIXED_AMOUNT, 0.0F);
    }

    void setMerchantServiceChargeFixedAmount(float value) {
        putFloat(MERCHANT_SERVICE_CHARGE_FIXED_AMOUNT, value);
    }

    int getMerchantWait_for_receipt_ms() {
        // 5000 ms when nothing is stored; the refresh frequency below defaults to 1000 ms.
        return sharedPreferences.getInt(MERCHANT_WAIT_FOR_RECEIPT_MS, 5000);
    }

    void setMerchantWait_for_receipt_ms(int ms) {
        putInt(MERCHANT_WAIT_FOR_RECEIPT_MS, ms);
    }

    int getMerchantRefreshReceiptFreqMs() {
        return sharedPreferences.getInt(MERCHANT_REFRESH_RECEIPT_FREQ_MS, 1000);
    }

    void setMerchantRefreshReceiptFreqMs(int ms) {
        putInt(MERCHANT_REFRESH_RECEIPT_FREQ_MS, ms);
    }

    boolean getMerchantNetTaxation() {
        return sharedPreferences.getBoolean(MERCHANT_NET_TAXATION, false);
    }

    boolean isRksv_ready() {
        return sharedPreferences.getBoolean(RKSV_READY, false);
    }

    boolean isRksv_initiated() {
        return sharedPreferences.getBoolean(RKSV_INITIATED, false);
    }

    String getMerchantId() {
        return sharedPreferences.getString(MERCHANT_ID, "");
    }

    String getMerchantName() {
        return sharedPreferences.getString(MERCHANT_NAME, "");
    }

    String getMerchantEmail() {
        return sharedPreferences.getString(MERCHANT_EMAIL, "");
    }

    String getMerchantPhoneNumber() {
        return sharedPreferences.getString(MERCHANT_PHONE, "");
    }

    String getMerchantAddressLine1() {
        return sharedPreferences.getString(MERCHANT_ADDRESS_LINE_1, "");
    }

    String getMerchantAddressLine2() {
        return sharedPreferences.getString(MERCHANT_ADDRESS_LINE_2, "");
    }

    String getMerchantCity() {
        return sharedPreferences.getString(MERCHANT_CITY, "");
    }

    String getMerchantZipCode() {
        return sharedPreferences.getString(MERCHANT_ZIP_CODE, "");
    }

    String getCustomerSupportNumber() {
        return sharedPreferences.getString(CUSTOMER_SUPPORT_NUMBER, "");
    }

    String getCountryCode() {
        return sharedPreferences.getString(COUNTRY_CODE, "");
    }

    String getCountryLocale() {
        return sharedPreferences.getString(COUNTRY_LOCALE, "");
    }

    int getUserId() {
        // -1 when no user has been stored.
        return sharedPreferences.getInt(USER_ID, -1);
    }

    String getUserFirstName() {
        return sharedPreferences.getString(USER_FIRST_NAME, "");
    }

    String getUserLastName() {
        return sharedPreferences.getString(USER_LAST_NAME, "");
    }

    // ---- payment items

    /**
     * Stored as a JSON array of quantity, note, price, tax rate and item id.
     */
    void storePaymentItems(List<PaymentItem> items) {
        JSONArray array = new JSONArray();
        try {
            // A null list is written as "[]", so restorePaymentItems then returns an empty list
            // rather than null.
            for (PaymentItem item : items == null ? Collections.<PaymentItem>emptyList() : items) {
                JSONObject o = new JSONObject();
                o.put("quantity", item.getQuantity());
                // org.json drops the key when the note is null, and restorePaymentItems reads it
                // back as null through optString with a null fallback.
                o.put("note", item.getNote());
                // toPlainString avoids exponent form: a price of 1E+2 is written as "100", and new
                // BigDecimal reads it back as 100.
                o.put("price", item.getPrice().toPlainString());
                o.put("tax_rate", (double) item.getTaxRate());
                o.put("item_id", item.getItemId());
                array.put(o);
            }
        } catch (JSONException e) {
            // If any item fails to serialize, nothing is written and the previously stored list
            // stays in place.
            L.e("Preferences", "Can't store payment items", e);
            return;
        }
        putString(PAYMENT_ITEMS, array.toString());
    }

    /**
     * @return the stored items, or null when none were stored or they can't be read
     */
    List<PaymentItem> restorePaymentItems() {
        String stored = sharedPreferences.getString(PAYMENT_ITEMS, null);
        // TextUtils.isEmpty covers both an absent key and an empty string.
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(stored);
            List<PaymentItem> items = new LinkedList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // quantity, price and tax_rate are required, so one bad entry makes the whole
                // restore return null. item_id falls back to 0 through optLong.
                items.add(new PaymentItem(o.getInt("quantity"), o.optString("note", null),
                        new BigDecimal(o.getString("price")), (float) o.getDouble("tax_rate"), o.optLong("item_id")));
            }
            return items;
        } catch (JSONException | NumberFormatException e) {
            L.e("Preferences", "Can't restore payment items", e);
            return null;
        }
    }

    // ---- card recognition patterns

    void setEftRegex(String regex) {
        putString(EFT_REGEX, regex);
    }

    void setEftNumberRegex(String regex) {
        putString(EFT_NUMBER_REGEX, regex);
    }

    String getEftNumberRegex() {
        // null until a pattern is stored, as with the other pattern getters.
        return sharedPreferences.getString(EFT_NUMBER_REGEX, null);
    }

    void setCcNumberRegex(String regex) {
        putString(CC_NUMBER_REGEX, regex);
    }

    String getCcNumberRegex() {
        return sharedPreferences.getString(CC_NUMBER_REGEX, null);
    }

    void setHolderNameRegex(String regex) {
        putString(HOLDER_NAME_REGEX, regex);
    }

    String getHolderNameRegex() {
        return sharedPreferences.getString(HOLDER_NAME_REGEX, null);
    }

    void setEftRegexUpdate(String date) {
        // The field is set before the write, so it changes even if commit fails.
        regexLastUpdate = date;
        putString(EFT_REGEX_UPDATE, date);
    }
}
