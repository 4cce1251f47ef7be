package de.evlabex.accept.extension.thyron;

import android.app.Application;

import de.evlabex.accept.extension.thyron.packet.EPOS_GetInformation_15;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetInformation_15;
import de.evlabex.accept.extension.thyron.packet.Thyron_TerminateTransaction_48;
import de.evlabex.accept.extension.thyron.packet.Thyron_TerminateTransaction_Sup_48;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The framing rules the reader link rests on: LRC check with ACK or NAK, and how terminal frames
 * are parsed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

    /** STX, text, ETX, then the XOR of everything after STX up to and including ETX. */
    private static byte[] frame(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(body, 0, body.length);
        out.write(0x03);
        byte lrc = 0x03;
        for (byte b : body) {
            lrc ^= b;
        }
        out.write(lrc);
        return out.toByteArray();
    }

    @Test
    public void validFrameIsAckedAndDispatchedBadLrcIsNaked() {
        final List<byte[]> sent = new ArrayList<>();
        Protocol protocol = new Protocol(sent::add);
        final List<Thyron_GetInformation_15> got = new ArrayList<>();
        protocol.registerListener(PacketType.Thyron_GetInformation, (PacketListener<Thyron_GetInformation_15>) got::add);

        byte[] bad = frame("1510" + "00001234" + "2.3.1");
        bad[bad.length - 1] ^= 0x01;
        protocol.onDataRead(bad);
        assertEquals(0, got.size());
        assertArrayEquals(new byte[]{0x15}, sent.get(0));

        // a frame may arrive in pieces
        byte[] good = frame("1510" + "00001234" + "2.3.1");
        protocol.onDataRead(Arrays.copyOfRange(good, 0, 5));
        protocol.onDataRead(Arrays.copyOfRange(good, 5, good.length));
        assertEquals(1, got.size());
        assertEquals(1234L, got.get(0).getLong(Thyron_GetInformation_15.TAG_GI_SERIAL));
        assertEquals("2.3.1", got.get(0).getString(Thyron_GetInformation_15.TAG_GI_VERSION));
        assertArrayEquals(new byte[]{0x06}, sent.get(1));

        // an EOT instead of the acknowledge, with the terminal's own frame in the same chunk: the
        // frame is still dispatched, and acknowledged once
        protocol.send(new EPOS_GetInformation_15());
        byte[] eotAndFrame = new byte[good.length + 1];
        eotAndFrame[0] = 0x04;
        System.arraycopy(good, 0, eotAndFrame, 1, good.length);
        protocol.onDataRead(eotAndFrame);
        assertEquals(2, got.size());
        assertEquals(4, sent.size());
        assertArrayEquals(new byte[]{0x06}, sent.get(3));
        protocol.terminate();
    }

    @Test
    public void repeatedCodeParsesAsSupplementaryWithItsTagValues() {
        TerminalPacket first = TerminalPacket.fromData(frame("481" + "02"));
        assertTrue(first instanceof Thyron_TerminateTransaction_48);
        assertEquals(Thyron_TerminateTransaction_48.TerminateReason.CHIP_INITIATE_APPLICATION_PROCESSING_FAILURE,
                ((Thyron_TerminateTransaction_48) first).getReason());

        TerminalPacket second = TerminalPacket.fromData(frame("481" + "9F02\u001c\u001cVISA\u001fX"));
        assertTrue(second instanceof Thyron_TerminateTransaction_Sup_48);
        // values line up with the tags asked: an empty value stays in its place, US stays inside
        assertEquals(Arrays.asList("9F02", "", "VISA\u001fX"), second.getTagList(Thyron_TerminateTransaction_Sup_48.TAG_TERMINATE_SUP_TAGLIST));
    }
}
