/*
 * Describes the check-transaction-log packet (number 44), built from the byte array passed to its
 * constructor. Its layout matches packet 43: an AlphaField of length 32, a BigDecimalField of
 * length 19 and a LongField of length 2, each pair separated by addFS. The tags are labelled by
 * the inherited getTagStringCode.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_CheckTransactionLog_44 extends TerminalPacket {

	public static final int TAG_CHECKTRANSACTIONLOG_APPLICATION_IDENTIFIER = 44500;
	public static final int TAG_CHECKTRANSACTIONLOG_CARD_PAN = 44501;
	public static final int TAG_CHECKTRANSACTIONLOG_CARD_ISSUE_NUMBER = 44502;
	
	public Thyron_CheckTransactionLog_44(byte[] data) {
		super(data, PacketType.Thyron_CheckTransactionLog, false);
	}

    @Override
    public void buildData() {
        addField(new AlphaField(TAG_CHECKTRANSACTIONLOG_APPLICATION_IDENTIFIER, 32));

        addFS();
        addField(new BigDecimalField(TAG_CHECKTRANSACTIONLOG_CARD_PAN, 19));

        addFS();
        addField(new LongField(TAG_CHECKTRANSACTIONLOG_CARD_ISSUE_NUMBER, 2));

    }
}
