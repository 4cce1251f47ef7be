/*
 * Declares a Thyron_ReferralPerformed packet that carries an auth code and a result, added in that
 * order.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_ReferralPerformed_45 extends TerminalPacket {

	public static final int TAG_REFERRALPERFORMED_REFERRAL_AUTH_CODE = 45500;
	public static final int TAG_REFERRALPERFORMED_REFERRAL_RESULT = 45501;

	public Thyron_ReferralPerformed_45(byte[] bytes) {
		super(bytes, PacketType.Thyron_ReferralPerformed, false);
	}

	@Override
	public void buildData() {
		// buildData opens with addFS before any field, unlike the other packets, so the auth code
		// is not the first entry in the layout.
		addFS();
		addField(new AlphaField(TAG_REFERRALPERFORMED_REFERRAL_AUTH_CODE, 9));
		addFS();
		addField(new LongField(TAG_REFERRALPERFORMED_REFERRAL_RESULT, 1));

	}
}
