/*
 * Declares a Thyron_GoOnline_Sup packet that holds a single TagListField and labels its tag,
 * passing other tags to TerminalPacket.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.TagListField;

public class Thyron_GoOnline_Sup_46 extends TerminalPacket {

	/**
	 * 46600 keeps this packet's tag apart from the 46500 range used by Thyron_GoOnline_46.
	 */
	public static final int TAG_GOONLINE_SUP_TAGLIST = 46600;

	public Thyron_GoOnline_Sup_46(byte[] bytes) {
		super(bytes, PacketType.Thyron_GoOnline_Sup, false);

	}

	@Override
	public void buildData() {
		addField(new TagListField(TAG_GOONLINE_SUP_TAGLIST, -1));

	}

	@Override
	public String getTagStringCode(int tag) {
		switch (tag) {
		case TAG_GOONLINE_SUP_TAGLIST:
			return "SUP_TAGLIST";
		}
		return super.getTagStringCode(tag);
	}
}
