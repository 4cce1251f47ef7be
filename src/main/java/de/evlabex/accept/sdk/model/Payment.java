/*
 * Holds one payment transaction as a client-side model. The JSON constructor first strips
 * null-valued keys from an API response object. It then turns integer minor-unit amounts into
 * BigDecimal values and seconds timestamps into milliseconds, and maps the type, status and
 * authorization method to SDK enums, with fallbacks when a value is missing or unknown. The Parcel
 * constructor and writeToParcel carry the same fields between Android components, and the two must
 * read and write them in the same order. Most fields are final after construction; only the status
 * and the reversible, refundable and capturable flags change through setters. The transaction
 * certificate string is parsed on demand as hex-encoded BER-TLV data to pull out single EMV tags.
 */
package de.evlabex.accept.sdk.model;

import android.location.Location;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.EvlabexAPI;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVUtil;
import de.evlabex.accept.sdk.util.emv.EmvUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for transaction
 */
public class Payment implements Parcelable {
    /**
     * JSON keys read by the response constructor; a key that does not match the name the API sends
     * yields the opt* default silently rather than an error.
     */
    private static final String SIGNATURE = "signature";
    private static final String TAX = "tax";
    private static final String NET_TAXATION = "net_taxation";
    private static final String TIP = "tip";
    private static final String TIP_TAX_RATE = "tip_tax_rate";
    private static final String ID = "id";
    private static final String FOOTER = "footer";
    private static final String GUWID = "guwid";
    private static final String ALI_CONSUMER_ID = "ali_consumerid";
    private static final String ORIGIN_MERCHANT_ID = "merchant_id";
    private static final String AUTHORIZATION_METHOD = "authorization_method";
    private static final String AUTHORIZATION_CODE = "authorization_code";
    private static final String ERROR_CODE = "error_code";
    private static final String TECHNICAL_MESSAGE = "technical_message";
    /*
     * SDK keys
     */
    private static final String CARD_TYPE = "card_type";
    private static final String RRN = "rrn";
    private static final String DISCOUNT = "discount";
    private static final String REFUNDS = "refunds";
    private static final String REVERSALS = "reversals";
    private static final String REVERSIBLE = "reversible";
    private static final String REFUNDABLE = "refundable";
    private static final String CAPTURABLE = "capturable";
    private static final String AMOUNT = "amount";
    private static final String CURRENCY = "currency";
    /**
     * Currency used when the response carries no currency key.
     */
    private static final String DEFAULT_CURRENCY = "EUR";
    private static final String CARD_HOLDER_FIRST_NAME = "card_holder_first_name";
    private static final String CARD_HOLDER_LAST_NAME = "card_holder_last_name";
    private static final String CARD_NUMBER = "card_number";
    private static final String TRANSACTION_TYPE = "transaction_type";
    private static final String EMV_TRANSACTION_TYPE = "emv_transaction_type";
    /**
     * Fallback transaction type used when the key is absent or the value names no TransactionType
     * constant.
     */
    private static final String DEFAULT_TRANSACTION_TYPE = "CARD_PAYMENT";
    private static final String STATUS = "state";
    private static final String URL = "url";
    private static final String ISSUER_AUTHORIZATION_CODE = "cnp_issuer_response_code";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String COUNTRY_CODE = "country_code";
    private static final String UNIQUE_ID = "unique_id";
    private static final String ATRUST_ID = "atrust_id";
    private static final String QR_PAYLOAD = "qr_payload";
    private static final String CASHIER_ID = "cashier_id";
    private static final String RECEIPT_READY = "receipt_ready";
    private static final String BANK_CODE = "bank_code";
    /**
     * Status used when the response state is absent or not a known Status name, so such a payment
     * is treated as rejected.
     */
    private static final String DEFAULT_PAYMENT_STATUS = "REJECTED";
    private static final String CREATED_AT = "created_at";
    private static final String CREATED_AT_UTC = "created_at_utc";
    private static final String PROCESSED_AT_UTC = "processed_at_utc";
    private static final String RECEIPT_NUMBER = "tx_number";
    private static final String TRIGGERED_BY = "triggered_by";
    private static final String EXPECTS_TC = "expects_tc";

    private static final String REVERSIBLE_UNTIL_UTC = "reversible_until_utc";

    /**
     * Card receipt keys; all of them are read with optString and no default, so a missing one
     * becomes an empty string.
     */
    private static final String MERCHANT_ID = "cnp_merchant_id";
    private static final String TERMINAL_ID = "cnp_terminal_id";
    private static final String APPLICATION_LABEL = "cnp_application_label";
    private static final String APPLICATION_ID = "cnp_application_id";
    private static final String TRANSACTION_CERTIFICATE = "cnp_transaction_certificate";
    private static final String TVR_KEY = "cnp_tvr";
    private static final String AUTHORIZATION_NUMBER = "cnp_authorization_number";
    private static final String TSI_KEY = "cnp_tsi";
    private static final String POSENTRY_MODE = "cnp_entry_mode";

    private static final String NOTE = "note";
    private static final String SERVICE_CHARGE = "service_charge_amount";
    private static final String SERVICE_CHARGE_HIDDEN = "service_charge_hidden";
    private static final String CUSTOM_FIELDS = "custom_fields";
    private static final String CASHBACK_ITEM = "cashback_item";
    /**
     * These share the spellings of the top-level note and amount keys, but they are looked up only
     * inside the nested cashback object.
     */
    private static final String CASHBACK_ITEM_NOTE = "note";
    private static final String CASHBACK_ITEM_AMOUNT = "amount";
    private static final String USAGE = "usage";
    /**
     * Number of decimal places used to turn integer minor units into amounts; for example, 150 at
     * scale 2 becomes 1.50.
     */
    public static final int SCALE = 2;

    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor, whose read order
     * must mirror writeToParcel.
     */
    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    private final String uniqueId;
    private final AcceptSDK.TransactionType transactionType;
    private final String transactionTypeString;
    /**
     * Not final, so the setters and statusOverride can replace it after construction.
     */
    private AcceptSDK.Status status;
    private final long processedAtUTC;
    private final long createdAtUTC;
    private final Location location;
    private final String signature;
    private final ArrayList<PaymentItem> paymentItems;
    /**
     * Amount in major units, for example 12.34 for an API amount of 1234.
     */
    private final BigDecimal totalAmount;
    private final BigDecimal tip;
    private final Float tipTaxRate;
    private final String currency;
    private final String cardholderFirstName;
    private final String cardHolderLastName;
    private final String cardNumber;
    private final String countryCode;
    private final String bankCode;
    private final BigDecimal tax;
    private boolean netTaxation;
    /**
     * Total minus tip and service charge, computed once in the JSON constructor and then copied
     * unchanged through parcels.
     */
    private final BigDecimal itemsPrice;
    /**
     * Boxed so that null can mean the response had no discount key, which is different from a
     * discount of 0.
     */
    private final Float discount;
    /**
     * Epoch milliseconds; 0 when the response gave no deadline, which makes
     * isReversibleForShowingButton return false.
     */
    private final long reversibleUntilUTC;
    private boolean isReversible;
    private boolean isRefundable;
    private boolean isCapturable;
    /**
     * The initial true is always overwritten, by the response value (default false) or by the
     * parcel byte.
     */
    private boolean serviceChargeHidden = true;
    private ArrayList<ReverseRefundItem> reverseItems;
    private ArrayList<ReverseRefundItem> refundItems;
    private final HashMap<String, String> customFields;
    private String authorizationCode;
    private String rrn;
    private final int id;
    private final String footer;
    public String guwid;
    public String technicalMessage;
    public String cardType;
    public AcceptSDK.AuthorizationMethod authorizationMethod;
    private final String receiptNumber;

    private final String terminalID;
    private final String merchantID;
    private final String originMerchantID;

    private final String applicationLabel;
    private final String applicationID;
    /**
     * Hex string of BER-TLV encoded EMV data, decoded tag by tag in
     * getTagFromTLVTransactionCertificate.
     */
    private final String transactionCertificate;
    private final String TVR;
    private final String TSI;
    private final String issuerAuthorizationCode;
    private final String authorizationNumber;
    private final String posEntryMode;

    private final String aliConsumerId;
    private final BigDecimal serviceCharge;
    private final String note;
    /**
     * -1 when the response carries no error code.
     */
    private final int errorCode;

    private String emvTransactionType;
    private String atrust_id;
    private String qr_payload;
    private String cashier_id;
    private boolean receipt_ready;

    private String usage;
    /**
     * Stays null unless the response holds a cashback object with a non-empty, numeric amount.
     */
    private CashBackItem cashbackItem;

    /**
     * Constructor
     *
     * @param obj JSON Object from API response
     * @throws ParseException
     */
    public Payment(JSONObject obj) throws ParseException {
        // Null-valued keys are removed first, so every opt* lookup below treats a JSON null like a
        // missing key and returns its default.
        cleanUp(obj);
        // Amounts arrive as integer minor units. A missing amount gives an empty string, which
        // makes the BigDecimal constructor throw NumberFormatException, so the constructor
        // effectively requires this key.
        BigDecimal amount = new BigDecimal(obj.optString(AMOUNT, ""));

        Float discount;
        // The discount is read only when the key exists; otherwise it stays null, unlike most
        // values below, which default to zero.
        if (obj.has(DISCOUNT)) {
            discount = (float) obj.optDouble(DISCOUNT);
        } else {
            discount = null;
        }

        String currency = obj.optString(CURRENCY, DEFAULT_CURRENCY);
        // Moves the decimal point two places to the left, so 1234 becomes 12.34.
        BigDecimal money = amount.scaleByPowerOfTen(-2);

        // Gets the real transactiontype received, and sets the new from the SDK for our use
        String transactionTypeString = obj.optString(TRANSACTION_TYPE);
        // Normalised copy for the enum: "cash" becomes CASH and then CASH_PAYMENT, a missing key
        // becomes CARD_PAYMENT, and any name that TransactionType does not recognise also falls
        // back to CARD_PAYMENT. The raw value read just above is kept separately and may be empty.
        String transactionType = obj.optString(TRANSACTION_TYPE, DEFAULT_TRANSACTION_TYPE).toUpperCase();
        if ("CASH".equalsIgnoreCase(transactionType)) {
            transactionType = "CASH_PAYMENT";
        }
        if (!AcceptSDK.TransactionType.hasValue(transactionType)) {
            transactionType = DEFAULT_TRANSACTION_TYPE;
        }

        // Save the transaction note
        String note = obj.optString(NOTE);

        // Missing coordinates default to 0, which gives a location of 0,0; a non-numeric string
        // makes Double.valueOf throw NumberFormatException.
        Double lat = Double.valueOf(obj.optString(LAT, "0"));
        Double lng = Double.valueOf(obj.optString(LNG, "0"));

        String cardNumber = obj.optString(CARD_NUMBER);
        String cardHolderFirstName = obj.optString(CARD_HOLDER_FIRST_NAME);
        String cardHolderLastName = obj.optString(CARD_HOLDER_LAST_NAME);

        // optInt yields 0 when the key is absent, and getEFTCountryId maps 0 to an empty code.
        int countryCodeInt = obj.optInt(COUNTRY_CODE);
        String countryCode = getEFTCountryId(countryCodeInt);

        String bankCode = obj.optString(BANK_CODE);
        JSONObject sig = obj.optJSONObject(SIGNATURE);
        boolean isReversible = obj.optBoolean(REVERSIBLE);
        boolean isRefundable = obj.optBoolean(REFUNDABLE);
        boolean isCapturable = obj.optBoolean(CAPTURABLE);
        boolean scHidden = obj.optBoolean(SERVICE_CHARGE_HIDDEN, false);

        // The signature URL is taken only when the nested signature object exists and its url is
        // not null; otherwise it stays empty.
        String signature = "";
        if (sig != null && !sig.isNull(URL)) {
            signature = sig.optString(URL);
        }

        // Case is ignored by uppercasing before the enum check; for example, "approved" becomes
        // APPROVED, and an unknown name becomes REJECTED.
        String status = obj.optString(STATUS, DEFAULT_PAYMENT_STATUS).toUpperCase();

        if (!AcceptSDK.Status.hasValue(status)) {
            status = DEFAULT_PAYMENT_STATUS;
        }

        // Tip and service charge are integer minor units: a tip of 150 becomes 1.50, and absent
        // keys give 0.00.
        BigDecimal tip = BigDecimal.valueOf(obj.optInt(TIP), SCALE);
        BigDecimal serviceCharge = BigDecimal.valueOf(obj.optInt(SERVICE_CHARGE), SCALE);
        // Seconds since the epoch are multiplied by 1000 to give milliseconds. The processed time
        // falls back to the created time, and both are 0 when absent.
        long createdUTC = obj.optLong(CREATED_AT_UTC, 0L) * 1000L;
        long processedUTC = obj.optLong(PROCESSED_AT_UTC, obj.optLong(CREATED_AT_UTC, 0L)) * 1000L;

        long reversibleUntilUTC = obj.optLong(REVERSIBLE_UNTIL_UTC, 0L) * 1000L;

        // Read as a string and parsed, so a missing rate gives 0.0; a non-numeric value makes
        // parseFloat throw NumberFormatException.
        Float tipTaxRate = Float.parseFloat(obj.optString(TIP_TAX_RATE, "0"));

        String terminalID = obj.optString(TERMINAL_ID);
        String merchantID = obj.optString(MERCHANT_ID);
        String originMerchantID = obj.optString(ORIGIN_MERCHANT_ID);
        String applicationLabel = obj.optString(APPLICATION_LABEL);
        String applicationID = obj.optString(APPLICATION_ID);
        String transactionCertificate = obj.optString(TRANSACTION_CERTIFICATE);
        String TVR = obj.optString(TVR_KEY);
        String authorizationNumber = obj.optString(AUTHORIZATION_NUMBER);
        String TSI = obj.optString(TSI_KEY);
        String issuerAuthorizationCode = obj.optString(ISSUER_AUTHORIZATION_CODE);

        String posEntryMode = obj.optString(POSENTRY_MODE);

        // A missing receipt number becomes 0, stored later as the string "0".
        int receiptNumber = obj.optInt(RECEIPT_NUMBER, 0);
        int id = obj.optInt(ID, 0);
        String guwid = obj.optString(GUWID, "");
        String rrn = obj.optString(RRN, "");
        String footer = obj.optString(FOOTER, "");
        String technicalMessage = obj.optString(TECHNICAL_MESSAGE, "");
        int errorCode = obj.optInt(ERROR_CODE, -1);
        String authorizationCode = obj.optString(AUTHORIZATION_CODE, "");
        String authorizationMethod = obj.optString(AUTHORIZATION_METHOD, "");
        String cardType = obj.optString(CARD_TYPE);
        String emvTransactionType = obj.optString(EMV_TRANSACTION_TYPE, "");
        // Tax is in minor units and is scaled to two decimals when it is assigned to the field.
        Integer tax = obj.optInt(TAX);
        boolean netTaxation = obj.optBoolean(NET_TAXATION);

        // For each object in the items array, quantity defaults to 0, the price string is scaled
        // from minor units (for example, "1999" becomes 19.99) and the tax rate is parsed as a
        // float; entries that are not objects are skipped.
        JSONArray items = obj.optJSONArray("items");
        ArrayList<PaymentItem> payItems = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);

                if (item != null) {
                    int quantity = item.optInt("quantity");
                    BigDecimal grossPrice = new BigDecimal(item.optString("price", "0"));
                    String itemNote = item.optString("note");
                    String taxRate = item.optString("tax_rate", "0");
                    payItems.add(new PaymentItem(quantity, itemNote, grossPrice.scaleByPowerOfTen(-2), Float.parseFloat(taxRate)));
                }
            }
        }

        // Each reversal's created_at is converted from seconds to milliseconds, and its amount
        // from minor units at SCALE, so 500 becomes 5.00.
        JSONArray reversals = obj.optJSONArray(REVERSALS);
        ArrayList<ReverseRefundItem> reversalsItems = new ArrayList<ReverseRefundItem>();

        if (reversals != null) {
            for (int i = 0; i < reversals.length(); i++) {
                JSONObject reversal = reversals.optJSONObject(i);
                String reversalNote = reversal.optString(NOTE);
                long reversalDate = reversal.optLong(CREATED_AT, 0L) * 1000L;
                String reversalTriggeredBy = reversal.optString(TRIGGERED_BY);
                int reversalAmount = reversal.optInt(AMOUNT);
                reversalsItems.add(new ReverseRefundItem(reversalNote, reversalDate, reversalTriggeredBy, BigDecimal.valueOf(reversalAmount, SCALE)));
            }
        }

        // Built the same way as the reversals list, from the refunds array.
        JSONArray refunds = obj.optJSONArray(REFUNDS);
        ArrayList<ReverseRefundItem> refundItems = new ArrayList<ReverseRefundItem>();

        if (refunds != null) {
            for (int i = 0; i < refunds.length(); i++) {
                JSONObject refund = refunds.optJSONObject(i);
                String refundNote = refund.optString(NOTE);
                long refundDate = refund.optLong(CREATED_AT, 0L) * 1000L;
                String refundTriggeredBy = refund.optString(TRIGGERED_BY);
                int refundAmount = refund.optInt(AMOUNT);
                refundItems.add(new ReverseRefundItem(refundNote, refundDate, refundTriggeredBy, BigDecimal.valueOf(refundAmount, SCALE)));
            }
        }
        obj.optString(UNIQUE_ID);
        // The status string has already been checked against Status, so valueOf gets a valid name
        // here.
        AcceptSDK.Status mStatus = AcceptSDK.Status.valueOf(status);
        // When local processing of incomplete payments is enabled, an approved payment whose
        // response still expects a transaction certificate is changed to INCOMPLETE; any other
        // status is kept as received.
        if(AcceptSDK.isEnabledIncompletePaymentStateLocalProcessing() &&
                mStatus == AcceptSDK.Status.APPROVED && obj.optBoolean(EXPECTS_TC)){
            mStatus = AcceptSDK.Status.INCOMPLETE;
        }

        // Every key of the custom_fields object is copied with its value as a string; the result
        // is empty when the object is absent.
        HashMap<String, String> customFields = new HashMap<>();
        JSONObject customFieldsJSONObject = obj.optJSONObject(CUSTOM_FIELDS);
        if (customFieldsJSONObject != null) {
            Iterator<String> iterator = customFieldsJSONObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = customFieldsJSONObject.optString(key);
                if (value != null) {
                    customFields.put(key, value);
                }
            }
        }

        String alipayConsumerId = obj.optString(ALI_CONSUMER_ID);
        this.uniqueId = obj.optString(UNIQUE_ID);
        String atrust_id = obj.optString(ATRUST_ID, "");
        String qr_payload = obj.optString(QR_PAYLOAD, "");
        String cashier_id = obj.optString(CASHIER_ID, "");
        boolean receipt_ready = obj.optBoolean(RECEIPT_READY);
        String usage = obj.optString(USAGE, "");

        // The nested cashback object was not cleaned by cleanUp, so a note that reads as the text
        // "null" is turned into a real null. An amount that is empty or missing, or that fails to
        // parse, leaves no cashback item; a failed parse is also logged.
        JSONObject cashBackItemJSONObject = obj.optJSONObject(CASHBACK_ITEM);
        if (cashBackItemJSONObject != null) {
            String cBAmount = cashBackItemJSONObject.optString(CASHBACK_ITEM_AMOUNT, null);
            if (!TextUtils.isEmpty(cBAmount)) {
                try {
                    BigDecimal cashBackAmount = new BigDecimal(cBAmount).
                            scaleByPowerOfTen(-SCALE);
                    String cashBackNote = cashBackItemJSONObject.optString(CASHBACK_ITEM_NOTE, null);
                    if (cashBackNote != null && cashBackNote.equals("null")) {
                        cashBackNote = null;
                    }
                    this.cashbackItem = new CashBackItem(cashBackNote, cashBackAmount);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.cashbackItem = null;
                }
            } else {
                this.cashbackItem = null;
            }
        }
        this.transactionTypeString = transactionTypeString;
        this.transactionType = AcceptSDK.TransactionType.valueOf(transactionType);
        this.status = mStatus;

        this.processedAtUTC = processedUTC;
        this.createdAtUTC = createdUTC;

        // A Location with no provider name that holds only the coordinates read above.
        this.location = new Location((String) null);
        this.location.setLatitude(lat);
        this.location.setLongitude(lng);

        this.signature = signature;
        this.paymentItems = payItems;

        this.reverseItems = reversalsItems;
        this.refundItems = refundItems;

        this.totalAmount = money;
        this.discount = discount;

        if (money != null) {
            // The items price is what is left after taking the tip and service charge out of the
            // total; for example, 12.34 - 1.50 - 0.84 gives 10.00.
            this.itemsPrice = money.subtract(tip).subtract(serviceCharge);
        } else {
            this.itemsPrice = null;
        }

        this.countryCode = countryCode;
        this.tip = tip;
        this.tipTaxRate = tipTaxRate;
        this.serviceCharge = serviceCharge;
        // A tax of 119 in minor units becomes 1.19.
        this.tax = BigDecimal.valueOf(tax.intValue(), SCALE);
        this.netTaxation = netTaxation;

        this.note = note;

        this.currency = currency;
        this.cardNumber = cardNumber;
        this.cardholderFirstName = cardHolderFirstName;
        this.cardHolderLastName = cardHolderLastName;

        this.bankCode = bankCode;
        this.reversibleUntilUTC = reversibleUntilUTC;
        this.isReversible = isReversible;
        this.isRefundable = isRefundable;
        this.isCapturable = isCapturable;
        this.serviceChargeHidden = scHidden;

        // Payment details
        this.receiptNumber = Integer.toString(receiptNumber);
        this.id = id;
        this.footer = footer;

        this.terminalID = terminalID;
        this.merchantID = merchantID;
        this.originMerchantID = originMerchantID;
        this.applicationLabel = applicationLabel;
        this.applicationID = applicationID;
        this.transactionCertificate = transactionCertificate;
        this.TVR = TVR;
        this.authorizationNumber = authorizationNumber;
        this.TSI = TSI;
        this.issuerAuthorizationCode = issuerAuthorizationCode;
        this.posEntryMode = posEntryMode;

        this.technicalMessage = technicalMessage;
        this.errorCode = errorCode;
        this.authorizationCode = authorizationCode;
        // An empty or unrecognised method name makes valueOf throw IllegalArgumentException, and
        // the method is then left null.
        try {
            this.authorizationMethod = AcceptSDK.AuthorizationMethod.valueOf(authorizationMethod.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.authorizationMethod = null;
        }
        this.guwid = guwid;
        this.rrn = rrn;
        this.cardType = cardType;
        this.emvTransactionType = emvTransactionType;
        this.customFields = customFields;

        this.aliConsumerId = alipayConsumerId;
        this.atrust_id = atrust_id;
        this.qr_payload = qr_payload;
        this.cashier_id = cashier_id;
        this.receipt_ready = receipt_ready;
        this.usage = usage;
    }

    /**
     * Rebuilds a payment by reading every field in exactly the order that writeToParcel writes
     * them. Adding, removing or reordering a field on only one side shifts every later read and
     * corrupts the object.
     */
    public Payment(Parcel in) {
        this.uniqueId = in.readString();
        this.transactionTypeString = in.readString();
        this.transactionType = (AcceptSDK.TransactionType) in.readSerializable();
        this.status = (AcceptSDK.Status) in.readSerializable();
        // The timestamps were written with writeSerializable as boxed Longs, so they have to be
        // read back the same way and not with readLong.
        this.processedAtUTC = (Long) in.readSerializable();
        this.createdAtUTC = (Long) in.readSerializable();
        this.totalAmount = (BigDecimal) in.readSerializable();
        this.discount = (Float) in.readSerializable();
        this.itemsPrice = (BigDecimal) in.readSerializable();
        this.countryCode = in.readString();
        this.tip = (BigDecimal) in.readSerializable();
        this.serviceCharge = (BigDecimal) in.readSerializable();
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.note = in.readString();
        this.tax = (BigDecimal) in.readSerializable();
        // Booleans travel as one byte, where 1 means true.
        this.netTaxation = in.readByte() == 1;
        this.signature = in.readString();
        // Each list is created empty and then filled, with the element class loader passed so its
        // items can be rebuilt.
        this.paymentItems = new ArrayList<>();
        in.readList(this.paymentItems, PaymentItem.class.getClassLoader());
        this.reverseItems = new ArrayList<>();
        in.readList(this.reverseItems, ReverseRefundItem.class.getClassLoader());
        this.refundItems = new ArrayList<>();
        in.readList(this.refundItems, ReverseRefundItem.class.getClassLoader());
        this.currency = in.readString();
        this.cardholderFirstName = in.readString();
        this.cardHolderLastName = in.readString();
        this.cardNumber = in.readString();
        // Read with readFloat to match the writeFloat call on the writing side.
        this.tipTaxRate = in.readFloat();
        this.bankCode = in.readString();
        this.isReversible = in.readByte() == 1;
        this.isRefundable = in.readByte() == 1;
        this.isCapturable = in.readByte() == 1;
        this.serviceChargeHidden = in.readByte() == 1;
        this.terminalID = in.readString();
        this.merchantID = in.readString();
        this.originMerchantID = in.readString();
        this.applicationLabel = in.readString();
        this.applicationID = in.readString();
        this.transactionCertificate = in.readString();
        this.TVR = in.readString();
        this.authorizationNumber = in.readString();
        this.TSI = in.readString();
        this.issuerAuthorizationCode = in.readString();
        this.posEntryMode = in.readString();
        this.receiptNumber = in.readString();
        this.id = in.readInt();
        this.footer = in.readString();
        this.technicalMessage = in.readString();
        this.errorCode = in.readInt();
        this.authorizationCode = in.readString();
        this.authorizationMethod = (AcceptSDK.AuthorizationMethod) in.readSerializable();
        this.guwid = in.readString();
        this.rrn = in.readString();
        this.cardType = in.readString();
        this.reversibleUntilUTC = (Long) in.readSerializable();
        this.emvTransactionType = in.readString();
        // Custom fields come back as the serialized HashMap that writeToParcel wrote.
        this.customFields = (HashMap<String, String>) in.readSerializable();
        this.aliConsumerId = in.readString();
        this.atrust_id = in.readString();
        this.qr_payload = in.readString();
        this.cashier_id = in.readString();
        this.receipt_ready = in.readByte() == 1;
        this.usage = in.readString();
        // The cashback item is the last value in the parcel; a BadParcelableException is logged
        // and leaves the cashback item null.
        try {
            this.cashbackItem = in.readParcelable(CashBackItem.class.getClassLoader());
        } catch (BadParcelableException e) {
            e.printStackTrace();
        }
    }

    public String getFooter() {
        return this.footer;
    }

    public boolean isReversible() {
        return isReversible;
    }

    public boolean isRefundable() {
        return isRefundable;
    }

    public boolean isCapturable() {
        return isCapturable;
    }

    public boolean isServiceChargeHidden() {
        return serviceChargeHidden;
    }

    public String getBankCode() {
        return bankCode;
    }

    /**
     * Replaces the status directly; it behaves the same as setStatus.
     */
    public void statusOverride(AcceptSDK.Status status) {
        this.status = status;
    }

    public String getTransactionId() {
        return this.uniqueId;
    }

    public AcceptSDK.TransactionType getTransactionType() {
        return transactionType;
    }


    public String getTransactionTypeString() {
        return transactionTypeString;
    }

    public AcceptSDK.Status getStatus() {
        return status;
    }

    public long getProcessUTC() {
        return processedAtUTC;
    }

    public long getCreatedUTC() {
        return createdAtUTC;
    }

    public long getReversibleUntilUTC() {
        return reversibleUntilUTC;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public Float getDiscount() {
        return this.discount;
    }

    public BigDecimal getItemsTotalPrice() {
        return itemsPrice;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public BigDecimal getServiceCharge() { return serviceCharge; }

    public Location getLocation() {
        return location;
    }

    public String getNote() {
        return note;
    }

    public BigDecimal getTotalTax() {
        return tax;
    }

    public Float getTipTaxRate() {
        return tipTaxRate;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    public ArrayList<ReverseRefundItem> getPaymentReversals() {
        return reverseItems;
    }

    public ArrayList<ReverseRefundItem> getPaymentRefunds() {
        return refundItems;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardHolderFirstName() {
        return this.cardholderFirstName;
    }

    public String getCardHolderLastName() {
        return this.cardHolderLastName;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getPOSEntryMode() {
        return posEntryMode;
    }

    public int getID() {
        return id;
    }

    public String getCardType() {
        return cardType;
    }

    public String getGUIWID() {
        return guwid;
    }

    public String getRRN() {
        return rrn;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getEMVTransacionType() {
        return emvTransactionType;
    }

    public HashMap<String, String> getCustomFields() {
        // Returns a copy, so callers can change the map without changing this payment.
        return new HashMap<>(this.customFields);
    }

    public CashBackItem getCashbackItem() {
        return cashbackItem;
    }

    /**
     * True only for a cashback item with a strictly positive amount; a zero or negative amount, or
     * no item at all, gives false.
     */
    public boolean containsCashback() {
        return getCashbackItem() != null
                && getCashbackItem().getAmount() != null
                && getCashbackItem().getAmount().compareTo(BigDecimal.ZERO) > 0;
    }

    public String getUsage() { return usage; }

    public boolean getNetTaxation() {
        return netTaxation;
    }

    public String getAtrust_id() {
        return atrust_id;
    }

    public String getQr_payload() {
        return qr_payload;
    }

    public String getCashier_id() {
        return cashier_id;
    }

    public boolean isReceipt_ready() {
        return receipt_ready;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getOriginMerchantID() {
        return originMerchantID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public String getTransactionCertificate() {
        return transactionCertificate;
    }

    public String getTVR() {
        return TVR;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public String getTransactionStatusInformation() {
        return TSI;
    }

    public String getIssuerAuthorizationCode() {
        return issuerAuthorizationCode;
    }

    public String getAliConsumerId() {
        return aliConsumerId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Maps numeric country codes to two-letter codes: 40 gives AT, 276, 278 and 280 give DE, 530
     * gives NL, and any other value, including the default 0, gives an empty string.
     */
    String getEFTCountryId(int countryCode) {
        String retVal = "";
        switch (countryCode) {
            case 40:
                retVal = "AT";
                break;
            case 276:
            case 278:
            case 280:
                retVal = "DE";
                break;
            case 530:
                retVal = "NL";
                break;
        }

        return retVal;
    }

    /**
     * Both conditions must hold: the reversible flag is set and the deadline is still in the
     * future. Because a missing deadline is stored as 0, such a payment never qualifies.
     */
    public boolean isReversibleForShowingButton() {
        return isReversible && reversibleUntilUTC > System.currentTimeMillis();
    }

    /**
     * Returns the value of the first TLV whose tag id matches, or an empty string when there is no
     * certificate, no matching tag or the data cannot be parsed.
     */
    public String getTagFromTLVTransactionCertificate(String tag, boolean returnString) {

        String s = "";
        if (transactionCertificate == null) {
            return s;
        }

        // The hex certificate is turned into bytes and read as consecutive BER-TLV objects until
        // one has the requested tag id, which is compared without regard to case.
        byte[] data = EvlabexAPI.hexStringToByteArray(transactionCertificate);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);

        try {
            while (stream.available() > 0) {

                BERTLV tlv = EMVUtil.getNextTLV(stream);
                if (tlv.getTag().getId().equalsIgnoreCase(tag)) {
                    // returnString chooses between decoding the value bytes as UTF-8 text and
                    // returning them as uppercase hex, so a tag with bytes 0x9F 0x26 gives "9F26".
                    if (returnString) {
                        s = new String(tlv.getValueBytes(), "UTF-8");
                    } else {
                        s = EmvUtils.hexFromBytes(tlv.getValueBytes());
                        s = s.toUpperCase();
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }

        // Any exception during parsing leaves s as it was, so callers get the same empty string
        // for malformed data as for a missing tag.
        return s;
    }

    /**
     * Removes keys with null values from JSONObject.
     *
     * @param obj The JSONObject that needs to be cleaned.
     */
    private static void cleanUp(JSONObject obj) {
        // Entries whose value is JSON null are dropped through the key iterator, so the
        // constructor's opt* lookups use their defaults instead of reading a literal null.
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (obj.get(key).equals(null) || obj.isNull(key)) {
                    keys.remove();
                }
            } catch (JSONException e) {
                // This will never happen because we're iterating over the keys of the object
            }
        }
    }

    /**
     * The capability flags can be updated in place without building a new payment; they change
     * only this in-memory object.
     */
    public void setIsReversible(boolean isReversible) {
        this.isReversible = isReversible;
    }

    public void setIsRefundable(boolean isRefundable) {
        this.isRefundable = isRefundable;
    }

    public void setIsCapturable(boolean isCapturable) {
        this.isCapturable = isCapturable;
    }

    /**
     * Fixed-status shortcuts; each one overwrites whatever status the response or an earlier call
     * set.
     */
    public void setStatusToReversed() {
        this.status = AcceptSDK.Status.REVERSED;
    }

    public void setStatusToRefunded() {
        this.status = AcceptSDK.Status.REFUNDED;
    }

    public void setStatusToApproved() {
        this.status = AcceptSDK.Status.APPROVED;
    }

    public void setStatus(AcceptSDK.Status newStatus) {
        this.status = newStatus;
    }

    /**
     * Compares whole UTC days by integer division by the 86,400,000 milliseconds in a day. For
     * example, 86,399,999 is day 0 and 86,400,000 is day 1, so those two timestamps count as
     * different days even though they are one millisecond apart.
     */
    public boolean isDifferentDay(long compare) {
        return compare / 86400000 != processedAtUTC / 86400000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uniqueId);
        dest.writeString(this.transactionTypeString);
        dest.writeSerializable(this.transactionType);
        dest.writeSerializable(this.status);
        dest.writeSerializable(this.processedAtUTC);
        dest.writeSerializable(this.createdAtUTC);
        dest.writeSerializable(this.totalAmount);
        dest.writeSerializable(this.discount);
        dest.writeSerializable(this.itemsPrice);
        dest.writeString(this.countryCode);
        dest.writeSerializable(this.tip);
        dest.writeSerializable(this.serviceCharge);
        dest.writeParcelable(this.location, flags);
        dest.writeString(this.note);
        dest.writeSerializable(this.tax);
        dest.writeByte((byte) (this.netTaxation ? 1 : 0));
        dest.writeString(this.signature);
        dest.writeList(this.paymentItems);
        dest.writeList(this.reverseItems);
        dest.writeList(this.refundItems);
        dest.writeString(this.currency);
        dest.writeString(this.cardholderFirstName);
        dest.writeString(this.cardHolderLastName);
        dest.writeString(this.cardNumber);
        dest.writeFloat(this.tipTaxRate);
        dest.writeString(this.bankCode);
        dest.writeByte((byte) (this.isReversible() ? 1 : 0));
        dest.writeByte((byte) (this.isRefundable() ? 1 : 0));
        dest.writeByte((byte) (this.isCapturable() ? 1 : 0));
        dest.writeByte((byte) (this.isServiceChargeHidden() ? 1 : 0));
        dest.writeString(this.terminalID);
        dest.writeString(this.merchantID);
        dest.writeString(this.originMerchantID);
        dest.writeString(this.applicationLabel);
        dest.writeString(this.applicationID);
        dest.writeString(this.transactionCertificate);
        dest.writeString(this.TVR);
        dest.writeString(this.authorizationNumber);
        dest.writeString(this.TSI);
        dest.writeString(this.issuerAuthorizationCode);
        dest.writeString(this.posEntryMode);
        dest.writeString(this.receiptNumber);
        dest.writeInt(this.id);
        dest.writeString(this.footer);
        dest.writeString(this.technicalMessage);
        dest.writeInt(this.errorCode);
        dest.writeString(this.authorizationCode);
        dest.writeSerializable(this.authorizationMethod);
        dest.writeString(this.guwid);
        dest.writeString(this.rrn);
        dest.writeString(this.cardType);
        dest.writeSerializable(this.reversibleUntilUTC);
        dest.writeString(this.emvTransactionType);
        dest.writeSerializable(this.customFields);
        dest.writeString(this.aliConsumerId);
        dest.writeString(this.atrust_id);
        dest.writeString(this.qr_payload);
        dest.writeString(this.cashier_id);
        dest.writeByte((byte) (this.isReceipt_ready() ? 1 : 0));
        dest.writeString(this.usage);
        // Written last so that the reader can guard this single read with its
        // BadParcelableException handler.
        dest.writeParcelable(this.cashbackItem, flags);
    }
}
