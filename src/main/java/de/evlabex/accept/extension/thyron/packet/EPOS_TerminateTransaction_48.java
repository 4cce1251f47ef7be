/*
 * Builds the outgoing terminate-transaction packet (number 48). Its response code is always
 * SUCCESS, it has no fields of its own and it expects no reply. enforceProcessing returns true for
 * every instance.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_TerminateTransaction_48 extends EPOSPacket {
		
	public EPOS_TerminateTransaction_48() {
		super(PacketType.EPOS_TerminateTransaction, 48, true);
		
		setResponseCode(BasePacket.ResponseCode.SUCCESS);
	}
	
	@Override
	public boolean hasResponse() {
		return false;
	}
	
	
	@Override
	public void buildData() {
	}

	@Override
	public boolean enforceProcessing() {
		return true;
	}	
}
