/*
 * Describes packet 51, built from the byte array passed to its constructor. buildData declares two
 * BigDecimalFields of length 19 for the PANs, a BigDecimalField of length 12 for the amount, an
 * AlphaField of length 32 for the application identifier, and LongFields of length 3 and 1 for the
 * currency and its exponent. The class does not override getTagStringCode, so the superclass names
 * its tags.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_GetDCCAmount_51 extends TerminalPacket {

    public static final int TAG_GETDCCAMOUNT_TRACK2_CARD_PAN = 51500;
    public static final int TAG_GETDCCAMOUNT_AUTHORISED_AMOUNT = 51501;
    public static final int TAG_GETDCCAMOUNT_APPLICATION_IDENTIFIER = 51502;
    public static final int TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY = 51503;
    public static final int TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY_EXPONENT = 51504;

    public static final int TAG_GETDCCAMOUNT_APPLICATION_PAN = 51505;

    public Thyron_GetDCCAmount_51(byte[] data) {
        super(data, PacketType.Thyron_GetDCCAmount, false);
    }

    @Override
    public void buildData() {
        // The two PAN fields are added back to back with no addFS between them, while each later
        // field follows an addFS call. TAG_GETDCCAMOUNT_APPLICATION_PAN has the highest tag number
        // but is added second.
        addField(new BigDecimalField(TAG_GETDCCAMOUNT_TRACK2_CARD_PAN, 19));

        addField(new BigDecimalField(TAG_GETDCCAMOUNT_APPLICATION_PAN, 19));

        addFS();
        addField(new BigDecimalField(TAG_GETDCCAMOUNT_AUTHORISED_AMOUNT, 12));

        addFS();
        addField(new AlphaField(TAG_GETDCCAMOUNT_APPLICATION_IDENTIFIER, 32));

        addFS();
        addField(new LongField(TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY, 3));

        addFS();
        addField(new LongField(TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY_EXPONENT, 1));

    }

}
