/*
 * Static helpers that append extra multipart fields to a payment form the caller has already
 * built. Every value goes through the private add, which skips null or empty strings, wraps the
 * key with RequestPayment.payBracket and sends the value as UTF-8. Callers can therefore pass
 * optional getters without checking them first. The card fields depend on flags read from the
 * Card, while the cash-back comes from the item AcceptSDK holds.
 */
package de.evlabex.accept.sdk;

import android.text.TextUtils;

import de.evlabex.accept.sdk.model.CashBackItem;
import de.evlabex.accept.sdk.model.PaymentAdditionalFields;
import de.evlabex.accept.sdk.model.SubMerchantInfo;
import de.evlabex.accept.sdk.swiper.Card;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Adds the parts of a version 3 payment request that RequestPayment.getFormEntity leaves out: the
 * card's EMV, PIN and encryption data, the sub-merchant, the additional fields and the cash-back.
 * Empty values are left out.
 */
class PaymentRequestV3 {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * No instances; every member is static.
     */
    private PaymentRequestV3() {
    }

    /**
     * @param useCnpRawData whether the card's raw EMV ICC data is sent
     */
    static void decoratePaymentRequest(MultipartEntity entity, Card card, boolean useCnpRawData) {
        if (card == null) {
            return;
        }
        // Raw ICC data is sent only when the caller asks for it and the card has it;
        // PostZeroTransaction passes true.
        if (useCnpRawData && card.hasEMVIccData()) {
            add(entity, "emv_icc_data", card.getEMVIccData());
        }
        // The four PIN fields are sent only for a card with a PIN, and add can still drop any of
        // them that is empty.
        if (card.hasPIN()) {
            add(entity, "pin_block", card.getEncryptedPIN());
            add(entity, "pin_ksn", card.getPINKSN());
            add(entity, "pin_data_format", card.getPinDataFormat());
            add(entity, "pin_data_encoding", card.getPinDataEncoding());
        }
        if (card.isEncrypted()) {
            add(entity, "ksn", card.getKSN());
        }
        // Unlike the fields above, the encryption context and the card data below have no flag and
        // rely on add to drop empty values.
        add(entity, "encryption_context][algorithm", card.getEncryptionContextAlgorithm());
        add(entity, "encryption_context][value", card.getEncryptionContextValue());
        add(entity, "encryption_context][version", card.getEncryptionContextVersion());
        Card.Data data = card.getData();
        if (data != null) {
            add(entity, "card_data][encoding", data.dataEncoding);
            add(entity, "card_data][format", data.dataFormat);
            add(entity, "card_data][value", data.dataValue);
        }
    }

    static void addSubMerchantInfo(MultipartEntity entity, SubMerchantInfo subMerchant) {
        add(entity, "sub_merchant][id", subMerchant.getSubMerchantId());
        add(entity, "sub_merchant][name", subMerchant.getSubMerchantName());
        add(entity, "sub_merchant][country", subMerchant.getSubMerchantCountry());
        add(entity, "sub_merchant][state", subMerchant.getSubMerchantState());
        add(entity, "sub_merchant][city", subMerchant.getSubMerchantCity());
        add(entity, "sub_merchant][street", subMerchant.getSubMerchantStreet());
        add(entity, "sub_merchant][post_code", subMerchant.getSubMerchantPostCode());
    }

    static void addPaymentAdditionalFields(MultipartEntity entity, PaymentAdditionalFields fields) {
        if (fields == null) {
            return;
        }
        add(entity, "pe_function_id", fields.getPeFunctionId());
        add(entity, "pe_job_id", fields.getPeJobId());
        add(entity, "ee_descriptor", fields.getEeDescriptor());
        add(entity, "ee_order_number", fields.getEeOrderNumber());
    }

    /**
     * The current payment's cash-back, its amount in minor units (12.34 is sent as "1234").
     */
    static void addCashBackAttributes(MultipartEntity entity) {
        // Read from AcceptSDK rather than passed in, so the form gets whatever cash-back is set
        // there when it is built.
        CashBackItem cashBack = AcceptSDK.getCashBackItem();
        if (cashBack == null || cashBack.getAmount() == null) {
            return;
        }
        // Worked: an amount of 12.345 becomes 1234.5 after scaling, and toBigInteger drops the
        // fraction toward zero, giving "1234".
        add(entity, "cashback_item][amount", cashBack.getAmount().scaleByPowerOfTen(2).toBigInteger().toString());
        add(entity, "cashback_item][note", cashBack.getNote());
    }

    private static void add(MultipartEntity entity, String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so either one leaves the key out of the
        // form.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            entity.addPart(RequestPayment.payBracket(key), new StringBody(value, UTF_8));
        } catch (UnsupportedEncodingException e) {
            // On this exception the part is logged and left out, and the rest of the form is still
            // built.
            L.e(AcceptSDK.TAG, "Unsupported encoding while building a payment", e);
        }
    }
}
