/*
 * Parses one AID configuration from a JSON object and writes it back. It holds the name, the AID,
 * the floor limit, the threshold value, two percentages, the three TAC strings and an app version.
 * serialize and deserialize wrap toJson and configFrom as indented text. getAIDMatching measures
 * how long a prefix another AID shares with this one.
 */
package de.evlabex.accept.sdk.model;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AidConfig {

    private static final String APP_NAME = "cnp_app_name";
    private static final String APP_AID = "cnp_app_id";
    private static final String FLOOR_LIMIT = "cnp_app_floor_limit";
    private static final String THRESHOLD_VALUE = "cnp_app_treshold_value";
    private static final String TARGET_PERCENTAGE = "cnp_app_target_percentage";
    private static final String MAX_TARGET_PERCENTAGE = "cnp_app_max_target_percentage";
    private static final String TAC_DEFAULT = "cnp_app_tac_default";
    private static final String TAC_ONLINE = "cnp_app_tac_online";
    private static final String TAC_DENIAL = "cnp_app_tac_denial";
    private BigDecimal floorLimit = new BigDecimal(0);
    private BigDecimal thresholdValue = new BigDecimal(0);
    private long targetPercentage = 0;
    private long maxTargetPercentage = 0;
    private String name, AID, tacDefault, tacOnline, tacDenial, appVersion;
    private static final String APP_VERSION = "cnp_app_version";

    /**
     * Every key is required: JSONObject.getString throws JSONException when a key is missing. The
     * amounts go through the BigDecimal constructor and the percentages through Integer.parseInt.
     * A non-numeric amount, or a percentage such as "50.5", throws NumberFormatException.
     */
    private AidConfig(JSONObject config) throws JSONException {
        setName(config.getString(APP_NAME));
        setAID(config.getString(APP_AID));
        setFloorLimit(new BigDecimal(config.getString(FLOOR_LIMIT)));
        setThresholdValue(new BigDecimal(config.getString(THRESHOLD_VALUE)));
        setTargetPercentage(Integer.parseInt(config.getString(TARGET_PERCENTAGE)));
        setMaxTargetPercentage(Integer.parseInt(config.getString(MAX_TARGET_PERCENTAGE)));
        setTacDefault(config.getString(TAC_DEFAULT));
        setTacDenial(config.getString(TAC_DENIAL));
        setTacOnline(config.getString(TAC_ONLINE));
        setAppVersion(config.getString(APP_VERSION));
    }
    public static AidConfig configFrom (JSONObject config) throws JSONException {
        return new AidConfig(config);
    }
    /**
     * Amounts are written with toPlainString, so a value like 1E+3 becomes "1000" with no
     * exponent. The two percentages are put as numbers, not strings.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(APP_NAME, name);
        object.put(APP_AID, AID);
        object.put(FLOOR_LIMIT, floorLimit.toPlainString());
        object.put(THRESHOLD_VALUE, thresholdValue.toPlainString());
        object.put(TARGET_PERCENTAGE, targetPercentage);
        object.put(MAX_TARGET_PERCENTAGE, maxTargetPercentage);
        object.put(TAC_DEFAULT, tacDefault);
        object.put(TAC_DENIAL, tacDenial);
        object.put(TAC_ONLINE, tacOnline);
        object.put(APP_VERSION, appVersion);

        return object;
    }

    /**
     * Counts how many leading bytes the given AID shares with this one.
     */
    public int getAIDMatching(String otherAID){
        // The count starts at 0, and a null or empty argument returns it at once without touching
        // this AID.
        int i = 0;
        if (TextUtils.isEmpty(otherAID))
            return i;

        // Both sides are compared as bytes in the platform default charset, not as characters.
        byte[] toCompare = otherAID.getBytes();
        byte[] thisBytes = this.AID.getBytes();
        // The loop only goes up to the shorter length. For example, "A000" against
        // "A0000000031010" can give at most 4.
        int length = toCompare.length < thisBytes.length ? toCompare.length : thisBytes.length;

        // i is declared outside the loop so that its value after the break is the result. For
        // example, "A0000000031010" against "A0000000032010" matches the first 10 bytes, then
        // stops at '1' versus '2', and returns 10.
        for (; i < length; i++){
            if (toCompare[i] != thisBytes[i])
                break;
        }
        return i;
    }

    /**
     * Serializes this config to indented JSON
     * @return JSON text
     * @throws JSONException
     */
    public String serialize() throws JSONException {
        // The 2 in toString(2) makes the output indented by two spaces per nesting level.
        return toJson().toString(2);
    }

    /**
     * The inverse of serialize: it parses the text and goes through configFrom, so the same
     * required keys and number formats apply.
     */
    public static AidConfig deserialize(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return configFrom(object);
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getAID() {
        return AID;
    }

    private void setAID(String AID) {
        this.AID = AID;
    }

    public BigDecimal getFloorLimit() {
        return floorLimit;
    }

    private void setFloorLimit(BigDecimal floorLimit) {
        this.floorLimit = floorLimit;
    }

    public BigDecimal getThresholdValue() {
        return thresholdValue;
    }

    private void setThresholdValue(BigDecimal thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public long getTargetPercentage() {
        return targetPercentage;
    }

    private void setTargetPercentage(int targetPercentage) {
        this.targetPercentage = targetPercentage;
    }

    public long getMaxTargetPercentage() {
        return maxTargetPercentage;
    }

    private void setMaxTargetPercentage(int maxTargetPercentage) {
        this.maxTargetPercentage = maxTargetPercentage;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    private void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    private void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    private void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public String getAppVersion() {
        return appVersion;
    }

    private void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
