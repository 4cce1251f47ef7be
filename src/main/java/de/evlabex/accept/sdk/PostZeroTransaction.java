package de.evlabex.accept.sdk;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Posts the current zero-amount payment, with its card's data, to payments.json and returns the
 * payment the backend recorded.
 */
class PostZeroTransaction extends PostCashPayment {

    PostZeroTransaction(RequestPayment payment) {
        super(withCard(payment));
    }

    private static MultipartEntity withCard(RequestPayment payment) {
        MultipartEntity entity = payment.getFormEntity();
        PaymentRequestV3.decoratePaymentRequest(entity, payment.getCardDetails(), true);
        return entity;
    }
}
