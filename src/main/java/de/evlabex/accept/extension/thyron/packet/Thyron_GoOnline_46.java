/*
 * Declares the layout of a Thyron_GoOnline packet as five tagged fields built in a fixed sequence,
 * and gives each of its tags a readable label. The constructor hands the raw bytes to
 * TerminalPacket, buildData lists the fields, and getTagStringCode names them, passing any other
 * tag to the superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_GoOnline_46 extends TerminalPacket {

	/**
	 * Tags follow the packet number: 46 times 1000 plus 500 gives 46500, then one more per field
	 * up to 46504, so they stay apart from other packets' tags.
	 */
	public static final int TAG_GOONLINE_APPLICATION_IDENTIFIER = 46500;
	public static final int TAG_GOONLINE_ADVICE_REQUIRED = 46501;
	public static final int TAG_GOONLINE_GRATUITY_AMOUNT = 46502;
	public static final int TAG_GOONLINE_ENCRYPTED_PIN = 46503;
	public static final int TAG_GOONLINE_DUKPT_KEY_SERIAL_NUMBER = 46504;

	public Thyron_GoOnline_46(byte[] bytes)  {
		super(bytes, PacketType.Thyron_GoOnline, false);
	}

	@Override
	public void buildData() {
		// The add calls run in sequence, so reordering them or swapping an addFS for an addUS
		// changes the declared layout.
		addField(new AlphaField(TAG_GOONLINE_APPLICATION_IDENTIFIER, 32));
		addFS();
		addField(new LongField(TAG_GOONLINE_ADVICE_REQUIRED, 1));
		addFS();
		addField(new BigDecimalField(TAG_GOONLINE_GRATUITY_AMOUNT, 12));
		addFS();
		addField(new AlphaField(TAG_GOONLINE_ENCRYPTED_PIN, 16));
		addUS();
		addField(new AlphaField(TAG_GOONLINE_DUKPT_KEY_SERIAL_NUMBER, 20));
	}
	@Override
	public String getTagStringCode(int tag) {
		switch (tag) {
		case TAG_GOONLINE_APPLICATION_IDENTIFIER:
			return "APPLICATION_IDENTIFIER";
		case TAG_GOONLINE_ADVICE_REQUIRED:
			return "ADVICE_REQUIRED";
		case TAG_GOONLINE_GRATUITY_AMOUNT:
			return "GRATUITY_AMOUNT";
		case TAG_GOONLINE_ENCRYPTED_PIN:
			return "ENCRYPTED_PIN";
		case TAG_GOONLINE_DUKPT_KEY_SERIAL_NUMBER:
			return "DUKPT_KEY_SERIAL_NUMBER";
		}

		return super.getTagStringCode(tag);
	}
}
