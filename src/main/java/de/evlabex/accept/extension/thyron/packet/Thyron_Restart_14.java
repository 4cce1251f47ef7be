/*
 * Declares a Thyron_Restart packet with no data fields; buildData adds nothing, and the
 * constructor passes true as its third argument.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;

public class Thyron_Restart_14 extends TerminalPacket {

	public Thyron_Restart_14(byte[] bytes)  {
		super(bytes, PacketType.Thyron_Restart, true);
	}

	@Override
	public void buildData()  {
	}
}
