/*
 * Keeps one Bluetooth transport per process that opens an RFCOMM connection to a paired device on
 * a background thread, hands received bytes to a DataReader and queues outgoing bytes to a
 * separate write thread. State changes from the adapter and from connection threads are posted as
 * messages to a Handler, which updates the state field and notifies listeners only when the value
 * changes. ConnectionThreadController starts and stops connection threads under one lock, and each
 * ConnectionThread retries socket creation, reads until the stream ends, then calls back
 * finalizeThread. All connection threads share one static SocketWrapper, so a later thread can
 * reuse a socket an earlier one left open.
 */
package de.evlabex.accept.extension.thyron.hardware.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import de.evlabex.accept.extension.thyron.SpireBluetoothDevice;
import de.evlabex.accept.extension.thyron.hardware.ConnectThreadDelegate;
import de.evlabex.accept.extension.thyron.hardware.DataReader;
import de.evlabex.accept.extension.thyron.hardware.DeviceHwState;
import de.evlabex.accept.extension.thyron.hardware.TransportLayer;
import de.evlabex.accept.extension.thyron.hardware.TransportStateListener;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.cnp.CNPDevice;
import de.evlabex.accept.sdk.cnp.observer.AdapterEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Bluetooth extends TransportLayer implements ConnectThreadDelegate {

    /**
     * Message code the handler acts on; messages with any other what value are ignored.
     */
    private static final int CHANGE_STATE = 248;

    /**
     * Built lazily by getInstance and reset to null by finish, so the next getInstance after
     * finish builds a new object.
     */
    private static Bluetooth instance = null;
    private BluetoothAdapter mBluetoothAdapter;
    private MyHandler handler;
    private ConnectionThreadController connectionThreadController;

    /**
     * Shared by every ConnectionThread and created only once; finish does not reset it, so a
     * socket left open survives into the next instance.
     */
    private static SocketWrapper mSocketWrap;

    /**
     * The context is used only when the first instance is built; later calls return the existing
     * object and ignore the argument.
     */
    public static Bluetooth getInstance(Context context) {

        if (instance == null) {
            instance = new Bluetooth(context);
        }

        return instance;
    }

    private Bluetooth(Context context) {
        mContext = context;

        // BluetoothAdapter.enable only starts turning the radio on, so the state read at the end
        // of the constructor may still be STATE_TURNING_ON, which setState maps to ENABLING.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        if (mSocketWrap == null) {
            mSocketWrap = new SocketWrapper();
        }
        // Must exist before setState, because createAndSendHandlerState drops the message while
        // handler is null. The no-argument Handler binds to the calling thread's Looper, so the
        // first getInstance needs a thread with a Looper, and listeners are called on that thread.
        handler = new MyHandler();
        setState(mBluetoothAdapter.getState());

        connectionThreadController = new ConnectionThreadController(this);
    }

    @Override
    public void setDataReader(DataReader observer) {
        dataReader = observer;
    }

    @Override
    public void registerListener(TransportStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void unregisterListener(TransportStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Clears listeners and queued state messages and drops the singleton; a running connection
     * thread and the shared socket wrapper are left as they are.
     */
    @Override
    public void finish() {
        stateListeners.clear();

        mContext = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        instance = null;
    }

    /**
     * Posting to the handler moves listener calls off the connection threads onto the handler's
     * thread; the enum's int value travels in arg1 and is mapped back by DeviceHwState.valueOf.
     */
    private void createAndSendHandlerState(DeviceHwState state) {
        synchronized (this) {
            Message msg = new Message();
            msg.what = CHANGE_STATE;
            msg.arg1 = state.getValue();

            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    private void setState(int newState) {
        synchronized (this) {
            // Any adapter state not listed below maps to DISABLED. STATE_ON maps to IDLE with
            // ACTION_IDLE.
            DeviceHwState state = DeviceHwState.DISABLED;

            if (newState == BluetoothAdapter.STATE_OFF) {
                state = DeviceHwState.DISABLED;
            } else if (newState == BluetoothAdapter.STATE_ON) {
                state = DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE);
            } else if (newState == BluetoothAdapter.STATE_TURNING_ON) {
                state = DeviceHwState.ENABLING;
            } else if (newState == BluetoothAdapter.STATE_TURNING_OFF) {
                state = DeviceHwState.DISABLING;
            }
            createAndSendHandlerState(state);
        }
    }

    /**
     * print bytes as hex, 16 bytes per line
     *
     * @param data byte array containing the payload
     */
    public static String printBytes(byte[] data) {
        // Each byte becomes two lowercase hex digits and a space, with a newline after every 16th
        // byte. For example {0x0A, (byte) 0xFF} gives "0a ff ", a null array gives "null" and an
        // empty one gives "".
        String ret;

        if (data == null) {
            ret = "null";
        } else {
            ret = "";
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
                // "ff" rather than a signed value.
                String temp = Long.toString(data[i] & 0xFF, 16);

                if (temp.length() < 2) {
                    temp = "0" + temp;
                }
                ret += temp + " ";
                // True for indexes 15, 31, 47 and so on, i.e. after the 16th, 32nd and 48th byte.
                if (i % 16 == 15) {
                    ret += "\n";
                }
            }
        }
        return ret;
    }

    @Override
    public void disconnect(int actionCode) {
        connectionThreadController.disconnect(actionCode);
    }

    @Override
    public SpireBluetoothDevice getCurrentDevice() {
        // Null when no connection thread is current, for example after disconnect or after
        // finalizeThread has cleared it.
        return connectionThreadController.connectionThread == null ? null : connectionThreadController.connectionThread.spireBluetoothDevice;
    }

    /**
     * Turns the adapter on if needed, then replaces any current connection with a new one to the
     * given device. Any device that is not a SpireBluetoothDevice is rejected with
     * IllegalArgumentException and starts no thread.
     */
    @Override
    public void connect(CNPDevice device, boolean isReconnection) {

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        if (device instanceof SpireBluetoothDevice) {
            SpireBluetoothDevice btd = (SpireBluetoothDevice) device;
            connectionThreadController.startNewConnection(btd, isReconnection);
        } else {
            throw new IllegalArgumentException("Device has not SpireBluetoothDevice instance");
        }
    }

    /**
     * Implementation of ConnectThreadDelegate interface
     **/

    @Override
    public void onConnectStateChanged(final DeviceHwState state) {
        // Called from connection threads and the controller; the state reaches listeners later, on
        // the handler thread.
        L.v("Bluetooth", "createAndSendHandlerState(" + state.name() + ")");
        createAndSendHandlerState(state);
    }

    @Override
    public void onDataRead(byte[] data) {
        // Bytes read while no DataReader is set are dropped.
        if (dataReader != null) {
            dataReader.onDataRead(data);
        }
    }

    @Override
    public boolean writeBytes(byte[] msg) {
        // A true result means the bytes were queued for the write thread, not that they have
        // reached the device.
        return connectionThreadController.writeBytes(msg);
    }

    /**
     * Returns the bonded devices whose name contains any of the given substrings, matched
     * case-sensitively. A device matching several substrings appears once because the result is a
     * set, and an empty array gives an empty result.
     */
    public Set<BluetoothDevice> getPairedDevices(String[] contains) {
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        Set<BluetoothDevice> ret = new HashSet<>();

        if (!devices.isEmpty()) {
            for (BluetoothDevice device : devices) {
                BluetoothClass bc = device.getBluetoothClass();
                L.v(this, "DEVICE name: " + device.getName() + "| DEVICE address: " + device.getAddress() + " | "
                        + "DEVICE BT class: " + device.getBluetoothClass() + " major class: "
                        + bc.getMajorDeviceClass() + " class: " + bc.getDeviceClass());
                for (String name : contains) {
                    if (device.getName().contains(name)) {
                        ret.add(device);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns the value last applied by the handler, so it lags behind state messages that are
     * still queued.
     */
    @Override
    public DeviceHwState getState() {
        return state;
    }

    /**
     * Runs on the Looper the handler was bound to and is the only place the state field is changed
     * after construction.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CHANGE_STATE) {
                DeviceHwState newState = DeviceHwState.valueOf(msg.arg1);
                L.i("Handler", "From " + state + " -> " + newState);
                // Only real transitions reach listeners; a message carrying the current state is
                // logged and dropped.
                if (newState != state) {
                    state = newState;
                    for (TransportStateListener listener : stateListeners) {
                        listener.onStateChanged(state);
                    }
                }
            }
        }
    }

    /**
     * RUN is active, CANCELLED leads to an IDLE report when the thread winds down,
     * CANCELLED_SILENT skips the report at the end of run, and STOPPED marks a thread whose
     * outcome has already been handled.
     */
    private enum ThreadState {RUN, CANCELLED, CANCELLED_SILENT, STOPPED}

    /**
     * Drains a FIFO queue, one array per loop pass, waiting 40 ms after a write and 13 ms after an
     * empty poll. A burst of queued arrays therefore goes out at about one every 40 ms.
     */
    private static class WriteThread extends Thread {

        /**
         * Shared across all write threads, giving the names WriteThread-1, WriteThread-2 and so
         * on.
         */
        private static int writeThreadCounter = 1;

        ArrayList<byte[]> dataToWrite = new ArrayList<>();
        private final Object dataLock = new Object();
        private final Object sleepLock = new Object();
        private OutputStream output = null;
        ThreadState threadState = ThreadState.RUN;

        WriteThread(OutputStream out) {
            super();
            output = out;
            setName("WriteThread-" + writeThreadCounter);
            writeThreadCounter++;
        }

        @Override
        public void run() {

            boolean writePerformed = false;
            while (threadState == ThreadState.RUN) {

                byte[] data = null;
                // Only the dequeue is under dataLock; the write happens outside it, so callers of
                // write are not held up by a slow stream.
                synchronized (dataLock) {
                    if (dataToWrite.size() > 0) {
                        data = dataToWrite.remove(0);
                    }
                }
                if (data != null) {
                    try {
                        // After cancel has cleared output, a dequeued array is discarded instead
                        // of written.
                        if (output != null) {
                            output.write(data);
                            output.flush();
                            writePerformed = true;
                        }
                    } catch (Exception ex) {
                        L.e(this, "write error: " + ex.getMessage());
                    }
                }

                if (threadState == ThreadState.RUN) {
                    // pause between polls of the queue
                    synchronized (sleepLock) {
                        try {
                            if (!writePerformed) {
                                sleepLock.wait(13); // <- wait for 13 millis or notify
                            } else {
                                writePerformed = false;
                                sleepLock.wait(40); // <- wait for 40 millis or notify
                            }
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }
                }
            }
        }

        /**
         * Only sets the flag and drops the stream reference; the loop ends at its next state check
         * and the stream itself is closed by SocketWrapper.close.
         */
        public void cancel() {
            L.v("WriteThread", "canceling write thread");
            threadState = ThreadState.CANCELLED;
            output = null;
        }

        /**
         * Appends under dataLock only while RUN, so it returns false once the thread has been
         * cancelled.
         */
        public boolean write(byte[] data) {
            boolean written = false;
            synchronized (dataLock) {
                if (threadState == ThreadState.RUN) {
                    try {
                        dataToWrite.add(data);
                        written = true;
                    } catch (Exception e) {
                        L.i("WriteThread", e.getMessage());
                    }
                }
            }

            return written;
        }
    }

    /**
     * Owns at most one current ConnectionThread, and all its changes happen under lock. A non-null
     * spireBluetoothDevice means a connection has been requested, and hasQueuedThread reports this
     * so that a thread being replaced does not send an IDLE state over the new attempt.
     */
    private static class ConnectionThreadController {

        private ConnectionThread connectionThread = null;
        private SpireBluetoothDevice spireBluetoothDevice = null;
        /**
         * Incremented for each new thread and used in thread names and log lines.
         */
        private int counter = 0;
        private final Object lock = new Object();
        private ConnectThreadDelegate delegate = null;
        /**
         * Set by disconnect and reset for each new thread; it picks
         * ACTION_IDLE_CONNECTION_FINISHED instead of FAILED or LOST in the thread's IDLE report.
         */
        private boolean terminatedByUser = false;
        private boolean isReconnection = false;
        private String Tag = "ConnectionThreadController";
        /**
         * Action code of the latest disconnect, reused by finalizeThread for its IDLE report.
         */
        int lastActionCode = 0;

        ConnectionThreadController(ConnectThreadDelegate delegate) {
            super();
            this.delegate = delegate;
        }

        /**
         * inConnected is set once run has passed the connect phase, whether or not that phase
         * succeeded.
         */
        public boolean isConnected() {
            return (connectionThread != null) && connectionThread.inConnected;
        }

        /**
         * isReconnection is stored before the lock is taken and is read when the new thread is
         * built.
         */
        void startNewConnection(SpireBluetoothDevice spireBluetoothDevice, boolean isReconnection) {
            L.v(this.Tag, "startNewConnection " + (isReconnection ? "reconnect" : ""));
            this.isReconnection = isReconnection;

            synchronized (lock) {
                //if we already have connection we should stop it before we create next
                stopCurrentThread();

                // Setting the device first makes hasQueuedThread true, so the replaced thread,
                // which winds down on its own, skips its IDLE report.
                this.spireBluetoothDevice = spireBluetoothDevice;
                // Reported before the thread starts, which may report CONNECTED at once.
                delegate.onConnectStateChanged(DeviceHwState.CONNECTING);
                startNewThread(spireBluetoothDevice);
            }
        }

        /**
         * connectionThread is already null on the startNewConnection path, so the isConnected
         * check passes there.
         */
        private void startNewThread(SpireBluetoothDevice spireBluetoothDevice) {
            L.v(this.Tag, " startNewThread");
            synchronized (lock) {
                counter++;
                terminatedByUser = false;

                if (isConnected()) {
                    throw new IllegalStateException("Current thread should be stopped first before starting new one");
                }

                connectionThread = new ConnectionThread(this, spireBluetoothDevice, delegate, counter, this.isReconnection);
                connectionThread.start();
            }
        }

        /**
         * A silent cancel lets the old thread end without its closing IDLE report. The socket is
         * closed here only if the thread had passed the connect phase.
         */
        private void stopCurrentThread() {
            synchronized (lock) {
                if (connectionThread != null) {
                    connectionThread.cancel(true);
                    if (connectionThread.inConnected) {
                        connectionThread.closeSocket();
                    }
                    connectionThread = null;
                }
            }
        }

        /**
         * lastActionCode is written before the lock is taken; finalizeThread later reads it.
         */
        void disconnect(int actionCode) {
            lastActionCode = actionCode;
            synchronized (lock) {
                terminatedByUser = true;
                //we must clean current device as even we destroy the connection thread we should ignore all incoming events
                //since disconnect is terminal operation and new connection will happen only after new connect request
                this.spireBluetoothDevice = null;
                // Only a thread still in RUN is stopped. Otherwise IDLE is reported at once, so a
                // disconnect with nothing connected still emits an IDLE event.
                if ((connectionThread != null) && (connectionThread.state == ThreadState.RUN)) {
                    L.v(this.Tag, " cancelling ConnectionThreadController thread");
                    stopCurrentThread();

                    // no new connection queued
                    if (!hasQueuedThread()) {
                        // spireBluetoothDevice was cleared above under the same lock, so this
                        // check passes and IDLE with actionCode is sent.
                        delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE, actionCode));
                    }
                } else {
                    L.v(this.Tag, " no ConnectionThreadController thread");
                    delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE, actionCode));
                }
            }
        }

        /**
         * Called by a ConnectionThread at the end of its own run, with forceRestart true when it
         * delivered no bytes.
         */
        public void finalizeThread(boolean forceRestart) {
            L.v(this.Tag, "finalize");
            synchronized (lock) {
                L.v(this.Tag, "finalize started");
                // A thread replaced by startNewConnection finds a different thread stored here and
                // returns without touching the controller's state.
                if ((connectionThread != null) && (connectionThread != Thread.currentThread())) {
                    L.v(this.Tag, "finalize skipped, thread already replaced");
                    return;
                }
                if (connectionThread != null) {
                    connectionThread.cancel(true);
                    // STOPPED means the thread has already reported its outcome, so only other
                    // states, when no new connection is waiting, lead to an IDLE report with
                    // lastActionCode.
                    if ((connectionThread.state != ThreadState.STOPPED)
                            && !hasQueuedThread()) {
                        delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE, lastActionCode));
                    }
                }
                connectionThread = null;
                L.v(this.Tag, "clean connectionThread");
                if (forceRestart) {
                    // ACTION_IDLE_CONNECTION_FINISHED is sent whenever the thread ended without
                    // receiving any data.
                    delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED));

                    L.v(this.Tag, "NoDataReceived >> force restart");

                }
                // Clears the request marker so hasQueuedThread is false until the next
                // startNewConnection.
                spireBluetoothDevice = null;
                L.v(this.Tag, "finalize finished");
            }
        }

        public boolean hasQueuedThread() {
            return spireBluetoothDevice != null;
        }

        /**
         * The lock keeps the thread from being swapped or cleared between the null check and the
         * call.
         */
        public boolean writeBytes(byte[] msg) {
            synchronized (lock) {
                boolean written = false;
                if (connectionThread != null) {
                    written = connectionThread.writeBytes(msg);
                }
                return written;
            }
        }
    }

    /**
     * connectionDelay is the minimum gap in ms between the last socket close and a fresh connect,
     * RESTART_TIME the fixed wait before a reconnection, and MAX_RETRY_NUMBER the socket attempts,
     * alternating secure and insecure. lastTerminationTime is static, so the gap applies across
     * threads.
     */
    private static class ConnectionThread extends Thread {

        private static final long connectionDelay = 3000;
        private static final long RESTART_TIME = 1000 * 10;
        private static final int MAX_RETRY_NUMBER = 6;
        private static long lastTerminationTime = 0;

        private ConnectionThreadController controller = null;
        private SpireBluetoothDevice spireBluetoothDevice = null;
        private ConnectThreadDelegate delegate = null;
        private ThreadState state = ThreadState.RUN;
        private final Object timerLock = new Object();
        /**
         * A single read delivers at most 1024 bytes to the delegate.
         */
        private byte[] buffer = new byte[1024];
        private boolean inConnected = false;

        WriteThread writeThread = null;
        private boolean isReconnection = false;

        private String Tag = "ConnectionThread";

        /**
         * To connect as the Bluetooth client use the {@link android.bluetooth.BluetoothDevice#createRfcommSocketToServiceRecord}
         * method. This results in an outgoing RFCOMM connection to a listening device with the same UUID, which
         * in most cases will be a service running in an separate app on an separate device.
         *
         * @param device
         * @param delegate
         */
        ConnectionThread(ConnectionThreadController controller, SpireBluetoothDevice device, ConnectThreadDelegate delegate,
                         int counter, boolean isReconnection) {
            super();
            this.controller = controller;
            this.spireBluetoothDevice = device;
            this.delegate = delegate;
            this.isReconnection = isReconnection;
            setName("BluetoothConnection: " + counter);
        }

        /**
         * Waits, obtains or reuses a connected socket, reports CONNECTED and starts the writer,
         * then reads until the stream ends or the thread is cancelled. Each exit path sets state
         * so that one of the later blocks reports IDLE, and every path ends in finalizeThread.
         */
        @Override
        public void run() {

            L.v(Tag, "ConnectionThread run(" + controller.counter + ")");
            // A reconnection waits the full 10 s once; an interrupt ends the wait early.
            if (isReconnection) {
                try {
                    sleep(RESTART_TIME);
                    L.e("Accept", "RESTART TIME sleep(10)");
                } catch (InterruptedException ex) {
                    L.e("Accept", "RESTART TIME sleep(END)");
                }
            } else {
                // A fresh connection polls in 1 s steps until 3 s have passed since the last
                // socket close. Closed at t=0 and started at t=1200, it sleeps at 1200 and 2200
                // and goes on at 3200; 0 means no socket has been closed yet, so there is no wait.
                while (lastTerminationTime != 0
                        && (System.currentTimeMillis() - lastTerminationTime - connectionDelay) < 0) {
                    try {
                        Thread.sleep(1000);
                        L.e("Accept", "Connection delay 1000");
                    } catch (InterruptedException ex) {
                        // no worries ignore it
                    }
                }
            }

            int connectCallCounter = 0;
            //clean socket (if it's not alive)
            if (mSocketWrap != null && !mSocketWrap.isSocketNull()) {
                // A socket left by an earlier thread whose streams were never opened is closed
                // here, so a new socket is created below.
                if (state == ThreadState.RUN) {
                    if (mSocketWrap.getInput() == null || mSocketWrap.getOutput() == null) {
                        L.e(Tag, controller.counter + ". failed to retrieve streams from old socket >>> clean up");
                        mSocketWrap.close();
                    }
                }
            }

            // create a new socket, otherwise reuse the old one
            if (mSocketWrap.isSocketNull()) {
                // Even attempt numbers use the secure socket for the given service UUID, odd ones
                // the insecure socket on channel 1, which is looked up by reflection.
                while (state == ThreadState.RUN && connectCallCounter < MAX_RETRY_NUMBER) {

                    // Attempts 0 and 1 log as 1 of 3, 2 and 3 as 2, 4 and 5 as 3.
                    L.v(Tag, controller.counter + ". Connection attempt " + (connectCallCounter / 2 + 1) + " out of 3");
                    BluetoothDevice mDevice = spireBluetoothDevice.getDevice();
                    try {
                        if (connectCallCounter % 2 == 0) {
                            L.d(Tag, controller.counter + ". createRfcommSocketToServiceRecord");
                            mSocketWrap.setSocket(mDevice.createRfcommSocketToServiceRecord(UUID
                                    .fromString("00001101-0000-1000-8000-00805f9b34fb"))); // Serial Port Service ID
                        } else {
                            L.d(Tag, controller.counter + ". createInsecureRfcommSocket");
                            Method method = mDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
                            mSocketWrap.setSocket((BluetoothSocket) method.invoke(mDevice, 1));
                        }
                    } catch (Exception ex) {
                        // closeSocket also records lastTerminationTime and leaves the wrapper
                        // without a socket, so this attempt counts as failed below.
                        L.e(Tag, controller.counter + ". failed to create socket", ex);
                        try {
                            closeSocket();
                        } catch (Exception e) {
                            L.e(Tag, controller.counter + ". failed to terminateAndCleanup socket", e);
                        }
                    }

                    // SocketWrapper.connect closes and nulls the socket on failure, so
                    // isSocketNull afterwards tells whether the connect succeeded.
                    if (!mSocketWrap.isSocketNull()) {
                        L.v(Tag, controller.counter + ". New socket connect");
                        // Connect the device through the socket. This will block until it succeeds or throws an exception
                        mSocketWrap.connect();
                    } else {
                        L.e(Tag, controller.counter + ". Socket creation failed or connection couldn't be established after " + connectCallCounter + " attempts.");
                    }

                    // Only a failure while still RUN uses up an attempt; success or a cancel
                    // leaves the loop.
                    if (mSocketWrap.isSocketNull() && (state == ThreadState.RUN)) {
                        connectCallCounter++;
                        if (connectCallCounter < MAX_RETRY_NUMBER) {
                            L.i(Tag, controller.counter + ". timer before sleep");
                            synchronized (timerLock) {
                                try {
                                    if (connectCallCounter % 2 == 0) {
                                        // After failures 1, 3 and 5 the wait is 650 ms; after 2 it
                                        // is 3000 + 650 * 1 = 3650 ms and after 4 it is 4300 ms.
                                        // After the 6th the loop ends without waiting. cancel
                                        // notifies timerLock, which cuts any wait short.
                                        timerLock.wait(3000 + 650 * (connectCallCounter / 2));
                                    } else {
                                        timerLock.wait(650);
                                    }
                                } catch (InterruptedException e) {
                                    // ignored
                                }
                            }
                            L.i(Tag, controller.counter + ". timer after sleep");
                        }
                    } else {
                        break;
                    }

                    //trying again
                }
            } else {
                L.v(Tag, controller.counter + ". Socket connect using old socket");
                // Connect the device through the socket. This will block until it succeeds or throws an exception
                mSocketWrap.connect();
            }

            L.v(Tag, "state 1: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // A connected socket that gave no streams is closed, and the failure block below
            // reports it.
            if (!mSocketWrap.isSocketNull() && state == ThreadState.RUN) {
                if (mSocketWrap.getInput() == null || mSocketWrap.getOutput() == null) {
                    L.e(Tag, controller.counter + ". failed to retrieve streams from socket");
                    closeSocket();
                }
            }

            L.v(Tag, "state 2: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // All retries were used and there is still no socket. STOPPED makes the next block
            // skip, so the failure is reported only once, with ACTION_IDLE_CONNECTION_FAILED.
            if ((connectCallCounter == MAX_RETRY_NUMBER) && mSocketWrap.isSocketNull() && (state != ThreadState.STOPPED)) {
                L.v(this, controller.counter + ". Max connection attempts used and socket is closed");
                if (!controller.hasQueuedThread()) {
                    delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE_CONNECTION_FAILED));
                }

                state = ThreadState.STOPPED;
            }

            // Covers a cancel during connecting, and a failed connect that did not use all
            // retries, such as a reused socket that failed. The code is
            // ACTION_IDLE_CONNECTION_FINISHED when disconnect() set terminatedByUser, and
            // ACTION_IDLE_CONNECTION_FAILED otherwise.
            if (state == ThreadState.CANCELLED || (mSocketWrap.isSocketNull() && (state == ThreadState.RUN))) {
                L.e(this, controller.counter + ". dispatching error from connecting");
                if (!controller.hasQueuedThread()) {
                    delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE,
                            controller.terminatedByUser ? AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED : AdapterEvent.ACTION_IDLE_CONNECTION_FAILED));
                }

                state = ThreadState.CANCELLED_SILENT;
                closeSocket();
                state = ThreadState.STOPPED;
            }

            L.v(Tag, "state 3: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // Only a thread still in RUN reports CONNECTED and starts a writer on the socket's
            // output stream.
            if (state == ThreadState.RUN) {
                delegate.onConnectStateChanged(DeviceHwState.CONNECTED);
                writeThread = new WriteThread(mSocketWrap.getOutput());
                writeThread.start();
            }
            // Set on every path, so stopCurrentThread and cancel treat the socket as one they may
            // close from now on.
            this.inConnected = true;

            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs
            boolean receivedSomeData = false;
            // Time of the last delivery, used below to space deliveries about 30 ms apart.
            long sendTime = System.currentTimeMillis();

            L.v(Tag, "state 4: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            while (!mSocketWrap.isSocketNull() && state == ThreadState.RUN) {
                try {

                    L.v(Tag, "READ waiting...");
                    // Read from the InputStream
                    bytes = mSocketWrap.getInput().read(buffer);

                    // Rechecked after the blocking read, so bytes that arrive after a cancel or
                    // socket close are not delivered.
                    if (mSocketWrap.isSocketNull() || state != ThreadState.RUN) {
                        L.v(Tag, "....BREAK....");
                        break;
                    }

                    // end of stream
                    if (bytes < 0) {
                        // A negative count means end of stream, and the thread winds down like
                        // after a read error.
                        L.e(Tag, controller.counter + ". failed to read bytes from stream");
                        break;
                    }

                    // Copies exactly the bytes read, because the shared buffer is overwritten by
                    // the next read.
                    byte[] data = new byte[bytes];

                    System.arraycopy(buffer, 0, data, 0, bytes);

                    if (delegate != null) {
                        delegate.onDataRead(data);
                        receivedSomeData = true;
                    }

                    // If the last delivery was 12 ms ago the thread sleeps 18 ms. At 29 ms the 1
                    // ms remainder is under the 2 ms cut-off, so it does not sleep.
                    int delay = 30;
                    long reduceDelta = System.currentTimeMillis() - sendTime;
                    long sleepTime = delay - reduceDelta;
                    sendTime = System.currentTimeMillis();

                    if (sleepTime > 2) {
                        try {
                            sleep(sleepTime);
                        } catch (InterruptedException ex) {
                            // no worries ignore it
                        }
                    }

                } catch (IOException e) {
                    L.e(Tag, controller.counter + ". failed to read bytes from stream");
                    L.d(Tag, e.getMessage(), e);
                    break;
                }
            }

            L.v(Tag, "state 5: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // The writer is stopped before the socket is closed.
            if (writeThread != null) {
                writeThread.cancel();

                L.v(Tag, controller.counter + ". finishing write thread");
            }

            L.v(Tag, "state 6: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // Besides closing, this sets lastTerminationTime, which starts the 3 s gap for the
            // next fresh connection.
            closeSocket();

            L.v(Tag, "state 7: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // RUN here means the stream ended or failed (ACTION_IDLE_CONNECTION_LOST), and
            // CANCELLED means a non-silent cancel (ACTION_IDLE_CONNECTION_FINISHED if the user
            // disconnected). After a silent cancel nothing is reported from here.
            if ((state == ThreadState.RUN) || (state == ThreadState.CANCELLED)) {
                if (!controller.hasQueuedThread()) {
                    delegate.onConnectStateChanged(DeviceHwState.stateFor(DeviceHwState.IDLE,
                            controller.terminatedByUser ? AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED : AdapterEvent.ACTION_IDLE_CONNECTION_LOST));
                }

                state = ThreadState.STOPPED;
            }

            L.v(Tag, "state 8: " + (mSocketWrap.isSocketNull() ? "socket closed " : "") + " state: " + state);
            // A thread that delivered no bytes, including one that never connected, asks
            // finalizeThread for the extra ACTION_IDLE_CONNECTION_FINISHED report.
            controller.finalizeThread(!receivedSomeData);
        }

        /* Shuts down the connection */
        void cancel(boolean silent) {
            // Has an effect only in RUN, so a thread that has already stopped or been cancelled is
            // left alone. It does not interrupt a blocking socket connect; the run loop notices
            // the new state once that call returns.
            L.v(Tag, "cancel silent: " + silent + ", state: " + state);

            //only set the flag here and let the thread do its work
            if (state == ThreadState.RUN) {

                if (writeThread != null) {
                    writeThread.cancel();
                }

                if (silent) {
                    state = ThreadState.CANCELLED_SILENT;
                } else {
                    state = ThreadState.CANCELLED;
                }

                // The socket is closed here only for a non-silent cancel after the connect phase;
                // a silent cancel from stopCurrentThread closes it there.
                if (this.inConnected && !silent) {
                    L.v(Tag, "closing socket inside of cancel.");
                    closeSocket();
                }

                // Wakes a retry wait in run so the new state is seen at once.
                synchronized (timerLock) {
                    timerLock.notifyAll();
                }

                L.v(Tag, "state value after the cancel: " + state);
            }
        }

        /**
         * Records the close time even when no socket is open, which still delays the next fresh
         * connection by 3 s.
         */
        private void closeSocket() {
            L.v(Tag, "closeSocket state:" + state + " socket: " + mSocketWrap.isSocketNull());
            lastTerminationTime = System.currentTimeMillis();
            mSocketWrap.close();
        }

        /**
         * Accepts data only while RUN with an open socket, its output stream and a started writer;
         * true means the array was queued.
         */
        boolean writeBytes(byte[] data) {
            L.v(Tag, "writeBytes: " + Arrays.toString(data));
            boolean result = false;
            if ((state == ThreadState.RUN) && !mSocketWrap.isSocketNull() && (mSocketWrap.getOutput() != null) && writeThread != null) {
                result = writeThread.write(data);
            }

            return result;
        }
    }

    /**
     * Holds the socket and its streams, which are non-null only after a successful connect.
     * connect and close lock on the wrapper, and close resets all three fields, so isSocketNull is
     * how callers detect a failed connect.
     */
    private static class SocketWrapper {

        static String Tag = "SocketWrapper";
        BluetoothSocket mBTSocket;

        private InputStream input = null;
        private OutputStream output = null;

        SocketWrapper() {
            super();
        }

        InputStream getInput() {
            return input;
        }

        OutputStream getOutput() {
            return output;
        }

        boolean isSocketNull() {
            return mBTSocket == null;
        }

        BluetoothSocket getSocket() {
            return mBTSocket;
        }

        void setSocket(BluetoothSocket socket) {
            synchronized (this) {
                this.mBTSocket = socket;
            }
        }

        /**
         * Does nothing without a socket. A failed connect or stream lookup is logged and ends in
         * close, leaving no socket behind.
         */
        void connect() {
            synchronized (this) {
                if (mBTSocket != null) {
                    try {
                        L.d(Tag, "calling raw socket connect");
                        mBTSocket.connect();

                        input = mBTSocket.getInputStream();
                        output = mBTSocket.getOutputStream();
                        L.d(Tag, "streams opened");
                    } catch (Exception ex) {
                        L.e(Tag, "connect or streams error " + ex.getMessage());
                        close();
                    }
                }
            }
        }

        /**
         * Each close failure is logged and the next resource is still closed, and all fields are
         * cleared in the end. Calling it again with no socket does nothing.
         */
        void close() {
            synchronized (this) {
                if (mBTSocket != null) {
                    L.v(Tag, "Socket not closed, calling raw socket terminateAndCleanup");
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            L.e(Tag, "failed to close input", e);
                        }
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            L.e(Tag, "failed to close output", e);
                        }
                    }

                    if (mBTSocket != null) {
                        try {
                            mBTSocket.close();
                        } catch (Exception e) {
                            L.e(Tag, "failed to terminateAndCleanup bluetooth socket", e);
                        }
                    }
                    input = null;
                    output = null;
                    mBTSocket = null;
                }
            }
        }
    }
}
