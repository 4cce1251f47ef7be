/*
 * Declares the supplementary form of packet 47. The constructor presets the response code to
 * SUPPLEMENTATY_NEEDED. The data is one tag-list field, and addTag and addAllTags append entries
 * to the list that getTagList returns for that field, so tags are kept in the order they are
 * added.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.TagListField;

import java.util.Collection;
import java.util.List;

public class EPOS_CompleteTransaction_Sup_47 extends EPOSPacket
{
    public static final int TAG_COMPLETE_SUP_TAGLIST = 47100;

    public EPOS_CompleteTransaction_Sup_47()
    {
        super(PacketType.EPOS_CompleteTransaction_Sup, 47, true);
        setResponseCode(BasePacket.ResponseCode.SUPPLEMENTATY_NEEDED);
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        addField(new TagListField(TAG_COMPLETE_SUP_TAGLIST, -1));
    }

    /**
     * Duplicates are not filtered; adding the same tag twice puts it in the list twice.
     */
    public void addTag(String tag)
    {
        List<String> taglist = getTagList(TAG_COMPLETE_SUP_TAGLIST);
        taglist.add(tag);
    }

    public void addAllTags(Collection<String> tags)
    {
        List<String> tagList = getTagList(TAG_COMPLETE_SUP_TAGLIST);
        tagList.addAll(tags);
    }

    /**
     * Only the tag-list tag is named here; other tags are passed to the base class.
     */
    @Override
    public String getTagStringCode(int tag)
    {
        String ret = null;

        switch (tag)
        {
            case TAG_COMPLETE_SUP_TAGLIST:
                ret = "SUP_TAGLIST";
                break;
            default:
                ret = super.getTagStringCode(tag);
                break;
        }
        return ret;
    }
}
