/*
 * Parses a card swipe whose raw bytes are plain text, pulling the card number, track 1, track 2
 * and holder name out with regular expressions and storing them through the Card setters. For EFT
 * cards the constructor also derives an account number from the card number and replaces the card
 * number with one stripped of its control digits.
 */
package de.evlabex.accept.sdk.swiper;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.model.POSEntryMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecryptedCard extends Card {
    /**
     * Set once by the constructor and returned by isEft.
     */
    private boolean isEft = false;

    protected DecryptedCard(byte[] rawData, boolean isEft) {
        setRawData(rawData);

        this.isEft = isEft;

        // The bytes are decoded with the platform default charset before any pattern is matched.
        String data = new String(rawData);
        String cardNumber = "";

        // Takes the digits and asterisks between the first ';' and the next '='; if there is no
        // match the number stays empty and the error branch below is taken.
        Pattern pattern = Pattern.compile(";([0-9\\**]*)=");
        Matcher matcher = pattern.matcher(data);

        if (matcher.find()) {
            cardNumber = matcher.group(1);
        }

        setPOSEntryMode(POSEntryMode.usingMode(POSEntryMode.Mode.MAGNETIC_STRIPE_PRESENT_UNALTERED_CONTENT).withPINEntryMode(POSEntryMode.PINEntry.NOT_CAPABLE));

        // Track 2 is the digits and '=' between ';' and '?', and track 1 is the letters, digits
        // and listed punctuation between '%' and '?'.
        matcher = Pattern.compile(";([0-9\\=]*)\\?").matcher(data);
        if (matcher.find()) {
            setTrack2(matcher.group(1));
        }

        matcher = Pattern.compile("%([0-9A-Za-z\\/\\- \\.\\\\\\=\\^]*)\\?").matcher(data);
        if (matcher.find()) {
            setTrack1(matcher.group(1));
        }

        matcher = Pattern.compile(AcceptSDK.getHolderNameRegex()).matcher(data);
        if (matcher.find()) {
            setCardHolderName(matcher.group(1));
        }

        if (cardNumber != null && cardNumber.length() > 0) {
            if (isEft) {
                // An EFT number needs at least 11 characters because the account number is the ten
                // characters just before the last one; for example, a 19-character number gives
                // substring(8, 18).
                if (cardNumber.length() < 11) {
                    setError("Couldn't find card number");
                    return;
                }
                setEftCardNumber(cardNumber);
                String temp = cardNumber;

                temp = temp.substring(cardNumber.length() - 11, cardNumber.length() - 1);
                setAccountNumber(temp);

                // The first setEftCardNumber value is overwritten here with the stripped number,
                // which also becomes the card number.
                cardNumber = cardNumberWithoutControllDigits(cardNumber);

                setEftCardNumber(cardNumber);
                L.e(this, "eft card number resolved");
            }
            setCardNumber(cardNumber);
        } else {
            setError("Couldn't find card number");
        }
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isEft() {
        return isEft;
    }

    // Strips the check digit and trailing zeros, then re-appends zeros until the number plus check digit passes the Luhn test
    public static String cardNumberWithoutControllDigits(String providedCardPAN){
        // The input must not be empty. For "1234500003" the check digit is "3" and the body
        // "123450000" is cut to "12345". Then "123453", "1234503" and so on are tested. If none
        // passes before the body is back to nine characters, "123450000" is returned untested.
        String cd = providedCardPAN.substring(providedCardPAN.length() - 1, providedCardPAN.length());
        String cardPanWoCD = providedCardPAN.substring(0, providedCardPAN.length() - 1);
        String cardPANWithoutCDAndTrailingZeros = cardPanWoCD;

        // lastIndexOf("0") equals the last index only when the final character is '0', so zeros
        // are trimmed one at a time; an all-zero body shrinks to empty.
        while(cardPANWithoutCDAndTrailingZeros.length() > 0 && cardPANWithoutCDAndTrailingZeros.lastIndexOf("0") == cardPANWithoutCDAndTrailingZeros.length() - 1){
            cardPANWithoutCDAndTrailingZeros = cardPANWithoutCDAndTrailingZeros.substring(0, cardPANWithoutCDAndTrailingZeros.length() - 1);
        }

        while(cardPANWithoutCDAndTrailingZeros.length() < cardPanWoCD.length()) {
            String temp = cardPANWithoutCDAndTrailingZeros + cd;
            if(luhnTest(temp)){
                break;
            }
            cardPANWithoutCDAndTrailingZeros = cardPANWithoutCDAndTrailingZeros + "0";
        }
        return cardPANWithoutCDAndTrailingZeros;
    }

    @Override
    protected String getExtraString() {
        return "";
    }

    @Override
    public boolean isOnlineTransaction() {
        return false;
    }
}
