/*
 * Declares a Thyron_TerminateTransaction_Sup packet that holds one TagListField under tag 48600,
 * labelled SUP_TAGLIST, and passes every other tag's label to TerminalPacket.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.TagListField;

public class Thyron_TerminateTransaction_Sup_48 extends TerminalPacket {

    /**
     * 48600 follows the packet number times 1000 plus 600, which keeps it apart from the 48500 tag
     * of the main terminate packet.
     */
    public static final int TAG_TERMINATE_SUP_TAGLIST = 48600;

    public Thyron_TerminateTransaction_Sup_48(byte[] bytes) {
        super(bytes, PacketType.Thyron_TerminateTransaction_Sup, false);
    }

    @Override
    public void buildData() {
        addField(new TagListField(TAG_TERMINATE_SUP_TAGLIST, -1));
    }


    @Override
    public String getTagStringCode(int tag) {
        switch (tag) {
            case TAG_TERMINATE_SUP_TAGLIST:
                return "SUP_TAGLIST";
        }

        return super.getTagStringCode(tag);
    }
}
