/*
 * Describes the get-cashback-amount packet (number 50), built from the byte array passed to its
 * constructor. Its only field is an application identifier held in an AlphaField of length 32. The
 * packet uses the superclass's tag names.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;

public class Thyron_GetCashbackAmount_50 extends TerminalPacket {
    public static final int TAG_GETCASHBACKAMOUNT_APPLICATION_IDENTIFIER = 50500;


    public Thyron_GetCashbackAmount_50(byte[] data) {
        super(data, PacketType.Thyron_GetCashbackAmount, false);
    }

    @Override
    public void buildData() {
        addField(new AlphaField(TAG_GETCASHBACKAMOUNT_APPLICATION_IDENTIFIER, 32));
    }
}
