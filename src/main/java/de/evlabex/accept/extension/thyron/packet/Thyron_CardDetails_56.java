/*
 * Describes the card-details packet (number 56), built from the byte array passed to its
 * constructor. buildData declares a BigDecimalField of length 19, a separator added by addFS, and
 * then a LongField of length 4. getTagStringCode names both tags and passes other tags to the
 * superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_CardDetails_56 extends TerminalPacket {
	
	public static final int TAG_CARDDETAILS_REQUEST_CONTENT_TRACK2_DATA = 56500;	
	public static final int TAG_CARDDETAILS_CARD_EXPIRY_DATE = 56501;
	
	public Thyron_CardDetails_56(byte[] data) {
		super(data, PacketType.Thyron_CardDetails, false);
	}

    @Override
    public void buildData() {
        addField(new BigDecimalField(TAG_CARDDETAILS_REQUEST_CONTENT_TRACK2_DATA, 19));

        addFS();

        addField(new LongField(TAG_CARDDETAILS_CARD_EXPIRY_DATE, 4));
    }
    
	@Override
	public String getTagStringCode(int tag) {
		String s = "";

		switch (tag) {
			case TAG_CARDDETAILS_CARD_EXPIRY_DATE:
				s = "CARD_EXPIRY_DATE";
				break;
				
			case TAG_CARDDETAILS_REQUEST_CONTENT_TRACK2_DATA:
				s = "REQUEST_CONTENT_TRACK2_DATA";
				break;
								
			default:
				s = super.getTagStringCode(tag);
		}
		
		return s;
	}
}
