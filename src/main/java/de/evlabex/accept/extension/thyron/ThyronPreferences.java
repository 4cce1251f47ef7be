/*
 * Stores per-user Thyron terminal settings in a SharedPreferences file whose name is a fixed
 * prefix plus the SDK's current user id. getInstance hands out one cached instance and rebuilds it
 * when that user id changes. The file holds the configuration version under the BC key, the
 * version last sent to each terminal, a device ID/version list kept as a JSON array string and
 * cached in memory after the first read, a semicolon-joined list of config file names, and the
 * last connected USB and Bluetooth device as JSON. needsDeviceConfigUpdate compares the
 * per-terminal version with the BC version, and each setter commits before returning.
 */
package de.evlabex.accept.extension.thyron;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.evlabex.accept.extension.thyron.model.DeviceVersion;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.cnp.CNPDevice;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for storing information about Thyron preferences
 */
public class ThyronPreferences {

    /**
     * Defaults returned for keys never written; version 0 also means "nothing sent yet" in
     * needsDeviceConfigUpdate.
     */
    private final int DEFAULT_THYRON_CONF_VERSION = 0;
    private final String DEFAULT_THYRON_DEVICES_STRING = "[]";
    private final String DEFAULT_LAST_CONFIG_UPDATE = "";
    private final String DEFAULT_CONFIG_FILES = "";
    private final String DEFAULT_LAST_CONNECTED_DEVICE = "";
    /**
     * USB and BT are appended to LAST_CONNECTED_DEVICE so each connection type has its own slot,
     * e.g. "last_connected_deviceBT".
     */
    private static final String USB = "USB";
    private static final String BT = "BT";
    /**
     * The user id is appended to this prefix, so user 7 reads the file
     * "THYRONEXTENSION_PREFERENCES7".
     */
    private static final String NAME = "THYRONEXTENSION_PREFERENCES";

    public static final String LAST_CONFIG_UPDATE = "last_config_update";
    public static final String FOR_USER_ID = "user_id";
    /**
     * Prefix for a per-terminal key; the terminal serial number is appended.
     */
    public static final String THYRON_CONF_VERSION = "configuration_version"; //(0 if not updated)
    public static final String THYRON_DEVICE_LIST = "thyron_devices_list";
    public static final String THYRON_CONF_VERSION_ON_BC = "configuration_version_bc";
    public static final String CONFIG_FILES = "config_string";
    public static final String LAST_CONNECTED_DEVICE = "last_connected_device";

    // Singleton, recreated when the current user changes
    private static ThyronPreferences mInstance = null;
    private SharedPreferences sharedPreferences = null;

    /**
     * Lazily loaded by getThyronDevices and changed in place before being written back; null until
     * the first read.
     */
    private List<DeviceVersion> thyronDevices = null;

    /**
     * Reuses the cached instance only when the user id recorded in its file equals
     * AcceptSDK.getUserId(); otherwise it opens the new user's file and replaces the cache, so one
     * user's settings are not returned for another.
     */
    public static ThyronPreferences getInstance(Context con) {
        int userId = AcceptSDK.getUserId();
        ThyronPreferences temInstance = mInstance;

        if (temInstance == null || temInstance.getForUserId() != userId) {
            L.e("ThyronPreferences","NEW instance for for user id "+userId);
            temInstance = new ThyronPreferences(con, userId);
            mInstance = temInstance;
        } else {
            L.v("ThyronPreferences","Get instance for user id "+userId);
        }
        return temInstance;
    }

    private ThyronPreferences(Context context, int userId) {
        // The file name carries the user id, and setForUserId records the same id inside it for
        // the comparison in getInstance.
        sharedPreferences = context.getSharedPreferences(NAME + userId, Context.MODE_PRIVATE);
        setForUserId(userId);
    }

    /**
     * @return id of user for which this configuration is made
     */
    private int getForUserId() {
        // -1 when the key has never been written.
        return sharedPreferences.getInt(FOR_USER_ID, -1);
    }

    private void setForUserId(int forUserId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(FOR_USER_ID, forUserId);

        // commit writes synchronously, so the value is on disk when the constructor returns.
        editor.commit();
    }

    /**
     * @return serialized JSON array of devices with their IDs and configuration versions
     */
    private String getThyronDevicesString() {
        return sharedPreferences.getString(THYRON_DEVICE_LIST, DEFAULT_THYRON_DEVICES_STRING);
    }

    private void setThyronDevicesString(String thyronDevicesString) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(THYRON_DEVICE_LIST, thyronDevicesString);

        editor.commit();
    }

    /**
     * Returns 0 until setThyronConfVersionFromBC stores a value; each terminal's last-sent version
     * is compared against it.
     */
    public int getThyronConfVerionFromBC() {
        return sharedPreferences.getInt(THYRON_CONF_VERSION_ON_BC, DEFAULT_THYRON_CONF_VERSION);
    }

    public void setThyronConfVersionFromBC(int thyronConfVersion) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(THYRON_CONF_VERSION_ON_BC, thyronConfVersion);
        editor.commit();
    }

    public String[] getConfigFiles() {
        String configStr = sharedPreferences.getString(CONFIG_FILES, DEFAULT_CONFIG_FILES);
        String[] configData;

        // Without this check an empty string would split into an array holding one empty name
        // rather than an empty array.
        if (TextUtils.isEmpty(configStr)) {
            configData = new String[0];
        } else {
            configData = configStr.split(";");
        }

        return configData;
    }

    /**
     * Joins the names with ";" and drops the trailing separator, so {"a.xml","b.xml"} is stored as
     * "a.xml;b.xml" and an empty array stores the empty default. Names must not contain ";"
     * because getConfigFiles splits on it.
     */
    public void setConfigFiles(String[] configFiles) {
        String temp = "";

        for (int i = 0; i < configFiles.length; i++) {
            L.d("ThyronPreferences", "adding config file: " + configFiles[i]);
            temp += configFiles[i] + ";";
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (temp == null || temp.length() == 0) {
            editor.putString(CONFIG_FILES, DEFAULT_CONFIG_FILES);
        } else if (temp.length() > 0) {
            String configs = temp.substring(0, temp.length() - 1);

            L.e("ThyronPreferences", "Whole config files string: " + configs);

            editor.putString(CONFIG_FILES, configs);
        }

        editor.commit();
    }

    /**
     * Parses the stored JSON array once and caches the result; a malformed string leaves an empty
     * list and an entry that fails to parse is skipped, both only logged. Later calls return the
     * same mutable list, so changes persist only after saveThyronDevices runs.
     */
    protected List<DeviceVersion> getThyronDevices()
    {
        if (thyronDevices == null)
        {
            thyronDevices = new LinkedList<>();

            String devicesString = getThyronDevicesString();
            JSONArray devicesArray = null;

            try {
                devicesArray = new JSONArray(devicesString);
            } catch (JSONException e) {
                L.e("ThyronPreferences","Failed to create JSONArray object from serialized devices string", e);
            }

            if (devicesArray != null) {
                for (int i = 0; i < devicesArray.length(); i++) {
                    try {
                        thyronDevices.add(DeviceVersion.fromJSON(devicesArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        L.e("ThyronPreferences","Failed to deserialize single device",e);
                    }
                }
            }
        }

        return thyronDevices;
    }

    /**
     * Adds the device or updates the configuration version of an already stored device with the same ID.
     * @param device device ID and configuration version to store
     */
    private void addThyronDevice(DeviceVersion device)
    {
        // Matching on device ID keeps one entry per ID here: a known ID has its version updated in
        // place, a new one is appended, and the whole list is rewritten in both cases.
        List<DeviceVersion> devices = getThyronDevices();
        for (DeviceVersion dev : devices) {
            if (dev.getDeviceId().equals(device.getDeviceId())) {
                dev.updateConfVersion(device.getConfVersion());
                saveThyronDevices();
                return;
            }
        }
        devices.add(device);
        saveThyronDevices();
    }

    /**
     * Builds the JSON array text by hand, appending each device's JSON plus a comma and then
     * replacing the last comma with "]". Devices that fail to serialize are left out. It reads
     * thyronDevices directly, so the list must already be loaded, which addThyronDevice does by
     * calling getThyronDevices first.
     */
    private void saveThyronDevices()
    {
        String save = "[";
        for (int i = 0; i < thyronDevices.size(); i++)
        {
            DeviceVersion device = thyronDevices.get(i);

            try
            {
                save += device.toJson().toString() + ",";
            }
            catch (JSONException e)
            {
                L.e("ThyronPreferences","Failed to serialize single device",e);
            }

        }
        save = save.substring(0, save.length() - 1);
        save += "]";

        setThyronDevicesString(save);
    }

    /**
     * Linear search comparing each stored ID with the serial number as a string, so serial 1234
     * matches ID "1234"; returns null when nothing matches.
     */
    public DeviceVersion getDeviceForId(ThyronTerminal terminal) {
        List<DeviceVersion> devices = getThyronDevices();
        DeviceVersion version = null;

        for (Iterator<DeviceVersion> iterator = devices.iterator(); iterator.hasNext(); ) {
            version = iterator.next();
            if (version.getDeviceId().compareTo("" + terminal.getSerialNo()) == 0) {
                return version;
            }
        }
        return null;
    }

    /**
     * @return true in case that device configuration parameters were not yet sent for terminal or is old and configs should be resent
     */
    public boolean needsDeviceConfigUpdate(ThyronTerminal terminal) {
        // Example: a terminal never configured reads 0 and always needs an update, even if the BC
        // version is also 0. A terminal at 3 needs none while the BC version is 3, and needs one
        // once it becomes 4.
        int version = getThyronConfVerionCurrentUsed(terminal);
        int versionInBC = getThyronConfVerionFromBC();

        return (version == 0 || version != versionInBC);
    }

    /**
     * @return configuration version last sent to the terminal, 0 if none
     */
    public int getThyronConfVerionCurrentUsed(ThyronTerminal terminal) {
        // Reads the key built from the prefix and serial number, e.g. "configuration_version1234".
        return sharedPreferences.getInt(THYRON_CONF_VERSION + terminal.getSerialNo(), DEFAULT_THYRON_CONF_VERSION);
    }

    /**
     * Storing the current BC version here makes needsDeviceConfigUpdate return false for this
     * terminal until that version changes, provided the version is not 0.
     */
    public void rememberThyronConfigUpdated(ThyronTerminal terminal, int version) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(THYRON_CONF_VERSION + terminal.getSerialNo(), version);
        editor.commit();
    }

    /**
     * @param device  Thyron device object, its serial number is used as ID
     * @param version configuration version to store for the device
     */
    public void addThyronDevice(ThyronTerminal device, int version) {
        // The serial number becomes the string ID in the same form getDeviceForId compares
        // against.
        addThyronDevice(new DeviceVersion("" + device.getSerialNo(), version));
    }

    /**
     * When isBT is given it picks the slot, and the device is stored only if its class matches the
     * flag; otherwise that slot is cleared with "". When isBT is null the slot comes from the
     * device's class.
     */
    public void setLastConnectedDevice(CNPDevice device, Boolean isBT) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject json = null;
        String key = "";

        if (isBT != null) {
            if (isBT) {
                key = BT;
            } else {
                key = USB;
            }
        }

        // If both isBT and the device are null, or isBT is null and the class is neither type, the
        // key stays "" and the plain "last_connected_device" key is written as "".
        if (device != null) {
            if (isBT == null) {
                if (device instanceof SpireUsbDevice) {
                    json = ((SpireUsbDevice) device).toJSON();
                    key = USB;
                    L.v("ThyronPreferences", "Saving last connected USB");
                }

                if (device instanceof SpireBluetoothDevice) {
                    json = ((SpireBluetoothDevice) device).toJSON();
                    key = BT;
                    L.v("ThyronPreferences", "Saving last connected BT");
                }
            } else {
                if (!isBT && device instanceof SpireUsbDevice) {
                    json = ((SpireUsbDevice) device).toJSON();
                    key = USB;
                    L.v("ThyronPreferences", "Saving last connected USB");
                }

                if (isBT && device instanceof SpireBluetoothDevice) {
                    json = ((SpireBluetoothDevice) device).toJSON();
                    key = BT;
                    L.v("ThyronPreferences", "Saving last connected BT");
                }
            }
        }

        if (json != null) {
            L.v("Accept_ThyronPreferences", "setLastConnectedDevice: " + key + " " + json.toString());
            editor.putString(LAST_CONNECTED_DEVICE + key, json.toString());
        } else {
            L.v("Accept_ThyronPreferences", "setLastConnectedDevice: " + key + " " + "null");
            editor.putString(LAST_CONNECTED_DEVICE + key, "");
        }

        editor.commit();
    }

    /**
     * The flag chooses both the slot and the class that is rebuilt from the JSON. A missing or
     * empty value returns null, and any exception while parsing or constructing is logged and also
     * gives null.
     */
    public CNPDevice getLastConnectedDevice(boolean isBT) {
        L.v("Accept_ThyronPreferences", "getLastConnectedDevice");
        String key = (isBT) ? BT : USB;
        String deviceString = sharedPreferences.getString(LAST_CONNECTED_DEVICE + key, "");
        CNPDevice device = null;

        if (TextUtils.isEmpty(deviceString)) {
            return null;
        } else {
            L.v("Accept_ThyronPreferences", deviceString);
        }

        try {
            JSONObject json = new JSONObject(deviceString);
            device = (isBT) ? new SpireBluetoothDevice(json) : new SpireUsbDevice(json);
        } catch (Exception ex) {
            L.e("ThyronPreferences", "Failed to create device from serialized string", ex);
        }

        return device;
    }
}
