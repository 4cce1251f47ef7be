package de.evlabex.accept.sdk.cnp;

import de.evlabex.accept.sdk.model.Payment;

/**
 * A preauthorisation's outcome with what the card needs from the issuer's answer: the response
 * code (tag 8A, as text), authentication data (tag 91, hex) and script (tag 71/72, as hex TLV),
 * plus the raw ICC data and the payment the backend returned.
 */
public class PreAuthorisationResult {

    private PreAuthResultCodeType preAuthResultCode;
    private Payment payment;
    private String emvData;
    private String issuerResponseCode;
    private String issuerAuthenticationData;
    private String issuerScript;

    public PreAuthorisationResult(PreAuthResultCodeType preAuthResultCode) {
        this.preAuthResultCode = preAuthResultCode;
    }

    public PreAuthResultCodeType getPreAuthResultCode() {
        return preAuthResultCode;
    }

    public void setPreAuthResultCode(PreAuthResultCodeType preAuthResultCode) {
        this.preAuthResultCode = preAuthResultCode;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getIssuerResponseCode() {
        return issuerResponseCode;
    }

    public void setIssuerResponseCode(String issuerResponseCode) {
        this.issuerResponseCode = issuerResponseCode;
    }

    public String getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }

    public void setIssuerAuthenticationData(String issuerAuthenticationData) {
        this.issuerAuthenticationData = issuerAuthenticationData;
    }

    public String getIssuerScript() {
        return issuerScript;
    }

    public void setIssuerScript(String issuerScript) {
        this.issuerScript = issuerScript;
    }
}
