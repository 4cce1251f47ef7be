/*
 * Declares a Thyron_Initialize packet with three fields and labels their tags. Unlike most packets
 * here, it passes true as the constructor's third argument, as the restart and standby packets
 * also do.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_Initialization_12 extends TerminalPacket {

	public static final int TAG_INIT_READER_CAPABILITIES = 12500;
	public static final int TAG_INIT_SECURE_MODE = 12501;
	public static final int TAG_INIT_SECURE_MODE_PIN = 12502;

	public Thyron_Initialization_12(byte[] bytes) {
		super(bytes, PacketType.Thyron_Initialize, true);
	}

	@Override
	public void buildData() {
		addField(new AlphaField(TAG_INIT_READER_CAPABILITIES, 2));
		addFS();
		// These two LongFields are added back to back with no addFS between them, unlike the first
		// pair.
		addField(new LongField(TAG_INIT_SECURE_MODE, 1));
		addField(new LongField(TAG_INIT_SECURE_MODE_PIN, 1));
	}
	

	@Override
	public String getTagStringCode(int tag) {
		switch (tag) {
		case TAG_INIT_READER_CAPABILITIES:
			return "READER_CAPABILITIES";
		case TAG_INIT_SECURE_MODE:
			return "SECURE_MODE";
		case TAG_INIT_SECURE_MODE_PIN:
			return "SECURE_MODE_PIN";
		}

		return super.getTagStringCode(tag);
	}
}
