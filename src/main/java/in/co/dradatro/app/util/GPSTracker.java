package in.co.dradatro.app.util;

import android.location.Address;

import com.google.inject.Inject;

/**
 * The device's position, for requests that carry where the shop is. Each instance asks
 * DeviceInfoProvider for the device's address when it is injected; latitude and longitude stay 0
 * until an address with a position arrives.
 */
public class GPSTracker implements DeviceInfoProvider.AddressListener {

    private static final String logTag = GPSTracker.class.getSimpleName();

    public double latitude;
    public double longitude;

    @Inject
    public GPSTracker(DeviceInfoProvider deviceInfoProvider) {
        deviceInfoProvider.listenForDeviceAddress(this);
    }

    @Override
    public void onAddressChange(Address address) {
        if (address.hasLatitude() && address.hasLongitude()) {
            latitude = address.getLatitude();
            longitude = address.getLongitude();
            LogUtil.d(logTag, "Position is " + latitude + ", " + longitude);
        }
    }
}
