/*
 * Builds the outgoing status-report packet (number 49), which expects no reply and sets the
 * response code given to its constructor. buildData adds no fields of its own. getTagStringCode
 * labels TAG_STATUS_RESPONSE as STATUS and passes other tags to the superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_StatusReport_49 extends EPOSPacket {
	
	public static final int TAG_STATUS_RESPONSE = 49010;
		
	/**
	 * P49 template.
	 * @param code response code.
	 */
	public EPOS_StatusReport_49(BasePacket.ResponseCode code) {
		super(PacketType.EPOS_StatusReport, 49, true);

		setResponseCode(code);
	}
	
	
	@Override
	public boolean hasResponse() {
		return false;
	}
	
	@Override
	public void buildData() {
	}
	
	@Override
	public String getTagStringCode(int tag) {
		String s = "";

		switch (tag) {
			case TAG_STATUS_RESPONSE:
				s = "STATUS";
				break;
	
			default:
				s = super.getTagStringCode(tag);
		}
		
		return s;
	}

}
