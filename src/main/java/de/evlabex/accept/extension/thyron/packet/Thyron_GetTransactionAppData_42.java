/*
 * Describes packet 42, built from the byte array passed to its constructor. Its only field is an
 * application identifier held in an AlphaField of length 32. getTagStringCode labels that field
 * APP_IDENTIFIER and passes any other tag to the superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;

public class Thyron_GetTransactionAppData_42 extends TerminalPacket {

	public static final int TAG_GETAPP_APP_IDENTIFIER = 42500;
	
	public Thyron_GetTransactionAppData_42(byte[] data) {
		super(data, PacketType.Thyron_GetTransactionAppData, false);
	}

    @Override
    public String getTagStringCode(int tag) {
        String s = "";

        switch (tag) {

            case TAG_GETAPP_APP_IDENTIFIER:
                s = "APP_IDENTIFIER";
                break;

            default:
                s = super.getTagStringCode(tag);
        }

        return s;
    }

	@Override
	public void buildData() {
		addField(new AlphaField(TAG_GETAPP_APP_IDENTIFIER, 32));
	}
}
