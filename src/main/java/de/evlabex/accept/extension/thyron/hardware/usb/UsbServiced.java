/*
 * USB transport kept as one shared instance, handed out by getInstance. connect finds the device,
 * checks permission, claims the first interface with bulk IN and OUT endpoints and starts a
 * ReadThread. That thread passes each chunk it reads to the data reader. writeBytes sends
 * synchronously on the caller's thread. close tears the connection down without announcing
 * anything, so disconnect and the failure paths post the new state themselves. Every state change
 * goes through the handler, and listeners hear a state only when it differs from the current one.
 */
package de.evlabex.accept.extension.thyron.hardware.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import de.evlabex.accept.extension.thyron.SpireUsbDevice;
import de.evlabex.accept.extension.thyron.hardware.DataReader;
import de.evlabex.accept.extension.thyron.hardware.DeviceHwState;
import de.evlabex.accept.extension.thyron.hardware.TransportLayer;
import de.evlabex.accept.extension.thyron.hardware.TransportStateListener;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.cnp.CNPDevice;
import de.evlabex.accept.sdk.cnp.observer.AdapterEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Transport to a terminal attached by USB, through Android's USB host API: the terminal's
 * interface with a bulk IN and a bulk OUT endpoint carries the same byte stream as Bluetooth.
 * Like Bluetooth, state changes reach the listeners on the thread that created the instance.
 */
public class UsbServiced extends TransportLayer {

    private static final String TAG = "UsbServiced";
    /**
     * Milliseconds for each bulk transfer, in both directions. The read loop therefore checks its
     * running flag at least once per timeout.
     */
    private static final int TIMEOUT = 1000;

    /**
     * Cleared by finish, so the next getInstance builds a new instance with the context it is
     * given.
     */
    private static UsbServiced instance = null;

    private final UsbManager usbManager;
    /**
     * Bound to the creating thread's looper, or to the main looper when that thread has none.
     */
    private final Handler handler;
    /**
     * The fields from here to readThread describe one open connection; close resets them all.
     */
    private SpireUsbDevice currentDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private ReadThread readThread;

    /**
     * The context matters only on the call that creates the instance; later contexts are ignored.
     */
    public static UsbServiced getInstance(Context context) {
        if (instance == null) {
            instance = new UsbServiced(context);
        }
        return instance;
    }

    private UsbServiced(Context context) {
        mContext = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // state starts as DISABLED, so this posted IDLE reaches listeners that register before the
        // post runs.
        changeState(DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE));
    }

    /**
     * Attached devices that offer a bulk IN and a bulk OUT endpoint on one interface.
     */
    public List<UsbDevice> getAllUSBConnectedSpireDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        // No USB service gives an empty list rather than null.
        if (usbManager == null) {
            return devices;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (findBulkInterface(device) != null) {
                devices.add(device);
            }
        }
        return devices;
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

    @Override
    public void finish() {
        // Pending posts are removed after close, so queued state changes are never delivered once
        // finish has run.
        close();
        stateListeners.clear();
        handler.removeCallbacksAndMessages(null);
        mContext = null;
        instance = null;
    }

    @Override
    public void disconnect(int actionCode) {
        close();
        // actionCode travels with the IDLE state so listeners can tell why the link went idle.
        changeState(DeviceHwState.stateFor(DeviceHwState.IDLE, actionCode));
    }

    @Override
    public CNPDevice getCurrentDevice() {
        return currentDevice;
    }

    /**
     * The device is looked up among the attached ones by its name, the address the flow
     * controller keeps for USB devices.
     */
    @Override
    public void connect(CNPDevice device, boolean isReconnection) {
        // A null device passes this check and ends below in the connection-failed state.
        if (device != null && !(device instanceof SpireUsbDevice)) {
            throw new IllegalArgumentException("Device has not SpireUsbDevice instance");
        }
        // Any earlier connection is closed first, so calling connect again replaces it. CONNECTING
        // is posted before any check, so listeners see CONNECTING and then IDLE on failure.
        close();
        changeState(DeviceHwState.CONNECTING);
        UsbDevice usbDevice = null;
        if (device != null) {
            usbDevice = ((SpireUsbDevice) device).getDevice();
            if (usbDevice == null) {
                // A SpireUsbDevice without a UsbDevice is matched by its address against the
                // attached devices' names.
                for (UsbDevice attached : getAllUSBConnectedSpireDevices()) {
                    if (attached.getDeviceName().equals(device.getAddress())) {
                        usbDevice = attached;
                    }
                }
            }
        }
        if (usbDevice == null || !usbManager.hasPermission(usbDevice)) {
            L.e(TAG, "No USB device or no permission to use it");
            changeState(DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE_CONNECTION_FAILED));
            return;
        }
        UsbInterface bulk = findBulkInterface(usbDevice);
        UsbDeviceConnection opened = usbManager.openDevice(usbDevice);
        // claimInterface with force true lets the kernel driver be detached. A connection that
        // opened but couldn't be claimed is closed before reporting failure.
        if (bulk == null || opened == null || !opened.claimInterface(bulk, true)) {
            L.e(TAG, "Failed to open USB device " + usbDevice.getDeviceName());
            if (opened != null) {
                opened.close();
            }
            changeState(DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE_CONNECTION_FAILED));
            return;
        }
        connection = opened;
        usbInterface = bulk;
        // When an interface has several bulk endpoints in one direction, the last one found is
        // used.
        for (int i = 0; i < bulk.getEndpointCount(); i++) {
            UsbEndpoint endpoint = bulk.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        // Must be set before the ReadThread is built, because the thread's deviceName initializer
        // reads currentDevice.
        currentDevice = new SpireUsbDevice(usbDevice, usbDevice.getDeviceName());
        readThread = new ReadThread(connection, in);
        readThread.start();
        // CONNECTED is posted after the thread starts, so data can reach the reader before
        // listeners hear CONNECTED.
        changeState(DeviceHwState.CONNECTED);
    }

    @Override
    public boolean writeBytes(byte[] data) {
        // Reads the field once. It returns true when the transfer reports a non-negative byte
        // count, and false with no connection, no OUT endpoint, null data, an error or a timeout.
        UsbDeviceConnection c = connection;
        if (c == null || out == null || data == null) {
            return false;
        }
        return c.bulkTransfer(out, data, data.length, TIMEOUT) >= 0;
    }

    @Override
    public DeviceHwState getState() {
        return state;
    }

    /**
     * Returns the first interface that has both a bulk IN and a bulk OUT endpoint, or null.
     */
    private static UsbInterface findBulkInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            boolean hasIn = false;
            boolean hasOut = false;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        hasIn = true;
                    } else {
                        hasOut = true;
                    }
                }
            }
            if (hasIn && hasOut) {
                return candidate;
            }
        }
        return null;
    }

    private void close() {
        if (readThread != null) {
            // Stopping is only a flag, so the thread ends after its current transfer returns, at
            // most TIMEOUT later. It doesn't deliver that read because of the check after the
            // transfer.
            readThread.running = false;
            readThread = null;
        }
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        in = null;
        out = null;
        currentDevice = null;
    }

    /**
     * Listeners hear only changes, on the handler's thread.
     */
    private void changeState(final DeviceHwState newState) {
        // The comparison runs on the handler thread against the latest state, so two posts of the
        // same state notify listeners once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newState != state) {
                    state = newState;
                    for (TransportStateListener listener : stateListeners) {
                        listener.onStateChanged(newState);
                    }
                }
            }
        });
    }

    private class ReadThread extends Thread {
        private final UsbDeviceConnection readConnection;
        private final UsbEndpoint endpoint;
        /**
         * Captured when the thread is built, so it names the device this thread reads even after
         * currentDevice changes.
         */
        private final String deviceName = currentDevice.getDevice().getDeviceName();
        volatile boolean running = true;

        ReadThread(UsbDeviceConnection readConnection, UsbEndpoint endpoint) {
            super("UsbRead");
            this.readConnection = readConnection;
            this.endpoint = endpoint;
        }

        @Override
        public void run() {
            // One 1024-byte buffer is reused; each chunk is copied so the reader gets its own
            // array.
            byte[] buffer = new byte[1024];
            while (running) {
                int read = readConnection.bulkTransfer(endpoint, buffer, buffer.length, TIMEOUT);
                // Checked again after the blocking transfer, so a stopped thread neither delivers
                // data nor reports a detach.
                if (!running) {
                    break;
                }
                // A negative result while the device is still listed, such as a timeout, just
                // loops. The device missing from the list means it was detached.
                if (read < 0 && !usbManager.getDeviceList().containsKey(deviceName)) {
                    L.e(TAG, "USB device detached: " + deviceName);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when a newer connect or close has already replaced this
                            // thread, so a stale detach doesn't tear down a new connection.
                            if (readThread == ReadThread.this) {
                                close();
                                changeState(DeviceHwState.stateFor(DeviceHwState.IDLE, AdapterEvent.ACTION_IDLE_CONNECTION_FAILED));
                            }
                        }
                    });
                    break;
                }
                if (read > 0 && dataReader != null) {
                    byte[] data = new byte[read];
                    System.arraycopy(buffer, 0, data, 0, read);
                    // Called on the read thread, not the handler's thread.
                    dataReader.onDataRead(data);
                }
            }
        }
    }
}
