/*
 * Reads the numeric reason from a Thyron_TerminateTransaction packet and maps it to a
 * TerminateReason. getReason resolves the value once and keeps it in a field.
 * getValueDescriptionForTag does the same mapping on a string for display, turning parse failures
 * and unknown codes into an empty description.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_TerminateTransaction_48 extends TerminalPacket {

	public static final int TAG_TERMINATE_REASON = 48500;

	public Thyron_TerminateTransaction_48(byte[] bytes)
			 {
		super(bytes, PacketType.Thyron_TerminateTransaction, false);
	}
	

	/**
	 * Cache for getReason. Because from returns null for a code with no constant, an unknown code
	 * leaves the cache null, and the lookup is repeated on every call.
	 */
	private TerminateReason terminateReason = null;


	public TerminateReason getReason(){
		if(terminateReason == null){
			// For example, a reason of 15 resolves to POSMATE_USER_CANCELLED.
			terminateReason = TerminateReason.from((int)getLong(TAG_TERMINATE_REASON));
		}
		return terminateReason;
	}
	
	@Override
	public void buildData()  {
		addField(new LongField(TAG_TERMINATE_REASON, 2));
	}


	@Override
	public String getTagStringCode(int tag) {
		switch (tag) {
		case TAG_TERMINATE_REASON:
			return "REASON";
		}

		return super.getTagStringCode(tag);
	}


	@Override
	public String getValueDescriptionForTag(String value, int tag) {
		switch (tag) {
		case TAG_TERMINATE_REASON:
			try {
				// "15" gives " POSMATE_USER_CANCELLED"; "99" gives an empty string, and a
				// non-numeric value drops through the catch to the final return.
				TerminateReason tmp = TerminateReason.from(Integer.parseInt(value));
				return tmp == null ? "" : (" " + tmp.name());
			} catch (NumberFormatException e) {
				// not a numeric reason code, no description
			}
		}
		return "";
	}

	/**
	 * An enum for the reasons a transaction was terminated.
	 */
	public enum TerminateReason {
		POSMATE_GENERAL_FAILURE(0),
		CHIP_APPLICATION_SELECTION_FAILURE(1),
		CHIP_INITIATE_APPLICATION_PROCESSING_FAILURE(2),
		CHIP_READ_APPLICATION_DATA_FAILURE(3),
		CHIP_OFFLINE_DATA_AUTHENTICATION_FAILURE(4),
		CHIP_PROCESS_RESTRICTIONS_FAILURE(5),
		CHIP_TERMINAL_RISK_MANAGMENT_FAILURE(6),
		CHIP_CARDHOLDER_VERIFICATION_METHOD_FAILURE(7),
		CHIP_TERMINAL_ACTION_ANALYSIS_FAILURE(8),
		CHIP_CARD_ACTION_ANALYSIS_FAILURE(9),
		CHIP_COMPLETITION_FAILURE(10),
		EPOS_TRANSACTION_TERMINATED(11),
		CHIP_NO_ANSWER_TO_RESET(12),
		SWIPE_READ_FAILURE(13),
		CHIP_CARD_REMOVED(14),
		POSMATE_USER_CANCELLED(15),
		CHIP_NO_SUPPORT_APPLICATIONS(16),
		CHIP_CARD_BLOCKED(17),
		CHIP_READ_FAILURE(18),
		POSMATE_USER_TIME_OUT(19),
		POSMATE_DUKPT_KEY_FAILURE(20),
		POSMATE_MK_SK_KEY_FAILURE(21),
		CONTACTLESS_NOT_ALLOWED(22),
		CONTACTLESS_ABORTED_ALLOWED(23);

		/**
		 * Codes run from 0 to 23 with no gaps in declaration order, so each constant's value
		 * equals its ordinal.
		 */
		public final int value;
		TerminateReason(int value){
			this.value = value;
		}

		public static  TerminateReason from(int value){
			for (int i = 0; i < TerminateReason.values().length; i++) {
				if (TerminateReason.values()[i].value == value) {
					return TerminateReason.values()[i];
				}
			}
			return null;
		}
	}
}
