/*
 * Builds the supplementary packet for number 54, which holds one variable-length list of tag
 * strings that callers append through addTag or addAllTags. Unlike EPOS_GoOnline_Sup_46, its
 * constructor sets no response code, and getTagStringCode labels the list TAG_LIST.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.TagListField;

import java.util.Collection;
import java.util.List;

public class EPOS_SignatureVerified_Sup_54 extends EPOSPacket {

    /**
     * Follows the 54 times 1000 pattern, index 0.
     */
    public static final int TAG_SIGNATURE_SUP_TAGLIST = 54000;

    public EPOS_SignatureVerified_Sup_54() {
        super(PacketType.EPOS_SignatureVerified_Sup, 54, true);
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public void buildData() {
        addField(new TagListField(TAG_SIGNATURE_SUP_TAGLIST, -1));
    }

    /**
     * Neither add method calls setValue; each one only adds to the list that getTagList returns,
     * with no check for duplicates or null.
     */
    public void addTag(String tag) {
        List<String> list = this.getTagList(TAG_SIGNATURE_SUP_TAGLIST);
        list.add(tag);
    }

    public void addAllTags(Collection<String> c) {
        List<String> list = this.getTagList(TAG_SIGNATURE_SUP_TAGLIST);
        list.addAll(c);
    }

    @Override
    public String getTagStringCode(int tag) {
        String retStr;
        switch (tag) {
            case TAG_SIGNATURE_SUP_TAGLIST:
                retStr = "TAG_LIST";
                break;
            default:
                retStr = super.getTagStringCode(tag);
                break;
        }
        return retStr;
    }
}
