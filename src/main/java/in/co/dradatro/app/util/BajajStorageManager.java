/*
 * Reads saved Bajaj screen models back out of StorageManager, where each is held as a JSON string
 * under one of the key constants below, and parses it with a new Gson instance per call. Most
 * getters return null when the stored string is null or empty; getStoredValidator passes the raw
 * string to Gson. clearData removes only some of the keys.
 */
package in.co.dradatro.app.util;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.models.BajajExistingPolicy;
import in.co.dradatro.app.models.BajajFieldValidator;
import in.co.dradatro.app.models.BajajPremiumDetails;
import in.co.dradatro.app.models.BajajVehicleDetails;
import in.co.dradatro.app.models.ObjPremiumSummeryList;
import in.co.dradatro.app.models.ProductDetails;

import java.lang.reflect.Type;
import java.util.List;

public class BajajStorageManager {

    /**
     * Each getter reads exactly one of these keys and clearData evicts a subset, so renaming a key
     * leaves data already saved under the old name unreachable.
     */
    public static final String KEY_PRODUCT_DETAILS = "product_details";
    public static final String KEY_BAJAJ_VEHICLE_DETAILS = "bajaj_vehicle_details";
    public static final String KEY_BAJAJ_EXISTING_POLICY_DETAILS = "bajaj_existing_policy_details";
    public static final String KEY_BAJAJ_PREMIUM_DETAILS = "bajaj_premium_details";
    public static final String KEY_BAJAJ_PREMIUM_SUMMARY_LIST = "bajaj_premium_summary_list";
    public static final String KEY_BAJAJ_VALIDATORS_LIST = "bajaj_validations_list";

    public static ProductDetails getStoredProductDetails(Activity activity) {
        String data = StorageManager.get(activity, KEY_PRODUCT_DETAILS);
        ProductDetails savedProductDetails = null;
        // Null is tested before emptiness, so only a non-empty string reaches Gson; anything else
        // falls through and the method returns null.
        if (NullChecker.isNotNull(data) && NullChecker.isNotEmpty(data)) {
            Gson gson = new Gson();
            savedProductDetails = gson.fromJson(data, ProductDetails.class);
            // Logs under the calling activity's class name, so the message carries that screen's
            // tag.
            LogUtil.d(activity.getClass().getSimpleName(), "Stored vehicle details " + savedProductDetails.toString());
            return savedProductDetails;
        }

        return savedProductDetails;
    }

    public static BajajVehicleDetails getStoredVehicleDetails(Activity activity) {
        String data = StorageManager.get(activity, KEY_BAJAJ_VEHICLE_DETAILS);
        BajajVehicleDetails savedBajajVehicleDetails = null;
        if (NullChecker.isNotNull(data) && NullChecker.isNotEmpty(data)) {
            Gson gson = new Gson();
            savedBajajVehicleDetails = gson.fromJson(data, BajajVehicleDetails.class);
            LogUtil.d(activity.getClass().getSimpleName(), "Stored vehicle details " + savedBajajVehicleDetails.toString());
            return savedBajajVehicleDetails;
        }

        return savedBajajVehicleDetails;
    }

    public static List<BajajFieldValidator> getStoredValidator(Activity activity) {

        List<BajajFieldValidator> validators;

        String validatorsString = StorageManager.get(activity, KEY_BAJAJ_VALIDATORS_LIST);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type List<BajajFieldValidator> at
        // runtime, so Gson builds BajajFieldValidator elements instead of generic maps.
        Type listValidatorsType = new TypeToken<List<BajajFieldValidator>>() {
        }.getType();
        // Unlike the other getters, there is no null or empty check here, so the result on missing
        // data depends on how Gson treats that input.
        validators = gson.fromJson(validatorsString, listValidatorsType);
        return validators;
    }

    public static BajajExistingPolicy getStoredExistingPolicyDetails(Activity activity) {
        String data = StorageManager.get(activity, KEY_BAJAJ_EXISTING_POLICY_DETAILS);
        BajajExistingPolicy savedBajajExistingPolicyDetails = null;
        if (NullChecker.isNotNull(data) && NullChecker.isNotEmpty(data)) {
            Gson gson = new Gson();
            // This getter and the two after it skip the debug logging done for product and vehicle
            // details.
            savedBajajExistingPolicyDetails = gson.fromJson(data, BajajExistingPolicy.class);
            return savedBajajExistingPolicyDetails;
        }

        return savedBajajExistingPolicyDetails;
    }

    public static BajajPremiumDetails getStoredPremiumDetails(Activity activity) {
        String dataPremium = StorageManager.get(activity, KEY_BAJAJ_PREMIUM_DETAILS);
        BajajPremiumDetails savedBajajPremiumDetails  = null;
        if (NullChecker.isNotNull(dataPremium) && NullChecker.isNotEmpty(dataPremium)) {
            Gson gson = new Gson();
            savedBajajPremiumDetails = gson.fromJson(dataPremium, BajajPremiumDetails.class);
            return savedBajajPremiumDetails;
        }
        return savedBajajPremiumDetails;
    }

    public static ObjPremiumSummeryList getSummary(Activity activity) {
        String dataSummaryList = StorageManager.get(activity, KEY_BAJAJ_PREMIUM_SUMMARY_LIST);
        ObjPremiumSummeryList savedObjPremiumSummeryList = null;
        if (NullChecker.isNotNull(dataSummaryList) && NullChecker.isNotEmpty(dataSummaryList)) {
            Gson gson = new Gson();
            // The summary is parsed as a single ObjPremiumSummeryList object rather than through a
            // TypeToken list type.
            savedObjPremiumSummeryList = gson.fromJson(dataSummaryList, ObjPremiumSummeryList.class);
            return savedObjPremiumSummeryList;
        }
        return savedObjPremiumSummeryList;
    }

    /**
     * Evicts the vehicle, existing-policy and product entries only; premium details, the summary
     * list and validators remain, so their getters can still return earlier data after this call.
     */
    public static void clearData(Activity activity){
        StorageManager.evict(activity, KEY_BAJAJ_VEHICLE_DETAILS);
        StorageManager.evict(activity, KEY_BAJAJ_EXISTING_POLICY_DETAILS);
        StorageManager.evict(activity, KEY_PRODUCT_DETAILS);
    }
}
