/*
 * Describes the check-exception-file packet (number 43), built from the byte array passed to its
 * constructor. buildData declares an AlphaField of length 32, a BigDecimalField of length 19 and a
 * LongField of length 2, with an addFS call between each pair. The class does not override
 * getTagStringCode, so the superclass labels its tags.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_CheckExceptionFile_43 extends TerminalPacket {	
	
	public static final int TAG_CHECKEXCEPTIONFILE_APPLICATION_IDENTIFIER = 43500;	
	public static final int TAG_CHECKEXCEPTIONFILE_CARD_PAN = 43501;	
	public static final int TAG_CHECKEXCEPTIONFILE_CARD_ISSUE_NUMBER = 43502;	
			
	
	public Thyron_CheckExceptionFile_43(byte[] data) {
		super(data, PacketType.Thyron_CheckExceptionFile, false);
	}

    @Override
    public void buildData() {
        addField(new AlphaField(TAG_CHECKEXCEPTIONFILE_APPLICATION_IDENTIFIER, 32));

        addFS();
        addField(new BigDecimalField(TAG_CHECKEXCEPTIONFILE_CARD_PAN, 19));

        addFS();
        addField(new LongField(TAG_CHECKEXCEPTIONFILE_CARD_ISSUE_NUMBER, 2));
    }
}
