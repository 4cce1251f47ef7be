/*
 * Holds the logged-in user's session in memory, saves it through StorageManager under
 * "key_user_session", and tracks which basket is active. onLogin, or reviveSession reached through
 * isSessionActive, stores a session and runs processSession. processSession sorts the baskets by
 * name, sets the beacon interval, saves the session, picks the active basket and broadcasts
 * USER_SESSION_UPDATE. sendBeacon posts the session key and device id through the Volley queue,
 * and BeaconListener logs out on an auth failure. setUserData passes categories and vendors to
 * VendorDataService. The key, name, id and mobile getters throw ApplicationException while no
 * session is in memory.
 */
package in.co.dradatro.app.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import in.co.dradatro.app.core.ApplicationException;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductCategory;
import in.co.dradatro.app.models.UserSession;
import in.co.dradatro.app.models.UserSessionTwo;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.network.BaseRequestListenerTwo;
import in.co.dradatro.app.network.DataRequestJsonJsonTwo;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedErrorTwo;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the state of the user profile and its associated data.
 */
@Singleton
public class ProfileService implements Provider<Context> {
    /**
     * Taken once from the injected provider at construction; get() hands this same instance back
     * out.
     */
    private final Context context;
    private static final String logTag = ProfileService.class.getSimpleName();

    /**
     * Null until onLogin or a successful revive, and null again after logout.
     */
    private UserSession userSession;
    /**
     * Set only by setDefaultBasket or setActiveBasket; logout leaves it as it was.
     */
    private Basket activeBasket;
    @Inject DeviceInfoProvider deviceInfoProvider;
    @Inject VendorDataService vendorDataService;
    /**
     * Written by setApkUpdate and read directly by other code through these public fields.
     */
    public int updatedApk;
    public String updateApkMessage;
    public String notification;
    private String bankingId;

    @Inject
    public ProfileService(Provider<Context> contextProvider) {
        this.context = contextProvider.get();
    }

    /**
     * Called when a user logs in and a new session is created
     * @param response New user session
     */
    public void onLogin(UserSession response) {
        this.userSession = response;
        processSession(true);
        CommonUtil.setBeaconAlarm(context, CommonUtil.SHORT_BEACON);
        LogUtil.d(logTag, "Login successful with sessionKey: " + userSession.sessionKey);
    }

    /**
     * Filled by setUserData; the basket lookups in this class search userSession.baskets, not this
     * list.
     */
    public List<Basket> baskets;
    public List<ProductCategory> categories;
    public List<VendorTwo> vendors;


    /**
     * Forwards the categories and vendors so VendorDataService rebuilds its lookup, which it seeds
     * from getBaskets(), meaning the session's baskets rather than the list stored here.
     */
    public void setUserData(UserSessionTwo validateFPResponse) {
        baskets = validateFPResponse.baskets;
        categories = validateFPResponse.categories;
        vendors = validateFPResponse.vendors;
        vendorDataService.onVendorDataCategory(categories, vendors);
    }

    /**
     * Returns null with no session; unlike the other getters it neither throws nor tries a revive.
     */
    public UserSession getUserData() {
        return userSession;
    }

    /**
     * Sorts the session's baskets, persists the session, sets the active basket and notifies listeners
     * @param isPreferenceBasketActive If true the default basket is activated, otherwise the current one is kept
     */
    private void processSession(boolean isPreferenceBasketActive) {
        // With no session nothing is sorted, stored or broadcast.
        if(!NullChecker.isNull(userSession)) {

            LogUtil.d(logTag, "Sorting newly fetched baskets");
            // Sorts the session's list in place, so getBaskets returns baskets in name order and
            // setDefaultBasket scans them in that order.
            Collections.sort(userSession.baskets, new Comparator<Basket>() {
                @Override
                public int compare(Basket basket, Basket basket2) {
                    return basket.name.compareTo(basket2.name);
                }
            });

            /** Save user data to storage **/
            try {
                LogUtil.d(logTag, "Setting new session data");
                // sessionUpdateTime is a string of seconds; for example "30" becomes 30000 ms,
                // while a null or non-numeric value falls back to the default.
                if(NullChecker.isNotNull(userSession.sessionUpdateTime)) {
                    try {
                        // SHORT_BEACON is shared static state; onLogin calls setBeaconAlarm only
                        // after this method, so the alarm uses the interval set here.
                        CommonUtil.SHORT_BEACON = Long.parseLong(userSession.sessionUpdateTime) * 1000;
                    } catch (NumberFormatException e) {
                        setBeaconDefault();
                    }
                } else {
                    setBeaconDefault();
                }

                LogUtil.d(logTag, "Session update time is set to " + CommonUtil.SHORT_BEACON);
                // A write failure is only logged; the session still works in memory for this run.
                StorageManager.put(context, "key_user_session", userSession);
            } catch (IOException e) {
                LogUtil.e(logTag, "Failed to persist user session", e);
            }

            LogUtil.d(logTag, "Updating basket data in memory");
            // Both onLogin and reviveSession pass true, so the default basket is chosen after
            // every login or revive.
            if(isPreferenceBasketActive) {
                /** Set default basket **/
                setDefaultBasket();
            } else {
                /** Keep the current basket active **/
                setActiveBasket(activeBasket.id);
            }


            /** Notify Activities about user session change **/
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(USER_SESSION_UPDATE));
        }
    }

    /**
     * 3 * 60 * 1000 = 180000 ms, the interval used when the session gives no usable update time.
     */
    private void setBeaconDefault() {
        CommonUtil.SHORT_BEACON = 3 * 60 * 1000;
    }

    /**
     * Needs at least one basket, because iterator().next() throws NoSuchElementException on an
     * empty list. The strict > keeps the earliest in name order on a tie: with balances A=50,
     * B=80, C=80, B becomes active.
     */
    private void setDefaultBasket() {
        activeBasket = userSession.baskets.iterator().next();
        for (Basket basket : userSession.baskets) {
            if(basket.balance > activeBasket.balance) {
                activeBasket = basket;
            }
        }
    }

    /**
     * Broadcast action sent by processSession and updateBasketsFromGCM whenever session or basket
     * data changes.
     */
    public static final String USER_SESSION_UPDATE = "user_session_update";

    /**
     * Gets current session key.
     * @return Session key.
     */
    public String getSessionKey() {
        // Checks only the in-memory session and never attempts a revive, unlike isSessionActive.
        if(NullChecker.isNull(userSession)) {
            throw new ApplicationException("Invalid sessionkey. User is not logged in", 0);
        }
        return userSession.sessionKey;
    }


    public String getUsername() {
        if(NullChecker.isNull(userSession)) {
            throw new ApplicationException("Invalid sessionkey. User is not logged in", 0);
        }
        return userSession.name;
    }


    public int getUserId() {
        if(NullChecker.isNull(userSession)) {
            throw new ApplicationException("Invalid sessionkey. User is not logged in", 0);
        }
        return userSession.id;
    }


    public String getUserMobile() {
        if(NullChecker.isNull(userSession)) {
            throw new ApplicationException("Invalid sessionkey. User is not logged in", 0);
        }
        return userSession.mobile;
    }

    /**
     * To check if the session is valid and active. For valid session reviving may happen
     * @return If the session is active.
     */
    public boolean isSessionActive() {
        // The || short-circuits, so a revive is tried only when no session is in memory; a
        // successful revive also resets the active basket and broadcasts.
        return NullChecker.isNotNull(userSession) || NullChecker.isNotNull(reviveSession());
    }

    private UserSession reviveSession() {
        try {
            // The loaded value is assigned to userSession before its key is checked.
            userSession = StorageManager.get(context, "key_user_session", UserSession.class);
            if(NullChecker.isNotNull(userSession) && NullChecker.isNotEmpty(userSession.sessionKey)) {
                LogUtil.d(logTag, "Session successfully revived with session key: " + userSession.sessionKey);
                processSession(true);
                return userSession;
            } else {
                LogUtil.d(logTag, "Session has expired or does not exist. Revival failed");
                return null;
            }
        } catch (IOException e) {
            LogUtil.e(logTag, "Failed to revive session", e);
            return null;
        }
    }

    /**
     * The caught NullPointerException covers a missing session, which yields an empty list.
     */
    public List<Basket> getBaskets() {
        try {
            return userSession.baskets;
        } catch (NullPointerException e) {
            return Collections.emptyList();
        }
    }

    public Basket getActiveBasket() {
        return activeBasket;
    }

    /**
     * May revive the stored session first; basketName must be non-null because equals is called on
     * it, and null is returned when no name matches.
     */
    public Basket getBasketByName(String basketName) {
        if(isSessionActive()) {
            for (Basket basket : userSession.baskets) {
                if(basketName.equals(basket.name)) {
                    return basket;
                }
            }
            return null;
        } else {
            LogUtil.d(logTag, "Failed to revive session. Will not get basket");
            return null;
        }
    }

    /**
     * May revive the stored session first; returns null when no basket has this id.
     */
    public Basket getBasketById(int id) {
        if(isSessionActive()) {
            for (Basket basket : userSession.baskets) {
                if(id==basket.id){
                    return basket;
                }
            }
            return null;
        } else {
            LogUtil.d(logTag, "Failed to revive session. Will not get basket");
            return null;
        }

    }

    /**
     * Uses the in-memory session without reviving; an unknown id throws ApplicationException and
     * leaves activeBasket unchanged.
     */
    public void setActiveBasket(int id) {
        Basket newActiveBasket = null;
        /** Check if basket is valid **/
        for (Basket basket : userSession.baskets) {
            if(basket.id == id) {
                newActiveBasket = basket;
                break;
            }
        }

        if(NullChecker.isNull(newActiveBasket)) {
            throw new ApplicationException("Basket id " + id + " not found in user session");
        } else {
            activeBasket = newActiveBasket;
        }
    }


    /**
     * Clears memory and both stored keys; the beacon alarm is not touched here, and BeaconListener
     * cancels it itself before calling this.
     */
    public void logout() {
        LogUtil.w(logTag, "Logging out user. Session will be killed");
        StorageManager.evict(context, "key_user_session");
        StorageManager.evict(context, "customer_info");
        userSession = null;
    }


    /**
     * Returns the context held by this service.
     */
    @Override
    public Context get() {
        return context;
    }


    /**
     * Does not revive; an unmatched id yields a label, so id 7 gives "Unknown basket (7)".
     */
    public String getBasketName(int basketId) {
        for (Basket basket : userSession.baskets) {
            if(basket.id == basketId) {
                return basket.name;
            }
        }

        return "Unknown basket (" + basketId + ")";
    }

    /**
     * Sends a session beacon to the server
     */
    public void sendBeacon() {
        // May revive the stored session first; the body sent is {"request":{"sessionKey":...,
        // "deviceId":...}}.
        if(isSessionActive()) {
            JSONObject requestParent = new JSONObject();
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("sessionKey", userSession.sessionKey);
                requestData.put("deviceId", deviceInfoProvider.deviceId());
                requestParent.put("request", requestData);
            } catch (JSONException e) {}

            RequestInfo requestInfo = RequestFactory.beacon(requestParent.toString());
            /** Build request and send to server **/
            DataRequestJsonJsonTwo<DataResponse<DataResponse>> updateRequest = new DataRequestJsonJsonTwo<>(requestInfo, new BeaconListener(null, null));
            DradaTroApp.volleyQueue.add(updateRequest);
        } else {
            LogUtil.d(logTag, "Session was killed");
        }
    }


    /**
     * Sorts beacon errors three ways: auth failures stop the beacon and log out, a parsed 404 is
     * only warned about, and anything else is logged as an error.
     */
    private class BeaconListener extends BaseRequestListenerTwo<DataResponse> {
        public BeaconListener(Activity activity, ProgressDialog dialog) {
            super(activity, dialog);
        }

        @Override
        public void onResponse(DataResponse response) {
            LogUtil.d(logTag, "Session updated on server succesfully");
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An auth failure is either AuthFailureError or a parsed 401. The alarm is cancelled
            // with -1 before the session is dropped. The category callbacks of the JSON request
            // come here too.
            if(isAuthFailure(error)) {
                LogUtil.d(logTag, "Authorization failed. Beacon will now cease");
                CommonUtil.setBeaconAlarm(context, -1);
                logout();
            } else if(isServerFailure(error)) {
                /* Not resent here; the repeating beacon alarm retries */
                LogUtil.w(logTag, "Beacon failed on the server; the next beacon alarm retries");
            } else {
                LogUtil.e(logTag, "Beacon is ignoring all failures except session expiration", error);
            }
        }

        @Override
        public void onAuthFailure(ParsedErrorTwo parsedStatus) {
            // Routed through onErrorResponse so parsed auth errors get the same classification as
            // raw ones.
            onErrorResponse(parsedStatus);
        }

        @Override
        public void onServerFailure(ParsedErrorTwo parsedStatus, DataResponse err) {
            onErrorResponse(parsedStatus);
        }

        private boolean isServerFailure(VolleyError error) {
            if(error instanceof ParsedErrorTwo) {
               // Only a ParsedErrorTwo carrying response code 404 counts as retryable here.
               return ParsedErrorTwo.dataResponse.responseCode == 404;
            } else {
                return false;
            }
        }

        /**
         * True for AuthFailureError, or for a ParsedErrorTwo whose response code is 401.
         */
        private boolean isAuthFailure(VolleyError error) {
            if(error instanceof AuthFailureError) {
                return true;
            } else if(error instanceof ParsedErrorTwo) {
                if(ParsedErrorTwo.dataResponse.responseCode == 401) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Type responseType() {
            // Tells the base listener which type to parse the beacon reply into.
            return new TypeToken<DataResponse>(){}.getType();
        }
    }

    /**
     * Matches baskets by id and copies only the balance; it may revive the session through
     * getBasketById.
     */
    public void updateBasketsFromGCM(List<Basket> basketsToUpdate) {
        LogUtil.d(logTag, "Found " + basketsToUpdate.size() + " baskets from GCM notification.");
        for (Basket basket : basketsToUpdate) {
            LogUtil.d(logTag, "Updating balance for basket" + basket.name);
            Basket localBasket = getBasketById(basket.id);
            LogUtil.d(logTag, "Found local basket" + (localBasket == null ? null : localBasket.name));
            if(NullChecker.isNotNull(localBasket)) {
                LogUtil.d(logTag, "Local basket is not null" + localBasket.name);
                localBasket.balance = basket.balance;
                LogUtil.d(logTag, "Updated basket " + localBasket.name + " to balance " + localBasket.balance);
            } else {
                LogUtil.w(logTag, "Failed to find basket by name " + basket.name + ". Ignoring basket update");
            }
        }

        // Broadcasts for any non-empty input, even when no basket matched; an empty list sends
        // nothing.
        if(NullChecker.isNotEmpty(basketsToUpdate)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(USER_SESSION_UPDATE));
        }
    }


    /**
     * Get data required for online banking
     * @param basketName name of the basket to use
     * @return Json data to be submitted with online banking link
     */
    public JSONObject getBankingData(String basketName) {
        // Looks the basket up by name, which may revive the session.
        Basket activatedBasket = getBasketByName(basketName);
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("basketId", activatedBasket.id);
            requestData.put("medium", 11);
            requestData.put("id", getSessionKey());
        } catch (JSONException e) {}

        return requestData;
    }

    /**
     * Stores the values for other code to read through the public fields.
     */
    public void setApkUpdate(int updateApk,String updateApkMessage) {
        this.updatedApk = updateApk;
        this.updateApkMessage = updateApkMessage;
    }
}
