/*
 * Turns raw terminal frames into packet objects: fromData reads the two-digit message code, picks
 * the matching subclass and hands it the bytes. The constructor has the subclass define its fields
 * through the build hooks, then parse walks those fields in order, each taking its bytes from
 * where the previous one stopped. For codes 46, 47, 48 and 54, a frame that follows another with
 * the same code becomes the _Sup variant, tracked in one static field shared by all calls. These
 * packets return true from enforceProcessing unless a subclass overrides it.
 */
package de.evlabex.accept.extension.thyron;

import de.evlabex.accept.extension.thyron.packet.Thyron_CompleteTransaction_47;
import de.evlabex.accept.extension.thyron.packet.Thyron_CompleteTransaction_Sup_47;
import de.evlabex.accept.extension.thyron.packet.Thyron_FileDownload_62;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetCashbackAmount_50;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetInformation_15;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetSwipedTransactionData_53;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetTransactionAppData_42;
import de.evlabex.accept.extension.thyron.packet.Thyron_GoOnline_46;
import de.evlabex.accept.extension.thyron.packet.Thyron_GoOnline_Sup_46;
import de.evlabex.accept.extension.thyron.packet.Thyron_Initialization_12;
import de.evlabex.accept.extension.thyron.packet.Thyron_ProcessSwipedCard_52;
import de.evlabex.accept.extension.thyron.packet.Thyron_Restart_14;
import de.evlabex.accept.extension.thyron.packet.Thyron_SignatureVerified_54;
import de.evlabex.accept.extension.thyron.packet.Thyron_SignatureVerified_Sup_54;
import de.evlabex.accept.extension.thyron.packet.Thyron_StandBy_13;
import de.evlabex.accept.extension.thyron.packet.Thyron_StatusReport_49;
import de.evlabex.accept.extension.thyron.packet.Thyron_TerminateTransaction_48;
import de.evlabex.accept.extension.thyron.packet.Thyron_TerminateTransaction_Sup_48;

/**
 * Represents a packet that is sent by the terminal. The field definitions are different
 * than in the related {@see EPOSPacket} so the class has to be separated from that one.
 */
public abstract class TerminalPacket extends BasePacket {

    /**
     * Code of the previous frame decoded by fromData, -1 before the first. It is updated for
     * unknown codes too, so an unknown frame between two 46 frames makes the second one plain.
     */
    private static int lastPacketCode = -1;

    /**
     * Generates a packet based on the message code. Returns null if the code is not
     * known yet.
     */
    public static TerminalPacket fromData(byte[] data) {
        // Two ASCII digits after the start byte: bytes 52 and 54 give (52-48)*10+(54-48) = 46. The
        // frame needs at least three bytes.
        int messageCode = (data[1] - 48) * 10 + (data[2] - 48);
        TerminalPacket packet;
        // The previous code is saved before it is overwritten so the _Sup checks below see the
        // frame that came before this one.
        int oldLastPacketCode = lastPacketCode;
        lastPacketCode = messageCode;
        switch (messageCode) {
            case 12:
                packet = new Thyron_Initialization_12(data);
                break;
            case 13:
                packet = new Thyron_StandBy_13(data);
                break;
            case 14:
                packet = new Thyron_Restart_14(data);
                break;
            case 15:
                packet = new Thyron_GetInformation_15(data);
                break;
            case 42:
                packet = new Thyron_GetTransactionAppData_42(data);
                break;
            case 46:
                // A 46 right after another 46 is read with the supplementary layout; any other
                // predecessor gives the plain one.
                if(oldLastPacketCode == 46) {
                    packet = new Thyron_GoOnline_Sup_46(data);
                } else {
                    packet = new Thyron_GoOnline_46(data);
                }
                break;
            case 47:
                if(oldLastPacketCode == 47) {
                    packet = new Thyron_CompleteTransaction_Sup_47(data);
                } else {
                packet = new Thyron_CompleteTransaction_47(data);
               }
               break;
            case 48:
                if(oldLastPacketCode == 48) {
                    packet = new Thyron_TerminateTransaction_Sup_48(data);
                } else {
                    packet = new Thyron_TerminateTransaction_48(data);
                }
                break;
            case 49:
                packet = new Thyron_StatusReport_49(data);
                break;
            case 50:
                packet = new Thyron_GetCashbackAmount_50(data);
                break;
            case 52:
                packet = new Thyron_ProcessSwipedCard_52(data);
                break;
            case 53:
                packet = new Thyron_GetSwipedTransactionData_53(data);
                break;
            case 54:
                if(oldLastPacketCode == 54) {
                    packet = new Thyron_SignatureVerified_Sup_54(data);
                } else {
                    packet = new Thyron_SignatureVerified_54(data);
                }
                break;
            case 62:
                packet = new Thyron_FileDownload_62(data);
                break;
            default:
                packet = null;
        }
        return packet;
    }

    public TerminalPacket(byte[] data, PacketType type, boolean hasResponseField) {
        // The hooks build the field list in header, data, conditional and footer order, and parse
        // reads the fields in that same order. Because the hooks run inside this constructor,
        // subclass overrides run before the subclass's own field initializers.
        super(type, hasResponseField);
        buildHeader();
        buildData();
        buildConditionalData();
        buildFooter();
        parse(data);
    }

    protected void parse(byte[] data) {
        int startPos = 0;
        for (Field<?> field : fields) {
            // Each parseBytes returns the position after the bytes it consumed, which becomes the
            // start for the next field.
            startPos = field.parseBytes(data, startPos);
        }
    }

    /**
     * The packet is processed immediately
     */
    @Override
    public boolean enforceProcessing() {
        // Lets Protocol accept such a packet in WAITING_FOR_RESPONSE even when its message code
        // differs from the sent one, and skips the response code check.
        return true;
    }

    /**
     * Overridden in subclasses to provide a value for display
     * @return string
     */
    protected String getSimpleValueOfMessageForDisplay() {
        // Protocol logs this value when it dispatches a packet whose name starts with Thyron.
        return "";
    }
}
