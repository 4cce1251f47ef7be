/*
 * Holds one payment being assembled (its items, currency, tip or tip percentage, service charge,
 * card data, location and flags) and turns it into a multipart form for upload. Changes to the
 * item list are guarded by paymentLock. getAmount totals the items through TaxUtils, and
 * getTotalAmount adds tip and/or service charge according to the SDK-wide gratuity type. validate
 * reports the first missing or invalid input, and getFormEntity does not call it. getFormEntity
 * combines this object's fields with global AcceptSDK state into parts named payment[key], and
 * sends money as integer hundredths.
 */
package de.evlabex.accept.sdk;

import android.location.Location;
import android.text.TextUtils;

import de.evlabex.accept.sdk.model.CashBackItem;
import de.evlabex.accept.sdk.model.PaymentItem;
import de.evlabex.accept.sdk.model.TerminalInfo;
import de.evlabex.accept.sdk.swiper.Card;
import de.evlabex.accept.sdk.util.CardsUtils;
import de.evlabex.accept.sdk.util.TaxUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

class RequestPayment {

    /**
     * Form keys; each is wrapped by payBracket before use, so AMOUNT goes out as payment[amount].
     * The keys without a public modifier are visible only within this package.
     */
    static final String EXPECTS_TC = "expects_tc";
    static final String ONLINE_INDICATOR = "online_indicator";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String TRANSACTION_TYPE = "transaction_type";
    public static final String SIGNATURE = "signature";

    private static final String DISCOUNT = "discount";
    private static final String NOTE = "note";
    private static final String CAPTURE_ACTION = "capture_action";
    private static final String CARD_HOLDER_FIRST_NAME = "card_holder_first_name";
    private static final String CARD_HOLDER_LAST_NAME = "card_holder_last_name";
    private static final String CARD_NUMBER = "card_number";
    private static final String COUNTRY_CODE = "country_code";
    private static final String MERCHANT_ID = "cnp_merchant_id";
    private static final String ISSUER_RESPONSE_CODE = "cnp_issuer_response_code";
    private static final String DEVICE_TYPE = "device_type";


    private static final String POS_ENTRY_MODE = "cnp_entry_mode";
    private static final String PIN_INPUT_CAPABILITY = "cnp_pin_input_length_capability";
    private static final String TVR_KEY = "cnp_tvr";
    private static final String TERMINAL_ID_KEY = "cnp_terminal_id";
    private static final String TSI_KEY = "cnp_tsi";
    private static final String APPLICATION_ID = "cnp_application_id";
    private static final String APPLICATION_LABEL = "cnp_application_label";
    private static final String TRANSACTION_CERTIFICATE = "cnp_transaction_certificate";

    private static final String AUTHORIZATION_METHOD = "authorization_method";
    private static final String CARD_ENCODED_DATA = "card_encoded_data";
    /**
     * Values for the capture_action part: "1" is sent for online Maestro transactions and "0" in
     * every other card case.
     */
    private static final String VALUE_CAPTURE_ACTION_TRANSACTION_UPDATE = "1";
    private static final String VALUE_CAPTURE_ACTION_CAPTURE = "0";

    private static final String ALIPAY_CONSUMER_ID = "ali_consumerid";
    private static final String ALIPAY = "alipay";

    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String NET_TAXATION = "net_taxation";
    private static final String TERMINAL_SERIAL_NUMBER = "terminal_serial_number";
    private static final String TIP_TAX_RATE = "tip_tax_rate";
    private static final String TIP = "tip";
    private static final String SERVICE_CHARGE_HIDDEN = "service_charge_hidden";
    private static final String SERVICE_CHARGE_TAX_RATE = "service_charge_tax_rate";
    private static final String SERVICE_CHARGE = "service_charge_amount";
    private static final String CREDIT_CARD = "credit_card";
    private static final String EFT_CARD = "eft_card";
    private static final String TAX_HIDDEN = "tax_hidden";
    private static final String CALLBACK_URL = "callback_url";

    private static final String UNIQUE_ID = "unique_id";

    /**
     * Only stored and returned; getFormEntity never reads it.
     */
    protected CashBackItem cashBackItem;

    /**
     * Monitor taken by the item setters, getItems and getTotalAmount, so adding or removing items
     * cannot interleave with a total being computed under the same lock.
     */
    protected Object paymentLock = new Object();
    /**
     * Sent as payment[unique_id] only when not null and not empty.
     */
    protected String id = null;
    protected AcceptSDK.TransactionType transactionType = null;

    protected List<PaymentItem> items = null;
    protected Location location = null;
    protected String currency = null;
    /**
     * tip and tipPercent are kept exclusive: each setter clears the other, and getTip prefers the
     * fixed tip if both were ever set.
     */
    protected BigDecimal tip = null;
    protected Float tipPercent = null;
    protected String note = null;

    protected BigDecimal serviceCharge = null;
    protected Card cardDetails = null;
    /**
     * Sent as plain float text, e.g. 7.0 becomes "7.0".
     */
    protected float tipTaxRate = 0.0f;
    /**
     * getAmount passes the negation of this flag to TaxUtils.getTotalItemsAmount, and it is sent
     * as "1" or "0".
     */
    protected boolean netTaxation = false;
    /**
     * Static, so one value is shared by every payment object and is sent with each form while it
     * is non-null.
     */
    protected static String callbackURL = null;
    protected String countryCode = null;
    protected boolean isAuthorize = false;
    protected String alipayCustomerCode = null;
    /**
     * getDiscountAmount uses this field, while getAmount and getFormEntity read the discount from
     * AcceptSDK instead.
     */
    protected Float discount = null;
    /**
     * Sent under the literal key payment[usage] when non-empty.
     */
    protected String usage = null;

    /**
     * New payments default to CARD_PAYMENT with an empty, mutable item list; the id may be null,
     * which only suppresses the unique_id part.
     */
    RequestPayment(String id) {
        this.id = id;
        this.transactionType = AcceptSDK.TransactionType.CARD_PAYMENT;
        this.items = new ArrayList<>();
    }

    @Override
    public String toString() {
        String ret = "TransactionType: " + this.transactionType + "\n"
                + "GratuityType: " + AcceptSDK.getGratuityType() + "\n"
                + "items: (" + (this.items != null ? this.items.getClass().toString() : null) + ")\n";
        if (this.items != null) {
            for (PaymentItem item : this.items) {
                ret += "> " + item.getNote() + " : " + item.getTotalPrice() + "\n";
            }
        }
        ret += "location: " + this.location + "\n" +
                "currency: " + this.currency + "\n" +
                "tip: " + this.tip + "\n" +
                "serviceCharge: " + this.serviceCharge + "\n" +
                "cardDetails: " + this.cardDetails +
                "\ttipTaxRate: " + this.getTipTaxRate();

        return ret;
    }

    public CashBackItem getCashBackItem() {
        return cashBackItem;
    }

    public void setCashBackItem(CashBackItem cashBackItem) {
        this.cashBackItem = cashBackItem;
    }

    protected String getID() {
        return this.id;
    }

    /**
     * Stores the caller's list itself, so later add and remove calls change that same list; null
     * is accepted and makes validate fail with ItemsNotSet.
     */
    protected void setPaymentItems(List<PaymentItem> items) {
        synchronized (paymentLock) {
            this.items = items;
        }
    }

    /**
     * Creates the list on first use, so adding works even after setPaymentItems(null).
     */
    protected void addPaymentItem(PaymentItem item) {
        synchronized (paymentLock) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(item);
        }
    }

    /**
     * A null list is replaced by an empty one first, which turns the removal into a no-op;
     * ArrayList.remove drops only the first element equal to the item.
     */
    protected void removePaymentItem(PaymentItem item) {
        synchronized (paymentLock) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.remove(item);
        }
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes afterwards happen outside
     * paymentLock.
     */
    protected List<PaymentItem> getItems() {
        synchronized (paymentLock) {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }
    }

    protected void setCardDetails(Card cardDetails) {
        this.cardDetails = cardDetails;
    }

    protected Card getCardDetails() {
        return this.cardDetails;
    }

    protected String getNote() {
        return note;
    }

    protected void setNote(String note) {
        this.note = note;
    }

    protected void setLocation(Location location) {
        this.location = location;
    }

    protected Location getLocation() {
        return location;
    }

    /**
     * Changes the callback for every payment object, since the field is static.
     */
    protected static void setCallbackURL(String callbackURL) {
        RequestPayment.callbackURL = callbackURL;
    }

    protected static String getCallbackURL() {
        return RequestPayment.callbackURL;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    protected String getCurrency() {
        return currency;
    }

    protected void setTransactionType(AcceptSDK.TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    protected AcceptSDK.TransactionType getTransactionType() {
        return this.transactionType;
    }

    protected void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    protected String getCountryCode() {
        return this.countryCode;
    }

    protected void setAuthorizeFlag(boolean isAuthorize) {
        this.isAuthorize = isAuthorize;
    }

    protected boolean getAuthorizeFlag() {
        return this.isAuthorize;
    }

    protected void setAlipayCustomerCode(String alipayCustomerCode) {
        this.alipayCustomerCode = alipayCustomerCode;
    }

    protected String getAlipayCustomerCode() {
        return this.alipayCustomerCode;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    /**
     * Rounds half-even to cents, e.g. 1.005 becomes 1.00 and 1.015 becomes 1.02; a null tip throws
     * NullPointerException before tipPercent is touched.
     */
    protected void setTip(BigDecimal tip) {
        this.tipPercent = null;
        this.tip = tip.setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Clears any fixed tip so getTip derives the tip from the item total.
     */
    protected void setTipPercent(float tipPercent) {
        this.tip = null;
        this.tipPercent = tipPercent;
    }

    protected float getTipTaxRate() {
        return this.tipTaxRate;
    }

    protected void setTipTaxRate(float taxRate) {
        this.tipTaxRate = taxRate;
    }

    protected boolean getNetTaxation() {
        return this.netTaxation;
    }

    protected void setNetTaxation(boolean netTaxation) {
        this.netTaxation = netTaxation;
    }

    /**
     * Resolves the tip in priority order: fixed amount, then percentage of getAmount, then 0.00.
     * The percentage result depends on the items at call time, so adding items later changes the
     * tip.
     */
    protected BigDecimal getTip() {
        BigDecimal amount;
        if (tip != null) {
            amount = tip.setScale(2, RoundingMode.HALF_EVEN);
        } else if (tipPercent != null) {
            BigDecimal fullAmount = getAmount();
            // tipPercent is used as a plain multiplier on the item total, so 0.15 means 15%. The
            // float is read as its decimal text, so 20.00 × 0.15f gives 3.00.
            BigDecimal result = fullAmount.multiply(new BigDecimal(String.valueOf(tipPercent)));
            amount = result.setScale(2, RoundingMode.HALF_EVEN);
        } else {
            // Scale 2 makes the empty case print as 0.00, matching the other branches.
            amount = new BigDecimal("0").setScale(2);
        }
        return amount;
    }

    /**
     * Truncates toward zero, so 2.349 becomes 2.34 and -2.349 becomes -2.34; a null argument
     * throws NullPointerException after logging.
     */
    protected void setServiceCharge(BigDecimal serviceCharge) {
        L.v(this, "serviceCharge: " + serviceCharge);
        this.serviceCharge = serviceCharge.setScale(2, BigDecimal.ROUND_DOWN);
    }

    protected BigDecimal getServiceCharge() {
        // Unset means 0.00, so totals and form parts can always add it.
        return (this.serviceCharge == null) ? new BigDecimal("0").setScale(2) : this.serviceCharge;
    }

    public Float getDiscount() {
        return discount;
    }

    public BigDecimal getDiscountAmount(boolean taxInclusive) {
        // No discount gives zero; otherwise TaxUtils computes it over the current items, gross or
        // net depending on taxInclusive.
        return discount == null ? BigDecimal.ZERO : TaxUtils.getDiscountAmount(discount, taxInclusive, items);
    }

    public void setDiscount(Float discount) {
        this.discount = discount;
    }


    /**
     * Starts at 0.00 and keeps it when items is null, logging a warning. Otherwise it delegates to
     * TaxUtils with the SDK-wide discount converted by discountToDecimal, or null when there is
     * none.
     */
    protected BigDecimal getAmount() {
        BigDecimal amount = new BigDecimal("0").setScale(2);
        if (items == null) {
            L.w(AcceptSDK.TAG, "called RequestPayment.getTotalAmount before setting items list");
        } else {
            Float discount = AcceptSDK.getDiscount();
            amount = TaxUtils.getTotalItemsAmount(items, !getNetTaxation(), discount != null ? TaxUtils.discountToDecimal(discount) : null);
        }
        return amount;
    }

    /**
     * Sums the items with the gratuity chosen by the global gratuity type. Example: items 20.00,
     * tip 3.00 and service charge 1.50 give 23.00 for TIP, 21.50 for SERVICE_CHARGE, 24.50 for
     * TIP_AND_SERVICE_CHARGE and 20.00 for any other type.
     */
    protected BigDecimal getTotalAmount() {
        synchronized (paymentLock) {
            final BigDecimal amount = getAmount();
            BigDecimal tipAsMoney = getTip();
            BigDecimal serviceChargeAsMoney = getServiceCharge();

            BigDecimal total = amount;
            if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.TIP) {
                total = total.add(tipAsMoney);
            } else if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.SERVICE_CHARGE) {
                total = total.add(serviceChargeAsMoney);
            } else if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.TIP_AND_SERVICE_CHARGE) {
                total = total.add(tipAsMoney).add(serviceChargeAsMoney);
            }

            // The logged second value is the total in hundredths, e.g. 24.50 logs 2450.
            L.v(AcceptSDK.TAG, "amount: " + total.toString() + " : " + Integer.toString(total.scaleByPowerOfTen(2).intValue()));
            return total;
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins. Items null or empty give
     * ItemsNotSet, then currency, then per-item checks, then transaction type, signature and card
     * data for card payments, and finally the tip sign.
     */
    public ApiResult validate() {
        ApiResult ret = new ApiResult();
        ret.success();
        if (items == null) {
            ret.fail(ApiResult.Fail.ItemsNotSet);
        } else if (currency == null) {
            ret.fail(ApiResult.Fail.CurrencyNotSet);
        } else if (this.items != null && this.items.size() <= 0) {
            ret.fail(ApiResult.Fail.ItemsNotSet);
        } else {
            if (this.items != null && this.items.size() > 0) {
                for (PaymentItem pi : this.items) {
                    // compareTo >= 0 means the price is zero or negative, so a free 0.00 item
                    // fails as ItemLessThanZero just like a negative one.
                    if (BigDecimal.ZERO.compareTo(pi.getPrice()) >= 0) {
                        ret.fail(ApiResult.Fail.ItemLessThanZero);
                        return ret;
                    }
                    // Quantity must be at least 1, while a tax rate of exactly 0 is accepted.
                    if (pi.getQuantity() <= 0) {
                        ret.fail(ApiResult.Fail.ItemLessThanZero);
                        return ret;
                    }
                    if (pi.getTaxRate() < 0) {
                        ret.fail(ApiResult.Fail.ItemLessThanZero);
                        return ret;
                    }
                }
            }
            if (transactionType == null) {
                ret.fail(ApiResult.Fail.TransactionTypeNotSet);
            } else if (transactionType == AcceptSDK.TransactionType.CARD_PAYMENT && AcceptSDK.getSignatureBytes() == null) {
                ret.fail(ApiResult.Fail.SignatureNotSet);
            } else if (transactionType == AcceptSDK.TransactionType.CARD_PAYMENT && this.cardDetails == null) {
                ret.fail(ApiResult.Fail.CardDataNotSet);
            } else if (getTip().compareTo(BigDecimal.ZERO) < 0) {
                ret.fail(ApiResult.Fail.TipLessThanZero);
            }
        }
        return ret;
    }

    /**
     * Each part is added only when its data exists. Any UnsupportedEncodingException is logged and
     * the entity is returned with whatever parts were added before it.
     */
    public MultipartEntity getFormEntity() {
        MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            if (!TextUtils.isEmpty(getID())) {
                requestParams.addPart(payBracket(UNIQUE_ID), new StringBody(this.getID()));
            }

            // The total goes out as whole hundredths: 24.50 becomes "2450", and toBigInteger drops
            // any fraction beyond cents.
            requestParams.addPart(payBracket(AMOUNT), new StringBody(this.getTotalAmount().scaleByPowerOfTen(2).toBigInteger().toString()));
            String currency = this.getCurrency();
            // An empty per-payment currency falls back to the SDK-wide currency.
            if (TextUtils.isEmpty(currency)) {
                currency = AcceptSDK.getCurrency();
            }
            requestParams.addPart(payBracket(CURRENCY), new StringBody(currency));
            // Coordinates are sent only for a fix that reports an accuracy.
            if (this.location != null && this.location.hasAccuracy()) {
                requestParams.addPart(payBracket(LAT), new StringBody(Double.toString(this.location.getLatitude())));
                requestParams.addPart(payBracket(LNG), new StringBody(Double.toString(this.location.getLongitude())));
            }
            //add callback url to the request
            if (callbackURL != null) {
                L.d(this, "adding callback url: " + callbackURL);
                requestParams.addPart(payBracket(CALLBACK_URL), new StringBody(callbackURL));
            }
            // Tip in hundredths as an int, e.g. 3.00 becomes "300"; with no tip set this sends
            // "0".
            requestParams.addPart(payBracket(TIP), new StringBody(Integer.toString(getTip().scaleByPowerOfTen(2).intValue())));
            requestParams.addPart(payBracket(TIP_TAX_RATE), new StringBody(Float.toString(this.getTipTaxRate())));
            requestParams.addPart(payBracket(NET_TAXATION), new StringBody(this.getNetTaxation() ? "1" : "0"));
            if (this.note != null) {
                requestParams.addPart(payBracket(NOTE), new StringBody(this.note));
            }
            
            L.d("SC", "AcceptSDK.getGratuityType(): " + AcceptSDK.getGratuityType());
            // The service charge parts are sent only when the gratuity type includes a service
            // charge.
            if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.SERVICE_CHARGE || AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.TIP_AND_SERVICE_CHARGE) {
                L.d("SC", "AcceptSDK.getPaymentNetTaxation(): " + AcceptSDK.getPaymentNetTaxation());

                // When the merchant category calls for it, the merchant tax rate is sent, and
                // under net taxation the stored gross charge is converted to its net value through
                // getPaymentItemNetto.
                if (AcceptSDK.shouldAddServiceChargeBecauseOfMerchantCategoryCode()) {
                    requestParams.addPart(payBracket(SERVICE_CHARGE_TAX_RATE), new StringBody(String.valueOf(AcceptSDK.getMerchantServiceChargeTax())));
                    if (AcceptSDK.getPaymentNetTaxation()) {
                        BigDecimal serviceChargeAmount = TaxUtils.getPaymentItemNetto(this.getServiceCharge(), AcceptSDK.getMerchantServiceChargeTax(), true);
                        requestParams.addPart(payBracket(SERVICE_CHARGE), new StringBody(Integer.toString(serviceChargeAmount.scaleByPowerOfTen(2).intValue())));
                    } else {
                        requestParams.addPart(payBracket(SERVICE_CHARGE), new StringBody(Integer.toString(getServiceCharge().scaleByPowerOfTen(2).intValue())));
                    }
                } else {
                    // Without the merchant category rule, the gross case sends the stored charge,
                    // while the net case recomputes it from the SDK service charge percentage over
                    // the SDK payment items rather than this object's items.
                    if (!AcceptSDK.getPaymentNetTaxation()) {
                        requestParams.addPart(payBracket(SERVICE_CHARGE), new StringBody(Integer.toString(getServiceCharge().scaleByPowerOfTen(2).intValue())));
                    } else {
                        //net service charge
                        requestParams.addPart(payBracket(SERVICE_CHARGE), new StringBody(Integer.toString(TaxUtils.getServiceChargeNetAmount(AcceptSDK.getServiceChargePercent(), AcceptSDK.getPaymentItems(), !AcceptSDK.getPaymentNetTaxation(), AcceptSDK.getPrefTaxArray()).scaleByPowerOfTen(2).intValue())));
                    }
                }

                // Inside this block the gratuity type is one of the two service-charge types, so
                // the part sent here carries "false".
                if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.NONE) {
                    requestParams.addPart(payBracket(SERVICE_CHARGE_HIDDEN), new StringBody("true"));
                } else if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.TIP) {
                    requestParams.addPart(payBracket(SERVICE_CHARGE_HIDDEN), new StringBody("true"));
                } else if (AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.SERVICE_CHARGE || AcceptSDK.getGratuityType() == AcceptSDK.GratuityType.TIP_AND_SERVICE_CHARGE) {
                    requestParams.addPart(payBracket(SERVICE_CHARGE_HIDDEN), new StringBody("false"));
                }
                L.d("SC", "SC amount: " + this.getServiceCharge() + ", AcceptSDK.getGratuityType(): " + AcceptSDK.getGratuityType());
            }

            // Swiper payments send the swiper info as device type only when it contains "optima";
            // terminal payments send the CNP controller's device type when there is one.
            if (AcceptSDK.getPaymentMethod() == AcceptSDK.PaymentMethod.SWIPER) {
                String swiperType = AcceptSDK.getSwiper().getSwiperInfo();
                if (swiperType != null && swiperType.contains("optima")) {
                    requestParams.addPart(payBracket(DEVICE_TYPE), new StringBody(swiperType));
                }
            } else if (AcceptSDK.getPaymentMethod() == AcceptSDK.PaymentMethod.TERMINAL) {
                String deviceType = (AcceptSDK.getCNPController() == null) ? null : AcceptSDK.getCNPController().getDeviceType();
                if (deviceType != null) {
                    requestParams.addPart(payBracket(DEVICE_TYPE), new StringBody(deviceType));
                }
            }

            TerminalInfo terminalInfo =  AcceptSDK.getTerminalInfo();
            if (terminalInfo != null && !TextUtils.isEmpty(terminalInfo.serialNumber)) {
                requestParams.addPart(payBracket(TERMINAL_SERIAL_NUMBER), new StringBody(terminalInfo.serialNumber));
            }

            // tax_hidden is sent only as "true"; when tax is not included the key is left out.
            if (AcceptSDK.isTaxIncluded()) {
                requestParams.addPart(payBracket(TAX_HIDDEN), new StringBody("true"));
            }

            // Each item adds four parts under the repeated key payment[items][][field], in item
            // order. Gross price goes out in whole hundredths, e.g. 4.99 becomes "499", and note
            // and tax rate are sent as UTF-8.
            if (items.size() > 0) {
                for (PaymentItem pi : this.items) {
                    requestParams.addPart(payBracket("items") + "[][gross_price]", new StringBody(pi.getPrice().scaleByPowerOfTen(2).toBigInteger().toString()));
                    requestParams.addPart(payBracket("items") + "[][quantity]", new StringBody(Integer.toString(pi.getQuantity())));
                    String item_note = pi.getNote();
                    // if the note is empty and the transaction is alipay -> put the fallback text in the note
                    if (this.transactionType != null &&
                            AcceptSDK.TransactionType.ALIPAY_PAYMENT.equals(this.transactionType) &&
                            TextUtils.isEmpty(item_note)) {
                        String fallbackNote = AcceptSDK.getContext().getString(R.string.acceptsdk_alipay_payment_note_fallback);
                        if (!TextUtils.isEmpty(fallbackNote)) {
                            item_note = fallbackNote;
                        }
                    }
                    requestParams.addPart(payBracket("items") + "[][note]", new StringBody(item_note, Charset.forName("UTF-8")));
                    requestParams.addPart(payBracket("items") + "[][tax_rate]", new StringBody(Float.toString(pi.getTaxRate()) , Charset.forName("UTF-8")));
                }
            }
            if (this.transactionType != null) {
                // Starts from the lower-cased enum name, then the overrides run in order and later
                // ones win. EFT cards and SEPA send eft_card, Alipay sends alipay plus the
                // SDK-wide customer code, and an Amex card finally forces credit_card.
                StringBody transactionType = new StringBody(this.transactionType.toString().toLowerCase());
                if (this.cardDetails != null && this.cardDetails.isEft()) {
                    transactionType = new StringBody(EFT_CARD);
                }

                if (AcceptSDK.TransactionType.SEPA_PAYMENT.equals(this.transactionType)) {
                    transactionType = new StringBody(EFT_CARD);
                }

                if (AcceptSDK.TransactionType.ALIPAY_PAYMENT.equals(this.transactionType)) {
                    transactionType = new StringBody(ALIPAY);
                    requestParams.addPart(payBracket(ALIPAY_CONSUMER_ID), new StringBody(AcceptSDK.getAlipayCustomerCode()));
                }

                if (this.cardDetails != null && this.cardDetails.isAmex()) {
                    transactionType = new StringBody(CREDIT_CARD);
                }
                requestParams.addPart(payBracket(TRANSACTION_TYPE), transactionType);
            }
            // Each EMV field is sent only when non-empty; the application id is upper-cased first.
            if (this.cardDetails != null) {
                if (!TextUtils.isEmpty(this.cardDetails.getApplicationID())) {
                    requestParams.addPart(payBracket(APPLICATION_ID), new StringBody(this.cardDetails.getApplicationID().toUpperCase()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getApplicationLabel())) {
                    requestParams.addPart(payBracket(APPLICATION_LABEL), new StringBody(this.cardDetails.getApplicationLabel()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getMerchantID())) {
                    requestParams.addPart(payBracket(MERCHANT_ID), new StringBody(this.cardDetails.getMerchantID()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getTerminalVerificationResult())) {
                    requestParams.addPart(payBracket(TVR_KEY), new StringBody(this.cardDetails.getTerminalVerificationResult()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getTerminalID())) {
                    requestParams.addPart(payBracket(TERMINAL_ID_KEY), new StringBody(this.cardDetails.getTerminalID()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getTransactionStatusInfo())) {
                    requestParams.addPart(payBracket(TSI_KEY), new StringBody(this.cardDetails.getTransactionStatusInfo()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getPinInputCapability())) {
                    requestParams.addPart(payBracket(PIN_INPUT_CAPABILITY), new StringBody(this.cardDetails.getPinInputCapability()));
                }
                if (!TextUtils.isEmpty(this.cardDetails.getPOSEntryMode())) {
                    requestParams.addPart(payBracket(POS_ENTRY_MODE), new StringBody(this.cardDetails.getPOSEntryMode()));
                }

                // Whenever card details exist, this fixed issuer response code is sent.
                requestParams.addPart(payBracket(ISSUER_RESPONSE_CODE), new StringBody("Y1"));

                // Only a card that is both online and Maestro gets the transaction-update capture
                // action.
                if (this.cardDetails.isOnlineTransaction() && this.cardDetails.isMaestroCard()) {
                    requestParams.addPart(payBracket(CAPTURE_ACTION), new StringBody(VALUE_CAPTURE_ACTION_TRANSACTION_UPDATE));
                } else {
                    requestParams.addPart(payBracket(CAPTURE_ACTION), new StringBody(VALUE_CAPTURE_ACTION_CAPTURE));
                }

                if (!TextUtils.isEmpty(this.cardDetails.getTransactionCertificate())) {
                    requestParams.addPart(payBracket(TRANSACTION_CERTIFICATE), new StringBody(this.cardDetails.getTransactionCertificate()));
                }
            }
            // unencrypted eft cards send a part of the card number as pan
            if (this.transactionType != AcceptSDK.TransactionType.CASH_PAYMENT && this.cardDetails != null && this.cardDetails.isEft() && !this.cardDetails.isEncrypted()) {
                // Sends the characters at positions 3 to 7 of the card number, e.g. "1234567890"
                // gives "45678"; the number must have at least 8 characters or substring throws
                // StringIndexOutOfBoundsException.
                requestParams.addPart(payBracket("pan"), new StringBody(this.cardDetails.getCardNumber().substring(3).substring(0, 5)));
            }
            if (this.transactionType != AcceptSDK.TransactionType.CASH_PAYMENT) {
                // Placeholder names are used when there is no card or the holder name is empty;
                // they are still sent for every non-cash payment.
                String firstName = "a.";
                String lastName = "n.";
                String cardNumber = "";
                if (this.cardDetails != null && this.cardDetails.getCardHolderName() != null && this.cardDetails.getCardHolderName().length() > 0) {
                    firstName = this.cardDetails.getCardHolderFirstName();
                    lastName = this.cardDetails.getCardHolderLastName();
                }
                requestParams.addPart(payBracket(CARD_HOLDER_FIRST_NAME), new StringBody(firstName));
                requestParams.addPart(payBracket(CARD_HOLDER_LAST_NAME), new StringBody(lastName));
                // EFT cards prefer the EFT number and fall back to the card number when it is
                // empty; other cards use the card number, and with neither an empty string is
                // sent.
                if (this.cardDetails != null && ((this.cardDetails.getCardNumber() != null && !this.cardDetails.isEft()) || (this.cardDetails.getEftCardNumber() != null && this.cardDetails.isEft()))) {
                    if (this.cardDetails.isEft()) {
                        cardNumber = this.cardDetails.getEftCardNumber();
                    }
                    if (cardNumber == null || cardNumber.length() == 0) {
                        cardNumber = this.cardDetails.getCardNumber();
                    }
                }
                requestParams.addPart(payBracket(CARD_NUMBER), new StringBody(cardNumber));
            }
            requestParams.addPart(payBracket(COUNTRY_CODE), new StringBody(this.getCountryCode()));
            // Encrypted card data is sent as the card's masked string for non-cash payments.
            if (this.transactionType != AcceptSDK.TransactionType.CASH_PAYMENT && this.cardDetails != null && this.cardDetails.isEncrypted()) {
                requestParams.addPart(payBracket(CARD_ENCODED_DATA), new StringBody(this.cardDetails.getMaskedString()));

                // RuPay cards additionally need the card type and the POS data code
                String aid = this.cardDetails.getApplicationID();
                if (CardsUtils.isRuPayCard(this.cardDetails.getCardNumber(), aid)) {
                    requestParams.addPart(payBracket("card_type"), new StringBody("rupay"));
                    // The RuPay POS data code depends on the entry mode and on whether a signature
                    // and a PIN were applied.
                    boolean isSignatureApplied = AcceptSDK.getSignatureBytes() != null;
                    boolean isPinApplied  = this.cardDetails != null && this.cardDetails.hasPIN();
                    String de61 = CardsUtils.getDE61ForRuPayCard(this.cardDetails.getPOSEntryMode(), isSignatureApplied, isPinApplied);
                    requestParams.addPart(payBracket("custom_fields") + "[RuPayPosDataCode]", new StringBody(de61));
                }
            }

            // "0" is sent only for a card present and offline; with no card details the indicator
            // is "1".
            requestParams.addPart(payBracket(ONLINE_INDICATOR), new StringBody((this.cardDetails != null && !this.cardDetails.isOnlineTransaction()) ? "0" : "1"));

            // The signature is read from global SDK state and attached as a PNG file part named
            // signature.png.
            byte[] signatureBytes = AcceptSDK.getSignatureBytes();
            if (signatureBytes != null) {
                L.e(this, "SIGNATURE INCLUDED");
                ByteArrayBody signaturesBytesBody = new ByteArrayBody(signatureBytes, SIGNATURE_MIME_TYPE, SIGNATURE_FILE_NAME);
                requestParams.addPart(payBracket(SIGNATURE), signaturesBytesBody);
            }
            // Adds authorization_method only when the authorize flag is set; otherwise the key is
            // left out.
            if (this.getAuthorizeFlag()) {
                requestParams.addPart(payBracket(AUTHORIZATION_METHOD), new StringBody("authorize"));
            }

            // cash and alipay payments do not expect a transaction certificate
            if (this.transactionType != AcceptSDK.TransactionType.CASH_PAYMENT && this.transactionType != AcceptSDK.TransactionType.ALIPAY_PAYMENT) {
                requestParams.addPart(payBracket(EXPECTS_TC), new StringBody("1"));
            }

            // The discount is sent as float text, e.g. 10f becomes "10.0".
            Float discount = AcceptSDK.getDiscount();
            if (discount != null) {
                requestParams.addPart(payBracket(DISCOUNT), new StringBody(String.valueOf(discount)));
            }

            if (!TextUtils.isEmpty(getUsage())) {
                // This literal key equals payBracket("usage").
                requestParams.addPart("payment[usage]", new StringBody(usage));
            }

        } catch (UnsupportedEncodingException ex) {
            L.e(AcceptSDK.TAG, "Unsupported encoding while uploading a payment", ex);
        }
        return requestParams;
    }

    /**
     * MIME type and file name used for the signature file part.
     */
    public static final String SIGNATURE_MIME_TYPE = "image/png";
    public static final String SIGNATURE_FILE_NAME = "signature.png";

    /**
     * Wraps a key in the payment namespace, e.g. "tip" becomes "payment[tip]"; item keys then
     * append "[][note]" to give payment[items][][note].
     */
    public static String payBracket(String payTag) {
        StringBuilder ret = new StringBuilder("");
        ret.append("payment[").append(payTag).append("]");
        return ret.toString();
    }
}
