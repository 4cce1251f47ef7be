/*
 * Declares packet 44 for the transaction-log check. Its data holds a long result field under tag
 * 44000 followed by a decimal amount field under tag 44001 with size argument 12. It reports that
 * no response is expected.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_CheckTransactionLog_44 extends EPOSPacket
{
    public static final int TAG_CHECKTRANSACTIONLOG_RESULT = 44000;
    public static final int TAG_CHECKTRANSACTIONLOG_AMOUNT = 44001;

    public EPOS_CheckTransactionLog_44()
    {
        super(PacketType.EPOS_CheckTransactionLog, 44, true);
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        addField(new LongField(TAG_CHECKTRANSACTIONLOG_RESULT, 1));
        addField(new BigDecimalField(TAG_CHECKTRANSACTIONLOG_AMOUNT, 12));
    }
}
