/*
 * Login screen that signs a user in and then opens the dashboard, skipping the form when a session
 * is already active at creation. It gathers the device position through Google Play services fused
 * location, asks for runtime permissions on Marshmallow and later, and posts a JSON login request
 * through the shared Volley queue. On success, LoginTwoListener stores the session, preferences,
 * customer info and cached usernames, registers the stored FCM token and navigates on. The lat and
 * lng fields are shared by the location callbacks and the login request. They stay at 0.0 until a
 * fix arrives, which needs onStart to connect the client so that onConnected can read or request a
 * location.
 */
package in.co.dradatro.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.CustomerInfo;
import in.co.dradatro.app.models.UserSession;
import in.co.dradatro.app.models.UserSessionTwo;
import in.co.dradatro.app.network.BaseRequestListenerTwo;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataRequestJsonJsonTwo;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.LogoArchiveAsyncTask;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.ParsedErrorTwo;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.CustomerInfoService;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Implements the Play services connection callbacks and LocationListener itself, so the client
 * built in onCreate reports back to onConnected and onLocationChanged on this same instance.
 */
public class LoginActivity extends RoboHoloActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code for every permission request made here; onRequestPermissionsResult acts only on
     * this code.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 99;
    /**
     * Preferred gap between location updates, 5000 ms (5 s), passed to setInterval in
     * createLocationRequest.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Fastest rate at which updates are delivered to this listener, 1000 ms, even when fixes are
     * available sooner.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            1000;
    private static final String logTag = LoginActivity.class.getSimpleName();
    /**
     * FCM topic this activity subscribes to on every onCreate.
     */
    private static final String FCM_TOPIC_PROMOTIONS = "promotions";
    /**
     * Sent as mobileDevice in the deviceInfo part of the login body; sendRegistrationToServer
     * passes its own literal 1 in the same role.
     */
    final private static int APP_ID = 1;
    /**
     * Username field whose dropdown is backed by the shared Constants.LOGIN_USERNAME_CACHE list
     * through setAdapterForCacheList.
     */
    @InjectView(R.id.text_username)
    private AutoCompleteTextView username;
    @InjectView(R.id.text_password)
    private EditText password;
    @InjectView(R.id.login_button)
    private Button loginButton;
    @InjectView(R.id.version_info)
    private TextView versionInfo;
    @Inject
    private ProfileService profileService;
    @Inject
    private CustomerInfoService customerInfoService;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    /**
     * Created in onLogin and dismissed by its own cancel handler or by the login response; also
     * handed to LoginTwoListener and to the failure dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Latitude sent with login and saved in the lastknownlocation preferences; it is 0.0 until
     * onConnected or onLocationChanged sets it, and is reset to 0 when requesting updates throws
     * SecurityException.
     */
    private double lat;
    private double lng;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so location is gathered
     * only while the screen is visible.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last cached fix from the fused provider; null when none is known, which makes onConnected
     * fall back to live updates.
     */
    private Location mLastLocation;
    /**
     * Rebuilt by createLocationRequest each time startLocationUpdates runs.
     */
    private LocationRequest mLocationRequest;
    /**
     * Makes the hint transparent while the field has focus and black again when focus leaves; it
     * casts the view, so it must only be attached to EditText views, and here only the password
     * field uses it.
     */
    View.OnFocusChangeListener hintListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((EditText) v).setHintTextColor(getResources().getColor(R.color.transparent));
            } else {
                ((EditText) v).setHintTextColor(getResources().getColor(R.color.black));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The injected view fields are filled once the content view is set, so they are only
        // touched after this call.
        setContentView(R.layout.login);
        // Subscribe for all FCM promotions
        FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPIC_PROMOTIONS);
        LogUtil.d(logTag, "subscribed to promotions topic");
        password.setOnFocusChangeListener(hintListener);
        // Release builds strip the compound drawables from the version text; debuggable builds
        // keep them.
        if (!CommonUtil.isDebuggable(this)) {
            versionInfo.setCompoundDrawables(null, null, null, null);
        }
        // Runtime permission prompts exist only from API 23; older versions hold the permissions
        // from install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        //Creating GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // With a live session the form is skipped: performPostGCMRegistration finishes this
        // activity and starts the dashboard, while the rest of onCreate still runs on the
        // finishing activity.
        if (profileService.isSessionActive()) {
            LogUtil.d(logTag, "User session is valid");
            performPostGCMRegistration();
        }
        // Fills the shared cache list before the adapter below wraps that same list.
        getUserNameFromCache();
        setAdapterForCacheList();
    }

    /**
     * Asks for high-accuracy fixes about every 5 s, delivered no faster than once per second.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected void onStart() {
        // connect is asynchronous; the result arrives later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Releases the connection made in onStart while the screen is not visible.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * The permission prompts are asynchronous, so the update request below runs straight away; if
     * permission is still missing it throws SecurityException and the coordinates are zeroed.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
        createLocationRequest();
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, (LocationListener) this
            );
        } catch (SecurityException e) {
            lat = 0;
            lng = 0;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update overwrites the coordinates, so onLogin sends whatever fix was latest when
        // the button was pressed.
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Same permission prompts as startLocationUpdates; getLastLocation below still runs before
        // the user answers them.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ID_MULTIPLE_PERMISSIONS);
        }

        // May return null when the provider has no recent fix, which the check below handles.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (NullChecker.isNotNull(mLastLocation)) {
            lat = mLastLocation.getLatitude();
            lng = mLastLocation.getLongitude();
        } else {
            // No cached fix, so subscribe to updates; lat and lng are then filled later by
            // onLocationChanged.
            startLocationUpdates();
        }

    }

    /**
     * Left empty: a suspended connection changes nothing and the coordinates keep their last
     * values.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Left empty: with no connection no location arrives, so lat and lng stay at 0.0 and login
     * still goes ahead.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Gathers each of the five permissions not yet granted and requests them together in one
     * prompt; returns false when a prompt was raised and true when all were already granted, and
     * onCreate ignores the result.
     */
    private boolean checkPermissions() {
        int permissionPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int locationCoarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int locationFinePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accountsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (locationCoarsePermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationFinePermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (accountsPermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Every permission is preset as granted so that those already granted, which are
                // missing from this result, still count; the results then overwrite them. For
                // example, if only GET_ACCOUNTS was asked for and denied, four entries stay
                // granted, one is denied, and the else branch runs.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                // An empty result means the request was interrupted; nothing is done then.
                if (grantResults.length > 0) {
                    // permissions and grantResults are parallel arrays, matched by index.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        LogUtil.d(logTag, "read phone state & location services permission granted");
                    } else {
                        LogUtil.d(logTag, "Some permissions are not granted ask again ");
                        // A rationale is shown when any permission was denied without the user
                        // choosing not to be asked again; when none qualifies, the only route left
                        // is the system settings, hence the toast.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                            CommonUtil.showFailureDialog(null, LoginActivity.this, null, false,
                                    "Phone , Location and Storage Permission required for this app");
                        } else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Android treats a threshold of 0 as 1, so suggestions appear after the first typed character;
     * the adapter reads the shared list directly.
     */
    private void setAdapterForCacheList() {
        username.setThreshold(0);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, Constants.LOGIN_USERNAME_CACHE);
        username.setAdapter(adapter);
    }

    /**
     * Rebuilds the shared list from the stored set, clearing it first so a repeated onCreate does
     * not add the same names twice.
     */
    private void getUserNameFromCache() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Constants.LOGIN_USERNAME_CACHE.clear();
            Set<String> cache_names = StorageManager.get(LoginActivity.this, "user_cache", (Set<String>) null);
            if (NullChecker.isNotNull(cache_names)) {
                ArrayList<String> arrayList = new ArrayList<String>();
                for (String s : cache_names) {
                    arrayList.add(s);
                }
                // Since i always equals the current size, add(i, ...) simply appends in the set's
                // iteration order.
                for (int i = 0; i < arrayList.size(); i++) {
                    Constants.LOGIN_USERNAME_CACHE.add(i, arrayList.get(i));
                }
            }
        }
    }

    /**
     * Finishes this screen and starts the dashboard as the root of a new task so Back cannot
     * return to login; at API 10 and below it falls back to FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void performPostGCMRegistration() {
        finish();

        Intent intent = new Intent(this, DashboardActivity.class);
        // Get out from stack as well. On next login, we are coming in as a fresh instance.
        intent.setFlags(CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void onSignup(View v) {

        Intent intent = new Intent(this, SignupActivity.class);
        // Do not get out from stack. Return here when they come back from signup screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onForgotPassword(View view) {

        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Do not get out from stack. Return here when they come back from forgot password screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Validates both fields, shows a spinner, builds the JSON body and queues the Volley request;
     * the reply is handled by LoginTwoListener.
     */
    public void onLogin(View v) {
        if (inputValid()) {
            // Indeterminate and cancelable; cancelling only hides the dialog, so the queued
            // request still runs and its reply is still handled.
            progressDialog = ProgressDialog.show(
                    LoginActivity.this, getString(R.string.label_login), getString(R.string.label_please_wait), true,
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog.dismiss();
                        }
                    });

            // The body has the shape
            // {"request":{userName,password,deviceId},"deviceInfo":{IMEI,latitude,longitude,mobileNo,loginType,mobileDevice,deviceVersion}}.
            JSONObject request = new JSONObject();
            JSONObject para = new JSONObject();
            JSONObject deviceInfoPara = new JSONObject();

            try {
                // Values are trimmed here, after inputValid has checked the untrimmed text.
                para.put("userName", username.getText().toString().trim());
                para.put("password", password.getText().toString().trim());
                para.put("deviceId", deviceInfoProvider.deviceId());
                request.put("request", para);
                deviceInfoPara.put("IMEI", deviceInfoProvider.getDeviceImei());
                // Coordinates are 0.0 when no fix has arrived yet.
                deviceInfoPara.put("latitude", lat);
                deviceInfoPara.put("longitude", lng);
                deviceInfoPara.put("mobileNo", deviceInfoProvider.getPrimaryPhoneNumber());
                // 0 or 1 from checkAppInstallFirstTime.
                deviceInfoPara.put("loginType", checkAppInstallFirstTime());
                deviceInfoPara.put("mobileDevice", APP_ID);
                deviceInfoPara.put("deviceVersion", getString(R.string.version_info));
                request.put("deviceInfo", deviceInfoPara);
            } catch (JSONException e) {
            }

            RequestInfo requestInfo = RequestFactory.loginTwo(request.toString());
            // The click listener becomes the base listener's dialog action; when invoked it shows
            // a failure dialog with the verify-failed message.
            DataRequestJsonJsonTwo<DataResponse<UserSessionTwo>> requestVolley = new DataRequestJsonJsonTwo<>(requestInfo, new LoginTwoListener(LoginActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtil.showFailureDialog(progressDialog, LoginActivity.this, profileService, true, getString(R.string.error_failed_to_verify));
                }
            }));
            // Caching is off so each login attempt reaches the server.
            requestVolley.setShouldCache(false);
            DradaTroApp.volleyQueue.add(requestVolley);
        }
    }

    /**
     * Both fields are always checked so both errors can show at once; the result is false if
     * either is empty.
     */
    private boolean inputValid() {
        boolean isValid = true;

        // username
        isValid = setIfError(username, R.string.error_invalid_username, isValid);

        // password
        isValid = setIfError(password, R.string.error_invalid_password, isValid);

        return isValid;
    }

    /**
     * Focus moves only to the first failing field because valid is already false for later ones:
     * with both empty, username gets the error and focus, and password gets only the error.
     */
    private boolean setIfError(EditText editText, int msgId, boolean valid) {
        if (!NullChecker.isNotEmpty(editText.getText().toString())) {
            editText.setError(getString(msgId));
            if (valid) {
                editText.requestFocus();
            }
            valid = false;
        }
        return valid;
    }

    /**
     * Moves the entered username to the front of the shared list, keeps the first five entries,
     * saves them as a set and then empties the list; it runs only after a successful login.
     */
    public void storeUserNamesInCache() {

        if (!(Constants.LOGIN_USERNAME_CACHE.contains(username.getText().toString()))) {
            Constants.LOGIN_USERNAME_CACHE.add(0, username.getText().toString());
        } else {
            // A repeat name is removed and re-added at index 0 rather than duplicated: [b, a]
            // followed by a login as a becomes [a, b].
            int index = Constants.LOGIN_USERNAME_CACHE.indexOf(username.getText().toString());
            Constants.LOGIN_USERNAME_CACHE.remove(index);
            Constants.LOGIN_USERNAME_CACHE.add(0, username.getText().toString());
        }
        // Only one name is added per call, so the size reaches six at most; removing index 5
        // brings it back to five.
        if (Constants.LOGIN_USERNAME_CACHE.size() > 5) {
            for (int i = 5; i < Constants.LOGIN_USERNAME_CACHE.size(); i++) {
                Constants.LOGIN_USERNAME_CACHE.remove(i);
            }
        }
        // Saved only above API 10; on older versions the list lives in memory only and is never
        // cleared here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Set<String> set = new HashSet<>();
            set.addAll(Constants.LOGIN_USERNAME_CACHE);
            StorageManager.put(LoginActivity.this, "user_cache", set);
            // Emptied after saving; getUserNameFromCache refills it from storage on the next
            // onCreate.
            Constants.LOGIN_USERNAME_CACHE.clear();
        }
    }

    /**
     * Returns 0 when isInstalledFirstTime is true and 1 otherwise; the value is sent as loginType.
     */
    public int checkAppInstallFirstTime() {
        return isInstalledFirstTime() ? 0 : 1;
    }

    /**
     * firstInstallTime stays 0 only when looking up that package name throws; a successful lookup
     * gives a nonzero install time, making the result false.
     */
    private boolean isInstalledFirstTime() {
        long firstInstallTime = 0;
        try {
            firstInstallTime = getPackageManager().getPackageInfo("in.co.dradatro.app", 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return firstInstallTime == 0;
    }

    /**
     * Sends the FCM token with the session key, username and user id from profileService; the
     * login handler calls it after profileService.onLogin. The literal 1 matches APP_ID.
     */
    private void sendRegistrationToServer(String token) {
        RequestInfo requestInfo = RequestFactory.ecmRegistration(profileService.getSessionKey(),
                token, profileService.getUsername(),
                profileService.getUserId(), 1 /* application id */);
        // The outcome is only logged; nothing retries a failed registration.
        DataRequest<DataResponse<String>> request = new DataRequest<DataResponse<String>>(requestInfo, new FCMRegistrationListener(token));
        DradaTroApp.volleyQueue.add(request);
    }

    /**
     * Handles the FCM registration reply; it keeps the token but only logs success or failure.
     */
    private class FCMRegistrationListener implements DataResponse.Listener<DataResponse<String>>,
            Response.ErrorListener {
        private final String registrationId;

        public FCMRegistrationListener(String registrationId) {
            this.registrationId = registrationId;
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<String>>() {
            }.getType();
        }

        @Override
        public void onResponse(DataResponse<String> stringDataResponse) {
            LogUtil.d(logTag, "Registration with FCM completed successfully.");
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ParsedError e = (ParsedError) volleyError;
            LogUtil.e(logTag, "Failed to register with FCM due to error: " + ParsedError.dataResponse);
        }
    }

    /**
     * Listener for the login response
     */
    private class LoginTwoListener extends BaseRequestListenerTwo<UserSessionTwo> {

        /**
         * Passes the parent, dialog and click action straight to BaseRequestListenerTwo.
         */
        public LoginTwoListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse<UserSessionTwo> response) {
            // The dialog may already be gone if the user cancelled it, hence the showing check.
            if (NullChecker.isNotNull(LoginActivity.this.progressDialog) && LoginActivity.this.progressDialog.isShowing()) {
                LoginActivity.this.progressDialog.dismiss();
            }

            // Status is matched case-insensitively; a null or non-success reply does nothing in
            // this method.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                // When the server asks for a profile update, nothing is stored: the id and session
                // key go to RegisterActivity, which replaces this task just like the dashboard
                // does.
                if (response.updateUserInformation) {
                    LogUtil.d(logTag, "User logged in but requires update of user information: "
                            + response);
                    finish();
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    intent.putExtra("userId", response.id);
                    intent.putExtra("sessionKey", response.sessionKey);
                    intent.setFlags(CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1
                            ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            : Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {

                    LogUtil.d(logTag, "User logged in successfully: "
                            + response);
                    LogUtil.d(logTag, "Login data: "
                            + response.data.toString());
                    // Copies the session fields from the reply; the baskets come from the nested
                    // data object.
                    UserSession userSession = new UserSession();
                    userSession.id = response.id;
                    userSession.name = response.name;
                    userSession.lastRefreshedDate = response.lastRefreshedDate;
                    userSession.sessionKey = response.sessionKey;
                    userSession.sessionUpdateTime = response.sessionUpdateTime;
                    userSession.sessionUpdateUrl = response.sessionUpdateUrl;
                    userSession.mobile = response.mobile;
                    userSession.baskets = response.data.baskets;
                    // Without any basket the user is told to call support, and no session,
                    // preference or navigation follows.
                    if (NullChecker.isNull(userSession.baskets) || userSession.baskets.isEmpty()) {
                        CommonUtil.showFailureDialog(LoginActivity.this.progressDialog, LoginActivity.this, profileService, false, getString(R.string.label_call_support));
                    } else {
                        // The server's last refresh date is compared with the one saved from the
                        // previous login; for example, saved A and received B clears the logo
                        // archive and then B is saved.
                        SharedPreferences sharedpreferences = getSharedPreferences("lastrefreshdatepref", MODE_PRIVATE);
                        String storedDate = sharedpreferences.getString("key_last_session_refresh_date", "");
                        LogUtil.d(logTag, "Last refreshed date " + userSession.lastRefreshedDate);
                        LogUtil.d(logTag, "Stored Last refreshed date " + storedDate);
                        if (!userSession.lastRefreshedDate.equals(storedDate)) {
                            LogUtil.w(logTag, String.format("Stale data is probably present (%s -> %s). Clearing...", storedDate, userSession.lastRefreshedDate));
                            LogoArchiveAsyncTask.clearArchive();
                        }
                        // clear() before putString leaves this preferences file holding only the
                        // latest date.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.clear();
                        editor.putString("key_last_session_refresh_date", userSession.lastRefreshedDate);
                        editor.commit();
                        sharedpreferences = getSharedPreferences("lastknownlocation", MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.clear();
                        // Stored as latitude and longitude joined by a dash, e.g. 12.5 and 77.25
                        // give "12.5-77.25"; a negative longitude gives a double dash such as
                        // "12.5--77.25".
                        editor.putString("key_user_location", Double.toString(lat) + "-" + Double.toString(lng));
                        editor.commit();
                        // Fire a login event.
                        profileService.onLogin(userSession);
                        // Hands the full data payload to the profile service right after the
                        // session is set.
                        profileService.setUserData(response.data);
                        // Customer details from the same reply go both to the service and to
                        // storage; a storage IOException is ignored and login continues.
                        CustomerInfo customerInfo = new CustomerInfo();
                        customerInfo.mobile = response.mobile;
                        customerInfo.bankApprovedFlag = response.activatedBankVendor;
                        customerInfo.company = response.company;
                        customerInfo.city = response.city;
                        customerInfo.state = response.state;
                        customerInfo.pinCode = response.pincode;
                        customerInfoService.onResponse(customerInfo);
                        try {
                            StorageManager.put(LoginActivity.this, "customer_info",
                                    customerInfo);
                        } catch (IOException e) {
                        }
                        // Passes the server's APK update flag and message on to the profile
                        // service.
                        profileService.setApkUpdate(response.updateApk, response.updateApkMessage);
                        profileService.notification = response.notification;
                        // Called only on this success path, so failed attempts never enter the
                        // username cache.
                        storeUserNamesInCache();

                        // The token is read from the fcm_keys preferences and sent even when none
                        // is stored.
                        SharedPreferences prefs = getSharedPreferences("fcm_keys", MODE_PRIVATE);
                        String token = prefs.getString("key_fcm_token", "");
                        // The token itself is not logged, only whether one is stored.
                        LogUtil.d(logTag, "FCM token form pref " + (token.isEmpty() ? "missing" : "present"));
                        sendRegistrationToServer(token);
                        // Navigation comes last, after every store and registration call has been
                        // made.
                        performPostGCMRegistration();

                    }
                }
            }
        }

        @Override
        public Type responseType() {
            return new TypeToken<DataResponse<UserSessionTwo>>() {
            }.getType();
        }

        @Override
        public void onServerFailure(ParsedErrorTwo error, DataResponse response) {
            // Only the update-user-information case navigates. Other failures show the server's
            // message.
            if (response.updateUserInformation) {
                LogUtil.d(logTag, "User logged in but requires update of user information: "
                        + response);
                finish();
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("userId", response.id);
                intent.putExtra("sessionKey", response.sessionKey);
                intent.setFlags(CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1
                        ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        : Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                super.onServerFailure(error, response);
            }
        }
    }
}
