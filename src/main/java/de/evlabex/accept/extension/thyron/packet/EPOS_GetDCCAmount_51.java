/*
 * Declares packet 51 for the DCC amount. Its data carries the authorised amount, the cardholder
 * currency and its exponent, then the foreign exchange rate and its exponent. It reports that no
 * response is expected.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_GetDCCAmount_51 extends EPOSPacket
{
    public static final int TAG_GETDCCAMOUNT_AUTHORISED_AMOUNT = 51000;
    public static final int TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY = 51001;
    public static final int TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY_EXPONENT = 51002;
    public static final int TAG_GETDCCAMOUNT_FOREIGN_EXCHANGE_RATE = 51003;
    public static final int TAG_GETDCCAMOUNT_FOREIGN_EXCHANGE_RATE_EXPONENT = 51004;

    public EPOS_GetDCCAmount_51()
    {
        super(PacketType.EPOS_GetDCCAmount, 51, true);
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        addField(new BigDecimalField(TAG_GETDCCAMOUNT_AUTHORISED_AMOUNT, 12));
        addField(new LongField(TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY, 3));
        addField(new LongField(TAG_GETDCCAMOUNT_CARDHOLDER_CURRENCY_EXPONENT, 1));
        // The first three fields are added with no separator between them; a separator is added
        // only before the rate and again before the rate exponent.
        this.addFS();
        addField(new BigDecimalField(TAG_GETDCCAMOUNT_FOREIGN_EXCHANGE_RATE, 12));
        this.addFS();
        addField(new LongField(TAG_GETDCCAMOUNT_FOREIGN_EXCHANGE_RATE_EXPONENT, 1));
    }
}
