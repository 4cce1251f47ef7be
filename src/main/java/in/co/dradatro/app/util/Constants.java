package in.co.dradatro.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Constants {

    /** Usernames last signed in with, most recent first; LoginActivity loads and trims it. */
    public static final List<String> LOGIN_USERNAME_CACHE = new ArrayList<String>();

    /**
     * State name to the backend's state id, in spinner order. The first key is the placeholder
     * for no choice; the names are spelt as Geocoder's getAdminArea gives them.
     */
    public static final Map<String, Integer> STATE_IDS;

    static {
        String[] names = {"Select State",
                "Andaman and Nicobar Islands", "Andhra Pradesh", "Arunachal Pradesh", "Assam", "Bihar",
                "Chandigarh", "Chhattisgarh", "Dadra and Nagar Haveli and Daman and Diu", "Delhi", "Goa",
                "Gujarat", "Haryana", "Himachal Pradesh", "Jammu and Kashmir", "Jharkhand", "Karnataka",
                "Kerala", "Ladakh", "Lakshadweep", "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya",
                "Mizoram", "Nagaland", "Odisha", "Puducherry", "Punjab", "Rajasthan", "Sikkim",
                "Tamil Nadu", "Telangana", "Tripura", "Uttar Pradesh", "Uttarakhand", "West Bengal"};
        Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < names.length; i++) {
            ids.put(names[i], i);
        }
        STATE_IDS = Collections.unmodifiableMap(ids);
    }

    public enum BankingViewType {
        NO_BANKING, ICICI, RBL, SPICE, EKO
    }

    public enum BankingOTPType {
        REMITTER, BENEFICIARY, NONVERIFY_REMITTER, DELETE_BENEFICIARY
    }
}
