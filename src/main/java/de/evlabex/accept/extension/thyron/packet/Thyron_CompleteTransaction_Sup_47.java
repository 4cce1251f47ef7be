/*
 * Describes the supplementary complete-transaction packet (number 47), built from the byte array
 * passed to its constructor. It holds a single TagListField declared with length -1.
 * getTagStringCode labels that tag COMPLETE_SUP_TAGLIST and passes other tags to the superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.TagListField;

public class Thyron_CompleteTransaction_Sup_47 extends TerminalPacket {	
	
	public static final int TAG_COMPLETE_SUP_TAGLIST = 47600;
	
	public Thyron_CompleteTransaction_Sup_47(byte[] data) {
		super(data, PacketType.Thyron_CompleteTransaction_Sup, false);
	}
	
    @Override
    public void buildData() {
        addField(new TagListField(TAG_COMPLETE_SUP_TAGLIST, -1));
    }

    @Override
    public String getTagStringCode(int tag) {
        String s = "";

        switch (tag) {
            case TAG_COMPLETE_SUP_TAGLIST:
                s = "COMPLETE_SUP_TAGLIST";
                break;

            default:
                s = super.getTagStringCode(tag);
        }

        return s;
    }
}
