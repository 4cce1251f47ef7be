/*
 * Holds a device identifier and its configuration version and converts them to and from a JSON
 * object. fromJSON and toJson use the same two key constants, so a toJson result can be read back
 * by fromJSON. updateConfVersion changes the version in place, while the identifier is fixed once
 * constructed.
 */
package de.evlabex.accept.extension.thyron.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceVersion {


    private static final String DEVICEID = "device_id";
    private static final String CONFVERSION = "conf_version";
    private String deviceId = "";
    private int confVersion = 0;

    public DeviceVersion(String deviceId, int confVersion) {
        this.deviceId = deviceId;
        this.confVersion = confVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getConfVersion() {
        return confVersion;
    }

    public void updateConfVersion(int confVersion) {
        this.confVersion = confVersion;
    }

    /**
     * Throws JSONException when either key is missing or its value cannot be read as a string or
     * an int.
     */
    public static DeviceVersion fromJSON(JSONObject json) throws JSONException {
        String deviceId = json.getString(DEVICEID);
        int confVersion = json.getInt(CONFVERSION);
        DeviceVersion ret = new DeviceVersion(deviceId,confVersion);
        return ret;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DEVICEID, deviceId);
        json.put(CONFVERSION, confVersion);
        return json;
    }
}
