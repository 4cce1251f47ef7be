/*
 * Wraps an Android UsbDevice, or only an address string when restored from JSON, as a CNPDevice
 * that can be written to a Parcel. With a live device the name is its device name and the address
 * is its numeric device id as text. Without a device both come from the stored address through
 * valueOrNA, and getDevice returns null.
 */
package de.evlabex.accept.extension.thyron;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import de.evlabex.accept.sdk.cnp.CNPDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class SpireUsbDevice extends CNPDevice<UsbDevice> {
    public static final Parcelable.Creator<SpireUsbDevice> CREATOR = new Parcelable.Creator<SpireUsbDevice>() {
        @Override
        public SpireUsbDevice createFromParcel(Parcel in) {
            return new SpireUsbDevice(in);
        }

        @Override
        public SpireUsbDevice[] newArray(int size) {
            return new SpireUsbDevice[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: address first, then the device.
     */
    public SpireUsbDevice(Parcel in) {
        this.address = in.readString();
        this.device = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    public SpireUsbDevice(UsbDevice device, String address) {
        this.device = device;
        this.address = address;
    }

    public SpireUsbDevice(JSONObject json) throws JSONException {
        this.device = null;
        this.address = json.getString("address");
    }

    @Override
    public String getName() {
        if (device != null) {
            return device.getDeviceName();
        } else {
            return valueOrNA(address);
        }
    }

    @Override
    public String getAddress() {
        if (device != null) {
            // The numeric id becomes text through string concatenation; id 1002 gives "1002".
            return device.getDeviceId() + "";
        } else {
            return valueOrNA(address);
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
    public UsbDevice getDevice() {
        return device;
    }
}
