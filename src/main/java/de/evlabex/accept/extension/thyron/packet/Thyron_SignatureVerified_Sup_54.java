/*
 * Declares a Thyron_SignatureVerified_Sup packet that holds one TagListField under tag 54600 and
 * labels it TAG_LIST; TerminalPacket labels all other tags.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.TagListField;

public class Thyron_SignatureVerified_Sup_54 extends TerminalPacket {

    public static final int TAG_SIGNATURE_SUP_TAGLIST = 54600;

    public Thyron_SignatureVerified_Sup_54(byte[] bytes) {
        super(bytes, PacketType.Thyron_SignatureVerified_Sup, false);

    }

    @Override
    public void buildData() {
        // The TagListField gets -1 as its numeric argument, where the fixed fields in other
        // packets pass a positive number.
        addField(new TagListField(TAG_SIGNATURE_SUP_TAGLIST, -1));

    }

    @Override
    public String getTagStringCode(int tag) {
        switch (tag) {
            case TAG_SIGNATURE_SUP_TAGLIST:
                return "TAG_LIST";
        }
        return super.getTagStringCode(tag);
    }
}
