/*
 * Holds a reader device as four strings: display name, id, vendor id and product id. It is an
 * Android Parcelable, so it can be written to a Parcel and rebuilt through CREATOR. Equality and
 * hashing use all four fields.
 */
package de.evlabex.accept.sdk.extensions;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable {
    public String displayName;
    public String id;
    public String id_vendor;
    public String id_product;

    public Device() {
    }

    public Device(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public Device(String id, String displayName, String id_vendor, String id_product) {
        this.displayName = displayName;
        this.id = id;
        this.id_vendor = id_vendor;
        this.id_product = id_product;
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them. If either method is
     * reordered, the values land in the wrong fields when the object is rebuilt.
     */
    protected Device(Parcel in) {
        displayName = in.readString();
        id = in.readString();
        id_vendor = in.readString();
        id_product = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is displayName, id, id_vendor, id_product, and it must match the Parcel
        // constructor.
        parcel.writeString(this.displayName);
        parcel.writeString(this.id);
        parcel.writeString(this.id_vendor);
        parcel.writeString(this.id_product);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Device) {
            Device device = (Device) o;
            // Two devices are equal only when all four fields match, with null equal only to null.
            // So two devices with the same id but different display names are not equal.
            return (displayName != null ? displayName.equals(device.displayName) : device.displayName == null) &&
                    (id != null ? id.equals(device.id) : device.id == null) &&
                    (id_vendor != null ? id_vendor.equals(device.id_vendor) : device.id_vendor == null) &&
                    (id_product != null ? id_product.equals(device.id_product) : device.id_product == null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with a null field counting as 0, so equal devices
        // always get equal hashes.
        int result = displayName != null ? displayName.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (id_vendor != null ? id_vendor.hashCode() : 0);
        result = 31 * result + (id_product != null ? id_product.hashCode() : 0);
        return result;
    }
}
