package de.evlabex.accept.sdk;

/**
 * Posts the current Alipay payment to payments.json and returns the payment the backend recorded.
 */
class PostAliPayPayment extends PostCashPayment {

    PostAliPayPayment(RequestPayment payment) {
        super(payment);
    }
}
