/*
 * Holds the data read from a payment card and builds it from raw reader bytes. The static
 * cardForData factory picks EncryptedCard or DecryptedCard from a flag bit and tests the bytes
 * with an EFT regex. It then checks the needed tracks, the last four digits and the KSN, and asks
 * CardsUtils whether the terminal supports the card, returning the card and any error in a
 * CardResult. Callers then add EMV TLVs through addTLV and call buildEmvIccData, which fills the
 * ICC data and transaction certificate; from then on getData reports the chip format instead of
 * the magstripe one. Static helpers cover hex conversion, the Luhn check and name capitalization.
 */
package de.evlabex.accept.sdk.swiper;

import android.text.TextUtils;

import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.model.POSEntryMode;
import de.evlabex.accept.sdk.util.CardsUtils;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVHelper;
import de.evlabex.accept.sdk.util.emv.EMVICCDataEncoder;
import de.evlabex.accept.sdk.util.emv.EmvUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Card {
    public static final String ENCRYPTION_CONTEXT_VERSION_ZERO = "0";

    /**
     * Tag numbers kept by setApplicationCryptogramToTheCard; each parsed tag's bytes are turned
     * into an int and looked up here, so a tag is only kept if its int value is listed below.
     */
    public static final Set<Integer> TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC = new HashSet<Integer>();

    static {
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x9F26);
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x9F27);
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x9F36);
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x95);
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x9F34);
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x9B);
        TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.add(0x9F5D);
    }

    public static final String ENCRYPTION_CONTEXT_VERSION_ONE = "1";

    private static String TAG = Card.class.getSimpleName();
    /**
     * Captures the run of digits and asterisks between ';' and '=', so a masked number such as
     * ";4111****1111=" yields "4111****1111".
     */
    protected static final String decCardNumberRegexString = ";([0-9\\**]*)=";
    /**
     * Captures digits and '=' between ';' and '?', the whole clear track 2 body without its
     * sentinels.
     */
    protected static final String t2DecRegex = ";([0-9\\=]*)\\?";
    /**
     * Captures the track 1 body between '%' and '?', allowing letters, digits, space and the
     * listed punctuation (slash, minus, dot, backslash, '=', '^').
     */
    protected static final String t1DecRegex = "%([0-9A-Za-z\\/\\- \\.\\\\\\=\\^]*)\\?";
    /**
     * Bit tested in the reader flags by cardForData; any flags value with this bit set produces an
     * EncryptedCard.
     */
    private final static byte encryptedFlag = 0x04;
    public static final String DATA_FORMAT_FOR_SEPA = "thor-unimag123";
    /**
     * Because of '^' and no MULTILINE flag, find() can only match at offset 0: the data must have
     * at least 11 characters, the first and the eleventh must not be '%', and none of the first
     * eleven may be a line terminator.
     */
    private static final String defaultEftRegex = "(^[^%]).{9}([^%])";

    private CardsUtils cardsUtils;

    private String error = null;
    private byte[] rawData = null;
    private String cardHolderName = "";
    private String cardHolderFirstName = "";
    private String cardHolderLastName = "";
    private String cardNumber = "";
    private String eftCardNumber = "";
    private String track1 = "";
    private String track2 = "";
    private String track3 = "";
    private String maskedString = "";
    private boolean hasTrack1 = false;
    private boolean hasTrack2 = false;
    private boolean hasTrack3 = false;
    /**
     * Shared by addTLV, buildEmvIccData and getTLVList; getTLVList hands out this same list, so
     * changes through it affect the next buildEmvIccData.
     */
    private ArrayList<BERTLV> tlvList = new ArrayList<BERTLV>();

    private String KSN = "";
    private String encryptedPIN = "";
    private String pinKSN = "";
    private String emvICCData = "";
    private boolean pinEntered = false;
    private String pinInputCapability = "";
    private boolean isMaestro = false;
    private boolean isMastercard = false;
    private boolean isAmex = false;
    private String accountNumber;
    private String transactionType;
    private String applicationLabel;
    private String applicationID;
    private String transactionCertificate;
    private String lastApplicationCryptogram;
    private String terminalVerificationResult;
    private String authorozationNumber;
    private String transactionStatusInfo;
    private String issuerResponseCode;
    private String terminalID;
    private String merchantID;

    /**
     * These five start from the Defaults values and are only changed through their setters.
     */
    private String encryptionContextAlgorithm = Defaults.ENCRYPTION_CONTEXT_ALGORITHM;
    private String encryptionContextValue = Defaults.ENCRYPTION_CONTEXT_VALUE;
    private String encryptionContextVersion = Defaults.ENCRYPTION_CONTEXT_VERSION;
    private String pinDataEncoding = Defaults.PIN_DATA_ENCODING;
    private String pinDataFormat = Defaults.PIN_DATA_FORMAT;
    private Data data;

    /**
     * Never null, because setPOSEntryMode ignores null.
     */
    private POSEntryMode entryMode = new POSEntryMode();

    public String getAccountNumber() {
        return accountNumber;
    }

    protected void setAccountNumber(String accNumber) {
        accountNumber = accNumber;
    }

    public String getPOSEntryMode() {
        return entryMode.getEntryMode();
    }

    /**
     * A null mode is ignored, keeping the previous entry mode, so getPOSEntryMode never meets a
     * null object.
     */
    public void setPOSEntryMode(POSEntryMode mode) {
        if (mode != null) {
            entryMode = mode;
        }
    }

    public void setPINEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    /**
     * Derived from two fields: with pinEntered false the answer is NONE even if an encrypted PIN
     * is stored; with it true, an empty or null encryptedPIN means OFFLINE and any other value
     * ONLINE.
     */
    public PINStatus getPINStatus() {
        PINStatus ret;
        if (pinEntered) {
            ret = TextUtils.isEmpty(encryptedPIN) ? PINStatus.OFFLINE : PINStatus.ONLINE;
        } else {
            ret = PINStatus.NONE;
        }

        return ret;
    }

    protected void setIsMaestroCard(boolean isMaestro) {
        this.isMaestro = isMaestro;
    }

    public boolean isMaestroCard() {
        return isMaestro;
    }

    protected void setIsMastercard(boolean isMastercard) {
        this.isMastercard = isMastercard;
    }

    public boolean isMastercard() {
        return isMastercard;
    }

    public boolean isAmex() {
        return isAmex;
    }

    public void setIsAmex(boolean isAmex) {
        this.isAmex = isAmex;
    }

    /**
     * Removes every stored TLV whose getTag() is the same reference (==) as the new one's, then
     * appends the new one; a replaced tag therefore moves to the end of the list. Removal is
     * collected first so the list is not changed while being iterated.
     */
    public void addTLV(BERTLV tlv) {
        ArrayList<BERTLV> rem = new ArrayList<>();
        for (BERTLV temp : tlvList) {
            if (temp.getTag() == tlv.getTag()) {
                rem.add(temp);
            }
        }
        if (rem.size() > 0) {
            tlvList.removeAll(rem);

        }
        tlvList.add(tlv);
    }

    /**
     * Encodes all collected TLVs and stores the result both as EMV ICC data and as transaction
     * certificate; a non-empty result makes hasEMVIccData true, which switches getData to the chip
     * format.
     */
    public void buildEmvIccData() throws IOException {
        L.v(TAG + "-buildEmvIccData", "Got " + tlvList.size() + " tags");
        String cryptogram = EMVICCDataEncoder.buildEmvIccData(tlvList);

        setEMVICCData(cryptogram);
        setTransactionCertificate(cryptogram);
    }

    /**
     * Parses a TLV batch string, keeps only tags found in TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC
     * and stores their encoding as the last application cryptogram; emvICCData and the TLV list
     * are left unchanged.
     */
    public void setApplicationCryptogramToTheCard(String tlvBatchData) throws IOException {
        ArrayList<BERTLV> cryptoTags = new ArrayList<>();
        List<BERTLV>tags;

        try {
            tags = EMVHelper.parseString(tlvBatchData);
        }
        catch (EMVHelper.EMVHelperException e) {
            // Parse failures are rethrown as IOException so callers handle one exception type, the
            // same one buildEmvIccData declares.
            throw new IOException(e);
        }
        for (BERTLV tag: tags) {
            if(TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.contains(EmvUtils.byteArrayToInt(tag.getTag().getTagBytes())))
                cryptoTags.add(tag);
        }
        String cryptogram = EMVICCDataEncoder.buildEmvIccData(cryptoTags);
        setLastApplicationCryptogram(cryptogram);

    }

    public boolean hasEMVIccData() {
        return !TextUtils.isEmpty(emvICCData);
    }

    public boolean hasPIN() {
        return !TextUtils.isEmpty(encryptedPIN);
    }

    /**
     * Converts the hex string with hexToByte and delegates; a null string gives null bytes, which
     * the byte overload reports as "Card data is empty".
     */
    public static CardResult cardForData(String dataHexString, byte flags, String eftRegexp,
                                         CardsUtils cardsUtils,
                                         boolean supportOnlyEft) {
        byte[] data = hexToByte(dataHexString);
        return cardForData(data, flags, eftRegexp, cardsUtils, supportOnlyEft);
    }

    public ArrayList<BERTLV> getTLVList() {
        return this.tlvList;
    }

    /**
     * Errors are checked in order: the subclass constructor's error, then validateCard, then
     * terminal support; later checks only run while no error is set. The card object is kept in
     * the result even when an error is set, and any exception gives a result with a null card.
     */
    public static CardResult cardForData(byte[] data, byte flags, String eftRegexp, CardsUtils cardsUtils,
                                         boolean supportOnlyEft) {
        CardResult result;

        try {
            L.e("CARDDATA", "" + (data == null ? "null" : data.length));
            if (data != null && data.length > 0) {
                // Fewer than 6 bytes is treated as corrupt before any parsing or regex work.
                if (data.length < 6) {
                    result = new CardResult(null, "Card data is corrupted");
                } else {
                    // Bytes are turned into text with the platform default charset only for the
                    // regex test; the subclass gets the original byte array.
                    String rawData = new String(data);
                    // A null or empty eftRegexp falls back to defaultEftRegex; find() succeeds on
                    // a match anywhere unless the pattern itself is anchored.
                    Pattern pattern = Pattern.compile(eftRegexp != null && eftRegexp.length() > 0 ?
                            eftRegexp : defaultEftRegex);
                    Matcher matcher = pattern.matcher(rawData);

                    boolean isEft = matcher.find();
                    Card card;
                    if ((flags & encryptedFlag) > 0) {
                        //encrypted data
                        card = new EncryptedCard(data, isEft);
                    } else {
                        //clear data
                        card = new DecryptedCard(data, isEft);
                    }

                    String error = card.getError();

                    if (error == null) {
                        error = validateCard(card);
                    }

                    if (error == null) {
                        // In EFT-only mode a non-EFT card is rejected even if the terminal
                        // supports its number; otherwise only terminal support decides. Both paths
                        // report NOT_SUPPORTED_CARD_CODE.
                        if (supportOnlyEft) {
                            if (!isEft || !(cardsUtils.isSupportedCardForTerminal(card.getCardNumber()))) {
                                error = CardResult.NOT_SUPPORTED_CARD_CODE;
                            }
                        } else {
                            if (!cardsUtils.isSupportedCardForTerminal(card.getCardNumber())) {
                                error = CardResult.NOT_SUPPORTED_CARD_CODE;
                            }
                        }
                    }
                    result = new CardResult(card, error);
                }
            } else {
                result = new CardResult(null, "Card data is empty");
            }
        } catch (Exception ex) {
            result = new CardResult(null, "Unexpected error: " + (ex == null ? "N/A" : ex.getMessage()));
        }

        return result;
    }

    /**
     * capitalizeWords fails on null, so the raw name is kept; the later name.contains then throws
     * too, leaving last name null and first name "".
     */
    protected void setCardHolderName(String name) {
        try {
            cardHolderName = capitalizeWords(name);
        } catch (Exception ex) {
            cardHolderName = name;
        }

        try {
            // With a slash the text before it is the surname. "DOE/JOHN" gives last "Doe",
            // first "John", full "Doe John".
            if (name.contains("/")) {
                // Only the first two slash parts are used: "DOE/JOHN/X" gives first name "John".
                String[] parts = name.split("/");
                cardHolderLastName = capitalizeWords(parts[0]);
                if (parts.length > 1) {
                    cardHolderFirstName = capitalizeWords(parts[1]);
                }
            } else {
                // first part is the last name, the rest the first name
                String[] parts = cardHolderName.split(" ");

                cardHolderLastName = parts[0];
                String sep = "";
                for(int i = 1; i < parts.length; i++) {
                    cardHolderFirstName += sep + parts[i];
                    if(sep.length() < 1) {
                        sep = " ";
                    }
                }
            }
        } catch (Exception ex) {
            cardHolderLastName = name;
            cardHolderFirstName = "";
        }
    }

    public void setCardNumber(String number) {
        this.cardNumber = number;
    }

    public void setRawData(byte[] data) {
        this.rawData = data;
    }

    protected void setMaskedString(String maskedString) {
        this.maskedString = maskedString;
    }

    protected void setKSN(String KSN) {
        this.KSN = KSN;
    }

    /**
     * hasTrack1 is true only for a non-null, non-empty value; validateCard and toString use these
     * flags, not the strings.
     */
    protected void setTrack1(String track1) {
        this.track1 = track1;
        if (track1 != null && track1.length() > 0) {
            hasTrack1 = true;
        } else {
            hasTrack1 = false;
        }
    }

    protected void setTrack2(String track2) {
        this.track2 = track2;
        if (track2 != null && track2.length() > 0) {
            hasTrack2 = true;
        } else {
            hasTrack2 = false;
        }
    }

    protected void setTrack3(String track3) {
        this.track3 = track3;
        if (track3 != null && track3.length() > 0) {
            hasTrack3 = true;
        } else {
            hasTrack3 = false;
        }
    }

    protected void setEftCardNumber(String cardNumber) {
        this.eftCardNumber = cardNumber;
    }

    public String getMaskedString() {
        return maskedString;
    }

    public String getKSN() {
        return KSN;
    }

    protected byte[] getRawData() {
        return rawData;
    }

    /**
     * Null means the subclass found no problem; cardForData then goes on to validateCard.
     */
    protected String getError() {
        return error;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardHolderFirstName() {
        return cardHolderFirstName;
    }

    public String getCardHolderLastName() {
        return cardHolderLastName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getEftCardNumber() {
        return eftCardNumber;
    }

    public boolean hasTrack1() {
        return hasTrack1;
    }

    public boolean hasTrack2() {
        return hasTrack2;
    }

    public boolean hasTrack3() {
        return hasTrack3;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public String getEncryptedPIN() {
        return encryptedPIN;
    }

    public String getEMVIccData() {
        return emvICCData;
    }

    public String getPINKSN() {
        return pinKSN;
    }

    public void setEncryptedPIN(String pin) {
        this.encryptedPIN = pin;
    }

    public void setPINKSN(String ksn) {
        this.pinKSN = ksn;
    }

    public void setEMVICCData(String emvData) {
        emvICCData = emvData;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * The three abstract flags are supplied by each subclass; validateCard, getCardLast4 and
     * toString branch on them.
     */
    public abstract boolean isEft();

    public abstract boolean isEncrypted();

    public abstract boolean isOnlineTransaction();

    public boolean hasTransactionType() {
        return !TextUtils.isEmpty(transactionType);
    }

    /**
     * Clear EFT cards take the digits from eftCardNumber, all others from cardNumber; a source
     * shorter than 4 characters or null gives "". Example: "4111111111111111" gives "1111".
     */
    public String getCardLast4() {
        String ret = "";

        if (isEft() && !isEncrypted()) {
            if (eftCardNumber != null && eftCardNumber.length() >= 4) {
                ret = eftCardNumber.substring(eftCardNumber.length() - 4, eftCardNumber.length());
            }
        } else {
            if (cardNumber != null && cardNumber.length() >= 4) {
                ret = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
            }
        }

        return ret;
    }

    /**
     * Splits on whitespace, backslash, dot and slash, skips empty pieces from repeated separators,
     * and rejoins with single spaces: "mc.donald/JOHN" becomes "Mc Donald John". A null input
     * throws.
     */
    public static String capitalizeWords(String str) {
        String words[] = str.split("[\\s\\\\\\./]");
        String capitalizeWord = "";

        for (int i = 0; i < words.length; i++) {
            if (!TextUtils.isEmpty(words[i])) {
                char first = Character.toUpperCase(words[i].charAt(0));
                capitalizeWord += " " + first + words[i].substring(1, words[i].length()).toLowerCase();
            }
        }

        return capitalizeWord.trim();
    }


    /**
     * Reads two hex digits per character, so the input is expected to have even length; "4142"
     * gives "AB".
     */
    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }

        return output.toString();
    }

    /**
     * Doubles every second digit from the right and subtracts 9 when the doubled digit is 10 or
     * more, which is what the digit >= 5 test catches. Example "18": reversed "81", s1 = 8, s2 =
     * 2, total 10, so it passes.
     */
    public static boolean luhnTest(String number) {
        int s1 = 0, s2 = 0;
        String reverse = new StringBuffer(number).reverse().toString();
        for (int i = 0; i < reverse.length(); i++) {
            int digit = Character.digit(reverse.charAt(i), 10);
            if (i % 2 == 0) {//this is for odd digits, they are 1-indexed in the algorithm
                s1 += digit;
            } else {//add 2 * digit for 0-4, add 2 * digit - 9 for 5-9
                s2 += 2 * digit;
                if(digit >= 5) {
                    s2 -= 9;
                }
            }
        }
        return (s1 + s2) % 10 == 0;
    }

    /**
     * Null gives null and an empty array gives "". Otherwise each byte becomes two lowercase hex
     * digits: {0x0A, (byte)0xFF} gives "0aff". The 0xff mask stops negative bytes from being
     * sign-extended into "ffffffff".
     */
    public static String getHexStringFromBytes(byte[] bytes) {
        String ret = null;

        if (bytes == null) {
            ret = null;
        } else if (bytes.length <= 0) {
            ret = "";
        } else {
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String fix = Integer.toHexString(0xff & bytes[i]);

                if (fix.length() == 1) {
                    fix = "0" + fix;
                }

                hexString.append(fix);
            }
            ret = hexString.toString();
        }

        return ret;
    }

    /**
     * Null gives null; otherwise each pair of hex digits becomes one byte, so "0aFF" gives {0x0A,
     * (byte)0xFF}. Length is expected to be even, since charAt(i + 1) is read for every pair.
     */
    public static byte[] hexToByte(String inString) {
        byte[] outBytes = null;

        if (inString == null) {
            outBytes = null;
        } else {
            int len = inString.length();

            outBytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                outBytes[i / 2] = (byte) ((Character.digit(inString.charAt(i), 16) << 4)
                        + Character.digit(inString.charAt(i + 1), 16));
            }
        }

        return outBytes;
    }

    /**
     * Subclass text appended at the end of toString.
     */
    protected abstract String getExtraString();

    /**
     * Null is ignored, so once set an error cannot be cleared through this method.
     */
    protected void setError(String error) {
        if (error != null) {
            this.error = error;
        }
    }


    /**
     * Returns null when the card passes, otherwise a message. Encrypted EFT cards need track 3,
     * and all other cards need track 2. After that the last four must be non-empty and parse as an
     * Integer, and the KSN must be non-empty.
     */
    private static String validateCard(Card card) {
        String error = null;
        //first check that card has all needed information
        if (card.isEft()) {
            if (card.isEncrypted()) {
                if (!card.hasTrack3()) {
                    error = "Encrypted eft card should have track 3";
                }
            } else {
                if (!card.hasTrack2()) {
                    error = "Decrypted eft card should have at least track 2";
                }
            }
        } else {
            if (!card.hasTrack2()) {
                error = "CC card should always have track 2";
            }
        }

        if (error == null) {
            try {
                error = card.getCardLast4() == null || card.getCardLast4().length() == 0 ||
                        Integer.valueOf(card.getCardLast4()) == null ||
                        card.getKSN().length() == 0 ? "Card data is corrupted" : null;
            } catch (NumberFormatException e) {
                error = "Card data is corrupted";
            }
        }

        return error;
    }

    private String formatStringValue(String value) {
        return TextUtils.isEmpty(value) ? "N/A" : value;
    }

    /**
     * Diagnostic dump showing only the last four digits, track lengths and flags, not full tracks;
     * the KSN and masked string appear only for encrypted cards.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Encrypted: " + isEncrypted() + "\n");

        if (isEncrypted()) {
            builder.append(" > masked string: " + getMaskedString() + "\n");
            builder.append("KSN: " + formatStringValue(getKSN()) + "\n");
        }
        builder.append("EncryptionContextValue: " + this.encryptionContextVersion + "\n");

        builder.append("Is eft: " + isEft() + "\n");
        builder.append("Last 4: " + formatStringValue(getCardLast4()) + "\n");
        builder.append("Card holder: " + formatStringValue(getCardHolderName()) + "\n");
        builder.append(" > last name: " + formatStringValue(getCardHolderLastName()) + "\n");
        builder.append(" > first name: " + formatStringValue(getCardHolderFirstName()) + "\n");
        builder.append("Byte data length: " + (getRawData() == null ? "null" : getRawData().length) + "\n");
        builder.append("Tracks:\n");
        builder.append(" > track1 length: " + (getTrack1() == null || !hasTrack1() ? "N/A" : getTrack1().length()) + "\n");
        builder.append(" > track2 length: " + (getTrack2() == null || !hasTrack2() ? "N/A" : getTrack2().length()) + "\n");
        builder.append(" > track3 length: " + (getTrack3() == null || !hasTrack3() ? "N/A" : getTrack3().length()) + "\n");
        builder.append("Is online (preauthorized): " + isOnlineTransaction() + "\n");
        builder.append(getExtraString());

        return builder.toString();
    }

    public String getTerminalID() {
        return terminalID;
    }

    protected void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public String getMerchantID() {
        return merchantID;
    }


    protected void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    protected void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getApplicationID() {
        return applicationID;
    }

    protected void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getTransactionCertificate() {
        return transactionCertificate;
    }

    protected void setTransactionCertificate(String transactionCertificate) {
        this.transactionCertificate = transactionCertificate;
    }

    public String getLastApplicationCryptogram() {
        return lastApplicationCryptogram;
    }

    private void setLastApplicationCryptogram(String lastApplicationCryptogram) {
        this.lastApplicationCryptogram = lastApplicationCryptogram;
    }

    public String getAuthorozationNumber() {
        return authorozationNumber;
    }

    public void setAuthorozationNumber(String authorozationNumber) {
        this.authorozationNumber = authorozationNumber;
    }

    public String getTerminalVerificationResult() {
        return terminalVerificationResult;
    }

    protected void setTerminalVerificationResult(String terminalVerificationResult) {
        this.terminalVerificationResult = terminalVerificationResult;
    }

    protected void setTransactionStatusInfo(String transactionStatusInfo) {
        this.transactionStatusInfo = transactionStatusInfo;
    }

    public String getTransactionStatusInfo() {
        return transactionStatusInfo;
    }

    public String getPinInputCapability() {
        return pinInputCapability;
    }

    protected void setPinInputCapability(String pinInputCapability) {
        this.pinInputCapability = pinInputCapability;
    }

    public String getIssuerResponseCode() {
        return issuerResponseCode;
    }

    protected void setIssuerResponseCode(String issuerResponseCode) {
        this.issuerResponseCode = issuerResponseCode;
    }


    public String getEncryptionContextAlgorithm() {
        return encryptionContextAlgorithm;
    }

    public void setEncryptionContextAlgorithm(String encryptionContextAlgorithm) {
        this.encryptionContextAlgorithm = encryptionContextAlgorithm;
    }

    public String getEncryptionContextValue() {
        return encryptionContextValue;
    }

    public void setEncryptionContextValue(String encryptionContextValue) {
        this.encryptionContextValue = encryptionContextValue;
    }

    public String getEncryptionContextVersion() {
        return encryptionContextVersion;
    }

    /**
     * The log labels "0" as production and every other value, null included, as test; the value is
     * stored whatever it is.
     */
    public void setEncryptionContextVersion(String encryptionContextVersion) {
        L.e(TAG , "ENCRYPTION_CONTEXT_VERSION: " + ("0".equals(encryptionContextVersion) ? "0-production " : "1-test"));
        this.encryptionContextVersion = encryptionContextVersion;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * An explicitly set Data wins. Otherwise a new object is built on each call: with EMV ICC data
     * only track 2 is sent in the chip format, else all three tracks are joined with '+', e.g.
     * tracks "A", "B", "" give "A+B+".
     */
    public Data getData() {
        if (this.data == null) {
            // Data is not set.
            if (hasEMVIccData()) {
                return new Data(Defaults.DATA_ENCODING, Defaults.DATA_FORMAT_FOR_EMV_ICC, getTrack2());
            } else {
                // Non-EMV Card
                return new Data(Defaults.DATA_ENCODING,
                        Defaults.DATA_FORMAT_FOR_NON_EMV,
                        getTrack1() + "+" + getTrack2() + "+" + getTrack3());
            }
        }
        return data;
    }

    public String getPinDataEncoding() {
        return pinDataEncoding;
    }

    public String getPinDataFormat() {
        return pinDataFormat;
    }

    public void setPinDataFormat(String pinDataFormat) {
        this.pinDataFormat = pinDataFormat;
    }

    public void setPinDataEncoding(String pinDataEncoding) {
        this.pinDataEncoding = pinDataEncoding;
    }

    /**
     * Only maps a KSN to a version string and stores nothing; the caller must pass the result to
     * setEncryptionContextVersion. KSNs starting with any of the three listed prefixes give "1",
     * all others "0"; a null KSN throws.
     */
    public String getEncryptionContextVersionForBBPOS(String KSN) {

        if (KSN.startsWith("0000")) {
            return ENCRYPTION_CONTEXT_VERSION_ONE;
        } else if (KSN.startsWith("FFFF")) {
            return ENCRYPTION_CONTEXT_VERSION_ONE;
        } else if (KSN.startsWith("8888")) {
            return ENCRYPTION_CONTEXT_VERSION_ONE;
        } else {
            return ENCRYPTION_CONTEXT_VERSION_ZERO;
        }
    }

    /**
     * Outcome of cardForData; its constructor is private, so only Card creates it. isValid depends
     * only on error, and card may be non-null even when invalid.
     */
    public static class CardResult {
        public static String NOT_SUPPORTED_CARD_CODE = "NOT_SUPPORTED_CARD_CODE";
        private Card card;
        private String error;

        private CardResult(Card card, String error) {
            this.card = card;
            this.error = error;
        }

        public Card getCard() {
            return card;
        }

        public String getError() {
            return error;
        }

        public boolean isValid() {
            return (error == null);
        }

        @Override
        public String toString() {
            String ret = "..........................\nCard data:\n" +
                    (card == null ? "N/A" : card.toString()) + "\n";
            ret += "Error:\n" + (error == null ? "N/A" : error) + "\n..........................";

            return ret;
        }
    }

    /**
     * Starting values for the encryption context and PIN fields, and the encoding and formats
     * getData uses when no Data was set.
     */
    private interface Defaults {
        String DATA_ENCODING = "hex";
        String DATA_FORMAT_FOR_NON_EMV = "thor-posmate-magstripe";
        String DATA_FORMAT_FOR_EMV_ICC = "thor-posmate-chip";
        String ENCRYPTION_CONTEXT_ALGORITHM = "dukpt";
        String ENCRYPTION_CONTEXT_VALUE = "paymentengine.thor-2";
        String ENCRYPTION_CONTEXT_VERSION = "0";
        String PIN_DATA_ENCODING = "hex";
        String PIN_DATA_FORMAT = "ISO-0";
    }

    /**
     * Immutable triple of encoding, format name and value, built either by callers through setData
     * or on demand by getData.
     */
    public static class Data {
        public final String dataEncoding;
        public final String dataFormat;
        public final String dataValue;

        public Data(String dataEncoding, String dataFormat, String dataValue) {
            this.dataEncoding = dataEncoding;
            this.dataFormat = dataFormat;
            this.dataValue = dataValue;
        }
    }

    /**
     * Values returned by getPINStatus; see there for how pinEntered and encryptedPIN select one.
     */
    public enum PINStatus {
        NONE,
        OFFLINE,
        ONLINE
    }
}
