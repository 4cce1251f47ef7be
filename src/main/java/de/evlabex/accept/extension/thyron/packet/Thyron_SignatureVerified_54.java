/*
 * Declares a Thyron_SignatureVerified packet that holds one result field, with a helper that reads
 * the field as pass or fail and a short display string built from it.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.Field;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_SignatureVerified_54 extends TerminalPacket {

	public static final int TAG_SIGNATUREVERIFIED_RESULT = 54500;

	public Thyron_SignatureVerified_54(byte[] bytes)  {
		super(bytes, PacketType.Thyron_SignatureVerified, false);
	}

	@Override
	public void buildData() {
		addField(new LongField(TAG_SIGNATUREVERIFIED_RESULT, 1));
	}

	/**
	 * True only when the result reads as 1; any other value, such as 0, counts as not verified.
	 */
	public boolean verifySuccess() {
		return getLong(TAG_SIGNATUREVERIFIED_RESULT) == 1L;
	}

	@Override
	public String getTagStringCode(int tag) {
		switch (tag) {
		case TAG_SIGNATUREVERIFIED_RESULT:
			return "RESULT";
		}

		return super.getTagStringCode(tag);
	}

	@Override
	public String getSimpleValueOfMessageForDisplay() {
		// Uses the first field with the result tag; if no such field is present, the display
		// string is empty.
		for (Field<?> field : fields) {
			if (TAG_SIGNATUREVERIFIED_RESULT == field.getTag()) {
				return field.toString() + getValueDescriptionForTag(field.toString(), field.getTag());
			}
		}
		return "";
	}
}
