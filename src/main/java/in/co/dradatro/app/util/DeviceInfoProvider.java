/*
 * Gathers device and user details through Android system services: an identifier hashed from
 * telephony and settings values, screen width and a logo size bucket, phone number, first account
 * name, IMEI, a readable make and model, and a street address from location. Telephony reads on
 * API 23 and later first call requestPhonePermission, which does not wait for the user's answer.
 * Address lookup works by callback: listenForDeviceAddress either answers at once from a cached
 * fix, or registers one listener that removes itself after a fix or when its provider goes away.
 * Both paths reverse-geocode through locationToAddress.
 */
package in.co.dradatro.app.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Provides unique device information such as deviceId
 */
@Singleton
public class DeviceInfoProvider {

    private Context baseContext;
    private static final String logTag = DeviceInfoProvider.class.getSimpleName();

    /**
     * Resolves the Application provider immediately and keeps only its base context for the
     * lifetime of this singleton.
     */
    @Inject
    public DeviceInfoProvider(Provider<Application> application) {
        baseContext = application.get().getBaseContext();
    }

    /**
     * Returns the device id of the current device
     *
     * @return current deviceID
     */
    public String deviceId() {
        // The permission request is asynchronous, so the reads below run with whatever permission
        // is already granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhonePermission();
        }

        final TelephonyManager tm = (TelephonyManager) baseContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null result into the text "null", so the
        // hashCode calls below never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The androidId hash fills the high 64 bits; the low 64 bits are the device id hash
        // shifted into the top 32 bits, ORed with the SIM serial hash. Example: int hashes 1, 2
        // and 3 give most bits 1 and least bits 0x0000000200000003. The same three inputs always
        // give the same UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        LogUtil.d(logTag, "Created device id: " + deviceId);
        return deviceId;
    }

    /**
     * @return The current device's screen width in pixels
     */
    @SuppressLint("NewApi")
    public int deviceWidth() {
        WindowManager windowManager = (WindowManager) baseContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int x;
        // Display.getSize exists from API 13; older releases fall back to getWidth, and the
        // method's NewApi suppression relies on this runtime guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);

            x = size.x;
        } else {
            x = display.getWidth();
        }

        return x;
    }


    /**
     * @return a suitable logo width for the device
     */
    public int logoWidth() {
        // Buckets the width for the logo folders: up to 240 gives 240, 241 to 480 gives 480,
        // anything wider gives 800. Example: a 720 pixel wide screen yields 800.
        return deviceWidth() > 240 ? (deviceWidth() <= 480 ? 480 : 800) : 240;
    }

    /**
     * @return the users' primary phone number
     */
    public String getPrimaryPhoneNumber() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhonePermission();
        }

        TelephonyManager telephonyManager = ((TelephonyManager) baseContext.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getLine1Number();
    }

    /**
     * Requests READ_PHONE_STATE only when it is missing and the stored context is an Activity,
     * otherwise does nothing. Request code 99 is shared by every permission request in this class,
     * and the result arrives later through the Activity's callback, not here.
     */
    public void requestPhonePermission() {
        int hasPhonePermission = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.READ_PHONE_STATE);

        if (hasPhonePermission != PackageManager.PERMISSION_GRANTED && baseContext instanceof Activity) {
            ActivityCompat.requestPermissions(((Activity) baseContext), new String[] {Manifest.permission.READ_PHONE_STATE}, 99);
        }
    }

    /**
     * @return the users' primary Google email id
     */
    public String getPrimaryGoogleEmail() {
        // Any exception in this block, including a failed cast of the context to Activity or an
        // error from the account query, is logged and turns into a null result.
        try {
            AccountManager accountManager = AccountManager.get(baseContext);

            int hasPhonePermission = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.GET_ACCOUNTS);

            if (hasPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) baseContext), new String[] {Manifest.permission.GET_ACCOUNTS}, 99);
            }

            // Only accounts of type com.google are read, and the first one returned counts as
            // primary.
            Account[] accounts = accountManager.getAccountsByType("com.google");

            if (accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (Exception e) {
            LogUtil.d(logTag, "Could not fetch account info", e);
        }

        return null;
    }

    /**
     *
     * @return The device's IMEI number
     */
    public String getDeviceImei() {
        TelephonyManager telephonyManager = ((TelephonyManager) baseContext.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    /**
     *
     * @param addressListener a listener for getting address updates
     */

    public void listenForDeviceAddress(AddressListener addressListener) {
        LocationManager locationManager =
                (LocationManager) baseContext.getSystemService(Context.LOCATION_SERVICE);

        // One listener instance is shared by every provider registered below, so a single
        // removeUpdates call unregisters it from all of them.
        SelfDestructingLocationListener selfDestructingLocationListener =
                new SelfDestructingLocationListener(locationManager, addressListener);

        List<String> allProviders = locationManager.getAllProviders();
        boolean atleastOneProviderRegistered = false;
        boolean cachedProviderUsed = false;

        if (NullChecker.isNotEmpty(allProviders)) {
            // Providers are tried in list order. Each one before the first provider with a cached
            // fix is registered for live updates; the loop stops at that fix, so later providers
            // are not touched.
            for (String provider : allProviders) {
                if (NullChecker.isNotEmpty(provider)) {
                    try {
                        Location networkLocation
                                = locationManager.getLastKnownLocation(provider);

                        if (NullChecker.isNotNull(networkLocation)) {
                            addressListener.onAddressChange(locationToAddress(networkLocation));
                            LogUtil.d(logTag, "Using cached address from provider: " + provider);
                            cachedProviderUsed = true;
                            break;
                        }

                        // A minimum time and distance of 0 take the first update the provider has;
                        // the listener removes itself after it.
                        locationManager.requestLocationUpdates(provider, 0, 0, selfDestructingLocationListener);
                        LogUtil.d(logTag, "Successfully registered provider: " + provider);
                        atleastOneProviderRegistered = true;
                    } catch (SecurityException sec) {
                        LogUtil.d(logTag, "Ignoring provider " + provider + " due to security exception", sec);
                    }
                }
            }
        }

        // With neither a cached fix nor a registration, the caller still gets one callback, with
        // an empty Address in the default locale.
        if (!cachedProviderUsed && !atleastOneProviderRegistered) {
            LogUtil.d(logTag, "No provider found to determine address and no cached address returned");
            addressListener.onAddressChange(new Address(Locale.getDefault()));
        } else if (cachedProviderUsed && atleastOneProviderRegistered) {
            // A cached address was already delivered, so the registrations made for earlier
            // providers are undone. When only registrations exist, the listener stays active until
            // it removes itself.
            LogUtil.d(logTag, "Cached address used but also registered. Destructing listener");
            int hasPhonePermission = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (hasPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) baseContext), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
            }

            locationManager.removeUpdates(selfDestructingLocationListener);
        }
    }

    /**
     * Asks for at most one result in the default locale. A null location, no match or any geocoder
     * failure all yield an empty Address rather than null.
     */
    public Address locationToAddress(Location networkLocation) {
        try {
            Geocoder gcd = new Geocoder(baseContext, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(networkLocation.getLatitude(), networkLocation.getLongitude(), 1);

            if (addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            LogUtil.d(logTag, "Failed to acquire location", e);
        }
        return new Address(Locale.getDefault());
    }

    /**
     * Forwards the first fix it receives and unregisters itself on that fix, on a disabled
     * provider, or on an OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE status; an AVAILABLE status
     * keeps it listening.
     */
    private class SelfDestructingLocationListener implements LocationListener {

        private final LocationManager locationManager;
        private final AddressListener addressListener;

        public SelfDestructingLocationListener(LocationManager locationManager, AddressListener addressListener) {
            this.locationManager = locationManager;
            this.addressListener = addressListener;
        }

        @Override
        public void onStatusChanged(String provider, int i, Bundle bundle) {
            LogUtil.d(logTag, "Provider status has changed to " + i);
            if (i == LocationProvider.OUT_OF_SERVICE || i == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                LogUtil.d(logTag, "Provider status has changed to an unavailable state (" + i + "). Self destructing...");
                int hasPhonePermission = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (hasPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(((Activity) baseContext), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
                }

                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogUtil.d(logTag, "Provider has been enabled. Waiting for location...");
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogUtil.d(logTag, "Provider has been disabled. Self destructing");
            int hasPhonePermission = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (hasPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) baseContext), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
            }

            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            // The address is delivered before the permission step and removal, so the caller gets
            // it even if a later step throws.
            addressListener.onAddressChange(locationToAddress(location));
            LogUtil.d(logTag, "New location (" + location + ") was delivered. Self destructing");
            int hasPhonePermission = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (hasPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) baseContext), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
            }

            locationManager.removeUpdates(this);
        }
    }

    public interface AddressListener {
        void onAddressChange(Address address);
    }

    /**
     * @return the device's make and model such as Samsung Galaxy S
     */
    public String deviceMakeModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The case-sensitive prefix test avoids naming the maker twice. Example: maker "maker"
        // with model "maker x1" gives "Maker X1"; model "x1 pro" gives "Maker x1 pro", where the
        // model keeps its case.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Raises the first letter of each whitespace-separated word; null or empty input is returned
     * unchanged.
     */
    private String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // The flag stays set across non-letters, so the first letter after them is raised:
            // "1abc def" becomes "1Abc Def".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

}
