/*
 * Holds a merchant's profile, user names, country data, currencies, amount limits, service
 * charges, tax rates and receipt timing values, built either from a JSON response or rebuilt from
 * an Android Parcel. The JSON constructor reads from three nested objects: user fields from the
 * top level, merchant fields and the nested "country" from "merchant", and limits, white-label
 * service charges and tax rates from "white_label_app". writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, with booleans sent as single bytes and the
 * currency set flattened to a semicolon-joined string. Every field is assigned only in the
 * constructors and read through getters, and equality and hashing depend on the merchant id alone.
 */
package de.evlabex.accept.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Merchant implements Parcelable {

    private final String name;
    private final String addressLine1;
    private final String addressLine2;
    private final String zipCode;
    private final String city;
    private final String email;
    private final String externalId;
    private final String currency;
    private final String phoneNumber;
    private final int id;
    private final long amountLowerLimit;
    private final long amountUpperLimit;
    private final float serviceChargeAmount;
    private final float serviceChargeTax;
    /**
     * Space-joined values of white_label_app's tax_rates array, each followed by one space:
     * ["10","20"] gives "10 20 ". It is empty when the array is absent.
     */
    private final String taxRatesArrayString;
    private final int merchantCategoryCode;
    private final String customerSupportNumber;
    /**
     * Filled only during construction; getCurrencies hands out copies, so the set keeps the
     * contents the constructor gave it.
     */
    private final Set<String> currencies = new HashSet<>();
    private final String countryCode;
    private final String countryLocale;
    private final String countryIso;
    private final String countryIso3;
    private final String countryName;
    private final String countryPrintableName;
    /**
     * Same format as taxRatesArrayString, built from the country object's tax_rates array instead.
     */
    private final String countryTaxRatesArrayString;
    private final boolean netTaxation;
    /**
     * These three come from the merchant object and default to 0 when their key is missing or JSON
     * null, unlike serviceChargeAmount and serviceChargeTax, which come from white_label_app.
     */
    private final float merchantServiceChargeTax;
    private final float merchantServiceChargeFixedAmount;
    private final float merchantServiceCharge;
    private final String userFirstName;
    private final String userLastName;
    /**
     * Taken from the top-level "id", while id comes from the merchant object's "id".
     */
    private final int userId;
    private boolean rksv_ready;
    private boolean rksv_initiated;
    /**
     * Falls back to 5000 when the merchant object has no readable integer under
     * wait_for_receipt_ms; refresh_receipt_freq_ms falls back to 3000 the same way.
     */
    private int wait_for_receipt_ms;
    private int refresh_receipt_freq_ms;

    /**
     * The same key is read from the top-level object for userId and from the merchant object for
     * id.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    public static final String LOGOUT_INTENT = "logout_intent";
    private static final String ADDRESS_LINE_1 = "address_1";
    private static final String ADDRESS_LINE_2 = "address_2";
    private static final String ZIP_CODE = "zip_code";
    private static final String CITY = "city";
    private static final String USER_FIRST_NAME = "first_name";
    private static final String USER_LAST_NAME = "last_name";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String EMAIL = "email";
    private static final String EXTERNAL_ID = "external_id";
    private static final String CURRENCIES = "currencies";
    /**
     * Used only to flatten the currency set into one parcel string and split it back.
     */
    private static final String CURRENCIES_SEPARATOR = ";";
    private static final String COUNTRY = "country";
    private static final String LOCALE = "locale";
    private static final String AMOUNT_LOWER_LIMIT = "amount_lower_limit";
    private static final String MERCHANT = "merchant";
    private static final String CURRENCY = "currency";
    private static final String MERCHANT_CATEGORY_CODE = "merchant_category_code";
    private static final String CUSTOMER_SUPPORT_NUMBER = "customer_support_phone_number";
    private static final String NET_TAXATION = "net_taxation";
    private static final String WHITE_LABEL_APP = "white_label_app";
    private static final String AMOUNT_UPPER_LIMIT = "amount_upper_limit";
    private static final String COUNTRY_CODE = "country_code";
    private static final String COUNTRY_ISO = "iso";
    private static final String COUNTRY_ISO3 = "iso3";
    /**
     * Same text as NAME, but it is looked up in the country object rather than the merchant
     * object.
     */
    private static final String COUNTRY_NAME = "name";
    private static final String COUNTRY_PRINTABLE_NAME = "printable_name";
    private static final String COUNTRY_TAX_RATES = "tax_rates";
    private static final String SERVICE_CHARGE_AMOUNT = "service_charge_amount";
    private static final String SERVICE_CHARGE_TAX = "service_charge_tax";
    /**
     * Same text as COUNTRY_TAX_RATES; this one is read from white_label_app, the other from
     * country.
     */
    private static final String TAX_RATES = "tax_rates";
    private static final String SERVICE_CHARGE = "service_charge";
    private static final String SERVICE_CHARGE_FIXED_AMOUNT = "service_charge_fixed_amount";
    private static final String RKSV_READY = "rksv_ready";
    private static final String RKSV_INITIATED = "rksv_initiated";
    private static final String WAIT_FOR_RECEIPT_MS = "wait_for_receipt_ms";
    private static final String REFRESH_RECEIPT_FREQ_MS = "refresh_receipt_freq_ms";


    public String getCountryLocale() {
        return countryLocale;
    }

    public String getTaxRatesArrayString() {
        return taxRatesArrayString;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSupportNumber() {
        return customerSupportNumber;
    }

    public int getId() {
        return id;
    }

    public long getAmountLowerLimit() {
        return amountLowerLimit;
    }

    public long getAmountUpperLimit() {
        return amountUpperLimit;
    }

    public float getServiceChargeAmount() {
        return serviceChargeAmount;
    }

    public float getServiceChargeTax() {
        return serviceChargeTax;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public Set<String> getCurrencies() {
        // A fresh copy on each call, so changes a caller makes to the returned set never reach
        // this merchant.
        return new HashSet<>(currencies);
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getCountryIso3() {
        return countryIso3;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryPrintableName() {
        return countryPrintableName;
    }

    public String getCountryTaxRatesArrayString() {
        return countryTaxRatesArrayString;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public boolean getNetTaxation() {
        return netTaxation;
    }

    public boolean isRksv_ready() {
        return rksv_ready;
    }

    public boolean isRksv_initiated() {
        return rksv_initiated;
    }

    public int getUserId() {
        return userId;
    }

    public float getMerchantServiceChargeTax() {
        return merchantServiceChargeTax;
    }

    public float getMerchantServiceChargeFixedAmount() {
        return merchantServiceChargeFixedAmount;
    }

    public float getMerchantServiceCharge() {
        return merchantServiceCharge;
    }

    public int getWait_for_receipt_ms() {
        return wait_for_receipt_ms;
    }

    public int getRefresh_receipt_freq_ms() {
        return refresh_receipt_freq_ms;
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor; newArray returns an
     * array whose slots are all null.
     */
    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the parcel format: the Parcel constructor reads the same
        // sequence, so adding, removing or moving a field means changing both methods in step.
        dest.writeString(getName());
        dest.writeString(getEmail());
        dest.writeString(getExternalId());
        dest.writeString(getPhoneNumber());
        dest.writeInt(getId());
        dest.writeString(getCurrency());
        dest.writeLong(getAmountLowerLimit());
        dest.writeLong(getAmountUpperLimit());
        dest.writeFloat(getServiceChargeAmount());
        dest.writeFloat(getServiceChargeTax());
        dest.writeFloat(getMerchantServiceCharge());
        dest.writeFloat(getMerchantServiceChargeFixedAmount());
        dest.writeFloat(getMerchantServiceChargeTax());
        dest.writeString(getTaxRatesArrayString());
        dest.writeString(getCountryCode());
        dest.writeString(getCountryLocale());
        dest.writeInt(merchantCategoryCode);
        dest.writeString(getSupportNumber());
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(zipCode);
        dest.writeString(city);
        dest.writeString(countryIso);
        dest.writeString(countryIso3);
        dest.writeString(countryName);
        dest.writeString(countryPrintableName);
        dest.writeString(countryTaxRatesArrayString);
        dest.writeString(userFirstName);
        dest.writeString(userLastName);
        // Booleans go out as one byte, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeByte((byte) (getNetTaxation() ? 1 : 0));
        // HashSet order is not fixed, so {EUR, USD} may be written as "EUR;USD" or "USD;EUR"; both
        // rebuild the same set.
        dest.writeString(TextUtils.join(CURRENCIES_SEPARATOR, currencies.toArray(new String[currencies.size()])));
        dest.writeInt(getUserId());
        dest.writeByte((byte) (isRksv_ready() ? 1 : 0));
        dest.writeByte((byte) (isRksv_initiated() ? 1 : 0));
        dest.writeInt(getWait_for_receipt_ms());
        dest.writeInt(getRefresh_receipt_freq_ms());
    }

    /**
     * Each read advances the parcel cursor by one value of its type. The reads therefore have to
     * match the writes one for one to keep later fields aligned.
     */
    public Merchant(Parcel in) {
        String name = in.readString();
        String email = in.readString();
        String externalId = in.readString();
        String phoneNumber = in.readString();
        int id = in.readInt();
        String currency = in.readString();
        long amountLowerLimit = in.readLong();
        long amountUpperLimit = in.readLong();
        float serviceChargeAmount = in.readFloat();
        float serviceChargeTax = in.readFloat();
        float merchantServiceCharge = in.readFloat();
        float merchantServiceChargeFixedAmount = in.readFloat();
        float merchantServiceChargeTax = in.readFloat();
        String taxRatesArrayString = in.readString();
        String countryCode = in.readString();
        String countryLocale = in.readString();
        int merchantCategoryCode = in.readInt();
        String customerSupportNumber = in.readString();
        String addressLine1 = in.readString();
        String addressLine2 = in.readString();
        String zipCode = in.readString();
        String city = in.readString();
        String countryIso = in.readString();
        String countryIso3 = in.readString();
        String countryName = in.readString();
        String countryPrintableName = in.readString();
        String countryTaxRatesArrayString = in.readString();
        String userFirstName = in.readString();
        String userLastName = in.readString();
        boolean netTaxation = in.readByte() == 1;
        String currencies = in.readString();
        int userId = in.readInt();
        boolean rksv_ready = in.readByte() == 1;
        boolean rksv_initiated = in.readByte() == 1;
        int wait_for_receipt_ms = in.readInt();
        int refresh_receipt_freq_ms = in.readInt();


        // All values were read into locals in parcel order first, so the order of these
        // assignments does not matter, while the order of the reads above does.
        this.name = name;
        this.email = email;
        this.externalId = externalId;
        this.userId = userId;
        this.currency = currency;
        this.phoneNumber = phoneNumber;
        this.id = id;
        this.amountLowerLimit = amountLowerLimit;
        this.amountUpperLimit = amountUpperLimit;
        this.serviceChargeAmount = serviceChargeAmount;
        this.serviceChargeTax = serviceChargeTax;
        this.merchantServiceCharge = merchantServiceCharge;
        this.merchantServiceChargeFixedAmount = merchantServiceChargeFixedAmount;
        this.merchantServiceChargeTax = merchantServiceChargeTax;
        this.taxRatesArrayString = taxRatesArrayString;
        this.countryCode = countryCode;
        this.countryLocale = countryLocale;
        this.merchantCategoryCode = merchantCategoryCode;
        this.customerSupportNumber = customerSupportNumber;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.zipCode = zipCode;
        this.city = city;
        this.currencies.clear();
        // Example: "EUR;USD" splits into two entries. An empty string adds nothing, so an empty
        // set comes back empty.
        if (!TextUtils.isEmpty(currencies))
            this.currencies.addAll(Arrays.asList(currencies.split(CURRENCIES_SEPARATOR)));
        this.countryIso = countryIso;
        this.countryIso3 = countryIso3;
        this.countryName = countryName;
        this.countryPrintableName = countryPrintableName;
        this.countryTaxRatesArrayString = countryTaxRatesArrayString;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
        this.netTaxation = netTaxation;
        this.rksv_ready = rksv_ready;
        this.rksv_initiated = rksv_initiated;
        this.refresh_receipt_freq_ms = refresh_receipt_freq_ms;
        this.wait_for_receipt_ms = wait_for_receipt_ms;
    }

    public Merchant(JSONObject obj) throws JSONException {
        // getJSONObject throws JSONException when "merchant", "white_label_app" or the merchant's
        // "country" is missing, so any of them being absent aborts the constructor.
        JSONObject merchant = obj.getJSONObject(MERCHANT);
        JSONObject whiteLabelApp = obj.getJSONObject(WHITE_LABEL_APP);
        JSONObject country = merchant.getJSONObject(COUNTRY);

        if (merchant != null) {
            // Missing keys read through opt* give 0 for numbers and an empty string for text,
            // instead of throwing.
            userId = obj.optInt(ID);
            email = obj.optString(EMAIL);
            name = merchant.optString(NAME);
            externalId = obj.optString(EXTERNAL_ID);
            currency = merchant.optString(CURRENCY);
            phoneNumber = merchant.optString(PHONE_NUMBER);
            id = merchant.optInt(ID);
            // Limits are read as longs from white_label_app; an absent key leaves both limits at
            // 0.
            amountLowerLimit = whiteLabelApp.optLong(AMOUNT_LOWER_LIMIT);
            amountUpperLimit = whiteLabelApp.optLong(AMOUNT_UPPER_LIMIT);
            // When either service charge key is absent, it reads as 0.
            serviceChargeAmount = Float.parseFloat(whiteLabelApp.optString(SERVICE_CHARGE_AMOUNT, "0"));
            this.serviceChargeTax = Float.parseFloat(whiteLabelApp.optString(SERVICE_CHARGE_TAX, "0"));

            // isNull is true for a missing key and for JSON null, so both give 0; a present value
            // such as "2.5" parses to 2.5f, and a non-numeric string throws NumberFormatException
            // out of the constructor.
            String serviceCharge = merchant.isNull(SERVICE_CHARGE) ? null : merchant.optString(SERVICE_CHARGE);
            merchantServiceCharge = serviceCharge != null ? Float.parseFloat(serviceCharge) : 0;

            String serviceChargeTax = merchant.isNull(SERVICE_CHARGE_TAX) ? null : merchant.optString(SERVICE_CHARGE_TAX);
            merchantServiceChargeTax = serviceChargeTax != null ? Float.parseFloat(serviceChargeTax) : 0;

            String serviceChargeFixedAmount = merchant.isNull(SERVICE_CHARGE_FIXED_AMOUNT) ? null : merchant.optString(SERVICE_CHARGE_FIXED_AMOUNT);
            merchantServiceChargeFixedAmount = serviceChargeFixedAmount != null ? Float.parseFloat(serviceChargeFixedAmount) : 0;

            countryCode = merchant.optString(COUNTRY_CODE);
            countryLocale = merchant.optString(LOCALE);
            merchantCategoryCode = merchant.optInt(MERCHANT_CATEGORY_CODE);
            customerSupportNumber = merchant.optString(CUSTOMER_SUPPORT_NUMBER);
            city = merchant.optString(CITY);
            zipCode = merchant.optString(ZIP_CODE);
            addressLine1 = merchant.optString(ADDRESS_LINE_1);
            addressLine2 = merchant.optString(ADDRESS_LINE_2);

            JSONArray taxRatesArray = whiteLabelApp.optJSONArray(TAX_RATES);

            StringBuilder sb = new StringBuilder();
            // A missing or non-array tax_rates yields an empty string; each entry, including the
            // last, is followed by one space.
            if (taxRatesArray != null)
                for (int i = 0; i < taxRatesArray.length(); i++) {
                    sb.append(taxRatesArray.optString(i)).append(" ");
                }
            taxRatesArrayString = sb.toString();

            currencies.clear();
            JSONArray currenciesArray = merchant.optJSONArray(CURRENCIES);
            if (currenciesArray != null)
                for (int i = 0; i < currenciesArray.length(); i++) {
                    String item = currenciesArray.optString(i);
                    // Empty entries are dropped, so ["EUR", "", "USD"] yields a set of two.
                    if (!TextUtils.isEmpty(item))
                        currencies.add(item);
                }

            countryIso = country.optString(COUNTRY_ISO);
            countryIso3 = country.optString(COUNTRY_ISO3);
            countryName = country.optString(COUNTRY_NAME);
            countryPrintableName = country.optString(COUNTRY_PRINTABLE_NAME);
            JSONArray countryTaxRatesArray = country.optJSONArray(COUNTRY_TAX_RATES);
            StringBuilder countryTaxRatesStringBuilder = new StringBuilder();
            if (countryTaxRatesArray != null)
                for (int i = 0; i < countryTaxRatesArray.length(); i++) {
                    countryTaxRatesStringBuilder.append(countryTaxRatesArray.optString(i)).append(" ");
                }
            countryTaxRatesArrayString = countryTaxRatesStringBuilder.toString();
            // Unlike most fields, first_name, last_name and net_taxation use get methods, so a
            // missing or wrongly typed value throws JSONException.
            userFirstName = obj.getString(USER_FIRST_NAME);
            userLastName = obj.getString(USER_LAST_NAME);
            netTaxation = merchant.getBoolean(NET_TAXATION);

            // Optional flags: a missing or non-boolean value falls back to false instead of
            // failing the constructor.
            try {
                rksv_initiated = merchant.getBoolean(RKSV_INITIATED);
            } catch (JSONException e) {
                rksv_initiated = false;
            }

            try {
                rksv_ready = merchant.getBoolean(RKSV_READY);
            } catch (JSONException e) {
                rksv_ready = false;
            }

            // A missing or non-integer value uses the fallback, so a merchant object without these
            // keys gets 5000 and 3000.
            try {
                wait_for_receipt_ms = merchant.getInt(WAIT_FOR_RECEIPT_MS);
            } catch (JSONException e) {
                wait_for_receipt_ms = 5000;
            }

            try {
                refresh_receipt_freq_ms = merchant.getInt(REFRESH_RECEIPT_FREQ_MS);
            } catch (JSONException e) {
                refresh_receipt_freq_ms = 3000;
            }

        } else {
            currencies.clear();
            name = "";
            email = "";
            externalId = "";
            currency = null;
            phoneNumber = "";
            id = -1;
            userId = -1;
            amountLowerLimit = 0;
            amountUpperLimit = 0;
            serviceChargeAmount = 0;
            serviceChargeTax = 0;
            merchantServiceChargeTax = 0;
            merchantServiceCharge = 0;
            merchantServiceChargeFixedAmount = 0;
            taxRatesArrayString = "";
            countryCode = "";
            countryLocale = "";
            merchantCategoryCode = -1;
            customerSupportNumber = "";
            city = "";
            zipCode = "";
            addressLine1 = "";
            addressLine2 = "";

            countryIso = "";
            countryIso3 = "";
            countryName = "";
            countryPrintableName = "";
            countryTaxRatesArrayString = "";
            userFirstName = "";
            userLastName = "";
            netTaxation = false;
            rksv_ready = false;
            rksv_initiated = false;
            wait_for_receipt_ms = 5000;
            refresh_receipt_freq_ms = 3000;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append("Merchant {").append(getName()).append(" id:").append(getId())
                .append(" name:").append(getName())
                .append(" tel:").append(getPhoneNumber())
                .append(" email:").append(getEmail())
                .append(" user First Name: ").append(getUserFirstName())
                .append(" user Last Name: ").append(getUserLastName())
                .append(" externalId:").append(getExternalId())
                .append(" currency:").append(getCurrency())
                .append(" amount lower limit:").append(getAmountLowerLimit())
                .append(" amount upper limit:").append(getAmountUpperLimit())
                .append(" gateway login:").append(" country iso: ").append(getCountryIso())
                .append(" country iso3: ").append(getCountryIso3())
                .append(" country name: ").append(getCountryName())
                .append(" country printable name: ").append(getCountryPrintableName())
                .append(" country tax rates: ").append(getCountryTaxRatesArrayString())
                .append(" country code:").append(getCountryCode())
                .append(" country locale:").append(getCountryLocale())
                .append(" net taxation:").append(getNetTaxation())
                .append(" user id:").append(getUserId())
                .append(" rksv ready:").append(isRksv_ready() ? "true" : "false")
                .append(" rksv initialised:").append(isRksv_initiated() ? "true" : "false").append("}")
                .append(" wait_for_receipt_ms:").append(getWait_for_receipt_ms())
                .append(" refresh_receipt_freq_ms:").append(getRefresh_receipt_freq_ms())
                .append("}");

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Only the merchant id counts: two instances with the same id are equal even if names or
        // limits differ, and hashCode stays consistent with equals.
        return getId();
    }

    @Override
    public boolean equals(Object ob) {
        boolean same = false;
        if (ob instanceof Merchant) {
            Merchant other = (Merchant) ob;
            // Any non-Merchant argument, including null, fails the instanceof check and yields
            // false.
            same = other.getId() == this.getId();
        }
        return same;
    }
}
