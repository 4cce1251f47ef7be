/*
 * Builds the outgoing supplementary terminate-transaction packet (number 48), which expects no
 * reply and holds one TagListField declared with length -1. addTag and addAllTags both fetch the
 * list stored under TAG_TERMINATE_SUP_TAGLIST through getTagList and append to it, so repeated
 * calls add to the same list. getTagStringCode labels that tag TAG_LIST.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.TagListField;

import java.util.Collection;
import java.util.List;

public class EPOS_TerminateTransaction_Sup_48 extends EPOSPacket {

	public static final int TAG_TERMINATE_SUP_TAGLIST = 48000;
	
	public EPOS_TerminateTransaction_Sup_48() {
		super(PacketType.EPOS_TerminateTransaction_Sup, 48, true);
	}

	@Override
	public boolean hasResponse() {
		return false;
	}

	@Override
	public void buildData() {
		addField(new TagListField(TAG_TERMINATE_SUP_TAGLIST, -1));
	}

	/**
	 * This method does not check for duplicates, so the same code passed twice is appended twice.
	 */
	public void addTag(String tagCode) {
		List<String> list = getTagList(TAG_TERMINATE_SUP_TAGLIST);
		list.add(tagCode);
	}
	
	public void addAllTags(Collection<String> list) {
		List<String> tagList = getTagList(TAG_TERMINATE_SUP_TAGLIST);
		tagList.addAll(list);
	}

	@Override
	public String getTagStringCode(int tag) {
		String s = "";

		switch (tag) {
			case TAG_TERMINATE_SUP_TAGLIST:
				s = "TAG_LIST";
				break;
				
			default:
				s = super.getTagStringCode(tag);
		}
		
		return s;
	}
}
