/*
 * Tracks Bluetooth ACL connect and disconnect broadcasts in a flag and reports each change to the
 * Swiper through onHeadsetChanged(true or false).
 */
package de.evlabex.accept.sdk.swiper;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothConnectionReceiver extends BroadcastReceiver {
    private boolean bluetoothTerminalConnected = false;
    private final Swiper swiper;

    public BluetoothConnectionReceiver(Swiper swiper) {
        this.swiper = swiper;
    }

    public boolean isBluetoothTerminalConnected() {
        return bluetoothTerminalConnected;
    }

    /**
     * Lets other code set the flag directly. Any later ACL broadcast overwrites it.
     */
    public void setBluetoothTerminalConnected(boolean bluetoothTerminalConnected) {
        this.bluetoothTerminalConnected = bluetoothTerminalConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any device's ACL event counts, because the device in the intent is not checked.
        // Connecting an unrelated Bluetooth device therefore also marks the terminal as connected.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            bluetoothTerminalConnected = true;
            swiper.onHeadsetChanged(true);
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            bluetoothTerminalConnected = false;
            swiper.onHeadsetChanged(false);
        }
    }

}
