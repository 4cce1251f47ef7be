/*
 * Card subclass filled from terminal callbacks for a transaction. setTruncatedT2 stores the masked
 * track 2, extracts the card number from it, and masks the middle digits. getMaskedString then
 * produces a fixed header followed by getHexStringFromBytes output, built from the stored track
 * after a swipe and from a synthesized track-like string otherwise. Most other setters only
 * forward to Card, several of them under a different name.
 */
package de.evlabex.accept.sdk.swiper;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.model.POSEntryMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CNPCard extends Card {
    private String transactionSequenceNumber;
    /**
     * Set by setTruncatedT2; it selects which form getMaskedString builds.
     */
    private boolean swipe = false;
    private boolean isOnline = false;

    public String getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(String transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }

    @Override
    protected String getExtraString() {
        return "CNPCard;\nhasPIN:" + hasPIN() + ";\nhasEMVDATA:" + hasEMVIccData() + ";\nemv:" + getEMVIccData() + "\n";
    }

    @Override
    public void setIsMaestroCard(boolean isMaestroCard) {
        super.setIsMaestroCard(isMaestroCard);
    }

    @Override
    public void setIsMastercard(boolean isMastercard) {
        super.setIsMastercard(isMastercard);
    }

    /**
     * Every CNPCard reports its data as encrypted and as not EFT, whatever card was read.
     */
    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public boolean isEft() {
        return false;
    }

    public void setKSNString(String KSN) {
        setKSN(KSN);
    }

    @Override
    public void setPOSEntryMode(POSEntryMode POSEntryMode) {
        super.setPOSEntryMode(POSEntryMode);
    }

    /**
     * A swiped track starts with the ';' sentinel, so its digits are taken after it; otherwise the
     * digits must start the string. If neither matches, the EFT regex from AcceptSDK is tried and
     * its first group is used. With no match at all, the card number is set to an empty string.
     */
    public void setTruncatedT2(String maskedT2, boolean swiped) {
        swipe = swiped;
        setMaskedString(maskedT2);
        L.v(this, "Masked t2: " + maskedT2);
        Pattern p;

        String cardNo = "";
        if (swiped) {
            p = Pattern.compile("^;([0-9]+)");
        } else {
            p = Pattern.compile("^([0-9]+)");
        }

        Matcher m = p.matcher(maskedT2);
        if (m.find()) {

            cardNo = m.group(1);
        } else {

            Matcher eftM = Pattern.compile(AcceptSDK.getEftNumbeRegex()).matcher(maskedT2);
            if (eftM.find()) {
                cardNo = eftM.group(1);
            }
        }
        // The stars fill length minus 10 positions, so the length is preserved: 1234567890123456
        // (16 digits) becomes 123456 plus six stars plus 3456. Every occurrence in the stored
        // masked track is replaced too. Nine digits or fewer stay unchanged.
        if (cardNo.length() > 9) {
            // keep the first 6 and last 4 digits, mask the rest
            String mask = "********************************************";
            String newCardNo = cardNo.substring(0, 6) + mask.substring(0, cardNo.length() - 10) + cardNo.substring(cardNo.length() - 4, cardNo.length());
            setMaskedString(maskedT2.replace(cardNo, newCardNo));
            cardNo = newCardNo;
        }
        L.v("ASD", "CARD NUMBER: " + cardNo);
        setCardNumber(cardNo);
    }

    public void setT2(String t2) {
        setTrack2(t2);
    }

    public void setCardholderName(String cardholderName) {
        setCardHolderName(cardholderName);
    }

    @Override
    public String getMaskedString() {

        String maskedString;
        // After a swipe, the stored masked track is encoded as it is behind the header, with
        // getBytes using the platform default charset.
        if (swipe) {
            String hexHeader = "022801801F4F2800039B";
            maskedString = hexHeader + getHexStringFromBytes(super.getMaskedString().getBytes());
        } else {
            // Without a swipe, a track-like string is built from the card number and holder name,
            // so getCardHolderName() must not be null here. When both first and last names are
            // non-empty, the holder becomes LAST/FIRST in upper case with spaces removed; for
            // example, first "a b" and last "c" give "C/AB".
            String cardNo = getCardNumber();
            String nHolder = getCardHolderName().toUpperCase();


            if ((getCardHolderFirstName() != null && getCardHolderFirstName().length() > 0) && (getCardHolderLastName() != null && getCardHolderLastName().length() > 0)) {
                nHolder = getCardHolderLastName().toUpperCase() + "/" + getCardHolderFirstName().toUpperCase();
                nHolder = nHolder.replaceAll(" ", "");
                L.d("CARD", "nHolder: " + nHolder);
            }
            String endOfCard = "******************F?;";
            String secondEndOfCard = "00000000000000000000F?";
            String str = "%*" + cardNo + "^" + nHolder + "^" + endOfCard + cardNo + "=" + secondEndOfCard;
            String hexHeader = "022801801F4F2800039B";
            maskedString = hexHeader + getHexStringFromBytes(str.getBytes());
        }

        return maskedString;
    }

    /**
     * Forwards to Card's setAuthorozationNumber, whose spelling differs from this method's name.
     */
    public void setAuthorizationNumber(String response) {
        super.setAuthorozationNumber(response);
    }

    @Override
    public void setTerminalID(String terminalID) {
        super.setTerminalID(terminalID);
    }

    @Override
    public void setMerchantID(String merchantID) {
        super.setMerchantID(merchantID);
    }

    @Override
    public void setTerminalVerificationResult(String terminalVerificationResult) {
        super.setTerminalVerificationResult(terminalVerificationResult);
    }

    /**
     * True when either the Maestro or the Mastercard flag is set.
     */
    public boolean isMaestroOrMaster() {
        return isMaestroCard() || isMastercard();
    }

    @Override
    public void setApplicationID(String applicationID) {
        super.setApplicationID(applicationID);
    }

    @Override
    public void setApplicationLabel(String applicationLabel) {
        super.setApplicationLabel(applicationLabel);
    }

    public void setTransactionStatusInformation(String TSI) {
        super.setTransactionStatusInfo(TSI);
    }

    @Override
    public void setTransactionCertificate(String TC) {
        super.setTransactionCertificate(TC);
    }

    @Override
    public void setPinInputCapability(String pinInputCapability) {
        super.setPinInputCapability(pinInputCapability);
    }

    /**
     * Stored in this class and returned by isOnlineTransaction in place of anything held in Card.
     */
    public void setIsOnline(boolean online) {
        this.isOnline = online;
    }

    @Override
    public boolean isOnlineTransaction() {
        return isOnline;
    }

    @Override
    public void setIssuerResponseCode(String issuerResponseCode) {
        super.setIssuerResponseCode(issuerResponseCode);
    }
}
