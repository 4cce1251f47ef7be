/*
 * Runs a half-duplex link with the terminal. Outgoing EPOSPacket objects get a sequence number,
 * are built and are handed to the delegate. Incoming bytes arrive through onDataRead, collect in a
 * shared buffer and are read according to the current ProtocolState. After a send the link waits
 * for an ACK, NAK or EOT byte; packets that expect an answer then wait for a frame from STX
 * through ETX plus an LRC byte, which is checked, acknowledged and passed to the listener
 * registered for its PacketType. Timer A drives a resend after 4 seconds of silence, timer B drops
 * an unfinished frame after 500 ms, and resend counts attempts until it reports failure to the
 * listener.
 */
package de.evlabex.accept.extension.thyron;

import de.evlabex.accept.extension.thyron.fields.FieldConstant;
import de.evlabex.accept.extension.thyron.hardware.DataReader;
import de.evlabex.accept.extension.thyron.hardware.bt.Bluetooth;
import de.evlabex.accept.extension.thyron.packet.EPOS_StandBy_13;
import de.evlabex.accept.extension.thyron.packet.Thyron_StatusReport_49;
import de.evlabex.accept.sdk.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Based on a state model the protocol handles the low level packet communication.
 */
public class Protocol implements DataReader {

    /**
     * Output side of the link: packets, single ACK and NAK bytes and replayed backlog entries all
     * go out through onDataSend, each while the protocol monitor is held.
     */
    public interface ProtocolDelegate {
        /**
         * Callback to get the data to send to the device
         */
        void onDataSend(byte[] data);
    }

    /**
     * read picks how to treat incoming bytes from this value: in WAITING_FOR_ACK only the control
     * bytes count, and in the other two states framed packets are parsed.
     */
    enum ProtocolState {
        /**
         * No active communication is running
         */
        IDLE,
        /**
         * Waiting for acknowledge from terminal, after a packet was sent
         */
        WAITING_FOR_ACK,
        /**
         * Waiting for response from terminal
         */
        WAITING_FOR_RESPONSE
    }

    private static String TAG = Protocol.class.getSimpleName();

    /**
     * Sequence number stamped on packets that lack a valid one. send keeps it in 1..9 by wrapping
     * modulo 10 and raising 0 to 1, startConnection sets it to 9, and dispatchTerminalPacket takes
     * over the terminal's number.
     */
    private int SEQ = 1;

    ProtocolDelegate delegate = null;
    /**
     * The packet awaiting acknowledge or response. The ACK and EOT paths, response matching and
     * resends all act on it, and clearMessages drops it.
     */
    EPOSPacket curPacket = null;
    TerminalPacket lastTerminalPacket = null;
    ProtocolState state = ProtocolState.IDLE;
    /**
     * Reset by send only when a different packet object is sent, and increased by resend, so
     * repeated sends of the same packet share one count.
     */
    int retryCount = 0;
    int MAX_RETRY = 3;

    /**
     * Counts NAKs sent for frames with a bad checksum since the last dispatch; read stops sending
     * NAKs once it reaches 3.
     */
    int NAK_Counter = 0;

    /**
     * Keyed by the PacketType string, so each type has at most one listener and a new registration
     * replaces the old one.
     */
    HashMap<String, PacketListener<?>> listeners = new HashMap<>();

    /**
     * While false, send marks packets that carry a response field with the ABORT response code.
     */
    private boolean started = false;

    private boolean communicationHeld = false;
    public boolean sendGetInfo15AfterStandBy13 = false;

    public boolean isCommunicationStopped() {
        return communicationHeld;
    }

    public void setCommunicationStopped(boolean isStopped) {
        // Only a real change acts. Releasing the hold replays every backlog entry through the
        // delegate in list order and then empties the list, so no entry is sent twice; with no
        // delegate set the entries are cleared without being sent.
        if (isStopped != communicationHeld) {
            this.communicationHeld = isStopped;
            if (!isStopped) {
                synchronized (this) {
                    if (delegate != null) {
                        for (byte[] data : backlogPackets) {
                            delegate.onDataSend(data);
                        }
                    }
                }
                backlogPackets.clear();
            }
        }
    }

    private List<byte[]> backlogPackets = new LinkedList<>();

    /**
     * A java.util.Timer cannot take new tasks once cancelled, so the cancel helpers swap in a
     * fresh instance each time. A covers the acknowledge and response waits and B covers
     * incomplete frames.
     */
    private Timer timerA;
    private Timer timerB;
    private Timer timerC;

    /**
     * Receive buffer that keeps bytes across onDataRead calls until a control byte or a whole
     * frame can be taken from it; it is reset once its content has been used or thrown away.
     */
    ByteArrayOutputStream stream;

    public Protocol(ProtocolDelegate delegate) {
        this.delegate = delegate;
        timerA = new Timer();
        timerB = new Timer();
        timerC = new Timer();

        stream = new ByteArrayOutputStream();
    }

    /**
     * Cancels the current timers directly, without the replacement the cancel helpers make; a
     * later send or read creates new ones through those helpers.
     */
    public void terminate() {
        timerA.cancel();
        timerB.cancel();
        timerC.cancel();
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void clearMessages() {
        this.curPacket = null;
    }

    public void setProtocolDelegate(ProtocolDelegate delegate) {
        synchronized (this) {
            this.delegate = delegate;
        }
    }

    public void startTransaction() {

    }

    public void startConnection(boolean forceSendStandBy) {
        // A new StandBy_13 is sent unless a packet with id 13 is already current and no force is
        // asked for. Before that the buffer is cleared, all timers are stopped, the current packet
        // is forgotten and SEQ is set to 9.
        if (forceSendStandBy || curPacket == null || curPacket.id != 13) {
            // Start connection by sending stand by with SEQ 9
            stream.reset();
            cancelTimerA();
            cancelTimerB();
            cancelTimerC();
            curPacket = null;
            SEQ = 9;
            L.e(TAG, "Protocol start >>>>>>>>>>> send StandBy_13");

            // Only a forced restart clears sendGetInfo15AfterStandBy13; an ordinary restart leaves
            // it as it was.
            if (forceSendStandBy) {
                sendGetInfo15AfterStandBy13 = false;
            }

            send(new EPOS_StandBy_13());
        } else {
            L.e(TAG, "Protocol skipped startConnection because StandBy_13 running");
        }
    }

    /**
     * Appends data to the receive buffer and then reads the whole buffer according to the state.
     * Bytes left after a consumed control byte are fed back through a recursive call, so one chunk
     * can carry an ACK and the frame after it. Callers hold the monitor through onDataRead.
     */
    private void read(byte[] data) {
        try {
            stream.write(data);
        } catch (IOException e) {
            L.e(TAG, "failed to write to stream", e);
        }
        byte[] streamData = stream.toByteArray();

        L.v("Protocol", "READ bytes:\n" + Bluetooth.printBytes(streamData) + "\n");

        if (state == ProtocolState.WAITING_FOR_ACK) {
            // Check for EOT, ACK, NAK
            int ackIndex = findIndex(streamData, FieldConstant.getValue(FieldConstant.ACK));
            int nakIndex = findIndex(streamData, FieldConstant.getValue(FieldConstant.NAK));
            int eotIndex = findIndex(streamData, FieldConstant.getValue(FieldConstant.EOT));

            if (ackIndex < 0 && nakIndex < 0 && eotIndex < 0) {
                // Clean stream, since we received something that's not part of the valid packets,
                // should not occur
                stream.reset();
            } else {
                // Any control byte ends the wait, so timer A stops before the branch that handles
                // the byte.
                cancelTimerA();
            }
            byte[] temp = null;

            // The checks run in order, so ACK wins over NAK and EOT when more than one is in the
            // buffer.
            if (ackIndex >= 0) {
                // Clear stream
                stream.reset();

                // Push back bytes after ACK char
                if (streamData.length > 1) {
                    // Example: a 5-byte buffer with the ACK at index 0 leaves a 4-byte remainder
                    // copied from index 1 and read again below.
                    temp = new byte[streamData.length - (ackIndex + 1)];
                    System.arraycopy(streamData, ackIndex + 1, temp, 0, temp.length);
                }

                // A packet that expects a reply rearms timer A, now as a response timeout, before
                // its listener hears of the acknowledge.
                if (curPacket != null && curPacket.hasResponse()) {
                    state = ProtocolState.WAITING_FOR_RESPONSE;

                    startTimerA(curPacket);
                } else {
                    state = ProtocolState.IDLE;
                }

                if(curPacket != null) {
                    curPacket.setSuccess(true);
                }

                if (curPacket != null) {
                    // On ACK the listener gets the sent packet back with success true; on EOT
                    // below it gets the packet with success false.
                    dispatchPacket(curPacket);
                }

                if (temp != null) {
                    read(temp);
                }
            } else if (nakIndex >= 0) {
                // A NAK sends curPacket again through resend. That counts as a retry, and once the
                // maximum is reached the packet is reported as failed. State is set to IDLE first,
                // and send then changes it to WAITING_FOR_ACK.
                stream.reset();
                state = ProtocolState.IDLE;

                L.d(TAG, "resend during WAITING_FOR_ACK");
                resend(curPacket);
            } else if (eotIndex >= 0) {
                L.i(TAG, "Got eot. terminating transmission.");

                // Set request interrupted
                stream.reset();
                // Idle before the replay below, so a frame that came with the EOT is parsed,
                // acknowledged and dispatched as one the terminal sends unasked.
                state = ProtocolState.IDLE;

                // Push back bytes after EOT char
                if (streamData.length > 1) {
                    temp = new byte[streamData.length - (eotIndex + 1)];
                    System.arraycopy(streamData, eotIndex + 1, temp, 0, temp.length);
                }

                if(curPacket != null) {
                    curPacket.setSuccess(false);
                }

                if (curPacket != null) {
                    dispatchPacket(curPacket);
                }

                if (temp != null) {
                    read(temp);
                }
            }

        } else if (state == ProtocolState.IDLE || state == ProtocolState.WAITING_FOR_RESPONSE) {
            // New data in these states stops the incomplete-frame timer; it is rearmed below if
            // the frame is still unfinished.
            cancelTimerB();
            int stxIndex = findIndex(streamData, FieldConstant.getValue(FieldConstant.STX));
            int etxIndex = findIndex(streamData, FieldConstant.getValue(FieldConstant.ETX));
            // A frame counts as complete only when its first ETX has a byte after it, the LRC. If
            // ETX is missing or is the last byte, the buffer is kept for more data and cleared
            // after 500 ms if none arrives.
            if (etxIndex < 0 || etxIndex == streamData.length - 1) {
                // No ending tag, so wait a bit until next data comes in
                timerB.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                stream.reset();
                            }
                        },
                        500);
            } else {
                if (etxIndex > 0 && stxIndex >= 0) {
                    cancelTimerB();
                    byte[] temp;
                    if (stxIndex > 0) {
                        // Bytes before STX are dropped so the frame starts at index 0, which
                        // isValid and fromData both expect.
                        streamData = stripFirst(stxIndex, streamData);
                    }

                    // Only take until first etx, byte after etx is LRC
                    temp = new byte[findIndex(streamData, FieldConstant.getValue(FieldConstant.ETX)) + 2];

                    // Example: STX at 0 and ETX at 6 give an 8-byte frame, indexes 0 to 7 with the
                    // LRC last. Any bytes after it in the buffer are discarded by the reset below.
                    System.arraycopy(streamData, 0, temp, 0, temp.length);

                    stream.reset();

                    // Received full packet
                    if (isValid(temp)) {
                        // fromData chooses the subclass from the two message code digits and
                        // returns null for codes it does not know; the null check below then skips
                        // such frames without an ACK.
                        TerminalPacket packet = TerminalPacket.fromData(temp);

                        try {
                            // The catch also covers a null packet, which is then logged as n/a
                            // instead of stopping the read.
                            if(packet.getType() == PacketType.Thyron_StatusReport) {
                                L.addToBuffer(" <- " + packet.getType().toString() + " (" + ((Thyron_StatusReport_49) packet).getStatusValue().toString() + ")");
                            } else {
                                L.addToBuffer(" <- " + packet.getType().toString());
                            }
                        } catch(Exception e) {
                            L.addToBuffer(" <- n/a");
                        }

                        L.addToBuffer("READ:\n" + Bluetooth.printBytes(temp) + "\n ");

                        if (packet != null) {
                            // Any parsed frame ends the current acknowledge or response wait.
                            cancelTimerA();
                            if (state == ProtocolState.WAITING_FOR_RESPONSE) {
                                // A response is accepted when its message code matches curPacket,
                                // or when the packet forces processing, which TerminalPacket does
                                // unless a subclass overrides it. Any other frame means the
                                // terminal answered something else, and curPacket is resent.
                                if ((curPacket != null && packet.getMessageCode() == curPacket.getMessageCode()) || packet.enforceProcessing() ) {
                                    cancelTimerC();
                                    if (!packet.enforceProcessing()) {
                                        L.d(TAG, "packet response: " + packet.getResponse());
                                        // Only packets that return false from enforceProcessing
                                        // reach this check. ABORT and PROCESS_FAILURE retry
                                        // curPacket, SUCCESS is acknowledged and dispatched, and
                                        // any other code is neither acknowledged nor dispatched.
                                        switch (packet.getResponse()) {
                                            case ABORT:
                                            case PROCESS_FAILURE:
                                                if(packet.getResponse() == BasePacket.ResponseCode.ABORT) {
                                                    L.d(TAG, "resend during WAITING_FOR_RESPONSE / abort");
                                                } else {
                                                    L.d(TAG, "resend during WAITING_FOR_RESPONSE / process failure");
                                                }
                                                resend(curPacket);
                                                break;
                                            case SUCCESS:
                                                packet.setSuccess(true);
                                                dispatchTerminalPacket(packet);
                                                break;
                                        }
                                    } else {
                                        packet.setSuccess(true);
                                        dispatchTerminalPacket(packet);
                                    }
                                } else {
                                    L.d(TAG, "resend during WAITING_FOR_RESPONSE");
                                    resend(curPacket);
                                }
                            } else {
                                // In IDLE a frame arrives unasked; a parsed one is always
                                // acknowledged and dispatched.
                                packet.setSuccess(true);
                                dispatchTerminalPacket(packet);
                            }
                        }
                    } else {
                        // A bad checksum gets a NAK while the counter is 0, 1 or 2. The fourth bad
                        // frame in a row instead reports curPacket to its listener with success
                        // false, and dispatchPacket resets the counter to 0.
                        if(NAK_Counter < 3) {
                            sendNAK();
                        } else {
                            if (curPacket != null) {
                                curPacket.setSuccess(false);
                            }
                            dispatchPacket(curPacket);
                        }

                    }
                } else {
                    // No start tag found, discard the data
                    cancelTimerB();
                    stream.reset();
                }
            }
        }
    }

    /**
     * Returns true if the last terminal packet is in the same message group as the current packet
     */
    protected boolean sameGroup() {
        boolean result = false;
        if (lastTerminalPacket != null && curPacket != null) {
            String lastName = lastTerminalPacket.getName();
            String curName = curPacket.getName();
            // Compares the last two characters of both names without regard to case; for example,
            // two names ending in 46 match. The result is false when either packet is missing.
            if (lastName.substring(lastName.length() - 2, lastName.length()).equalsIgnoreCase(curName.substring(curName.length() - 2, curName.length()))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Called, when a response etc was received
     */
    private <T extends TerminalPacket> void dispatchTerminalPacket(T packet) {
        // Each terminal packet passed on is acknowledged first, before the state returns to IDLE
        // and listeners are called.
        if (packet != null) {
            // Acknowledge the received packet
            sendACK();

            state = ProtocolState.IDLE;
            lastTerminalPacket = packet;
            // The terminal's SEQ is taken over so the next send continues from it; a value below 1
            // is raised to 1.
            SEQ = packet.getSEQ();
            if (SEQ < 1) {
                SEQ = 1;
            }

            dispatchPacket(packet);
        }
    }

    /**
     * Returns the packet to registered receiver
     */
    private <T extends BasePacket> void dispatchPacket(T packet) {
        // Every dispatch resets the counter, including failures and sent packets, so the three-NAK
        // limit starts again after each delivered result.
        NAK_Counter = 0; // Reset the NACK Counter

        if (packet != null) {
            PacketType type = packet.getType();
            // The lookup uses the type's string form, the same key registerListener stores. With
            // no listener for the type, the packet is dropped without notice.
            PacketListener<T> listener = (PacketListener<T>) listeners.get(type.toString());
            if (listener != null) {
                String name = packet.toString();
                if (name.startsWith("Thyron")) {
                    L.e(TAG, "RECEIVE:" + packet.getClass().getSimpleName() + " > " + ((TerminalPacket) packet).getSimpleValueOfMessageForDisplay() + "\n");
                    L.d(TAG, name + "\n");
                }
                listener.onPacketReceived(packet);
            }
        }
    }


    public void sendACK() {
        synchronized (this) {
            if(delegate != null)
            {
                byte[] data = new byte[1];
                data[0] = FieldConstant.getValue(FieldConstant.ACK);
                delegate.onDataSend(data);
            }
        }
    }

    private void sendNAK() {
        // The count goes up even when no delegate is set, so the limit in read still advances.
        NAK_Counter++;

        synchronized (this) {
            if(delegate != null)
            {
                byte[] data = new byte[1];
                data[0] = FieldConstant.getValue(FieldConstant.NAK);

                delegate.onDataSend(data);
            }
        }
    }



    /**
     * Verifies the LRC checksum of the packet
     */
    private boolean isValid(byte[] packetData){
        // XOR over every byte from index 1 up to the one before last, which is everything after
        // the start byte. Example: middle bytes 0x31, 0x32, 0x33 give 0x31^0x32 = 0x03, then
        // 0x03^0x33 = 0x30, so the last byte must be 0x30.
        byte lrc_calc = (byte) 0x00;
        for(int i = 1; i < packetData.length -1 ; i++){
                lrc_calc = (byte) (packetData[i] ^ lrc_calc);
        }
        byte lrc_received = packetData[packetData.length - 1];
        return lrc_calc == lrc_received;
    }



    public void send(EPOSPacket packet) {
        // Passing the same object again, as resend does, keeps its retry count.
        if (packet != curPacket) {
            //reset the retry if the packet is not the same
            retryCount = 0;
        }

        if (!started && packet.hasResponseField) {
            packet.setResponseCode(BasePacket.ResponseCode.ABORT);
        }

        // Earlier timeouts are stopped so they cannot resend the previous packet after it has been
        // replaced.
        cancelTimerA();
        cancelTimerC();
        cancelTimerB();

        curPacket = packet;

        // A packet that already has a valid SEQ keeps it and is not rebuilt. Otherwise SEQ
        // advances only within the same group and only for packets with a response, and restarts
        // at 1 when the group changes.
        if (!packet.isSEQValid()) {
            // sameGroup compares against curPacket, which is already this packet. Wrap example: 9
            // becomes (9+1)%10 = 0 and is then raised to 1.
            if (sameGroup()) {
                if (packet.hasResponse()) {
                    // Only increase, if packet has a response
                    SEQ = (SEQ + 1) % 10;
                }
            } else {
                // Message group has changed, so reset SEQ to 1
                SEQ = 1;
            }

            if (SEQ < 1) {
                // Not allowed to have SEQ 0
                SEQ = 1;
            }
            // Already set SEQ, so is is printed in message packet data
            packet.setSEQ(getSEQ());

            try {
                // A build failure is only logged; the packet stays current and its bytes are still
                // written.
                packet.build();
            } catch (IllegalStateException e) {
                L.e(TAG, "Can't send packet, because (" + e.toString() + ")");
            }
        }
        // Unread bytes from before this send are discarded so the answer is parsed from an empty
        // buffer.
        stream.reset();

        // Sending while already in WAITING_FOR_ACK is logged but not refused, and the state is
        // overwritten either way.
        if (!(state == ProtocolState.IDLE || state == ProtocolState.WAITING_FOR_RESPONSE)) {
            // Invalid state
            L.e(TAG, "Can't send packet, because state is not idle (" + state.toString() + ")");
        }
        state = ProtocolState.WAITING_FOR_ACK;
        // Armed before the bytes go out: the acknowledge can arrive on the reading thread before
        // this one gets past the write, and its cancel must find this timer.
        startTimerA(packet);

        synchronized (this) {
            if (delegate != null) {

                if (packet instanceof EPOSPacket) {
                    L.addToBuffer(" -> " + packet.getType().toString());
                }

                byte[] packetData = packet.getBytes();

                L.v(TAG, "WRITE:\n" + Bluetooth.printBytes(packetData) + "\n");
                delegate.onDataSend(packetData);
            }
        }
        L.e(TAG,  "SENDING:  " + packet.getClass().getSimpleName() + "\n" );
        L.d(TAG,  packet.toString() + "\n" );
    }

    private void startTimerA(final EPOSPacket packet) {
        // Each arming creates a new Timer, and the task checks under the monitor that its timer is
        // still the current one. A timer replaced in the meantime, by a cancel or a newer arming,
        // therefore does nothing instead of resending. The same 4 seconds covers both the
        // acknowledge wait and the response wait.
        timerA = new Timer();
        final Timer owner = timerA;
        try {
            timerA.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (Protocol.this) {
                                if (owner != timerA) {
                                    return;
                                }
                                L.v(TAG, "resend in start timer A <<<<<<<<<  TIMMER by protocol 4 sec");
                                resend(packet);
                            }
                        }
                    },
                    4000);  // Wait 4 sec for acknowledge
        } catch (IllegalStateException ex){
            L.d(TAG, "Error occurred at timerA::schedule(...) " + ex);
        }
    }

    private void resend(EPOSPacket packet) {
        // With getMaxResendCount() of 3, the first and second failures resend the packet. The
        // third returns to IDLE and reports the packet to its listener with success false, so a
        // packet goes out at most three times in all.
        L.i(TAG, "<< resend >>, retryCount: "+ (retryCount + 1)+ " max: " + packet.getMaxResendCount());
        retryCount++;
        if (retryCount < packet.getMaxResendCount()) {
            send(packet);
        } else {
            // back to idle
            L.e(TAG, "<< resend >>, communication failed");
            state = ProtocolState.IDLE;

            packet.setSuccess(false);
            dispatchPacket(packet);
        }
    }

    @Override
    public void onDataRead(byte[] data) {
        // Incoming data is handled under the protocol monitor, the same lock the timer A task
        // takes, so a timeout resend cannot run in the middle of parsing.
        synchronized (this) {
            read(data);
        }
    }

    private int getSEQ(){
        return SEQ;
    }

    /* Utils */

    private int findIndex(byte[] data, byte b) {
        // Returns only the first occurrence, or -1 when the byte is absent.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private void cancelTimerA() {
        // Replacing the timer also makes any pending timer A task see that its timer is no longer
        // the current one, so it returns without resending.
        timerA.cancel();
        timerA.purge();
        timerA = new Timer();
    }

    private void cancelTimerB() {
        timerB.cancel();
        timerB.purge();
        timerB = new Timer();
    }

    private void cancelTimerC() {
        timerC.cancel();
        timerC.purge();
        timerC = new Timer();
    }

    private byte[] stripFirst(int index, byte[] data) {
        byte[] temp = new byte[data.length - index];
        System.arraycopy(data, index, temp, 0, temp.length);
        return temp;
    }

    /* Listener */

    public <T extends BasePacket> void registerListener(PacketType type, PacketListener<T> listener) {
        // One listener per type; registering again replaces the earlier listener.
        listeners.put(type.toString(), listener);
    }

    public void unregisterListener(String TAG, PacketListener<?> listener) {
        // Removes by the key passed in, which must equal the type's string form used by
        // registerListener; the listener argument is not used.
        listeners.remove(TAG);
    }

    public boolean isStarted() {
        return started;
    }
}
