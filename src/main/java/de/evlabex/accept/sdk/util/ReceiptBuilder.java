/*
 * Collects receipt fields from a Payment and from the merchant settings held by AcceptSDK. Most
 * methods are static getters that pass a value straight through. A few derive values by reading
 * tags from the payment's hex-encoded EMV transaction certificate through one private TLV reader,
 * which returns text or uppercase hex. That reader returns an empty string when the data is null,
 * the tag is absent or parsing throws. Instance methods add fixed-width printer lines and save a
 * finished HTML receipt to external storage, named after the receipt number.
 */
package de.evlabex.accept.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.R;
import de.evlabex.accept.sdk.EvlabexAPI;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.PaymentItem;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVTags;
import de.evlabex.accept.sdk.util.emv.EMVUtil;
import de.evlabex.accept.sdk.util.emv.EmvUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceiptBuilder {

    private final String TAG = ReceiptBuilder.class.getSimpleName();

    @SuppressLint("SimpleDateFormat")
    public ReceiptBuilder() {
    }


    /**
     * Writes the HTML plus a line separator to <external storage>/accept/receipt-<receipt
     * number>.html, overwriting any file of that name. Failures are only logged and printed, so
     * the caller gets no result telling it whether the write worked.
     */
    public void writeToSDFile(String html,Payment p){
        // Find the root of the external storage.
        final java.io.File root = android.os.Environment.getExternalStorageDirectory();

        final java.io.File dir = new java.io.File (root.getAbsolutePath() + "/accept");
        // mkdirs also returns false when the folder already exists, so the "not created" log does
        // not by itself mean failure, and writing proceeds either way.
        if(dir.mkdirs()){
            L.d(TAG, "folder was created");
        }else{
            L.d(TAG, "folder was not created");
        }

        // A null receipt number ends up in the name as "receipt-null.html", because string
        // concatenation turns null into "null".
        final java.io.File file = new java.io.File(dir, "receipt-"+getReceiptNumber(p)+".html"); // the File to save to

        try {
            final java.io.FileOutputStream f = new java.io.FileOutputStream(file);
            final java.io.PrintWriter pw = new java.io.PrintWriter(f);
            pw.println(html);
            pw.flush();
            pw.close();
            f.close();
            L.i(TAG, "******* File SUCCESSFULLY CREATED *******");
        } catch (final java.io.FileNotFoundException e) {
            e.printStackTrace();
            L.i(TAG, "******* File not found. Did you" +
                    " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (final java.io.IOException e) {
            e.printStackTrace();
        }

    }

    /****************************************************************************
     *                             MERCHANT DETAILS                             *
     ****************************************************************************/
    public static String getMerchantNameAndSurname(){
        return AcceptSDK.getMerchantName();
    }

    public static String getMerchantAddressLine1(){
        return AcceptSDK.getMerchantAddressLine1();
    }

    public static String getMerchantAddressLine2(){
        return AcceptSDK.getMerchantAddressLine2();
    }

    public static String getMerchantAddressCity(){
        return AcceptSDK.getMerchantAddressCity();
    }

    public static String getMerchantAddressZipCode(){
        return AcceptSDK.getMerchantAddressZipCode();
    }

    public static String getMerchantCountryCode(){
        return AcceptSDK.getMerchantCountryCode();
    }

    /****************************************************************************
     *                            TRANSACTION DETAILS                           *
     ****************************************************************************/
    public static BigDecimal getTransactionAmount(Payment payment){
        // Cashback is added on top of the total, e.g. total 20.00 with cashback 5.00 gives 25.00;
        // getCashbackItem is only read when containsCashback says there is one.
        if (payment.containsCashback() ) {
            return payment.getTotalAmount().add(payment.getCashbackItem().getAmount());
        } else {
            return payment.getTotalAmount();
        }
    }

    public static String getTransactionCurrency(Payment payment) {
        return payment.getCurrency();
    }

    /**
     * Gives the raw process time in epoch milliseconds, the same value the overload below wraps in
     * a Date.
     */
    public static long getTransactionDate(Payment payment){
        return payment.getProcessUTC();
    }

    /**
     * The caller's format sets pattern and time zone; SimpleDateFormat is not thread-safe, so one
     * shared instance must not be used from several threads at once.
     */
    public  static String getTransactionDate(Payment payment, SimpleDateFormat simpleDateFormat){
        return  simpleDateFormat.format(new Date(payment.getProcessUTC()));
    }

    /**
     * Adds one entry per payment item in item order, using the localized no-description text for a
     * null or empty note, so the list is as long as the item list.
     */
    public  static List<String> getDescriptionOfGoodsAndServices(Context context, Payment payment){
        ArrayList<String>description = new ArrayList<>();

        List<PaymentItem> transactionItems = payment.getPaymentItems();
        for(PaymentItem entry : transactionItems){
            if(TextUtils.isEmpty(entry.getNote())){
                description.add(context.getString(R.string.acceptsdk_no_description));
            }else {
                description.add(entry.getNote());
            }
        }
        return description;
    }

    public static String getCardHolderSignature(Payment payment){
        return payment.getSignature();
    }

    public static String getTransactionType(Payment payment){
        // The payment's own EMV type wins; the certificate tag is read only when that is null or
        // empty. The tag is decoded as UTF-8 text, not hex, so a single 0x00 byte becomes one NUL
        // character, which is mapped to "00". A missing tag yields "".
        String transactionType = payment.getEMVTransacionType();
        if(TextUtils.isEmpty(transactionType)) {
            transactionType = getTagFromTLVTransactionCertificate(EMVTags.TRANSACTION_TYPE.getId(), true, payment.getTransactionCertificate());
            if(transactionType != null && transactionType.length() == 1 && transactionType.charAt(0) == '\0') {
                transactionType = "00";
            }
        }
        return transactionType;
    }

    public static String getCardNumber(Payment payment){
        return payment.getCardNumber();
    }

    public static String getMaskedCardNumber(Payment payment){
        // Examples: "1234" gives "XXXX-XXXX-XXXX-1234"; "1234567890123456" gives
        // "123456******3456"; lengths 1–3 and 5–6 come back unchanged; null or empty gives "".
        String cardNo = payment.getCardNumber();
        String maskedCardNo = cardNo;
        if(TextUtils.isEmpty(cardNo)){
            maskedCardNo = "";
        }else if(cardNo.length() == 4){
            maskedCardNo = "XXXX-XXXX-XXXX-"+cardNo;
        }else if(cardNo.length() > 6){
            maskedCardNo = cardNo.substring(0, 6)
                    + "******"
                    + cardNo.substring(cardNo.length()-4, cardNo.length());
        }
       return maskedCardNo;
    }

    public static String getAuthorisationCode(Payment payment){
        return payment.getAuthorizationCode();
    }

    public static String getAID(Payment payment){
        String POSEntryMode = payment.getPOSEntryMode();
        String AID = payment.getApplicationID();
        // For entry modes starting with 07 or 91, the same prefixes isContactless uses, the
        // application ID is cut to its first 14 characters. Both the entry mode and the ID must be
        // non-null here.
        if ((POSEntryMode.startsWith("07") || POSEntryMode.startsWith("91")) && AID.length() > 14) {
            AID = AID.substring(0, 14);
        }
        return AID;
    }

    public static String getApplicationLabel(Payment payment){
        // The label is decoded as UTF-8 text and is "" when the certificate is null or lacks the
        // tag.
        return getTagFromTLVTransactionCertificate(EMVTags.APPLICATION_LABEL.getId(), true, payment.getTransactionCertificate());
    }

    public static String getReceiptNumber(Payment payment){
        return payment.getReceiptNumber();
    }

    public static List<PaymentItem>getTransactionItems(Payment payment){
        return payment.getPaymentItems();
    }

    public static AcceptSDK.Status getTransactionStatus(Payment payment){
        return payment.getStatus();
    }

    public static String getCardHolderFirstName(Payment payment){
        return payment.getCardHolderFirstName();
    }

    public static String getCardHolderLastName(Payment payment){
        return payment.getCardHolderLastName();
    }

    public static String getTerminalID(Payment payment){
        return payment.getTerminalID();
    }

    public static String getMerchantID(Payment payment){
        return payment.getMerchantID();
    }

    public static BigDecimal getTransactionTip(Payment payment){
        return payment.getTip();
    }

    public static BigDecimal getTransactionServiceCharge(Payment payment){
        return payment.getServiceCharge();
    }

    public static boolean isServiceChargeAdded(Payment payment){
        return !payment.isServiceChargeHidden();
    }

    public static String getTransactionCertificate(Payment payment){
        return payment.getTransactionCertificate();
    }

    public static String getCardType(Payment payment){
        return payment.getCardType();
    }

    public static String getRRN(Payment payment){
        return payment.getRRN();
    }

    /**
     * This helper, like getCID and getAppTransactionCounter, takes a raw EMV string instead of a
     * Payment so that getTC can apply it to any certificate; results are uppercase hex.
     */
    public static String getAC(String emvData){
        return getTagFromTLVTransactionCertificate(EMVTags.APP_CRYPTOGRAM.getId(), false, emvData);
    }

    public static String getAOSA(Payment payment){
        // The regex strips leading zeros but its lookahead keeps a final digit: "0040" becomes
        // "40", "0000" becomes "0", and "" stays "".
        return getTagFromTLVTransactionCertificate(EMVTags.APPLICATION_CAPABILITIES_INFORMATION.getId(),
                false, payment.getTransactionCertificate()).replaceFirst("^0+(?!$)", "");
    }

    /**
     * Skips the first two hex characters of the tag value and checks whether the next hex digit is
     * exactly '8'. For example, "2880" leaves "80", which gives true. A missing tag or a value of
     * two characters or fewer gives false.
     */
    private static boolean getCardTransactionQualifiers(Payment payment) {
        String cardTransactionQualifiers =
                getTagFromTLVTransactionCertificate(EMVTags.CARD_TRANSACTION_QUALIFIERS.getId(),
                        false, payment.getTransactionCertificate());

        boolean onlinePinRequired = false;

        if ( cardTransactionQualifiers.length() > 2 ) {
            String firstByte = cardTransactionQualifiers.substring(2, cardTransactionQualifiers.length());
            onlinePinRequired = firstByte.startsWith("8");
        }

        return onlinePinRequired;
    }

    public static String getCID(String emvData){
        return getTagFromTLVTransactionCertificate(EMVTags.CRYPTOGRAM_INFORMATION_DATA.getId(), false, emvData);
    }

    public static String getAppTransactionCounter(String emvData){
        return getTagFromTLVTransactionCertificate(EMVTags.APP_TRANSACTION_COUNTER.getId(), false, emvData);
    }

    /**
     * The text up to the first dash is returned minus one character, e.g. "E12 - timeout" has the
     * dash at index 4, so substring(0, 3) gives "E12". Without a dash the whole message is
     * returned. technicalMessage must be non-null.
     */
    public static String getTechnicalMessageCode(Payment payment) {

        String techMessage = payment.technicalMessage;

        if(techMessage.length() > 0) {

            if(techMessage.contains("-")){
                return techMessage.substring(0, techMessage.indexOf("-")-1);
            } else {
                return payment.technicalMessage;
            }

        } else {

            return "";

        }

    }

    public static boolean showPinVerified(Payment payment) {

        String cvmResults = getTagFromTLVTransactionCertificate(EMVTags.CVM_RESULTS.getId(), false,
                payment.getTransactionCertificate());

        boolean validPinRequired = false;
        // Only a 3-byte value (6 hex characters) is checked, and only its first byte. Codes 01–05
        // and the same codes with bit 0x40 set (41–45) return true. Any other length, including ""
        // for a missing tag, returns false.
        if ( cvmResults.length() == 6 ) {
            String transactionCVMIndex = cvmResults.substring(0, 2); // first byte
            validPinRequired = transactionCVMIndex.equalsIgnoreCase("01") ||
                    transactionCVMIndex.equalsIgnoreCase("02") ||
                    transactionCVMIndex.equalsIgnoreCase("03") ||
                    transactionCVMIndex.equalsIgnoreCase("04") ||
                    transactionCVMIndex.equalsIgnoreCase("05") ||
                    transactionCVMIndex.equalsIgnoreCase("41") ||
                    transactionCVMIndex.equalsIgnoreCase("42") ||
                    transactionCVMIndex.equalsIgnoreCase("43") ||
                    transactionCVMIndex.equalsIgnoreCase("44") ||
                    transactionCVMIndex.equalsIgnoreCase("45");
        }

        return validPinRequired;
    }

    /**
     * Delegates entirely to the card transaction qualifier check above.
     */
    public static boolean showVerifiedOnDevice(Payment payment) {
        return getCardTransactionQualifiers(payment);
    }

    /**
     * Rebuilds a short TLV string holding only the cryptogram, the cryptogram information and the
     * transaction counter, in that order. Each is written with a fixed length byte (08, 01, 02,
     * meaning 16, 2 and 4 hex characters), not one taken from the value. A tag that is not found
     * is left out, and null or empty input gives "".
     */
    public static String getTC(String transactionCertificate) {

        if(TextUtils.isEmpty(transactionCertificate)){

            return "";

        }else{

            StringBuilder Tx = new StringBuilder("");

            final String hexAC = getAC(transactionCertificate);
            final String hexCID = getCID(transactionCertificate);
            final String appTxnCounter = getAppTransactionCounter(transactionCertificate);

            if (!hexAC.isEmpty() && hexAC.length() > 0) {
                Tx.append(EMVTags.APP_CRYPTOGRAM.getId()); // AC - tag
                Tx.append("08"); // AC - length
                Tx.append(hexAC);
            }
            if (!hexCID.isEmpty() && hexCID.length() > 0) {
                Tx.append(EMVTags.CRYPTOGRAM_INFORMATION_DATA.getId()); // CID - tag
                Tx.append("01"); // CID - length
                Tx.append(hexCID);
            }
            if (!appTxnCounter.isEmpty() && appTxnCounter.length() > 0) {
                Tx.append(EMVTags.APP_TRANSACTION_COUNTER.getId()); // ATC - tag
                Tx.append("02"); // ATC - length
                Tx.append(appTxnCounter);
            }

            return Tx.toString();

        }

    }


    private static String getTagFromTLVTransactionCertificate(final String findingTag,final boolean isASCII, String tlv) {
        if(tlv == null){
            return "";
        }
        // The hex text is decoded to bytes and read one TLV object at a time; available() on the
        // ByteArrayInputStream counts the bytes still unread.
        final byte[] hex = EvlabexAPI.hexStringToByteArray(tlv);
        final ByteArrayInputStream is = new ByteArrayInputStream(hex);
        String tag = "";

        try {
            while (is.available() > 0) {
                final BERTLV t = EMVUtil.getNextTLV(is);
                // Tag ids are compared case-insensitively and the first match ends the loop, so
                // later repeats of a tag are ignored.
                if (t.getTag().getId().equalsIgnoreCase(findingTag)) {
                    if (isASCII) {
                        // The charset-name String constructor declares
                        // UnsupportedEncodingException, which the general catch below also covers.
                        tag = new String(t.getValueBytes(), "UTF-8");
                    } else {
                        tag = EmvUtils.hexFromBytes(t.getValueBytes()).toUpperCase();
                    }
                    break;
                }
            }
        } catch (final Exception e) {
            // malformed data yields an empty result
        }
        return tag;
    }

    /**
     * Uses the same 07/91 entry-mode prefixes as getAID and getCardPaymentMethod; the entry mode
     * must be non-null.
     */
    public boolean isContactless(Payment payment){
        String POSEntryMode = payment.getPOSEntryMode();
        return POSEntryMode.startsWith("07") || POSEntryMode.startsWith("91");
    }

    public boolean isReceipt_ready(Payment payment) {
        return payment.isReceipt_ready();
    }

    /**
     * Defaults to the normal label column of 21 characters.
     */
    protected String formatDetailItemForPrinter(String key, String value, boolean hasColon) {
        return formatDetailItemForPrinter(key, value, hasColon, false);
    }

    /**
     * The key, one separator character and padding together fill labelReservedSpace characters, so
     * values line up at column 21, or column 23 when forceLabelWidth is set. For example, "Total"
     * with a colon becomes "Total:" plus 15 spaces. A key at least as long as the column gets just
     * one extra space instead. Neither key nor value is cut, so a line can run past 42 characters.
     */
    protected String formatDetailItemForPrinter(String key, String value, boolean hasColon, boolean forceLabelWidth) {
        final int LINE_WIDTH = 42;
        StringBuilder sb = new StringBuilder("");
        sb.append(key);
        if(hasColon){
            sb.append(":");
        }else{
            sb.append(" ");
        }
        int labelReservedSpace = LINE_WIDTH / 2;
        if (forceLabelWidth) {
            labelReservedSpace = 23;
        }

        if(key.length() < labelReservedSpace){
            for(int i = 0; i < labelReservedSpace - key.length() - 1; i++){
                sb.append(" ");
            }
        }else{
            sb.append(" ");
        }

        sb.append(value);
        return sb.toString();
    }

    /**
     * Two-argument form always appends a colon after the key.
     */
    protected String formatDetailItemForPrinter(String key, String value) {
        return formatDetailItemForPrinter(key, value, true);
    }

    public static String getCardTypeForReceipt(Payment p) {
        return CardsUtils.getCardType(p);
    }

    /**
     * Maps entry-mode prefixes: 05 to chip, 90 to swipe, 80 to swipe fallback, and 07 or 91 to the
     * uppercased card type plus the contactless label, where cardType must be non-null. Any other
     * non-empty mode gives "".
     */
    public static String getCardPaymentMethod(Payment p, Context c) {
        String POSEntryMode = p.getPOSEntryMode();

        if (!TextUtils.isEmpty(POSEntryMode)) {
            if (POSEntryMode.startsWith("05")) {
                return c.getString(R.string.acceptsdk_chip);
            } else if (POSEntryMode.startsWith("90")) {
                return c.getString(R.string.acceptsdk_swipe);
            } else if (POSEntryMode.startsWith("80")) {
                return c.getString(R.string.acceptsdk_swipe_fallback);
            } else if (POSEntryMode.startsWith("07") || POSEntryMode.startsWith("91")) {
                String cardType = p.cardType.toUpperCase();
                return cardType + " " + c.getString(R.string.acceptsdk_contactless);
            }

            return "";
        }

        // no POS entry mode: derive the method from the presence of EMV data
        String TC = p.getTransactionCertificate();
        // Any non-empty certificate counts as chip and anything else as swipe, so contactless is
        // never reported on this path.
        if (TC != null && !TC.isEmpty()) {
            return c.getString(R.string.acceptsdk_chip);
        } else {
            return c.getString(R.string.acceptsdk_swipe);
        }
    }

}
