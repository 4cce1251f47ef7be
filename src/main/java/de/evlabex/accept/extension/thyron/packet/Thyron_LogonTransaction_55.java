/*
 * Declares the layout of a Thyron_LogonTransaction packet: an amount, card data and dates, added
 * in a fixed sequence by buildData. It does not override getTagStringCode, so its tag labels come
 * from TerminalPacket alone.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_LogonTransaction_55 extends TerminalPacket {

	/**
	 * Tags are the packet number times 1000 plus 500 onward, so packet 55 gives 55500.
	 */
	public static final int TAG_LOGONTRANSACTION_Amount = 55500;
	public static final int TAG_LOGONTRANSACTION_Masked_Card_PAN = 55501;
	public static final int TAG_LOGONTRANSACTION_Encrypted_Card_PAN = 55502;
	public static final int TAG_LOGONTRANSACTION_DUKPT_Key_Serial = 55503;
	public static final int TAG_LOGONTRANSACTION_Number = 55504;
	public static final int TAG_LOGONTRANSACTION_Card_Expiry_Date = 55505;
	public static final int TAG_LOGONTRANSACTION_Card_Start_Date = 55506;
	public static final int TAG_LOGONTRANSACTION_Card_Issue_Number = 55507;

	public Thyron_LogonTransaction_55(byte[] bytes)
			 {
		super(bytes, PacketType.Thyron_LogonTransaction, false);

	}

	@Override
	public void buildData()  {
		addField(new BigDecimalField(TAG_LOGONTRANSACTION_Amount, 12));
		addFS();
		addField(new AlphaField(TAG_LOGONTRANSACTION_Masked_Card_PAN, 19));
		addFS();
		// The encrypted PAN gets 2048 as its numeric argument, far above the 19 of the masked PAN,
		// and is joined to the key serial by addUS rather than addFS.
		addField(new AlphaField(TAG_LOGONTRANSACTION_Encrypted_Card_PAN, 2048));
		addUS();
		addField(new AlphaField(TAG_LOGONTRANSACTION_DUKPT_Key_Serial, 20));
		addFS();
		addField(new LongField(TAG_LOGONTRANSACTION_Card_Expiry_Date, 4));
		addFS();
		addField(new LongField(TAG_LOGONTRANSACTION_Card_Start_Date, 4));
		addFS();
		addField(new LongField(TAG_LOGONTRANSACTION_Card_Issue_Number, 2));

	}
}
