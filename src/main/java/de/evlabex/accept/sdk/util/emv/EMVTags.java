/*
 * Keeps one shared EmvTag instance for each listed EMV tag and looks tags up by their bytes. Each
 * constant is built through create, which also records it in the TAGS map under its id. The
 * LinkedHashMap therefore keeps the tags in declaration order. find turns the given bytes into a
 * lower-case hex key and tries it in that map. When that misses, it tries the bytes read as hex
 * text. EMVUtil.getNextTLV relies on find to hand back these same constants for parsed tags.
 */
package de.evlabex.accept.sdk.util.emv;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The EMV tags the SDK and its extensions name, with their standard ids (EMV Book 3 annex A and
 * the card schemes' contactless kernels). Each tag exists once: code compares tags by reference,
 * and find returns these same instances.
 */
public final class EMVTags {

    /**
     * Must stay declared above the constants: static fields are initialised in source order, and
     * every constant's create call writes into this map. A map that was still null at that point
     * would make class initialisation fail.
     */
    private static final Map<String, EmvTag> TAGS = new LinkedHashMap<>();

    private EMVTags() {
    }

    /**
     * The type given to each tag is what callers read to learn how the value bytes are formatted.
     * For example, 9F02 is NUMERIC (BCD amount digits), 50 is TEXT, and 8C is DOL.
     */
    public static final EmvTag AID_CARD = create("4F", TagValueType.BINARY, "Application Identifier (AID) - card");
    public static final EmvTag APPLICATION_LABEL = create("50", TagValueType.TEXT, "Application Label");
    public static final EmvTag TRACK_2_EQV_DATA = create("57", TagValueType.BINARY, "Track 2 Equivalent Data");
    public static final EmvTag CARDHOLDER_NAME = create("5F20", TagValueType.TEXT, "Cardholder Name");
    public static final EmvTag TRANSACTION_CURRENCY_CODE = create("5F2A", TagValueType.NUMERIC, "Transaction Currency Code");
    public static final EmvTag PAN_SEQUENCE_NUMBER = create("5F34", TagValueType.NUMERIC, "Application Primary Account Number (PAN) Sequence Number");
    public static final EmvTag APPLICATION_INTERCHANGE_PROFILE = create("82", TagValueType.BINARY, "Application Interchange Profile");
    public static final EmvTag DEDICATED_FILE_NAME = create("84", TagValueType.BINARY, "Dedicated File (DF) Name");
    public static final EmvTag CDOL1 = create("8C", TagValueType.DOL, "Card Risk Management Data Object List 1");
    public static final EmvTag CDOL2 = create("8D", TagValueType.DOL, "Card Risk Management Data Object List 2");
    public static final EmvTag CVM_LIST = create("8E", TagValueType.BINARY, "Cardholder Verification Method (CVM) List");
    public static final EmvTag TERMINAL_VERIFICATION_RESULTS = create("95", TagValueType.BINARY, "Terminal Verification Results");
    public static final EmvTag TDOL = create("97", TagValueType.DOL, "Transaction Certificate Data Object List");
    public static final EmvTag TC_HASH_VALUE = create("98", TagValueType.BINARY, "Transaction Certificate (TC) Hash Value");
    public static final EmvTag TRANSACTION_DATE = create("9A", TagValueType.NUMERIC, "Transaction Date");
    public static final EmvTag TRANSACTION_STATUS_INFORMATION = create("9B", TagValueType.BINARY, "Transaction Status Information");
    public static final EmvTag TRANSACTION_TYPE = create("9C", TagValueType.NUMERIC, "Transaction Type");
    public static final EmvTag AMOUNT_AUTHORISED_NUMERIC = create("9F02", TagValueType.NUMERIC, "Amount, Authorised (Numeric)");
    public static final EmvTag AMOUNT_OTHER_NUMERIC = create("9F03", TagValueType.NUMERIC, "Amount, Other (Numeric)");
    public static final EmvTag AID_TERMINAL = create("9F06", TagValueType.BINARY, "Application Identifier (AID) - terminal");
    public static final EmvTag APP_VERSION_NUMBER_TERMINAL = create("9F09", TagValueType.BINARY, "Application Version Number - terminal");
    public static final EmvTag ISSUER_APPLICATION_DATA = create("9F10", TagValueType.BINARY, "Issuer Application Data");
    public static final EmvTag MERCHANT_CATEGORY_CODE = create("9F15", TagValueType.NUMERIC, "Merchant Category Code");
    public static final EmvTag MERCHANT_IDENTIFIER = create("9F16", TagValueType.TEXT, "Merchant Identifier");
    public static final EmvTag TERMINAL_COUNTRY_CODE = create("9F1A", TagValueType.NUMERIC, "Terminal Country Code");
    public static final EmvTag TERMINAL_IDENTIFICATION = create("9F1C", TagValueType.TEXT, "Terminal Identification");
    public static final EmvTag TERMINAL_RISK_MANAGEMENT_DATA = create("9F1D", TagValueType.BINARY, "Terminal Risk Management Data");
    public static final EmvTag INTERFACE_DEVICE_SERIAL_NUMBER = create("9F1E", TagValueType.TEXT, "Interface Device (IFD) Serial Number");
    public static final EmvTag TRACK1_DISCRETIONARY_DATA = create("9F1F", TagValueType.TEXT, "Track 1 Discretionary Data");
    public static final EmvTag TRANSACTION_TIME = create("9F21", TagValueType.NUMERIC, "Transaction Time");
    public static final EmvTag APP_CRYPTOGRAM = create("9F26", TagValueType.BINARY, "Application Cryptogram");
    public static final EmvTag CRYPTOGRAM_INFORMATION_DATA = create("9F27", TagValueType.BINARY, "Cryptogram Information Data");
    public static final EmvTag TERMINAL_CAPABILITIES = create("9F33", TagValueType.BINARY, "Terminal Capabilities");
    public static final EmvTag CVM_RESULTS = create("9F34", TagValueType.BINARY, "Cardholder Verification Method (CVM) Results");
    public static final EmvTag TERMINAL_TYPE = create("9F35", TagValueType.NUMERIC, "Terminal Type");
    public static final EmvTag APP_TRANSACTION_COUNTER = create("9F36", TagValueType.BINARY, "Application Transaction Counter (ATC)");
    public static final EmvTag UNPREDICTABLE_NUMBER = create("9F37", TagValueType.BINARY, "Unpredictable Number");
    public static final EmvTag POINT_OF_SERVICE_ENTRY_MODE = create("9F39", TagValueType.NUMERIC, "Point-of-Service (POS) Entry Mode");
    public static final EmvTag ADDITIONAL_TERMINAL_CAPABILITIES = create("9F40", TagValueType.BINARY, "Additional Terminal Capabilities");
    public static final EmvTag TRANSACTION_SEQUENCE_COUNTER = create("9F41", TagValueType.NUMERIC, "Transaction Sequence Counter");
    public static final EmvTag CONSECUTIVE_TRANSACTION_LIMIT = create("9F53", TagValueType.BINARY, "Consecutive Transaction Limit (International)");
    public static final EmvTag APPLICATION_CAPABILITIES_INFORMATION = create("9F5D", TagValueType.BINARY, "Application Capabilities Information");
    public static final EmvTag CVC3_Track1 = create("9F60", TagValueType.BINARY, "CVC3 (Track1)");
    public static final EmvTag CVC3_Track2 = create("9F61", TagValueType.BINARY, "CVC3 (Track2)");
    public static final EmvTag TERMINAL_TRANSACTION_QUALIFIERS = create("9F66", TagValueType.BINARY, "Terminal Transaction Qualifiers (TTQ)");
    public static final EmvTag CARD_TRANSACTION_QUALIFIERS = create("9F6C", TagValueType.BINARY, "Card Transaction Qualifiers (CTQ)");
    public static final EmvTag FORM_FACTOR_INDICATOR = create("9F6E", TagValueType.BINARY, "Form Factor Indicator");
    public static final EmvTag CUSTOMER_EXCLUSEVE_DATA = create("9F7C", TagValueType.BINARY, "Customer Exclusive Data");

    // Reader-proprietary tags. Their ids are not standard: they are taken from the private class
    // range (first byte DF), chosen here for the SDK, and the stand-in reader uses the same ids.
    public static final EmvTag SPIRE_ENCRYPTED_TRACK2 = create("DF5A", TagValueType.BINARY, "Encrypted track 2 data (reader-proprietary)");
    public static final EmvTag SPIRE_DECRYPTED_T2_LENGTH = create("DF5B", TagValueType.BINARY, "Length of the decrypted track 2 data (reader-proprietary)");

    private static EmvTag create(String id, TagValueType type, String name) {
        // The same descriptive name is passed for both of TagImpl's text arguments. Tags built for
        // unknown ids in EMVUtil instead pass "[UNKNOWN TAG]" and an empty string.
        EmvTag tag = new TagImpl(id, type, name, name);
        // Keyed by whatever getId returns. Both lookups in find use lower-case hex keys, so find
        // only hits an entry whose id is lower-case hex. Adding a second constant with an existing
        // id replaces the first in the map, so find would no longer return the earlier instance.
        TAGS.put(tag.getId(), tag);
        return tag;
    }

    /**
     * Looks a tag up by its bytes. The bytes may be the tag itself, e.g. {0x9F, 0x02}, or its id
     * as ASCII hex text, e.g. "9F02".getBytes(), in either case.
     *
     * @return the tag's single instance, or null for a tag not listed here
     */
    public static EmvTag find(byte[] bytes) {
        // Null or empty input returns null before hexFromBytes is reached.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // The first try treats the bytes as the raw tag: {0x9F, 0x02} becomes "9f02", which
        // matches directly.
        EmvTag tag = TAGS.get(EmvUtils.hexFromBytes(bytes));
        // The second try runs only on a miss. For "9F02".getBytes() the first key is "39463032",
        // which misses. The bytes pass isHexText and are lower-cased to "9f02", which hits.
        if (tag == null && isHexText(bytes)) {
            tag = TAGS.get(new String(bytes).toLowerCase(Locale.US));
        }
        return tag;
    }

    private static boolean isHexText(byte[] bytes) {
        // Hex text needs two digits per tag byte, so an odd count such as "9F0" cannot be an id
        // and returns false before any digit is checked.
        if (bytes.length % 2 != 0) {
            return false;
        }
        for (byte b : bytes) {
            // Each byte is checked as a character, and Character.digit accepts either case. One
            // non-hex byte makes the whole array count as raw tag bytes only.
            if (Character.digit((char) b, 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
