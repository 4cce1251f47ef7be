/*
 * Wraps an Android BluetoothDevice, or just an address when restored from JSON, as a CNPDevice
 * that can be written to a Parcel. Name and address come from the live device when there is one
 * and from the stored address otherwise, passed through valueOrNA. getDevice asks the default
 * adapter for a device when only the address is known.
 */
package de.evlabex.accept.extension.thyron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.evlabex.accept.sdk.cnp.CNPDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class SpireBluetoothDevice extends CNPDevice<BluetoothDevice> {
    public static final Parcelable.Creator<SpireBluetoothDevice> CREATOR = new Parcelable.Creator<SpireBluetoothDevice>() {
        @Override
        public SpireBluetoothDevice createFromParcel(Parcel in) {
            return new SpireBluetoothDevice(in);
        }

        @Override
        public SpireBluetoothDevice[] newArray(int size) {
            return new SpireBluetoothDevice[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: the address string, then the device
     * parcelable.
     */
    public SpireBluetoothDevice(Parcel in) {
        this.address = in.readString();
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public SpireBluetoothDevice(BluetoothDevice device, String address) {
        this.device = device;
        this.address = address;
    }

    /**
     * Only the address comes from JSON; getDevice resolves the device later from it.
     */
    public SpireBluetoothDevice(JSONObject json) throws JSONException {
        this.device = null;
        this.address = json.getString("address");
    }

    @Override
    public String getName() {
        if (device != null) {
            // A device with an empty name shows its address instead.
            return TextUtils.isEmpty(device.getName()) ? valueOrNA(device.getAddress()) : device.getName();
        } else {
            return valueOrNA(this.address);
        }
    }

    @Override
    public String getAddress() {
        if (device != null) {
            return valueOrNA(device.getAddress());
        } else {
            return valueOrNA(this.address);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.address);
        out.writeParcelable(this.device, i);
    }

    @Override
    public BluetoothDevice getDevice() {
        if(device != null) {
            return device;
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on hardware without Bluetooth, and getRemoteDevice
            // rejects a string that is not a valid hardware address.
            return bluetoothAdapter.getRemoteDevice(address);
        }
    }
}
