/*
 * Describes the get-information packet (number 15), built from the byte array passed to its
 * constructor. It passes true as the superclass flag, unlike the other terminal packets here.
 * buildData declares an 8-length serial LongField followed directly by a version AlphaField of
 * length -1, with no separator between them.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_GetInformation_15 extends TerminalPacket{

	public static final int TAG_GI_SERIAL = 15500;
	public static final int TAG_GI_VERSION = 15501;

	public Thyron_GetInformation_15(byte[] data) {
		super(data, PacketType.Thyron_GetInformation, true);
	}

    @Override
    public void buildData() {
        addField(new LongField(TAG_GI_SERIAL, 8));

        addField(new AlphaField(TAG_GI_VERSION, -1));
    }

	@Override
	public String getTagStringCode(int tag) {
		String s = "";

		switch (tag) {
			case TAG_GI_SERIAL:
				s = "SERIAL";
				break;
				
			case TAG_GI_VERSION:
				s = "VERSION";
				break;
				
			default:
				s = super.getTagStringCode(tag);
		}
		
		return s;
	}

}
