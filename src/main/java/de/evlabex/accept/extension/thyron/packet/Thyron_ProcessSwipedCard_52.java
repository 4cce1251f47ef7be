/*
 * Declares the layout of a Thyron_ProcessSwipedCard packet and labels its seven tags, passing
 * unknown tags to TerminalPacket. buildData adds the fields in one fixed sequence: a fallback
 * flag, masked and encrypted track data with its serial, a gratuity amount, and a PIN with its
 * serial.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_ProcessSwipedCard_52 extends TerminalPacket {

	/**
	 * Tags run from 52500 to 52506, one per field, in the same order that buildData adds them.
	 */
	public static final int TAG_PROCESS_SWIPED_ICC_FALLBACK = 52500;
	public static final int TAG_PROCESS_SWIPED_MASKED_TRACK2 = 52501;
	public static final int TAG_PROCESS_SWIPED_ENCRYPTED_TRACK2 = 52502;
	public static final int TAG_PROCESS_SWIPED_TRACK2_KSN = 52503;
	public static final int TAG_PROCESS_SWIPED_GRATUITY = 52504;
	public static final int TAG_PROCESS_SWIPED_PIN = 52505;
	public static final int TAG_PROCESS_SWIPED_PIN_KSN = 52506;

	public Thyron_ProcessSwipedCard_52(byte[] bytes)  {
		super(bytes, PacketType.Thyron_ProcessSwipedCard, false);
	}

	@Override
	public void buildData() {
		// The first two fields are added with no separator call between them; after that, addUS
		// joins fields within a group and addFS joins the groups.
		addField(new LongField(TAG_PROCESS_SWIPED_ICC_FALLBACK, 1));
		addField(new AlphaField(TAG_PROCESS_SWIPED_MASKED_TRACK2, 40));
		addUS();
		addField(new AlphaField(TAG_PROCESS_SWIPED_ENCRYPTED_TRACK2, 2048));
		addUS();
		addField(new AlphaField(TAG_PROCESS_SWIPED_TRACK2_KSN, 20));
		addFS();
		addField(
				new BigDecimalField(TAG_PROCESS_SWIPED_GRATUITY, 12));
		addFS();
		addField(new AlphaField(TAG_PROCESS_SWIPED_PIN, 16));
		addUS();
		addField(new AlphaField(TAG_PROCESS_SWIPED_PIN_KSN, 20));

	}
	@Override
	public String getTagStringCode(int tag) {
		// Each label carries a SWIPED_ prefix; any tag outside 52500 to 52506 goes to the
		// superclass.
		switch (tag) {
		case TAG_PROCESS_SWIPED_ICC_FALLBACK:
			return "SWIPED_ICC_FALLBACK";
		case TAG_PROCESS_SWIPED_MASKED_TRACK2:
			return "SWIPED_MASKED_TRACK2";
		case TAG_PROCESS_SWIPED_ENCRYPTED_TRACK2:
			return "SWIPED_ENCRYPTED_TRACK2";
		case TAG_PROCESS_SWIPED_TRACK2_KSN:
			return "SWIPED_TRACK2_KSN";
		case TAG_PROCESS_SWIPED_GRATUITY:
			return "SWIPED_GRATUITY";
		case TAG_PROCESS_SWIPED_PIN:
			return "SWIPED_PIN";
		case TAG_PROCESS_SWIPED_PIN_KSN:
			return "SWIPED_PIN_KSN";
		}

		return super.getTagStringCode(tag);
	}
}
