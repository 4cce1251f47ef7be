/*
 * Tests two pieces of the thyron extension without a reader. The first is ThyronBERTLVDecoder,
 * which turns a tag value string from the terminal into a BERTLV and returns null when the string
 * is not a valid value. The second is ThyronApplicationDataBuilder, which answers the terminal's
 * application data request from a hand-built AcceptTerminalConfiguration.
 */
package de.evlabex.accept.extension.thyron;

import android.app.Application;

import de.evlabex.accept.extension.thyron.packet.EPOS_GetTransactionAppData_42;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.backend.AcceptTerminalAidConfiguration;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Tag values from the terminal and the per-AID lookups that answer its application data request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThyronDataTest {

    @Test
    public void tagValuesDecodeAsHexOrTextAndBadValuesGiveNull() {
        // Numeric tags are read as hex pairs: the 12 digits "000000001050" give 6 bytes, with the
        // last pairs "10" and "50" becoming 0x10 and 0x50.
        BERTLV amount = ThyronBERTLVDecoder.decodeTag("000000001050", EMVTags.AMOUNT_AUTHORISED_NUMERIC);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x10, 0x50}, amount.getValueBytes());

        // A label tag is taken as text, so its value bytes are the ASCII characters themselves.
        BERTLV label = ThyronBERTLVDecoder.decodeTag("VISA", EMVTags.APPLICATION_LABEL);
        assertArrayEquals("VISA".getBytes(StandardCharsets.US_ASCII), label.getValueBytes());

        // Each of these gives null: "9F0" has an odd digit count, "XY" is not hex, and the empty
        // string has no value.
        assertNull(ThyronBERTLVDecoder.decodeTag("9F0", EMVTags.AMOUNT_AUTHORISED_NUMERIC));
        assertNull(ThyronBERTLVDecoder.decodeTag("XY", EMVTags.APP_CRYPTOGRAM));
        assertNull(ThyronBERTLVDecoder.decodeTag("", EMVTags.APP_CRYPTOGRAM));
    }

    @Test
    public void applicationDataIsLookedUpForTheSelectedAid() {
        // Holds one AID configuration under the key "A000000003". The terminal ID exists both as
        // "default" and for that key, while the merchant ID exists only as "default".
        AcceptTerminalConfiguration configuration = new AcceptTerminalConfiguration();
        AcceptTerminalAidConfiguration visa = new AcceptTerminalAidConfiguration();
        visa.emvApplicationVersionNumber = "0096";
        visa.emvFloorLimit = "0";
        configuration.aidConfigurations = new HashMap<>();
        configuration.aidConfigurations.put("A000000003", visa);
        configuration.applicationTid = new HashMap<>();
        configuration.applicationTid.put("default", "TID00001");
        configuration.applicationTid.put("A000000003", "TIDVISA1");
        configuration.applicationMid = new HashMap<>();
        configuration.applicationMid.put("default", "MID000000000001");

        ThyronApplicationDataBuilder builder = new ThyronApplicationDataBuilder(RuntimeEnvironment.getApplication());
        // the terminal reports the AID with its extension
        EPOS_GetTransactionAppData_42 data = builder.buildApplicationDataResponse(configuration, "A0000000031010", false,
                new BigDecimal(1050), BigDecimal.ZERO, AcceptSDK.CashBack.off);
        assertEquals(1050L, data.getLong(EPOS_GetTransactionAppData_42.TAG_GETAPP_AMOUNT));
        // The AID-specific terminal ID wins over the "default" entry.
        assertEquals("TIDVISA1", data.getString(EPOS_GetTransactionAppData_42.TAG_GETAPP_TERMINAL_ID));
        // No merchant ID is stored for the AID, so the "default" entry is used.
        assertEquals("MID000000000001", data.getString(EPOS_GetTransactionAppData_42.TAG_GETAPP_MERCHANT_ID));
        assertEquals("0096", data.getString(EPOS_GetTransactionAppData_42.TAG_GETAPP_APP_VERSION_NO));

        try {
            // A reported AID that matches no configured key must raise IllegalArgumentException;
            // fail is reached only if the call returns.
            builder.buildApplicationDataResponse(configuration, "A0000000041010", false, new BigDecimal(1050),
                    BigDecimal.ZERO, AcceptSDK.CashBack.off);
            fail("an AID the configuration does not hold is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
