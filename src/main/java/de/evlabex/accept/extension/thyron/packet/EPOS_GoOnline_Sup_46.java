/*
 * Builds the supplementary packet for number 46, which holds one variable-length list of tag
 * strings and is created with the SUPPLEMENTATY_NEEDED response code. Callers append tags through
 * addTag or addAllTags after construction.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.TagListField;

import java.util.Collection;
import java.util.List;

/**
 * EPOS_GoOnline_Sup_46 is sent when additional data are needed to provide an online response.
 */
public class EPOS_GoOnline_Sup_46 extends EPOSPacket {

    /**
     * This value differs from the 46000 used by TAG_GOONLINE_RESULT in EPOS_GoOnline_46.
     */
    public static final int TAG_GOONLINE_SUP_TAGLIST = 46100;

    public EPOS_GoOnline_Sup_46() {
        super(PacketType.EPOS_GoOnline_Sup, 46, true);
        setResponseCode(BasePacket.ResponseCode.SUPPLEMENTATY_NEEDED);
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public void buildData() {
        addField(new TagListField(TAG_GOONLINE_SUP_TAGLIST, -1));
    }

    /**
     * Neither add method calls setValue; each one only adds to the list that getTagList returns,
     * with no check for duplicates or null.
     */
    public void addTag(String tag) {
        List<String> list = this.getTagList(TAG_GOONLINE_SUP_TAGLIST);
        list.add(tag);
    }

    public void addAllTags(Collection<String> c) {
        List<String> list = this.getTagList(TAG_GOONLINE_SUP_TAGLIST);
        list.addAll(c);
    }

    @Override
    public String getTagStringCode(int tag) {
        String retStr;
        switch (tag) {
            case TAG_GOONLINE_SUP_TAGLIST:
                retStr = "SUP_TAGLIST";
                break;
            default:
                retStr = super.getTagStringCode(tag);
                break;
        }
        return retStr;
    }
}
