/*
 * Builds the list of EMV tags requested from a Thyron device for one command. Five base tags are
 * always added. A larger set is added for request 46, or for request 47 when the application is
 * purchase, and contactless tags are added when asked. Every tag goes through add, which skips any
 * tag whose ID is already in the list ignoring case, so a list that already holds tags or is
 * filled twice gets no duplicates.
 */
package de.evlabex.accept.extension.thyron.emv;

import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.util.emv.EMVTags;
import de.evlabex.accept.sdk.util.emv.EmvTag;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class to provide some extensions for Thyron devices
 */

public class ThyronEMVUtils {
    public final static String APP_PURCHASE = "purchase";
    public final static String APP_CAPTURE = "capture";

    /**
     * Tags which are tags necessary for correctly processing thyron commands and interpreting card
     * information
     * @param dest list of tags in which should be added information about tags
     * @param applicationID application id which is started
     * @param requestIdentifer int value of current request
     * @param contactless if transaction is contactless
     */
    public static void fillTagsList(List<EmvTag> dest, String applicationID, int requestIdentifer, boolean contactless) {
        add(dest, EMVTags.UNPREDICTABLE_NUMBER);
        add(dest, EMVTags.APP_TRANSACTION_COUNTER);
        add(dest, EMVTags.CRYPTOGRAM_INFORMATION_DATA);
        add(dest, EMVTags.APP_CRYPTOGRAM);
        add(dest, EMVTags.TERMINAL_VERIFICATION_RESULTS);

        // Request 46 always takes the extended set, while 47 takes it only with APP_PURCHASE (any
        // letter case), so 47 with "capture" gets just the base tags plus any contactless ones.
        if (requestIdentifer == 46 ||
                (requestIdentifer == 47 && applicationID.equalsIgnoreCase(APP_PURCHASE))) {
            add(dest, EMVTags.SPIRE_ENCRYPTED_TRACK2);
            add(dest, EMVTags.TC_HASH_VALUE);
            add(dest, EMVTags.TRANSACTION_STATUS_INFORMATION);
            add(dest, EMVTags.TERMINAL_IDENTIFICATION);
            add(dest, EMVTags.POINT_OF_SERVICE_ENTRY_MODE);
            add(dest, EMVTags.ADDITIONAL_TERMINAL_CAPABILITIES);
            add(dest, EMVTags.AID_CARD);
            add(dest, EMVTags.AID_TERMINAL);
            add(dest, EMVTags.AMOUNT_AUTHORISED_NUMERIC);
            add(dest, EMVTags.AMOUNT_OTHER_NUMERIC);
            add(dest, EMVTags.APP_VERSION_NUMBER_TERMINAL);
            add(dest, EMVTags.APPLICATION_INTERCHANGE_PROFILE);
            add(dest, EMVTags.APPLICATION_LABEL);
            add(dest, EMVTags.CDOL1);
            add(dest, EMVTags.CDOL2);
            add(dest, EMVTags.CVM_LIST);
            add(dest, EMVTags.CVM_RESULTS);
            add(dest, EMVTags.DEDICATED_FILE_NAME);
            add(dest, EMVTags.INTERFACE_DEVICE_SERIAL_NUMBER);
            add(dest, EMVTags.ISSUER_APPLICATION_DATA);
            add(dest, EMVTags.MERCHANT_IDENTIFIER);
            add(dest, EMVTags.PAN_SEQUENCE_NUMBER);
            add(dest, EMVTags.TDOL);
            add(dest, EMVTags.TERMINAL_CAPABILITIES);
            add(dest, EMVTags.TERMINAL_COUNTRY_CODE);
            add(dest, EMVTags.TERMINAL_TYPE);
            add(dest, EMVTags.TRACK_2_EQV_DATA);
            add(dest, EMVTags.TRANSACTION_CURRENCY_CODE);
            add(dest, EMVTags.TRANSACTION_DATE);
            add(dest, EMVTags.TRANSACTION_TIME);
            add(dest, EMVTags.TRANSACTION_SEQUENCE_COUNTER);
            add(dest, EMVTags.TRANSACTION_TYPE);
            add(dest, EMVTags.MERCHANT_CATEGORY_CODE);
            add(dest, EMVTags.CARDHOLDER_NAME);
        }

        // Independent of the request number: a contactless request 47 capture gets the five base
        // tags plus these nine.
        if (contactless) {
            add(dest, EMVTags.TERMINAL_TRANSACTION_QUALIFIERS);
            add(dest, EMVTags.CARD_TRANSACTION_QUALIFIERS);
            add(dest, EMVTags.CUSTOMER_EXCLUSEVE_DATA);
            add(dest, EMVTags.FORM_FACTOR_INDICATOR);
            add(dest, EMVTags.APPLICATION_CAPABILITIES_INFORMATION);
            add(dest, EMVTags.TERMINAL_RISK_MANAGEMENT_DATA);
            add(dest, EMVTags.TRACK1_DISCRETIONARY_DATA);
            add(dest, EMVTags.CVC3_Track1);
            add(dest, EMVTags.CVC3_Track2);
        }
    }

    /**
     * Linear scan comparing tag IDs without regard to case; the first match stops the method and
     * leaves the list unchanged, otherwise the tag is appended at the end, so insertion order
     * follows the order of the calls above.
     */
    private static void add(List<EmvTag> dest, EmvTag tag) {
        for (Iterator<EmvTag> iterator = dest.iterator(); iterator.hasNext(); ) {
            EmvTag temp = iterator.next();

            if (temp.getId().equalsIgnoreCase(tag.getId())) {
                L.d("ThyronEmvUtil", "Not adding duplicate: " + tag.getId());
                return;
            }
        }
        dest.add(tag);
    }
}
