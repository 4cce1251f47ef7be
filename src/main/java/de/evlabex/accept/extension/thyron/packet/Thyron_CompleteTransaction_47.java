/*
 * Describes the complete-transaction packet (number 47), built from the byte array passed to its
 * constructor. buildData declares an application identifier, then three LongFields of length 1 for
 * result, completion action and card checks with no separator between them, then a BigDecimalField
 * of length 12 for gratuity. Each typed getter reads its code with getLong, narrows it to int and
 * maps it through the matching enum's from method. getValueDescriptionForTag uses the same lookups
 * to turn raw values into enum names.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_CompleteTransaction_47 extends TerminalPacket {	
	
	public static final int TAG_COMPLETETRANSACTION_APPLICATION_IDENTIFIER = 47500;	
	public static final int TAG_COMPLETETRANSACTION_TRANSACTION_RESULT = 47501;	
	public static final int TAG_COMPLETETRANSACTION_COMPLETION_ACTION = 47502;	
	public static final int TAG_COMPLETETRANSACTION_CARD_CHECKS = 47503;	
	public static final int TAG_COMPLETETRANSACTION_GRATUITY_AMOUNT = 47504;	

	/**
	 * Each of the three enums pairs a constant with its code. Its from method scans values() in
	 * order and returns the first match, or null when no constant has that code.
	 */
	public enum CardChecks {
		NO_CHECKS_REQUIRED(0),
		SIGNATURE_REQUIRED(1);
			
		private int value;

		CardChecks(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CardChecks from (int value) {
			for (int i = 0; i < values().length; i++) {
				if(values()[i].getValue() == value) {
					return values()[i];
				}
			}

			return null;
		}

	}
		
	public enum CompletitionAction {
		NO_CAPTURE_REVERSAL_OR_ADIVCE_IS_REQUIRED(0),
		ADVICE_REQUIRED(1),
		REVERSAL_REQUIRED(2),
		/**
		 * No constant has code 3 or 5, so from(3) returns null.
		 */
		CAPTURE_REQUIRED(4),
		NO_EFT_OR_OFFLINE(6);

		private int value;

		CompletitionAction(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CompletitionAction from (int value) {
			for (int i = 0; i < values().length; i++) {
				if(values()[i].getValue() == value) {
					return values()[i];
				}
			}

			return null;
		}

	}

	public enum CompleteTransactionResult {
		APPROVED(0),
		DECLINED(1),
		APPROVED_AFTER_REFERRAL(2),
		DEVLINED_AFTER_REFERRAL(3);

		private int value;

		CompleteTransactionResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CompleteTransactionResult from (int value) {
			for (int i = 0; i < values().length; i++) {
				if(values()[i].getValue() == value) {
					return values()[i];
				}
			}

			return null;
		}

	}


	public Thyron_CompleteTransaction_47(byte[] data) {
		super(data, PacketType.Thyron_CompleteTransaction, false);
	}
	
    @Override
    public void buildData() {
        addField(new AlphaField(TAG_COMPLETETRANSACTION_APPLICATION_IDENTIFIER, 32));

        addFS();
        addField(new LongField(TAG_COMPLETETRANSACTION_TRANSACTION_RESULT, 1));

        // Result, completion action and card checks sit side by side with no addFS between them;
        // reordering these three calls changes which code each getter reads.
        addField(new LongField(TAG_COMPLETETRANSACTION_COMPLETION_ACTION, 1));

        addField(new LongField(TAG_COMPLETETRANSACTION_CARD_CHECKS, 1));

        addFS();
        addField(new BigDecimalField(TAG_COMPLETETRANSACTION_GRATUITY_AMOUNT, 12));
    }

	public CompleteTransactionResult getCompleteTransactionResult() {
		// The cast keeps only the low 32 bits of the long. An unmatched code, such as 4 for the
		// result, gives null, so callers must handle a null return.
		CompleteTransactionResult result = 	CompleteTransactionResult.from((int)getLong(TAG_COMPLETETRANSACTION_TRANSACTION_RESULT));			
		return result;
	}

	public CompletitionAction getCompletitionAction() {
		CompletitionAction result = CompletitionAction.from((int)getLong(TAG_COMPLETETRANSACTION_COMPLETION_ACTION));			
		return result;
	}
	
	public CardChecks getCardChecks() {
		CardChecks result = CardChecks.from((int)getLong(TAG_COMPLETETRANSACTION_CARD_CHECKS));			
		return result;
	}

	@Override
	public String getTagStringCode(int tag) {
		String s = "";

		switch (tag) {
			case TAG_COMPLETETRANSACTION_APPLICATION_IDENTIFIER:
				s = "APPLICATION_IDENTIFIER";
				break;
			case TAG_COMPLETETRANSACTION_TRANSACTION_RESULT:
				s = "TRANSACTION_RESULT";
				break;

			case TAG_COMPLETETRANSACTION_COMPLETION_ACTION:
				s = "COMPLETION_ACTION";
				break;

			case TAG_COMPLETETRANSACTION_CARD_CHECKS:
				s = "CARD_CHECKS";
				break;

			case TAG_COMPLETETRANSACTION_GRATUITY_AMOUNT:
				s = "GRATUITY_AMOUNT";
				break;

			default:
				s = super.getTagStringCode(tag);
		}

		return s;
	}

	/**
	 * For example, value "1" with TAG_COMPLETETRANSACTION_CARD_CHECKS gives " SIGNATURE_REQUIRED",
	 * with a leading space. Value "3" with the completion action tag gives "" because from returns
	 * null. The gratuity and application identifier tags always give "".
	 */
	@Override
	public String getValueDescriptionForTag(String value, int tag) {
		String description = "";

		try {
			// A non-numeric or null value makes parseInt throw NumberFormatException, which the
			// catch block handles by leaving the description empty.
			int code = Integer.parseInt(value);
			if (tag == TAG_COMPLETETRANSACTION_CARD_CHECKS) {
				CardChecks reason = CardChecks.from(code);
				description = reason == null ? "" : " " + reason.name();

			} else if (tag == TAG_COMPLETETRANSACTION_COMPLETION_ACTION) {
				CompletitionAction reason = CompletitionAction.from(code);
				description = reason == null ? "" : " " + reason.name();

			} else if (tag == TAG_COMPLETETRANSACTION_TRANSACTION_RESULT) {
				CompleteTransactionResult reason = CompleteTransactionResult.from(code);
				description = reason == null ? "" : " " + reason.name();

			} else {
				description = "";
			}


		} catch (NumberFormatException e) {
			// non-numeric values have no description
		}

		return description;
	}
}
