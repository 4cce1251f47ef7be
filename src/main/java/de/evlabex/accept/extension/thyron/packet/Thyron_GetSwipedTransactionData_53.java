/*
 * Describes packet 53, built from the byte array passed to its constructor. It holds a masked
 * track-2 AlphaField of length 40, an encrypted track-2 AlphaField of length 2048 and a KSN
 * AlphaField of length 20. The fields are separated with addUS rather than the addFS used by the
 * other packets. Each of the three getters returns its field through getString under that field's
 * tag.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;

public class Thyron_GetSwipedTransactionData_53 extends TerminalPacket {

    public static final int TAG_GET_SWIPED_MASKED_TRACK2 = 53500;
    public static final int TAG_GET_SWIPED_ENCRYPTED_TRACK2 = 53501;
    public static final int TAG_GET_SWIPED_KSN = 53502;


    public Thyron_GetSwipedTransactionData_53(byte[] data) {
        super(data, PacketType.Thyron_GetSwipedTransactionData, false);
    }


    @Override
    public void buildData() {
        addField(new AlphaField(TAG_GET_SWIPED_MASKED_TRACK2, 40));

        addUS();
        addField(new AlphaField(TAG_GET_SWIPED_ENCRYPTED_TRACK2, 2048));

        addUS();
        addField(new AlphaField(TAG_GET_SWIPED_KSN, 20));
    }

    @Override
    public String getTagStringCode(int tag) {
        String s = "";

        switch (tag) {

            case TAG_GET_SWIPED_MASKED_TRACK2:
                s = "SWIPED_MASKED_TRACK2";
                break;
            case TAG_GET_SWIPED_ENCRYPTED_TRACK2:
                s = "SWIPED_ENCRYPTED_TRACK2";
                break;

            case TAG_GET_SWIPED_KSN:
                s = "SWIPED_KSN";
                break;

            default:
                s = super.getTagStringCode(tag);
        }

        return s;
    }

    public String getMaskedTrack2() {
        return getString(TAG_GET_SWIPED_MASKED_TRACK2);
    }

    public String getEncryptedTrack2() {
        return getString(TAG_GET_SWIPED_ENCRYPTED_TRACK2);
    }

    public String getKSN() {
        return getString(TAG_GET_SWIPED_KSN);
    }
}
