/*
 * Builds the outgoing start-process packet (number 41), which expects no reply. buildData always
 * adds the process type and entry mode fields. buildConditionalData adds the date, transaction
 * type and amount fields only when the inherited isContactLessOrCashBack flag is set, and adds the
 * gratuity field only when allowPromptingGratuity is also true. setProcessType stores a numeric
 * code under TAG_PROCESS_TYPE. getTagStringCode names this packet's tags and passes any other tag
 * to the superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.DateField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_StartProcess_41 extends EPOSPacket {
	
	public static final int TAG_PROCESS_TYPE = 41000;
	public static final int TAG_POS_ENTRY_MODE = 41001;
	public static final int TAG_TRANSACTION_DATE_TIME = 41002;
	public static final int TAG_TRANSACTION_TYPE = 41003;
	public static final int TAG_AUTHORISED_AMOUNT = 41004;
	public static final int TAG_OTHER_AMOUNT = 41005;
	public static final int TAG_GRATUITY_AMOUNT = 41006;
	
	/**
	 * Each constant ends with the code that setProcessType sends, and no constant carries 6 or 7.
	 */
	public enum ProcessType{
		Icc_0,
		Swipe_1,
		IccWithSwipeFallback_2,
		IccWithSwipeNoFallback_3,
		Logon_4,
		CardDetailsTransactionFalback_5,
		ContactlessCardOnly_8,
		ContactlessCardIccSwipeAlowed_9,		
	}
	
	/**
	 * Both flags go straight to the superclass, and they become the state that
	 * buildConditionalData tests.
	 */
	public EPOS_StartProcess_41(boolean isContactless, boolean allowPromptingGratuity) {
		super(PacketType.EPOS_StartProcess, 41, false, isContactless, allowPromptingGratuity);
	}
	
	@Override
	public boolean hasResponse() {
		return false;
	}
	
	@Override
	public void buildData() {
		addField(new LongField(TAG_PROCESS_TYPE, 1));
		addField(new LongField(TAG_POS_ENTRY_MODE, 2));
	}

	@Override
	public void buildConditionalData() {
		// Date, type and amount fields are only sent for contactless or cashback requests.
		if(isContactLessOrCashBack) {
			addField(new DateField(TAG_TRANSACTION_DATE_TIME, 12));
			// Each addFS call comes before the next optional field, so the same pattern must be
			// kept when another optional field is added.
			addFS();
			addField(new LongField(TAG_TRANSACTION_TYPE, 2));
						
			addFS();
			addField(new LongField(TAG_AUTHORISED_AMOUNT, 12));
			
			addFS();
			addField(new LongField(TAG_OTHER_AMOUNT, 12));
			
			if(allowPromptingGratuity) {
				addFS();
				addField(new LongField(TAG_GRATUITY_AMOUNT, 12));				
			}
		}
	}
	
	
	/**
	 * Maps the enum to the number after its underscore: ContactlessCardOnly_8 stores 8, and Icc_0
	 * stores 0. A null argument makes the switch throw NullPointerException. Every code fits the
	 * length-1 LongField that buildData adds.
	 */
	public void setProcessType(ProcessType processType) {
		long processCode = 0;
		
		switch (processType) {
			case Icc_0:
				processCode = 0;
				break;
				
			case Swipe_1:
				processCode = 1;
				break;
				
			case IccWithSwipeFallback_2:
				processCode = 2;
				break;
				
			case IccWithSwipeNoFallback_3:
				processCode = 3;
				break;
				
			case Logon_4:
				processCode = 4;
				break;

			case CardDetailsTransactionFalback_5:
				processCode = 5;
				break;
				
			case ContactlessCardOnly_8:
				processCode = 8;
				break;
				
			case ContactlessCardIccSwipeAlowed_9:
				processCode = 9;
				break;
		}
		
		this.setValue(TAG_PROCESS_TYPE, processCode);
	}
	
	
	@Override
	public String getTagStringCode(int tag) {
		String s = "";

		switch (tag) {
			case TAG_AUTHORISED_AMOUNT:
				s = "AUTHORISED_AMOUNT";
				break;

			case TAG_GRATUITY_AMOUNT:
				s = "GRATUITY_AMOUNT";
				break;

			case TAG_OTHER_AMOUNT:
				s = "OTHER_AMOUNT";
				break;
				
			case TAG_POS_ENTRY_MODE:
				s = "POS_ENTRY_MODE";
				break;
				
			case TAG_PROCESS_TYPE:
				s = "PROCESS_TYPE";
				break;
				
			case TAG_TRANSACTION_DATE_TIME:
				s = "TRANSACTION_DATE_IME";
				break;
	
			case TAG_TRANSACTION_TYPE:
				s = "TRANSACTION_TYPE";
				break;
				
			default:
				s = super.getTagStringCode(tag);
		}
		
		return s;
	}

}
