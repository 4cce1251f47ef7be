package de.evlabex.accept.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.scottyab.rootbeer.RootBeer;

import de.evlabex.accept.sdk.backend.AcceptBackendService;
import de.evlabex.accept.sdk.backend.AcceptChangePasswordErrors;
import de.evlabex.accept.sdk.backend.AcceptFirmwareVersion;
import de.evlabex.accept.sdk.backend.AcceptRefundErrors;
import de.evlabex.accept.sdk.backend.AcceptReverseErrors;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfigurationCache;
import de.evlabex.accept.sdk.backend.AcceptTransaction;
import de.evlabex.accept.sdk.cnp.CNPController;
import de.evlabex.accept.sdk.cnp.PreAuthorisationResult;
import de.evlabex.accept.sdk.extensions.Extension;
import de.evlabex.accept.sdk.extensions.ExtensionEvent;
import de.evlabex.accept.sdk.extensions.LoginStep;
import de.evlabex.accept.sdk.model.CashBackItem;
import de.evlabex.accept.sdk.model.EMVConfig;
import de.evlabex.accept.sdk.model.InventoryItemsConfiguration;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.PaymentAdditionalFields;
import de.evlabex.accept.sdk.model.PaymentItem;
import de.evlabex.accept.sdk.model.PaymentStatistics;
import de.evlabex.accept.sdk.model.ProductItems;
import de.evlabex.accept.sdk.model.SubMerchantInfo;
import de.evlabex.accept.sdk.model.TerminalInfo;
import de.evlabex.accept.sdk.swiper.CNPCard;
import de.evlabex.accept.sdk.swiper.Card;
import de.evlabex.accept.sdk.swiper.Swiper;
import de.evlabex.accept.sdk.util.DecimalWrapper;
import de.evlabex.accept.sdk.util.TaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accept SDK API functions.
 *
 */
@SuppressWarnings("unused")
public class AcceptSDK {
    // tolerance (in ms) used when checking whether the stored session has expired
    private static final int SESSION_TIMEOUT = 500;
    /**
     * This flag is read at log time by the permission set in the constructor.
     */
    public static boolean DEBUG = true;
    public static final String TAG = AcceptSDK.class.getSimpleName();
    static final String INTENT_TYPE = "acceptsdk_intent_type";
    private static InventoryItemsConfiguration inventoryConfig;
    /**
     * The instance is read and replaced under instanceLock. finish and init swap it while holding
     * that lock.
     */
    private static AcceptSDK instance = null;
    private static final Object instanceLock = new Object();
    /**
     * This set is static and outlives the instance. It is emptied by loadExtensions and finish.
     */
    private static Set<Extension> extensions = new HashSet<>();

    private Preferences preferences = null;
    private TerminalInfo terminalInfo;
    private EvlabexAPI evlabexAPI;
    private Swiper swiper = null;
    private RequestPayment payment = null;
    private EMVConfig mEMVConfig;
    private String clientID;
    private String clientSecret;
    private PaymentMethod paymentMethod;
    private Context mContext;
    private byte[] lastSignature = null;
    /**
     * This list is kept by requestStarted and requestStopped, and read by the cancel methods and
     * isRequestRunning.
     */
    private List<CustomRequest<?>> runningRequests = new LinkedList<>();
    private String lastTransactionID = "";
    private String lastGuwid = "";
    private String lastTrack2ServiceCode = "";
    private boolean currentTransactionCertified = false;
    private boolean currentTransactionCertifyWithSignature = false;
    private GratuityType gratuityType;
    private static boolean taxIncluded = false;
    private static Timer tokenExpirationTimer = null;
    private static TimerTask tokenExpirationTask = null;
    private static String cipherTransformation = "AES";
    private static SubMerchantInfo subMerchant;
    private static PaymentAdditionalFields paymentAdditionalFields;
    private AcceptBackendService acceptBackendService;
    private AcceptTerminalConfigurationCache acceptTerminalConfigurationCache;

    private CNPController<?> cnpController;
    private final MagstripeServiceManagement magstripeServiceManagement = new MagstripeServiceManagement();

    /**
     * The stored session expiry and the regex update time are written and parsed with this
     * pattern. Changing it makes previously stored values unparseable, which logs the user out.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Enumeration of app state update. Indicates whether the application
     * can be used, needs to be updated or if the update is critical.
     */
    public enum Update {
        /**
         * Application does not require update.
         */
        NONE,
        /**
         * Application has new version available.
         */
        NORMAL,
        /**
         * Critical update is required.
         */
        CRITICAL
    }

    /**
     * Enumeration of gratuity types that can be applied to the payment.
     */
    public enum GratuityType {
        /**
         * No gratuity type selected.
         */
        NONE,
        /**
         * Tip.
         */
        TIP,
        /**
         * Service charge.
         */
        SERVICE_CHARGE,

        /**
         * Combination of TIP and SERVICE_CHARGE.
         */
        TIP_AND_SERVICE_CHARGE;
		
		/**
		 * The match is case-sensitive. Null or unknown text gives false.
		 */
		public static boolean hasValue(String str)
        {
            boolean found = false;
            for (GratuityType s : GratuityType.values())
            {
                if (s.name().equals(str))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    /**
     * Enumeration of authorization options for a payment.
     */
    public enum AuthorizationMethod {
        /**
         * Payment will be immediately accepted.
         */
        AUTHORIZE,

        /**
         * Payment will not be accepted until completion request has been made.
         */
        PREAUTHORIZE;
		
		/**
		 * Unlike the other hasValue methods, this one ignores case, so "preauthorize" is accepted.
		 */
		public static boolean hasValue(String str)
        {
            boolean found = false;
            for (AuthorizationMethod s : AuthorizationMethod.values())
            {
                if (s.name().equalsIgnoreCase(str))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    /**
     * Payment / Refund status enumeration.
     */
    public enum Status {
        /**
         * The payment has been refunded.
         */
        REFUNDED,
        /**
         * The payment has been approved.
         */
        APPROVED,

        /**
         * The payment has been rejected.
         */
        REJECTED,
        /**
         * The payment has pending status.
         */
        PENDING,
        /**
         * The payment has been reversed.
         */
        REVERSED,

        /**
         * The payment has new status.
         */
        NEW,

        /**
         * The payment has been booked back.
         */
        BOOKBACKED,

        /**
         * The payment has been charged back.
         */
        CHARGEBACKED,
        /**
         * The payment has been cancelled.
         */
        CANCELED,
        /**
         * The payment has been preauthorized.
         */
        PREAUTHORIZED,
        /**
         * The payment has been authorized.
         */
        AUTHORIZED,
        /**
         * The payment could not be completed.
         */
        INCOMPLETE;
		
		public static boolean hasValue(String str)
        {
            boolean found = false;
            for (Status s : Status.values())
            {
                if (s.name().equals(str))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }

    }

    /**
     * Type of the transaction.
     */
    public enum TransactionType {
        /**
         * Cash transaction.
         */
        CASH_PAYMENT,

        /**
         * Card transaction.
         */
        CARD_PAYMENT,

        /**
         * SEPA transaction.
         */
        SEPA_PAYMENT,

        /**
         * Payment by Alipay code.
         */
        ALIPAY_PAYMENT;
		
		public static boolean hasValue(String str)
        {
            boolean found = false;
            for (TransactionType s : TransactionType.values())
            {
                if (s.name().equals(str))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }

    }

    /**
     * Possible values for CashBack
     */
    public enum CashBack {
        off(0),
        rupayCashBack(1),
        masterVisaCashBack(9);
        final int value;

        CashBack(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number with no constant, for example 5.
         */
        public static CashBack from(int number) {
            CashBack retVal = null;
            for (CashBack cashback : CashBack.values()) {
                if (cashback.getValue() == number) {
                    retVal = cashback;
                    break;
                }
            }
            return retVal;
        }
    }

    /**
     * Method by which the card data is obtained: swiper or CNP controller.
     */
    public enum PaymentMethod {
        /**
         * Payment performed using a swiper.
         */
        SWIPER,

        /**
         * Payment performed using a swiper with chip and signature.
         */
        SWIPER_CHIP_AND_SIGN,

        /**
         * Payment performed using an external terminal (CNP controller).
         */
        TERMINAL;

        public static boolean hasValue(String str)
        {
            boolean found = false;
            for (PaymentMethod s : PaymentMethod.values())
            {
                if (s.name().equals(str))
                {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    /**
     * SDK initialization and configuration
     * <p>
     * <ul>
     * <li>Make a call to {@link #init(Context, String, String, String)} to initialize library.
     * <li>User login is performed with {@link #login(String, String, OnRequestFinishedListener)} call which
     * requires user credentials.
     * </ul>
     */

    private AcceptSDK(Context context, String clientID, String clientSecret, String url) {
        L.setEmptyString("N/A");
        L.setPrefix(TAG);
        L.setLogPermission(new L.LogPermission() {
            @Override
            public boolean shouldLog() {
                // The permission is asked each time a message is logged, so setDebug takes effect
                // immediately.
                return usesDebug();
            }
        });
        // Logging is configured before the argument checks, so the resource lookup needs a valid
        // context. The resource chooses between the two flag sets, and 0 disables printing to
        // logcat.
        if (context.getResources().getBoolean(R.bool.acceptsdk_print_logs_to_logcat))
            L.setFlags(95);
        else
            L.setFlags(0);

        if (context == null)
            throw new IllegalArgumentException("Context can't be null");

        if (TextUtils.isEmpty(clientID))
            throw new IllegalArgumentException("Invalid client ID (null or invalid length)");

        if (TextUtils.isEmpty(clientSecret))
            throw new IllegalArgumentException("Invalid client secret (null or invalid length)");

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Invalid api path (null or invalid length)");
        }

        // Example: "base/api" becomes "base/api/". Both the EvlabexAPI and the backend service
        // get the slash-terminated form.
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        mContext = context;
        this.clientID = clientID;
        this.clientSecret = clientSecret;

        preferences = new Preferences(context);

        evlabexAPI = new EvlabexAPI(context, url, preferences);
        acceptBackendService = new AcceptBackendService(mContext, url);
        acceptTerminalConfigurationCache = new AcceptTerminalConfigurationCache(context);
        gratuityType = preferences.getGratuityType();

        // The timeout saved by setPrefTimeout is reapplied to each new instance.
        evlabexAPI.setTimeout(preferences.getTimeoutInSeconds());

        // The EMV configuration persisted by setEMVConfig is restored here.
        mEMVConfig = EMVConfig.deserialize(preferences.getEMVConfigString());
        // These additional fields are static but are reset for every new instance and by every
        // startPayment.
        paymentAdditionalFields = new PaymentAdditionalFields();
    }

    /**
     * Loads all extensions listed in the resources. Loads extension into SDK,
     * next CNPController or swiper is found with {@link #loadCNPControllerByName(String, boolean, boolean)} and
     * {@link #loadSwiperByName(String)}.
     *
     * @param context application context.
     */
    public static void loadExtensions(Context context, String defFromSharedPref, boolean supportContactLess) {
        loadExtensions(context, defFromSharedPref, supportContactLess, false);
    }

    /**
     * Loads all extensions listed in the resources. Loads extension into SDK,
     * next CNPController or swiper is found with {@link #loadCNPControllerByName(String, boolean, boolean)} and
     * {@link #loadSwiperByName(String)}.
     *
     * @param context application context.
     */
    public static void loadExtensions(Context context, String defFromSharedPref, boolean supportContactLess, boolean useUsb) {
        // The set is emptied first, so calling this again replaces the extensions instead of
        // adding duplicates. The names come in resource order, but the set does not keep that
        // order.
        extensions.clear();
        String[] extList = context.getResources().getStringArray(R.array.extensions_list);
        for (String anExtList : extList) {
            // A device is attached only if init has already run, because loadSwiperByName and
            // loadCNPControllerByName ignore the result while instance is null.
            loadExtension(anExtList, context, defFromSharedPref, supportContactLess, useUsb);
        }
    }

    /**
     * Save current firmware
     *
     * @param version firmware number and url
     */
    public static void saveCurrentVersionOfFirmwareInBackend(FirmwareNumberAndUrl version) {
        synchronized (instanceLock) {
            instanceCheck();
            instance.preferences.setFirmwareNumberAndUrlOnBackend(version);
        }
    }

    /**
     * Get current saved firmware version
     *
     * @return saved firmware number and url
     */
    public static FirmwareNumberAndUrl getCurrentVersionOfSavedFirmwareInBackend() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getFirmwareNumberAndUrlOnBackend();
        }
    }

    public static boolean isMechantRksv_ready() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.isRksv_ready();
        }
    }

    public static boolean isMechantRksv_initiated() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.isRksv_initiated();
        }
    }

    /**
     * Decides if an online PIN is required for a specific BIN and ServiceCode.
     *
     * @param bin         - card BIN
     * @param serviceCode - ServiceCode from Track2 data.
     * @return True if online PIN is required. False otherwise.
     */
    public static boolean shouldRequestOnlinePinCheckForMagstripe(String bin, String serviceCode) {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.magstripeServiceManagement.shouldRequestPinOnlineCheck(instance.mContext, bin, serviceCode);
        }
    }

    /**
     * Decides if a magstripe transaction should be switched to ICC for the given ServiceCode.
     *
     * @param serviceCode - ServiceCode from Track2 data.
     * @return True if ICC should be used. False otherwise.
     */
    public static boolean shouldSwitchToICCForMagstripe(String serviceCode) {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.magstripeServiceManagement.shouldUseICC(serviceCode);
        }
    }

    /**
     * Get accept terminal configuration, from cache or from the backend.
     *
     * @return The Accept terminal AID configuration.
     * @throws ConfigurationException In case the configuration cannot be retrieved.
     */
    public static AcceptTerminalConfiguration getAcceptTerminalAIDConfiguration(Context context, boolean downloadAndSaveToCache) throws ConfigurationException {
        synchronized (instanceLock) {
            instanceCheck();
            final TerminalInfo terminalInfo = getTerminalInfo();
            // A configuration can only be fetched for a known terminal. A missing terminal info
            // and an empty serial number are both reported as a ConfigurationException.
            final String serialNumber = terminalInfo != null ? terminalInfo.serialNumber : null;
            if (TextUtils.isEmpty(serialNumber)) {
                throw new ConfigurationException(context.getResources()
                        .getString(R.string.acceptsdk_error_message_conf__serial_no_not_available));
            }
            AcceptTerminalConfigurationCache terminalConfigurationCache = instance.acceptTerminalConfigurationCache;
            AcceptTerminalConfiguration configurationNew = null;
            // A forced download clears the whole cache, not just this serial number. A cache read
            // error falls through to a download.
            if (downloadAndSaveToCache) {
                terminalConfigurationCache.clear();
            } else {
                try {
                    configurationNew = terminalConfigurationCache.load(serialNumber);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (configurationNew == null) {
                AcceptBackendService.Response<AcceptTerminalConfiguration, Void> response = fetchTerminalConfiguration(serialNumber);
                if (response.hasError()) {
                    if (response.getError().type == AcceptBackendService.Error.ErrorType.IO) {
                        throw new ConfigurationException(context.getResources()
                                .getString(R.string.acceptsdk_error_message_conf__no_internet_connection));
                    } else {
                        throw new ConfigurationException(context.getResources()
                                .getString(R.string.acceptsdk_error_message_conf__communication_error, serialNumber));
                    }
                } else {
                    configurationNew = response.getBody();
                    // The flag is set only on freshly downloaded configurations. A configuration
                    // loaded from the cache keeps the value it was saved with.
                    configurationNew.useGermanCountryCodeBeforeUnification = true;
                    try {
                        // Failing to save is ignored, and the downloaded configuration is still
                        // returned.
                        terminalConfigurationCache.save(configurationNew, serialNumber);
                    } catch (IOException ignore) {
                    }
                }
            }
            return configurationNew;
        }
    }

    /**
     * Fetch terminal configuration based on serial number
     *
     * @return terminal configuration, or null if the device is rooted
     */
    public static AcceptBackendService.Response<AcceptTerminalConfiguration, Void> fetchTerminalConfiguration(final String serialNumber) {
        try {
            // When the root check fails this returns null rather than a response object.
            checkRooted(getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        // The lock only guards the initialization check. The backend call is made outside it.
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.fetchTerminalConfiguration(
                instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN), serialNumber);
    }

    /**
     * Initializes the SDK. If an authentication token is saved, the user is already logged in, otherwise
     * user needs to be logged in using {@link #login(String, String, OnRequestFinishedListener)} call.
     *
     * @param ctx
     * @param clientID
     * @param clientSecret
     * @param url
     * @throws IllegalStateException throw if the device was rooted
     */

    public static void init(Context ctx, String clientID, String clientSecret, String url) throws IllegalStateException {
        // The root check runs before the lock and throws IllegalStateException. In that case no
        // instance is created or replaced.
        checkRooted(ctx);
        synchronized (instanceLock) {
            // Re-initializing first runs finish(). That destroys the loaded controller and swiper
            // and also empties the extension set, so loadExtensions must be called again after
            // this init.
            if (instance != null) {
                finish();
                instance = null;
            }

            instance = new AcceptSDK(ctx, clientID, clientSecret, url);
            // This writes the gratuity type restored from preferences back through the setter. The
            // new instance has no payment yet, so no service charge is recalculated.
            setGratuityType(getGratuityType());
            // in order to renew a life of the session
            validateSession(SESSION_TIMEOUT);
            if (!TextUtils.isEmpty(getToken())) {
                // A stored token means the user is still logged in from a previous run, which
                // extensions learn through SESSION_INITIALIZED. The validateSession above may
                // already have logged out an expired session, in which case the token is empty and
                // no event is sent.
                dispatchExtensionEvent(ExtensionEvent.withCode(ExtensionEvent.SESSION_INITIALIZED));
            }
        }
    }

    /**
     * Throw if the device has been rooted
     *
     * @param context mobile context
     * @throws IllegalStateException thrown if the device was rooted
     */
    private static void checkRooted(final Context context) throws IllegalStateException {
        // A missing context means the SDK is not initialized, which is reported as
        // UninitializedSDK rather than as a rooted device.
        if (context == null) {
            throw new UninitializedSDK(R.string.acceptsdk_context_empty);
        }
        final String defaultTerminalType = context.getResources().getString(R.string.accept_default_terminal_type_for_spire_fw_update);
        final RootBeer rootBeer = new RootBeer(context);
        rootBeer.setLogging(false);
        // For the "spm2_o2" terminal type only four root checks apply. Every other type also
        // checks test keys, dangerous props and the native check. For those other types, the "su"
        // binary check can be switched off by a resource.
        if ("spm2_o2".equalsIgnoreCase(defaultTerminalType)) {
            if (rootBeer.detectRootManagementApps() || rootBeer.detectPotentiallyDangerousApps()
                    || rootBeer.checkForRWPaths() || rootBeer.checkSuExists()) {
                throw new IllegalStateException(context.getString(R.string.acceptsdk_rooted_device));
            }
        } else {
            if (rootBeer.detectTestKeys() || rootBeer.detectRootManagementApps() || rootBeer.detectPotentiallyDangerousApps()
                    || rootBeer.checkForRWPaths() || rootBeer.checkSuExists()
                    || (rootBeer.checkForBinary("su") && !context.getResources().getBoolean(R.bool.accept_root_check_su_binnary_off))
                    || rootBeer.checkForDangerousProps() || rootBeer.checkForRootNative()) {
                throw new IllegalStateException(context.getString(R.string.acceptsdk_rooted_device));
            }
        }
    }

    public static Context getContext() {
        synchronized (instanceLock) {
            Context ret = null;
            if (instance != null)
                ret = instance.mContext;
            return ret;
        }
    }

    /**
     * Sets debug flag.
     *
     * @param flag
     */
    public static void setDebug(boolean flag) {
        DEBUG = flag;
    }

    /**
     * @return Returns debug flag.
     */
    public static boolean usesDebug() {
        return DEBUG;
    }

    /**
     * Checks that a payment with card details has been started; otherwise it throws {@link IllegalStateException}.
     */
    private static void instancePaymentSwipeCheck() {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        String methodName = "this method";
        int index = -1;

        // The frame after the one whose name contains this method's name is the caller, and its
        // name goes into the message. For example, a call from getCurrentCardholderName reports
        // that name. If nothing matches, "this method" is used.
        for (int i = 0; i < elems.length; ++i) {
            if (elems[i].getMethodName() != null && elems[i].getMethodName().contains("instancePaymentSwipeCheck"))
                index = i + 1;

            if (i == index) {
                if (elems[i].getMethodName() != null)
                    methodName = elems[i].getMethodName() + "()";
                break;
            }
        }

        // This check is stricter than instancePaymentCheck: a started payment is not enough,
        // because card details must also be set.
        if (instance == null || instance.payment == null || (instance.payment != null && instance.payment.getCardDetails() == null)) {
            throw new IllegalStateException("Call AcceptSDK.startPayment() before calling " + methodName + "()");
        }
    }

    /**
     * Checks that a payment has been started; otherwise it throws {@link IllegalStateException}.
     */
    private static void instancePaymentCheck() throws IllegalArgumentException {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        String methodName = "this method";
        int index = -1;

        // The caller is found from the stack trace in the same way as in
        // instancePaymentSwipeCheck.
        for (int i = 0; i < elems.length; ++i) {
            if (elems[i].getMethodName() != null && elems[i].getMethodName().contains("instancePaymentCheck"))
                index = i + 1;

            if (i == index) {
                if (elems[i].getMethodName() != null)
                    methodName = elems[i].getMethodName() + "()";
                break;
            }
        }

        if (instance == null || instance.payment == null) {
            throw new IllegalStateException("Call AcceptSDK.startPayment() before calling " + methodName + "()");
        }
    }

    /**
     * Checks if sdk instance is not null; if it's null it throws {@link IllegalStateException}.
     */
    private static void instanceCheck() {
        if (instance == null) {
            // The stack is walked only on failure, so the success path costs a single null check.
            StackTraceElement[] elems = Thread.currentThread().getStackTrace();
            String methodName = "this method";
            int index = -1;

            for (int i = 0; i < elems.length; ++i) {
                if (elems[i].getMethodName() != null && elems[i].getMethodName().contains("instanceCheck"))
                    index = i + 1;

                if (i == index) {
                    if (elems[i].getMethodName() != null)
                        methodName = elems[i].getMethodName() + "()";
                    break;
                }
            }

            throw new IllegalStateException("Call AcceptSDK.init() before calling " + methodName);
        }
    }

    /**
     * Cleanup for all static resources
     */
    public static void finish() {
        // Teardown order: the controller and swiper are destroyed before the extensions are
        // finished, and the set is emptied last. The static fields (tax flag, sub-merchant,
        // callback URL, timers) are left as they are.
        synchronized (instanceLock) {
            if (instance != null) {
                instance.mContext = null;

                if (instance.cnpController != null) {
                    instance.cnpController.destroy(true);
                    instance.cnpController = null;
                }

                if (instance.swiper != null) {
                    instance.swiper.destroy();
                    instance.swiper = null;
                }

                for (Extension ext : extensions) {
                    // Every extension gets finish() exactly once here, before the set is cleared.
                    ext.finish();
                }

                extensions.clear();
                instance.mContext = null;
                instance = null;
            }
        }
    }

    /**
     * Check if SDK is initialized.
     *
     * @return true, if SDK was initialized
     */
    public static boolean isInitialized() {
        synchronized (instanceLock) {
            return instance != null;
        }
    }

    /**
     * Checks the session expiration and refreshes the session if it expires soon.
     */
    public static void getAliveRequest() {
        // The SDK must already be initialized: unlike most entry points, there is no instanceCheck
        // here. A missing or unparseable expiry logs out.
        String dateString = instance.preferences.getExpirationDate();
        if (TextUtils.isEmpty(dateString)) {
            logout();
        } else {
            Date date = new Date();
            Date expirationDate;
            try {
                expirationDate = AcceptSDK.getDateFormat().parse(dateString);
            } catch (ParseException e) {
                logout();
                return;
            }
            if (expirationDate == null) {
                logout();
            } else {
                long nowTime = date.getTime();
                long expirationTime = expirationDate.getTime();
                // The keep-alive request is sent only when the session expires within the next 10
                // minutes (600000 ms). Example: an expiry 5 minutes away gives 300000 < 600000, so
                // GetUserRequest is sent. An expiry 20 minutes away sends nothing.
                if (expirationTime < nowTime + (10 * 60 * 1000L)) {
                    synchronized (instanceLock) {
                        try {
                            AcceptSDK.checkRooted(AcceptSDK.getContext());
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return;
                        }

                        GetUserRequest request = new GetUserRequest(false);
                        try {
                            instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS,
                                    new OnRequestFinishedListener<Object>() {
                                        @Override
                                        public void onRequestFinished(final ApiResult apiResult, final Object result) {
                                            L.d(TAG, "aliveListener, apiResult: " + apiResult);
                                            L.d(TAG, "aliveListener, result: " + result);
                                            // The keep-alive outcome is only logged.
                                            // validateSession in the callback extends the expiry
                                            // again if a token is still stored.
                                            validateSession();
                                        }
                                    });
                        } catch (RequestNotStartedException e) {
                            L.d(TAG, "aliveListener, error " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs in with the given credentials and, on success, fetches the user data.
     *
     * @param listener notified with the result of the login.
     * @return true if request has been started, false when the request fails.
     * @throws IllegalStateException thrown if the SDK is not initialized or the device was rooted
     */
    public static boolean login(final String username, final String password, final OnRequestFinishedListener<Object> listener) throws IllegalStateException {
        try {
            // On a rooted device the listener gets an Unexpected result and the exception is still
            // thrown, so callers see both.
            checkRooted(getContext());
        } catch (IllegalStateException e) {
            listener.onRequestFinished(new ApiResult(ApiResult.Code.Unexpected), new Object());
            throw e;
        }

        synchronized (instanceLock) {
            instanceCheck();

            GetTokenRequest request = new GetTokenRequest(username, password, instance.clientID, instance.clientSecret);

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, new OnRequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(final ApiResult result, Object obj) {
                        // After a successful token request the user data is fetched before the
                        // caller is told. The listener receives the user request's result, not the
                        // token result.
                        if (result.isSuccess()) {
                            getUserRequestWithParsingResponse(new OnRequestFinishedListener<Object>() {

                                @Override
                                public void onRequestFinished(ApiResult result, Object obj) {
                                    listener.onRequestFinished(result, obj);
                                }
                            });
                        } else {
                            listener.onRequestFinished(result, obj);
                        }
                    }
                });
                validateSession();
            } catch (RequestNotStartedException e) {
                // If the request could not be started, the listener is never called, and false is
                // the only signal.
                return false;
            }
            return true;
        }
    }

    public static boolean getUserRequestWithParsingResponse(final OnRequestFinishedListener<Object> listener) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        boolean ret = true;

        synchronized (instanceLock) {
            instanceCheck();

            // true asks for the response to be parsed. The keep-alive request in getAliveRequest
            // passes false.
            GetUserRequest request = new GetUserRequest(true);

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Certifies a transaction and marks the current transaction as certified.
     *
     * @param transactionUUID
     * @param signatureFilePath
     * @deprecated
     */
    @Deprecated
    public static AcceptBackendService.Response<AcceptTransaction, Void> certifyTransaction(final String transactionUUID, final String signatureFilePath) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        // The transaction is marked certified before the backend answers, so the flag is set even
        // if certification fails.
        markCurrentTransactionAsCertified();
        return instance.acceptBackendService.certifyTransaction(
                instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN), transactionUUID, signatureFilePath);
    }

    /**
     * @param listener onfinished request listener
     * @return true if request has been started, false when the request fails.
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called
     */
    public static boolean postTransactionComplition(final OnRequestFinishedListener<AcceptTransaction> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instancePaymentCheck();

            PostTransactionCompletionRequest request = new PostTransactionCompletionRequest();

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Payment capture - converts pre-authorized transaction to complete and accepted.
     *
     * @param transactionUUID - payment id (uuid).
     * @param listener        - request finish listener
     * @return true if request has been started, false when the request fails.
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called
     */
    public static boolean putTransactionCapture(final String transactionUUID, final OnRequestFinishedListener<Payment> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instancePaymentCheck();

            PutTransactionCaptureRequest request = new PutTransactionCaptureRequest(transactionUUID);

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Fetch latest firmware version info for the device
     *
     * @return response containing {@link AcceptFirmwareVersion}
     */
    public static AcceptBackendService.Response<AcceptFirmwareVersion, Void> fetchFirmwareVersionInfo() {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.fetchFirmwareVersionInfo(
                instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN),
                AcceptSDK.getContext().getResources().getString(R.string.accept_default_terminal_type_for_spire_fw_update));
    }

    /**
     * Fetch products list
     *
     * @return response containing the products, or null if the device is rooted
     */
    public static AcceptBackendService.Response<ProductItems, Void> fetchInventaryItems(String url) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.fetchProductsList(url);
    }

    public static AcceptBackendService.Response<Void, Void> resetPasswordWithPhoneNumber(final String phone) throws IllegalStateException {
        checkRooted(AcceptSDK.getContext());

        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.resetPassword(phone);
    }

    public static AcceptBackendService.Response<Void, Void> resetPasswordWithUserID(final String userID) throws IllegalStateException {
        checkRooted(AcceptSDK.getContext());

        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.resetPasswordWithUserID(userID);
    }

    public static AcceptBackendService.Response<Void, Void> forgotExternalId(final String email) throws IllegalStateException {
        checkRooted(AcceptSDK.getContext());

        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.forgotExternalId(email);
    }

    public static AcceptBackendService.Response<Void, AcceptChangePasswordErrors> changePassword(final String newPassword) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.changePassword(
                instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN), newPassword);
    }

    public static AcceptBackendService.Response<AcceptTransaction, AcceptReverseErrors> reverseTransaction(
            final String transactionUUID) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.reverseTransaction(
                instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN), transactionUUID);
    }

    public static AcceptBackendService.Response<AcceptTransaction, AcceptRefundErrors> refundTransaction(
            final String transactionUUID) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        return instance.acceptBackendService.refundTransaction(
                instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN), transactionUUID);
    }

    public static void fetchInventoryConfig() {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        synchronized (instanceLock) {
            instanceCheck();
        }
        validateSession();
        // The download runs on its own thread, and this method returns at once. getInventoryConfig
        // stays null until the first success, and errors leave the previous value in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AcceptBackendService.Response<InventoryItemsConfiguration, Void> response = instance.acceptBackendService.fetchInventoryItemsConfiguration(
                        instance.evlabexAPI.getParam(RequestParam.AUTH_TOKEN));
                if (response.hasError()) {
                    L.e(TAG, "Inventory configuration ERROR: " + response.getError().toString());
                } else {
                    inventoryConfig = response.getBody();
                    L.e(TAG, "Inventory configuration response : " + inventoryConfig.toString());
                }
            }
        }).start();
    }

    /**
     * Posts an offline purchase for the current payment. Only done for the {@link PaymentMethod#TERMINAL} payment method.
     *
     * @param listener        Processing response.
     * @param offlineDeclined whether the payment was declined offline.
     * @return <code>true</code> if the request has been started and <code>false</code> otherwise
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called
     */
    public static boolean postOfflinePayment(final OnRequestFinishedListener<Payment> listener, boolean offlineDeclined) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instancePaymentCheck();

            // For any payment method other than TERMINAL nothing is sent: false is returned and
            // the listener is not called.
            if (getPaymentMethod() == PaymentMethod.TERMINAL) {
                PostOfflinePurchaseRequest request = new PostOfflinePurchaseRequest(getContext(), instance.payment, offlineDeclined);
                try {
                    instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                    validateSession();
                } catch (RequestNotStartedException e) {
                    return ret;
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Execute cash payment.
     *
     * @param listener Notifier for specified operaton.
     * @return <code>true</code> if the request has been started and <code>false</code> otherwise.
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called
     */
    public static boolean postCashPayment(final OnRequestFinishedListener<Payment> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instancePaymentCheck();

            ApiResult result = instance.payment.validate();

            // A validation failure is reported to the listener at once with a null result, and
            // false is still returned. The caller must not report the same error twice.
            if (!result.isSuccess()) {
                listener.onRequestFinished(result, null);
            } else {
                PostCashPayment request = new PostCashPayment(instance.payment);

                try {
                    instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                    validateSession();
                } catch (RequestNotStartedException e) {
                    return ret;
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Posts a zero amount transaction for the current payment.
     *
     * @param listener Notifier for specified operaton.
     * @return <code>true</code> if the request has been started and <code>false</code> otherwise.
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called
     */
    public static boolean postZeroTransactionPayment(final OnRequestFinishedListener<Payment> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instancePaymentCheck();

            PostZeroTransaction request = new PostZeroTransaction(instance.payment);

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Posts a DEP request.
     *
     * @param listener
     * @return <code>true</code> if the request has been started and <code>false</code> otherwise.
     */
    public static boolean postDEPrequest(final OnRequestFinishedListener<String> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            // A started payment is required even though the DEP request itself takes no payment
            // data.
            instancePaymentCheck();

            PostDEPRequest request = new PostDEPRequest();
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Execute AliPay payment.
     *
     * @param listener Notifier for specified operaton.
     * @return <code>true</code> if the request has been started and <code>false</code> otherwise.
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called
     */
    public static boolean postAliPayPayment(final OnRequestFinishedListener<Payment> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instancePaymentCheck();

            // As with cash, an invalid payment reaches the listener with a null result, and the
            // return value is false.
            ApiResult result = instance.payment.validate();

            if (!result.isSuccess()) {
                listener.onRequestFinished(result, null);
            } else {
                PostAliPayPayment request = new PostAliPayPayment(instance.payment);
                try {
                    instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                    validateSession();
                } catch (RequestNotStartedException e) {
                    return ret;
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Checks if a payment is currently send to a server.
     *
     * @return true if payment call is currently executing, false otherwise.
     */
    public static boolean isSendPaymentRunning() {
        synchronized (instanceLock) {
            instanceCheck();
            // "Send payment" here means the preauthorization request. No other request class is
            // checked.
            return isRequestRunning(PostPreauthorizePaymentRequest.class);
        }
    }

    /**
     * Use this method to send the receipt to an email address.
     *
     * @param emailPaymentId to retrieve payment details from.
     * @param emailAddress   to send the receipt to.
     * @param listener       to notify if request was successfull.
     * @return <code>true</code> if request was successfully started, <code>false</code> if
     * it wasn't able to initiate.
     */
    public static boolean sendReceiptByEmail(String emailPaymentId,
                                             String emailAddress, final OnRequestFinishedListener<Object> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instanceCheck();
            PutSendReceiptEmailRequest request = new PutSendReceiptEmailRequest(emailPaymentId, emailAddress);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Use this method to send the receipt to a phone number.
     *
     * @param uuid     to retrieve payment details from.
     * @param phoneNum to send the receipt to.
     * @param listener to notify if request was successfull.
     * @return <code>true</code> if request was successfully started, <code>false</code> if
     * it wasn't able to initiate.
     */
    public static boolean sendReceiptBySMS(String uuid, String phoneNum,
                                           final OnRequestFinishedListener<Object> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instanceCheck();
            PutSendSMSReceiptRequest request = new PutSendSMSReceiptRequest(uuid, phoneNum);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Cancels request that is sending receipt via sms.
     */
    public static void cancelSendReceiptRequest() {
        synchronized (instanceLock) {
            instanceCheck();
            cancelRequest(PutSendSMSReceiptRequest.class);
        }
    }

    /**
     * Cancels requests for getting page of payments
     */
    public static void cancelPaymentListRequest() {
        synchronized (instanceLock) {
            instanceCheck();
            // This and cancelSearchRequest cancel every running GetPaymentsRequest. Cancelling a
            // search also stops page loads of the payment list, and the reverse is true as well.
            cancelRequest(GetPaymentsRequest.class);
        }
    }

    /**
     * Cancels the current search request.
     */
    public static void cancelSearchRequest() {
        synchronized (instanceLock) {
            instanceCheck();
            cancelRequest(GetPaymentsRequest.class);
        }
    }

    /**
     * Reverses a payment.
     *
     * @param paymentID - payment id to reverse.
     * @param note      - note for the reversal.
     * @param listener  - asynchronous callback interface for handling return events.
     * @return true if executed request successfully.
     */
    public static boolean reversePayment(String paymentID, String note, final OnRequestFinishedListener<Object> listener) {
        boolean ret = true;

        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        synchronized (instanceLock) {
            instanceCheck();
            // The trailing null leaves the card-scheme reason empty. The overload below fills it.
            GetReversePayment request = new GetReversePayment(paymentID, note, true, null);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Reverse the Rupay card's payment
     *
     * @param paymentID
     * @param reason
     * @param cardSchemeReason
     * @param listener
     * @return true if executed request successfully.
     */
    public static boolean reversePayment(String paymentID, String reason, String cardSchemeReason, final OnRequestFinishedListener<Object> listener) {
        boolean ret = true;

        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        synchronized (instanceLock) {
            instanceCheck();
            GetReversePayment request = new GetReversePayment(paymentID, reason, true, cardSchemeReason);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Use method to reverse the last payment.
     *
     * @param note     - note for the reversal.
     * @param listener
     * @return <code>true</code> if the reverse request has been started, otherwise <code>false</code>.
     * @see #reversePayment(String, String, OnRequestFinishedListener)
     */
    public static boolean reverseLastPayment(String note, final OnRequestFinishedListener<Object> listener) {
        String uuid = getLastTransactionID();
        // With no last transaction ID, false is returned without any request. startPayment clears
        // this ID.
        return !TextUtils.isEmpty(uuid) && reversePayment(uuid, note, listener);
    }

    /**
     * Reverse last payment for Rupay cards.
     *
     * @param reason
     * @param cardSchemeReason
     * @param listener
     * @return true if executed request successfully.
     */
    public static boolean reverseLastPayment(String reason, String cardSchemeReason, final OnRequestFinishedListener<Object> listener) {
        // Unlike the other overload, there is no empty check here: whatever the last ID is, it is
        // passed to reversePayment.
        return reversePayment(getLastTransactionID(), reason, cardSchemeReason, listener);
    }

    /**
     * Creates refund request for already performed transaction.
     *
     * @param paymentID
     * @param listener
     * @return true if executed request successfully.
     * @deprecated
     */
    @Deprecated
    public static boolean refundPayment(String paymentID, final OnRequestFinishedListener<Object> listener) {
        boolean ret = false;
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        synchronized (instanceLock) {
            instanceCheck();
            GetRefundPayment request = new GetRefundPayment(paymentID);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Cancels reverse request.
     *
     * @deprecated
     */
    @Deprecated
    public static void cancelReverseRequest() {
        synchronized (instanceLock) {
            instanceCheck();
            cancelRequest(GetReversePayment.class);
        }
    }

    /**
     * Cancels a refund request.
     */
    public static void cancelRefundRequest() {
        synchronized (instanceLock) {
            instanceCheck();
            cancelRequest(GetRefundPayment.class);
        }
    }

    /**
     * Get specified payment data based on unique id.
     *
     * @param uniqueId - payment id to get details of.
     * @param listener - asynchronous callback interface for handling return events.
     * @return true if executed request successfully.
     */
    public static boolean getPayment(String uniqueId, final OnRequestFinishedListener<Payment> listener) {
        boolean ret = false;

        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }

        synchronized (instanceLock) {
            instanceCheck();
            GetSinglePaymentRequest request = new GetSinglePaymentRequest(uniqueId);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Requests payment statistics.
     *
     * @param startDate - starting date.
     * @param endDate   - ending date.
     * @param only      - only these statuses.
     * @param group     - grouping.
     * @param subgroup  - subgrouping flag.
     * @param listener  - asynchronous callback interface for handling return events.
     * @return true if executed request successfully.
     * @deprecated
     */
    @Deprecated
    public static boolean getStatisticsData(final Date startDate,
                                            final Date endDate,
                                            final String[] only,
                                            final String group,
                                            final boolean subgroup,
                                            final OnRequestFinishedListener<PaymentStatistics> listener) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        boolean ret = false;
        synchronized (instanceLock) {
            instanceCheck();
            L.i("Statistics", "getStatisticsData()");
            GetStatisticsDataRequest request = new GetStatisticsDataRequest(startDate, endDate, only, group, subgroup);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }


    /**
     * Preauthorizes the current payment.
     *
     * @param listener
     * @param notifyController - passed on to the preauthorization request.
     * @return true if executed request successfully.
     */
    public static boolean preauthorizePayment(final OnRequestFinishedListener<PreAuthorisationResult> listener, final boolean notifyController) {
        boolean ret = false;

        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }

        synchronized (instanceLock) {
            instancePaymentCheck();

            PostPreauthorizePaymentRequest request = new PostPreauthorizePaymentRequest(getContext(), instance.payment, notifyController);

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Preauthorizes the current payment.
     *
     * @param listener
     * @return true if executed request successfully.
     */
    public static boolean preauthorizePayment(final OnRequestFinishedListener<PreAuthorisationResult> listener) {
        return preauthorizePayment(listener, true);
    }

    /**
     * Cancels a preauthorize payment request.
     */
    public static void cancelPreAuth() {
        synchronized (instanceLock) {
            instanceCheck();
            cancelRequest(PostPreauthorizePaymentRequest.class);
        }
    }

    /**
     * The method to access paginated payment's data for the whole user account.
     *
     * @param page     - set page from which the content should be filled.
     * @param pageSize - set number of payments per page.
     * @param since    - start of the time range.
     * @param until    - end of the time range.
     * @param listener - listener implementation that will be called on success or failure.
     * @return true if the request has been started.
     */
    public static boolean getPaymentsList(int page,
                                          int pageSize,
                                          Long since,
                                          Long until,
                                          final OnRequestFinishedListener<List<Payment>> listener) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        boolean ret = false;
        synchronized (instanceLock) {
            instanceCheck();
            // The search term is null for a plain list, and the time range is given in the since
            // and until values.
            GetPaymentsRequest request = new GetPaymentsRequest(page, pageSize, null, since, until, null);
            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
                validateSession();
            } catch (RequestNotStartedException e) {
                return ret;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Searches payments matching the query.
     *
     * @param search   - field search query.
     * @param page     - field page to be returned with transaction list.
     * @param pageSize - field page size, used to return specified amount of elements.
     * @param listener - listener instance, where an implementation will be executed.
     * @return true if the request has been started, otherwise false.
     * @deprecated
     */
    @Deprecated
    public static boolean searchPayments(final String search, final int page, final int pageSize,
                                         final OnRequestFinishedListener<List<Payment>> listener) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        instanceCheck();
        GetPaymentsRequest request = new GetPaymentsRequest(page, pageSize, search, null, null, null);
        boolean ret = false;
        try {
            instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
            validateSession();
            ret = true;
        } catch (RequestNotStartedException e) {
        }
        return ret;
    }

    /**
     * Searches payments in a specific page order by.
     *
     * @param search
     * @param page
     * @param pageSize
     * @param listener
     * @return true if the request has been started, otherwise false.
     */
    public static boolean searchPayments(final String search, int page, int pageSize,
                                         final OnRequestFinishedListener<List<Payment>> listener, String orderBy, String direction) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        instanceCheck();
        GetPaymentsRequest request = new GetPaymentsRequest(page, pageSize, search, null, null, null, orderBy, direction);
        boolean ret = false;
        try {
            instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
            validateSession();
            ret = true;
        } catch (RequestNotStartedException e) {
        }
        return ret;
    }

    /**
     * Searches payments by a specific status
     *
     * @param search   - field search query.
     * @param status   - one of payment status {@link Status}.
     * @param page     - field page to be returned with transaction list.
     * @param pageSize - field page size, used to return specified amount of elements.
     * @param orderBy  - one of field values which should be used for order by value.
     * @param listener - listener instance, where an implementation will be executed.
     * @return true if the request has been started, otherwise false.
     */
    public static boolean searchPayments(final String search, final Status status, int page, int pageSize,
                                         final OnRequestFinishedListener<List<Payment>> listener, String orderBy, String direction) {
        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        instanceCheck();
        GetPaymentsRequest request = new GetPaymentsRequest(page, pageSize, search, status, null, null, null, orderBy, direction);
        boolean ret = false;
        try {
            instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
            validateSession();
            ret = true;
        } catch (RequestNotStartedException e) {
        }
        return ret;
    }

    /**
     * Executes a data request to extend session validity.
     *
     * @param listener
     * @return true if the request has been started, otherwise false.
     */
    public static boolean sessionRefresh(final OnRequestFinishedListener<HashMap<String, String>> listener) {
        boolean ret = false;

        try {
            checkRooted(AcceptSDK.getContext());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return ret;
        }
        // An empty key list is sent because the call only serves to extend the session. There is
        // no initialization check here.
        GetDataRequest request = new GetDataRequest(new String[0]);
        try {
            instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS, listener);
            validateSession();
        } catch (RequestNotStartedException e) {
            return ret;
        }

        ret = true;

        return ret;
    }

    public static InventoryItemsConfiguration getInventoryConfig() {
        return inventoryConfig;
    }

    /**
     * Makes request using name to get associated request implementation, e.g. CoreGetUserRequest.
     * If the SDK does not know the name, the extensions are asked.
     * <p>
     * The requests may have parameters, which are provided by <code>params</code> attribute.
     *
     * @param name
     * @param requestMode
     * @param listener
     * @param params
     * @param <T>
     * @return result of the request, or null for an unknown asynchronous request
     * @throws RequestNotStartedException - is thrown if request has not been properly initiated.
     */
    public static <T> ApiResult executeRequestByName(final String name,
                                                     RequestMode requestMode,
                                                     final OnRequestFinishedListener<T> listener,
                                                     Object... params) throws RequestNotStartedException {
        // Lookup order is the SDK first, then the extensions. Because extensions is a HashSet, the
        // order in which extensions are asked is not defined. The first non-null match wins.
        synchronized (instanceLock) {
            instanceCheck();
            CustomRequest<T> request = instance.getRequestByName(name, params);
            if (request == null) {
                for (Extension ext : AcceptSDK.getExtensions()) {
                    request = ext.getRequestByName(name, params);
                    if (request != null) {
                        L.d(instance, "found matching request: " + request + " for name " + name);
                        break;
                    }
                }
            }
            ApiResult apiResult = null;
            // For an unknown name, synchronous mode returns the IllegalArguments failure without
            // calling the listener. Asynchronous mode calls the listener from the AsyncTask
            // background thread and returns null.
            if (request == null) {
                apiResult = new ApiResult();
                apiResult.fail(ApiResult.Fail.IllegalArguments);
                if (requestMode == RequestMode.ASYNCHRONOUS) {
                    AsyncTask<ApiResult, Object, Object> task = new AsyncTask<ApiResult, Object, Object>() {
                        @Override
                        protected Object doInBackground(ApiResult... params) {
                            listener.onRequestFinished(params[0], (T) params[0].getResult());
                            return null;
                        }
                    };
                    task.execute(apiResult);
                    // clear result so that for the async request it does not return anything
                    apiResult = null;
                }
            } else {
                // The name is attached so that cancelRequestByName can find the request while it
                // runs.
                request.assignName(name);
                apiResult = instance.evlabexAPI.executeRequest(request, requestMode, listener);
            }
            return apiResult;
        }
    }

    /**
     * Gets a value indicating wheter requestClass request is currently running (sending data/receiving data).
     *
     * @param requestClass request class for which flag value will be returned.
     * @return true if a request of the specified class is running
     */
    private static boolean isRequestRunning(Class<? extends CustomRequest<?>> requestClass) {
        boolean ret = false;
        synchronized (instanceLock) {
            if (instance != null) {
                for (CustomRequest<?> request : instance.runningRequests) {
                    // The test is true when the running request's class is the given class or one
                    // of its superclasses. A running subclass of requestClass does not match.
                    if (request.getClass().isAssignableFrom(requestClass)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns request based on provided name.
     * <b>Note that this implementation defaults to return null for anything but GetUserRequest, which it
     * returns as new GetUserRequest instance.</b>
     *
     * @param params
     * @return the request, or null if the name is unknown
     */
    private <T> CustomRequest<T> getRequestByName(String name, Object[] params) {
        // The name is matched case-insensitively and the params are ignored. Every other name
        // returns null, which sends the lookup on to the extensions.
        if (name.equalsIgnoreCase("CoreGetUserRequest")) {
            return (CustomRequest<T>) new GetUserRequest();
        }
        return null;
    }

    /**
     * Cancel request
     *
     * @param name
     */
    public static void cancelRequestByName(String name) {
        synchronized (instanceLock) {
            if (instance != null) {
                for (CustomRequest<?> request : instance.runningRequests) {
                    // The name is compared case-insensitively, and all running requests with that
                    // name are cancelled.
                    if (request.getAssignedName().equalsIgnoreCase(name)) {
                        request.cancelRequest();
                    }
                }
            }
        }
    }

    /**
     * Cancels requests that are instance of provided request class.
     *
     * @param requestClass
     * @param <T>
     */
    protected static <T> void cancelRequest(Class<? extends CustomRequest<T>> requestClass) {
        synchronized (instanceLock) {
            if (instance != null) {
                for (CustomRequest<?> request : instance.runningRequests) {
                    // Every running request that matches is cancelled, not just the first. The
                    // same superclass rule as in isRequestRunning applies.
                    if (request.getClass().isAssignableFrom(requestClass)) {
                        request.cancelRequest();
                    }
                }
            }
        }
    }

    /**
     * Internal for registering a request as currently running.
     *
     * @param request a request which has started executing.
     */
    public static void requestStarted(CustomRequest<?> request) {
        synchronized (instanceLock) {
            if (instance != null) {
                // Registering the same request twice keeps one entry. Without an initialized
                // instance the call is ignored, so requests started before init are never tracked.
                if (!instance.runningRequests.contains(request)) {
                    instance.runningRequests.add(request);
                }
            }
        }
    }

    /**
     * Internal for unregistering a request as currently running.
     *
     * @param request a request which has stopped executing.
     */
    public static void requestStopped(CustomRequest<?> request) {
        synchronized (instanceLock) {
            if (instance != null) {
                // Removing an unknown request is a no-op. After finish the list is gone together
                // with the instance.
                if (instance.runningRequests.contains(request)) {
                    instance.runningRequests.remove(request);
                }
            }
        }
    }

    /**
     * Sets the timeout for API calls.
     *
     * @param seconds timeout in seconds
     */
    public static void setPrefTimeout(int seconds) {
        synchronized (instanceLock) {
            instanceCheck();
            // The new timeout is persisted and also applied to the running API, so it takes effect
            // immediately and survives init.
            instance.preferences.setTimeoutSeconds(seconds);
            instance.evlabexAPI.setTimeout(seconds);
        }
    }

    /**
     * @return the current timeout for API calls in seconds.
     */
    public static int getPrefTimeout() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getTimeoutInSeconds();
        }
    }

    /**
     * Gets the current session token value.
     *
     * @return current session token value.
     * @deprecated
     */
    @Deprecated
    public static String getToken() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getSessionToken();
        }
    }

    /**
     * Removes user's session from shared preferences.
     */
    public static void logout() {
        // Order matters. Items are persisted before the session data goes, and the timers are
        // cancelled before the token is cleared, so no pending expiry fires afterwards. The SDK
        // instance itself stays alive: isLoggedIn becomes false, but init is not needed again.
        synchronized (instanceLock) {
            instanceCheck();
            instance.acceptTerminalConfigurationCache.clear();
            storePaymentItems();
            cleanSessionTimeoutTimers();
            instance.preferences.setSessionToken(null);
            // The EMV configuration in preferences is reset to a default instance. The in-memory
            // mEMVConfig keeps its value until setEMVConfig or the next init.
            instance.preferences.setEMVConfig(new EMVConfig().serialize());
            for (Extension ext : extensions) {
                // Logout is signalled to extensions with SESSION_TERMINATED. init sends
                // SESSION_INITIALIZED when a stored token is found.
                ext.onExtensionEvent(ExtensionEvent.withCode(ExtensionEvent.SESSION_TERMINATED));
            }
        }
    }

    /**
     * Stores access token for API calls.
     *
     * @param accessToken Token provided by backend service.
     * @param expiresIn   Token expiration time in seconds.
     */
    protected static void setAccessToken(final String accessToken, final Integer expiresIn) {
        synchronized (instanceLock) {
            // The SDK must be initialized: there is no instanceCheck here, and a missing instance
            // throws NullPointerException.
            instance.preferences.setSessionToken(accessToken);
            refreshSession(expiresIn);
        }
    }

    /**
     * Terminates a session: sends an intent which indicates that the session has expired and
     * logs out (see {@link #logout()}).
     */
    public static void sessionTerminated() {
        // The broadcast goes out before logout. A receiver that queries the SDK synchronously may
        // still see the old token.
        sendIntent("session_terminated");
        logout();
    }

    protected static void refreshSession(Integer expiresIn) {
        // The lifetime is chosen in order: the argument if it is non-null and non-negative, then
        // the stored base lifetime, then 900 seconds. Zero is accepted, which makes the session
        // expire immediately.
        if (expiresIn == null || expiresIn < 0) {
            synchronized (instanceLock) {
                if (instance != null) {
                    expiresIn = instance.preferences.getBaseExpiresIn();
                }
            }
        }

        if (expiresIn == null || expiresIn < 0) {
            expiresIn = 60 * 15; // 15 minutes
        }

        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Worked example: expiresIn 3600 gives an expiry one hour from now. Storing 3600 as the
        // base means later refreshSession(null) calls reuse one hour.
        cal.add(Calendar.SECOND, expiresIn);
        date = cal.getTime();

        // Without an instance nothing is persisted, but the expiry timer below is still scheduled.
        if (instance != null) {
            instance.preferences.setSessionExpirationAt(AcceptSDK.getDateFormat().format(date));
            instance.preferences.setSessionExpirationBase(expiresIn);
            L.d(TAG, "Session will expire after " + expiresIn + ", at: " + instance.preferences.getExpirationDate());
        }

        // The in-memory timer and the stored expiry string are kept in step. Both are replaced on
        // every refresh.
        scheduleExpiration(date);
    }

    /**
     * Get the state of session, if the access token is present
     *
     * @return <code>true</code> if logged in and <code>false</code> otherwise
     */
    public static boolean isLoggedIn() {
        synchronized (instanceLock) {
            return !(instance == null || TextUtils.isEmpty(instance.preferences.getSessionToken()));
        }
    }

    /**
     * Clean session token preferences timers
     */
    private static void cleanSessionTimeoutTimers() {
        // Cancelling an already cancelled task or timer has no effect, so this may be called
        // repeatedly.
        if (null != tokenExpirationTask) {
            tokenExpirationTask.cancel();
        }
        if (null != tokenExpirationTimer) {
            tokenExpirationTimer.cancel();
        }
    }

    /**
     * Set a scheduler for the token expiration
     *
     * @param date instance
     */
    private static void scheduleExpiration(Date date) {
        // The expiry string is written again here, outside the lock. Both writes use the same
        // formatter, so they agree.
        instance.preferences.setSessionExpirationAt(AcceptSDK.getDateFormat().format(date));
        synchronized (instanceLock) {
            // The old task and timer are cancelled before a new Timer is created. Otherwise an
            // earlier, shorter expiry would still fire and log the user out.
            cleanSessionTimeoutTimers();
            tokenExpirationTimer = new Timer();
            tokenExpirationTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own thread, not the main thread. Listeners of the
                    // broadcast and extension events must allow for that.
                    sessionTerminated();
                    L.i(TAG, "Session expired");
                }
            };
            tokenExpirationTimer.schedule(tokenExpirationTask, date);
        }
    }

    /**
     * Validate token expiration time with SESSION_TIMEOUT
     */
    private static void validateSession() {
        validateSession(SESSION_TIMEOUT);
    }

    /**
     * Validate current token expiration time with the device current time. Logs out in case the token has expired,
     * otherwise refreshes the session.
     *
     * @param internalMinimumSessionTime tolerance in milliseconds
     */
    private static void validateSession(int internalMinimumSessionTime) {
        // Nothing happens without a stored token, so calling this after starting an async login is
        // harmless until the token has been saved.
        if (!TextUtils.isEmpty(getToken())) {
            String dateString = instance.preferences.getExpirationDate();
            // A token without an expiry string, an unparseable string or a null date ends the
            // session rather than being refreshed.
            if (TextUtils.isEmpty(dateString)) {
                logout();
            } else {
                Date date = new Date();
                Date expirationDate;
                try {
                    expirationDate = AcceptSDK.getDateFormat().parse(dateString);
                } catch (ParseException e) {
                    logout();
                    return;
                }
                if (expirationDate == null) {
                    logout();
                } else {
                    long nowTime = date.getTime();
                    long expirationTime = expirationDate.getTime();
                    // The session still counts as valid up to the tolerance past its expiry. With
                    // the default 500 ms, a session that expired 300 ms ago is refreshed rather
                    // than logged out.
                    if (expirationTime <= nowTime - internalMinimumSessionTime) {
                        logout();
                    } else {
                        // Passing null makes refreshSession reuse the stored base lifetime. Every
                        // successful check therefore slides the expiry a full lifetime forward
                        // from now.
                        refreshSession(null);
                    }
                }
            }
        }
    }

    /**
     * Set terminal info
     *
     * @param newTerminalInfo terminal info
     */
    public static void setTerminalInfo(TerminalInfo newTerminalInfo) {
        synchronized (instanceLock) {
            instanceCheck();
            instance.terminalInfo = newTerminalInfo;
            if (null == newTerminalInfo) {
                // The empty string makes getTerminalInfo return null after a restart, matching a
                // null in memory.
                instance.preferences.setLastUsedTerminalSerialNumber("");
            } else {
                // Fields are joined with "|". A null field is stored as the text "null", and a
                // field containing "|" shifts the parts when read back by getTerminalInfo.
                instance.preferences.setLastUsedTerminalSerialNumber(newTerminalInfo.serialNumber + "|" +
                        newTerminalInfo.firmwareVersion + "|" +
                        newTerminalInfo.familyName + "|" +
                        newTerminalInfo.vendor);
            }
        }
    }

    /**
     * Get the terminalInfo of the device, either the one set by {@link #setTerminalInfo(TerminalInfo)}
     * or the one stored in preferences.
     * Returns null if it's never been set, or if it was reset by {@link #setTerminalInfo(TerminalInfo)} with null.
     *
     * @return a copy of the terminal info
     */
    public static TerminalInfo getTerminalInfo() {
        synchronized (instanceLock) {
            instanceCheck();
            // The cached object is never handed out. A fresh copy is returned each time, so
            // callers cannot alter the stored terminal info.
            TerminalInfo tmp = instance.terminalInfo;
            if (tmp == null) {
                String serial = instance.preferences.getLastUsedTerminalSerialNumber();
                try {
                    // The stored format is "serial|firmware|family|vendor". Fewer than four parts
                    // yields null. Because String.split drops trailing empty strings, "SN|1.0||"
                    // gives two parts and also yields null. An empty string yields null too.
                    String[] split = serial.split("\\|");
                    tmp = new TerminalInfo(split[0], split[1], split[2], split[3]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }
                try {
                    instance.terminalInfo = tmp;
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }
            }
            return new TerminalInfo(tmp.serialNumber, tmp.firmwareVersion, tmp.familyName, tmp.vendor);
        }
    }

    /**
     * Set track2 ServiceCode
     * @param serviceCode
     */
    public static void setTrack2ServiceCode(String serviceCode) {
        synchronized (instanceLock) {
            instanceCheck();
            instance.lastTrack2ServiceCode = serviceCode;
        }
    }

    /**
     * Get track2 ServiceCode
     * @return Track2 ServiceCode
     */
    public static String getTrack2ServiceCode() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.lastTrack2ServiceCode;
        }
    }

    /**
     * Get config flag whether the track2 ServiceCode should be sent if available
     * @return the configured flag
     */
    static boolean getSendTrack2ServiceCodeFlag() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.mContext.getResources().getBoolean(R.bool.acceptsdk_send_track2_service_code_if_available);
        }
    }

    /**
     * Set gratuity type
     *
     * @param gratuityType {@link GratuityType}
     */
    public static void setGratuityType(GratuityType gratuityType) {
        synchronized (instanceLock) {
            instanceCheck();
            instance.gratuityType = gratuityType;
            instance.preferences.setGratuityType(gratuityType);

            // The service charge is recalculated only for a payment that already has a non-empty
            // ID.
            if (instance.payment != null && !TextUtils.isEmpty(instance.payment.getID()))
                setPaymentServiceCharge();
        }
    }

    /**
     * Mark flag, that we have already certified current transaction
     */
    public static void markCurrentTransactionAsCertified() {
        synchronized (instanceLock) {
            instanceCheck();
            instance.currentTransactionCertified = true;
        }
    }

    /**
     * Check status of current transaction
     *
     * @return <code>true</code> if the transaction has been  certified and <code>false</code> otherwise
     */
    public static boolean isCurrentTransactionAlreadyCertified() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.currentTransactionCertified;
        }
    }

    /**
     * Mark flag, that we have to certify current transaction with signature
     */
    public static void setCurrentTransactionCertifyWithSignature() {
        synchronized (instanceLock) {
            instanceCheck();
            instance.currentTransactionCertifyWithSignature = true;
        }
    }

    /**
     * Certification status
     *
     * @return <code>true</code> if we need to sign current transaction and <code>false</code> otherwise
     */
    public static boolean isCurrentTransactionCertifiedWithSignature() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.currentTransactionCertifyWithSignature;
        }
    }

    /**
     * Starts a new payment and resets transaction-relevant data.
     */
    public static String startPayment() throws IllegalStateException {
        return startPayment(null);
    }

    /**
     * Starts a new payment with the given unique id (if not empty),
     * and resets transaction-relevant data.
     */
    public static String startPayment(String unique_id) throws IllegalStateException {
        checkRooted(AcceptSDK.getContext());
        L.d(TAG, "Starting payment");

        synchronized (instanceLock) {
            instanceCheck();
            instance.lastSignature = null;
            subMerchant = null;
            paymentAdditionalFields = new PaymentAdditionalFields();
            // Reset here: the signature, sub-merchant, additional fields, last IDs and
            // certification flags. Kept from the previous payment: the payment method, gratuity
            // type and tax flag.
            instance.lastTransactionID = ""; // clear transaction ID as new one may not have been obtained?
            instance.lastTrack2ServiceCode = ""; // clear track2 service code as new one may not have been obtained?
            instance.currentTransactionCertified = false;
            instance.currentTransactionCertifyWithSignature = false;

            String payUUID = null;
            if (!TextUtils.isEmpty(unique_id)) {
                L.d(TAG, "UUID from ouside");
                // The ID must be a UUID string, otherwise UUID.fromString throws
                // IllegalArgumentException. The dashes are removed, so
                // "123e4567-e89b-12d3-a456-426614174000" becomes
                // "123e4567e89b12d3a456426614174000".
                payUUID = UUID.fromString(unique_id).toString().replaceAll("-", "");
            }

            instance.payment = new RequestPayment(payUUID);

            instance.payment.setCurrency(instance.preferences.getCurrency());
            instance.payment.setCountryCode(instance.preferences.getCountryCode());

            // Returns null when no ID was given.
            return payUUID;
        }
    }

    /**
     * Starts a new payment; if clearStoredItems is true, the stored items are replaced by those of the new payment.
     */
    public static String startPayment(boolean clearStoredItems) throws IllegalStateException {
        return startPayment(clearStoredItems, null);
    }

    /**
     * Starts a new payment with the given unique id; if clearStoredItems is true, the stored items are replaced
     * by those of the new payment.
     */
    public static String startPayment(boolean clearStoredItems, String payUUID) throws IllegalStateException {
        String ret = startPayment(payUUID);
        // store the new payment's items
        if (clearStoredItems) {
            // Storing the fresh payment's items overwrites the list persisted from the previous
            // payment.
            storePaymentItems();
        }

        return ret;
    }

    public static void clearPaymentItems() {
        synchronized (instanceLock) {
            instanceCheck();
            // A new list is assigned instead of clearing the old one in place, so a list returned
            // earlier by getPaymentItems keeps its entries.
            if (null != instance.payment && null != instance.payment.items)
                instance.payment.items = new ArrayList<>();
            instance.preferences.storePaymentItems(Collections.<PaymentItem>emptyList());
        }
    }

    /**
     * Stores payment items into preferences if the given item is null or belongs to the current payment.
     */
    public static void updatePaymentItems(PaymentItem paymentItem) {
        synchronized (instanceLock) {
            // This needs an initialized SDK. A null item means the whole list is persisted. A
            // non-null item is persisted only if the current payment contains it.
            if (instance.payment != null && (paymentItem == null || AcceptSDK.getPaymentItems().contains(paymentItem))) {
                storePaymentItems();
            }
        }
    }

    /**
     * Restores payment items from preferences and returns list of cashed items.
     * Returns newly empty list of payment items if <code>startPayment()</code> has not being
     * called and <code>instance.payment</code> is not instantiated.
     */
    public static List<PaymentItem> restorePaymentItems() {
        synchronized (instanceLock) {
            instanceCheck();
            List<PaymentItem> ret;
            if (instance.payment == null) {
                ret = new LinkedList<>();
            } else {
                ret = instance.preferences.restorePaymentItems();
                // Restored items replace the payment's list, but the service charge is not
                // recalculated in this branch.
                if (ret != null && instance.payment != null) {
                    instance.payment.setPaymentItems(ret);
                } else {
                    // When nothing is stored, only the service charge is refreshed and an empty
                    // list is returned. The payment's own items are left as they are.
                    setPaymentServiceCharge();
                    ret = new LinkedList<>();
                }
            }
            return ret;
        }
    }

    /**
     * Stores payment items into preferences to be set when user relaunches app.
     */
    @Deprecated
    public static void storePaymentItems() {
        synchronized (instanceLock) {
            // Without a started payment nothing is written. This needs an initialized SDK because
            // there is no instanceCheck here.
            if (instance.payment != null)
                instance.preferences.storePaymentItems(instance.payment.items);
        }
    }

    /**
     * Returns if incomplete payment state should be processed locally when incomplete error code is received.
     *
     * @return True if local processing of the incomplete payment is enabled.
     * @throws IllegalStateException when SDK is not initialized.
     */
    public static boolean isEnabledIncompletePaymentStateLocalProcessing() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.mContext.getResources().getBoolean(R.bool.acceptsdk_enable_incomplete_payment_state_local_processing);
        }
    }

    /**
     * Sets payment CNP is online flag.
     *
     * @param isOnline CNP is online flag value to set.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentIsOnline(boolean isOnline) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            Card card = instance.payment.getCardDetails();

            if (card instanceof CNPCard) {
                ((CNPCard) card).setIsOnline(isOnline);
            }
        }
    }

    /**
     * Sets payment card details. Models both swipe and manually input card data.
     *
     * @param cardDetails card details data.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentCardDetails(Card cardDetails) {
        // The one-argument form always marks the payment as a card payment.
        setPaymentCardDetails(cardDetails, TransactionType.CARD_PAYMENT);
    }

    public static void setPaymentCardDetails(Card cardDetails, TransactionType type) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setCardDetails(cardDetails);
            // Card details move any non-terminal method to SWIPER, so SWIPER_CHIP_AND_SIGN set
            // earlier is replaced. TERMINAL is kept.
            if (getPaymentMethod() != PaymentMethod.TERMINAL) {
                setPaymentMethod(PaymentMethod.SWIPER);
            }
            setPaymentTransactionType(type);
        }
    }

    /**
     * Sets payment method for which transaction will be processed.
     *
     * @param paymentMethod Transaction method to be set for the payment.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     * @see #setPaymentTransactionType(TransactionType)
     */
    public static void setPaymentMethod(PaymentMethod paymentMethod) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.paymentMethod = paymentMethod;
        }
    }

    /**
     * Sets service/gratuity charges assigned to specified transaction.
     * The call makes sense only if <code>instance.payment</code> has been initialized.
     *
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called.
     */
    private static void setPaymentServiceCharge() {
        // Every caller that changes items, discount or gratuity must call this afterwards. The
        // charge is stored on the payment, not computed on read (except in
        // getPaymentServiceChargeAmount). It requires a started payment and throws
        // IllegalStateException otherwise.
        synchronized (instanceLock) {
            instancePaymentCheck();

            // The base charge depends on the gratuity type: NONE applies the service charge
            // percent to the payment amount, and TIP applies it to the total amount.
            // SERVICE_CHARGE and TIP_AND_SERVICE_CHARGE both delegate to TaxUtils with the item
            // list and the tax rates. The value stays null only if the gratuity type is null.
            BigDecimal serviceChargeAmount = null;
            if (getGratuityType() == GratuityType.NONE) {
                serviceChargeAmount = DecimalWrapper.multiply(getPaymentAmount(), instance.preferences.getServiceChargePercent());
            } else if (getGratuityType() == GratuityType.TIP) {
                // simple tip
                serviceChargeAmount = DecimalWrapper.multiply(getPaymentTotalAmount(), instance.preferences.getServiceChargePercent());
            } else if (getGratuityType() == GratuityType.SERVICE_CHARGE) {
                // simple service charge
                serviceChargeAmount = TaxUtils.getServiceCharge(instance.preferences.getServiceChargePercent(),
                        instance.preferences.getServiceChargeTaxPercent(),
                        instance.payment.getNetTaxation(),
                        instance.payment.getItems(),
                        getPrefTaxArray());
            } else if (getGratuityType() == GratuityType.TIP_AND_SERVICE_CHARGE) {
                // combination of tip and service charge, treated the same as service charge
                serviceChargeAmount = TaxUtils.getServiceCharge(instance.preferences.getServiceChargePercent(),
                        instance.preferences.getServiceChargeTaxPercent(),
                        instance.payment.getNetTaxation(),
                        instance.payment.getItems(),
                        getPrefTaxArray());
            }

            // custom service charge for specified merchant category code and amount
            if (shouldAddServiceChargeBecauseOfMerchantCategoryCode()) {
                // Three significant digits with HALF_UP rounding are applied to each float
                // preference as it becomes a BigDecimal. A stored 0.12345 is used as 0.123.
                // Changing the precision changes the charged amounts.
                MathContext mc = new MathContext(3, RoundingMode.HALF_UP);
                BigDecimal amount = getPaymentAmount();
                // A zero or negative amount skips the merchant-category override, so the
                // gratuity-based charge computed above is kept.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    int limit = instance.mContext.getResources().getInteger(R.integer.acceptsdk_amount_limit_for_mcc_based_custom_service_charge);
                    // At or below the resource limit, a fixed fee plus its tax is charged. Above
                    // it, a rate on the amount plus tax is charged. The amount exactly at the
                    // limit still uses the fixed fee.
                    if (amount.compareTo(new BigDecimal(limit)) <= 0) {
                        // This replaces whatever the gratuity branch produced. For a listed
                        // merchant category with a positive amount, the merchant-category formula
                        // always wins.
                        BigDecimal serviceCharge = new BigDecimal(instance.preferences.getMerchantServiceChargeFixedAmount(), mc);
                        serviceChargeAmount = serviceCharge.add(serviceCharge.multiply(new BigDecimal(instance.preferences.getMerchantServiceChargeTax(), mc)));
                    } else {
                        // Worked example: amount 100.00, merchant rate 0.02 and tax 0.19 give
                        // 2.0000 + 0.380000 = 2.38 after the scale step below. The rate and tax
                        // are used as plain multipliers, not as percentages.
                        BigDecimal serviceCharge = amount.multiply(new BigDecimal(instance.preferences.getMerchantServiceCharge(), mc));
                        serviceChargeAmount = serviceCharge.add(serviceCharge.multiply(new BigDecimal(instance.preferences.getMerchantServiceChargeTax(), mc)));
                    }
                    // The merchant-category result is rounded to cents here, so the discount step
                    // below always starts from a two-decimal value.
                    serviceChargeAmount = serviceChargeAmount.setScale(2, RoundingMode.HALF_UP);
                }
            }

            // apply discount only if the service charge exists and is not hidden
            if (null != serviceChargeAmount && !instance.preferences.getServiceChargeHidden()) {
                // The discount only shrinks an existing, visible charge. A hidden charge or a null
                // charge is stored untouched. A null discount means no reduction.
                Float discount = getDiscount();
                if (null != discount) {
                    // If discountToDecimal yields 0.10, a charge of 2.38 becomes 2.38 × 0.90 =
                    // 2.142, which rounds to 2.14.
                    BigDecimal discountAsBigDecimal = TaxUtils.discountToDecimal(discount);
                    serviceChargeAmount = serviceChargeAmount
                            .multiply(BigDecimal.ONE.subtract(discountAsBigDecimal))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                }
            }

            // This can store null, for example when the gratuity type is null and no
            // merchant-category override applies.
            instance.payment.setServiceCharge(serviceChargeAmount);
        }
    }

    /**
     * Resets payment currency
     */
    public static void resetPaymentCurrency() {
        synchronized (instanceLock) {
            // An empty currency or country in preferences leaves the payment's current value
            // unchanged.
            if (instance.payment != null && !TextUtils.isEmpty(instance.preferences.getCurrency())) {
                instance.payment.setCurrency(instance.preferences.getCurrency());
            }

            if (instance.payment != null && !TextUtils.isEmpty(instance.preferences.getCountryCode())) {
                instance.payment.setCountryCode(instance.preferences.getCountryCode());
            }
        }
    }

    /**
     * Verifies if the merchant category code requires a custom service charge.
     *
     * @return <code>true</code> if the merchant category code is in the configured list, and <code>false</code> otherwise
     */
    public static boolean shouldAddServiceChargeBecauseOfMerchantCategoryCode() {
        String[] merchantCategoryCodes = instance.mContext.getResources().getStringArray(R.array.acceptsdk_mcc_list_for_custom_service_charge);

        // The code is compared as decimal text with the resource list. A code of 1234 matches the
        // entry "1234".
        return (Arrays.asList(merchantCategoryCodes).contains(String.valueOf(getMerchantCategoryCode())));
    }

    /**
     * Set flag to indicate whether tax value is included in the amount(s).
     *
     * @param taxIncluded tax included value.
     */
    public static void setTaxIncluded(boolean taxIncluded) {
        synchronized (instanceLock) {
            instanceCheck();
            // The flag is static, so it outlives finish and init.
            AcceptSDK.taxIncluded = taxIncluded;
        }
    }

    /**
     * Clears signature byte array.
     */
    public static void clearSignature() {
        synchronized (instanceLock) {
            if (instance != null)
                instance.lastSignature = null;
        }
    }

    /**
     * Sets signature byte array.
     *
     * @param signatureBytes signature bytes.
     */
    public static void setSignatureBytes(byte[] signatureBytes) {
        synchronized (instanceLock) {
            instanceCheck();

            instance.lastSignature = signatureBytes;
        }
    }

    /**
     * Sets runtime payment transaction type.
     *
     * @param transactionType type of transaction being processed.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentTransactionType(TransactionType transactionType) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setTransactionType(transactionType);
        }
    }

    /**
     * Sets runtime payment transaction authorize flag.
     *
     * @param isAuthorize authorize flag to set.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentIsAuthorize(boolean isAuthorize) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setAuthorizeFlag(isAuthorize);
        }
    }

    /**
     * Sets Alipay customer code.
     *
     * @param customerCode Alipay customer code (key).
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called.
     */
    public static void setAlipayCustomerCode(String customerCode) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setAlipayCustomerCode(customerCode);
        }
    }

    /**
     * Gets Alipay customer code.
     *
     * @return Alipay customer code of the current payment
     * @throws IllegalStateException thrown if {@link #startPayment()} has not been called.
     */
    public static String getAlipayCustomerCode() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getAlipayCustomerCode();
        }
    }

    /**
     * Sets a list of payment items for specified payment.
     *
     * @param paymentItems List of payment items.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     * @deprecated use {@link #addPaymentItem(PaymentItem)} to add individual items.
     */
    @Deprecated
    public static void setPaymentItems(List<PaymentItem> paymentItems) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setPaymentItems(paymentItems);

            setPaymentServiceCharge();
            storePaymentItems();
        }
    }

    /**
     * Adds payment item to list of payment items for specified payment.
     *
     * @param paymentItem PaymentItem to be added.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */

    public static void addPaymentItem(PaymentItem paymentItem) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.addPaymentItem(paymentItem);

            setPaymentServiceCharge();
            storePaymentItems();
        }
    }

    /**
     * removes payment item from list of payment items for specified payment.
     *
     * @param paymentItem PaymentItem to be removed
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void removePaymentItem(PaymentItem paymentItem) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.removePaymentItem(paymentItem);

            setPaymentServiceCharge();
            storePaymentItems();
        }
    }

    /**
     * Sets tip added to the current payment.
     *
     * @param tip current tip amount added to total payment.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentTip(BigDecimal tip) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setTip(tip);
        }
    }

    /**
     * Sets tip percent for the current payment.
     *
     * @param tipPercent percent of tip value
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentTipPercent(float tipPercent) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setTipPercent(tipPercent);
        }
    }

    /**
     * Sets tip tax rate.
     *
     * @param tipTaxRate tax rate of the tip amount.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentTipTaxRate(float tipTaxRate) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setTipTaxRate(tipTaxRate);
        }
    }

    /**
     * Sets total net amount taxation flag on {@link RequestPayment}.
     *
     * @param netTaxation total net taxation flag.
     * @throws IllegalStateException if {@link #startPayment()} has not been called.
     */
    public static void setPaymentNetTaxation(boolean netTaxation) {
        L.d(TAG, "setPaymentNetTaxation(" + netTaxation + ") XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setNetTaxation(netTaxation);
        }
    }

    /**
     * Sets payment callback URL for transactions.
     *
     * @param callbackUrl callback URL for the transactions.
     */
    public static void setPaymentCallbackURL(String callbackUrl) {
        synchronized (instanceLock) {
            // The URL is static on RequestPayment and applies to every payment. It needs neither
            // init nor a started payment.
            RequestPayment.setCallbackURL(callbackUrl);
        }
    }

    /**
     * Sets payment location.
     *
     * @param location
     */
    public static void setPaymentLocation(Location location) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setLocation(location);
        }
    }

    /**
     * Sets last response GUWID.
     *
     * @param guwid transaction guwid.
     */
    protected static void setLastGuwid(String guwid) {
        synchronized (instanceLock) {
            instanceCheck();

            instance.lastGuwid = guwid;
        }
    }

    /**
     * Sets last transaction ID.
     *
     * @param transactionID
     */
    protected static void setLastTransactionID(String transactionID) {
        synchronized (instanceLock) {
            instanceCheck();

            instance.lastTransactionID = transactionID;
        }
    }

    /**
     * Sets payment function identifier.
     *
     * @param functionId Function id.
     * @throws IllegalArgumentException in case parameter is invalid.
     */
    @SuppressWarnings("unused")
    public static void setFunctionId(final String functionId) throws IllegalArgumentException {
        // These fields are static and are replaced by startPayment and init. Set them after
        // starting the payment, or they are lost.
        paymentAdditionalFields.setPeFunctionId(functionId);
    }

    /**
     * Sets job identifier.
     *
     * @param jobId job id.
     * @throws IllegalArgumentException in case parameter is invalid.
     */
    @SuppressWarnings("unused")
    public static void setJobId(final String jobId) throws IllegalArgumentException {
        paymentAdditionalFields.setPeJobId(jobId);
    }

    /**
     * Sets free text field for customer information.
     *
     * @param descriptor Descriptor free text field for customer information.
     */
    @SuppressWarnings("unused")
    public static void setDescriptor(final String descriptor) {
        paymentAdditionalFields.setEeDescriptor(descriptor);
    }

    /**
     * Sets custom order number.
     *
     * @param orderNumber OrderNumber custom order number.
     */
    @SuppressWarnings("unused")
    public static void setOrderNumber(String orderNumber) {
        paymentAdditionalFields.setEeOrderNumber(orderNumber);
    }


    /**
     * Validates additional payment fields.
     * @return error validation message if fails null otherwise.
     */
    public static String validatePEandEEFields() {
        // Returns null when the fields are valid, and an error message otherwise.
        return paymentAdditionalFields.validate();
    }

    /**
     * Gets the preferred language as a two-letter lowercase code, "en" if none is usable.
     *
     * @return two-letter language code.
     */
    public static String getPreferredLocaleISO2() {
        synchronized (instanceLock) {
            instanceCheck();
            String language = instance.preferences.getCountryLocale();
            // Examples: "de_DE" becomes "de", and "EN" becomes "en". Anything that is not two
            // letters long after cutting, such as "e", falls back to "en".
            if (language.length() > 2) {
                language = language.substring(0, 2);
            }
            language = language.toLowerCase();
            if (language.length() != 2) {
                language = "en";
            }
            return language;
        }
    }

    /**
     * Gets the number of fraction digits of the preferred currency.
     *
     * @return currency exponent.
     */
    public static long getPreferredCurrencyExponent() {
        synchronized (instanceLock) {
            instanceCheck();
            // Currency.getInstance throws IllegalArgumentException for a code that is not ISO
            // 4217. For example, "EUR" gives 2 and "JPY" gives 0.
            Currency currency = Currency.getInstance(instance.preferences.getCurrency());
            return currency.getDefaultFractionDigits();
        }
    }

    /**
     * @return whether tax value is included in the amount(s).
     */
    public static boolean isTaxIncluded() {
        synchronized (instanceLock) {
            instanceCheck();
            return taxIncluded;
        }
    }

    /**
     * @return signature bytes, or null if the SDK is not initialized.
     */
    public static byte[] getSignatureBytes() {
        synchronized (instanceLock) {
            return instance == null ? null : instance.lastSignature;
        }
    }

    public static Float getDiscount() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getDiscount();
        }
    }

    public static BigDecimal getDiscountAmount(boolean taxInclusive) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getDiscountAmount(taxInclusive);
        }
    }

    /**
     * Sets discount in percent and recalculates the service charge.
     *
     * @param percentValue discount in percent.
     */
    public static void setDiscount(Float percentValue) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setDiscount(percentValue);
            setPaymentServiceCharge();
        }
    }

    public static BigDecimal getPaymentAmount() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getAmount();
        }
    }

    public static BigDecimal getPaymentTotalAmount() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getTotalAmount();
        }
    }

    public static CashBackItem getCashBackItem() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getCashBackItem();
        }
    }

    public static void setCashBackItem(CashBackItem cashBackItem) {
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setCashBackItem(cashBackItem);
        }
    }

    public static boolean getPaymentNetTaxation() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getNetTaxation();
        }
    }

    @Deprecated
    public static boolean getMerchantNetTaxation() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.preferences.getMerchantNetTaxation();
        }
    }

    public static Location getPaymentLocation() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getLocation();
        }
    }

    public static TransactionType getPaymentTransactionType() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getTransactionType();
        }
    }

    public static boolean getPaymentIsAuthorizeFlag() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getAuthorizeFlag();
        }
    }

    public static List<PaymentItem> getPaymentItems() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getItems();
        }
    }

    /**
     * Recalculates and returns the service charge of the current payment.
     *
     * @return service charge amount.
     */
    public static BigDecimal getPaymentServiceChargeAmount() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            // The charge is recalculated on every read, so it reflects the current items, discount
            // and gratuity type.
            setPaymentServiceCharge();
            return instance.payment.getServiceCharge();
        }
    }

    public static BigDecimal getPaymentTip() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getTip();
        }
    }

    public static float getPaymentTipTaxRate() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getTipTaxRate();
        }
    }

    public static String getUsage() {
        synchronized (instanceLock) {
            instancePaymentCheck();
            return instance.payment.getUsage();
        }
    }

    /**
     * Sets usage of the current payment.
     *
     * @param usage usage text, at most 255 characters.
     * @throws IllegalArgumentException if usage is empty or too long.
     */
    public static void setUsage(String usage) throws IllegalArgumentException {
        // The arguments are checked before the lock, so an invalid usage throws
        // IllegalArgumentException even when no payment has been started.
        if (TextUtils.isEmpty(usage)) {
            throw new IllegalArgumentException("Usage attribute is empty.");
        }
        if (usage != null && usage.length() > 255) {
            throw new IllegalArgumentException("Usage attribute is max. 255 characters.");
        }
        synchronized (instanceLock) {
            instancePaymentCheck();
            instance.payment.setUsage(usage);
        }
    }

    public static String getCurrentCardholderName() {
        synchronized (instanceLock) {
            instancePaymentSwipeCheck();
            return instance.payment.getCardDetails().getCardHolderName();
        }
    }

    public static boolean isOnlineTransaction() {
        synchronized (instanceLock) {
            instancePaymentSwipeCheck();
            return instance.payment.getCardDetails().isOnlineTransaction();
        }
    }

    public static String getCardHolderFirstName() {
        synchronized (instanceLock) {
            instancePaymentSwipeCheck();
            return instance.payment.getCardDetails().getCardHolderFirstName();
        }
    }

    public static String getCardHolderLastName() {
        synchronized (instanceLock) {
            instancePaymentSwipeCheck();
            return instance.payment.getCardDetails().getCardHolderLastName();
        }
    }

    /**
     * Gets the masked card number of the current payment.
     *
     * @return masked card number.
     */
    public static String getCurrentCardNumber() {
        synchronized (instanceLock) {
            instancePaymentSwipeCheck();
            String hiddenCardNo;
            // EFT cards that are not encrypted are masked from the EFT number. All other cards use
            // the regular card number.
            if (instance.payment.getCardDetails().isEft() && !instance.payment.getCardDetails().isEncrypted()) {
                hiddenCardNo = getHiddenCardNo(instance.payment.getCardDetails().getEftCardNumber());
            } else {
                hiddenCardNo = getHiddenCardNo(instance.payment.getCardDetails().getCardNumber());
            }
            return hiddenCardNo;
        }
    }

    /**
     * Gets last response GUWID.
     *
     * @return last guwid obtained during last transaction.
     */
    protected static String getLastGuwid() {
        synchronized (instanceLock) {
            return instance == null ? null : instance.lastGuwid;
        }
    }

    /**
     * Gets last response transaction ID, used to return payment calls.
     *
     * @return - last successfully obtained transaction ID.
     */
    public static String getLastTransactionID() {
        synchronized (instanceLock) {
            return instance == null ? null : instance.lastTransactionID;
        }
    }

    /**
     * Gets last application cryptogram of the current payment's card.
     *
     * @return last application cryptogram or null if there is none.
     */
    public static String getLastApplicationCryptogram() {
        synchronized (instanceLock) {
            return (instance == null || instance.payment == null || instance.payment.getCardDetails() == null) ?
                    null
                    : instance.payment.getCardDetails().getLastApplicationCryptogram();
        }
    }

    /**
     * Gets gratuity (or tip) type.
     *
     * @return gratuity type.
     */
    public static GratuityType getGratuityType() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.gratuityType;
        }
    }

    /**
     * Gets current payment method.
     *
     * @return current payment method.
     * @see #setPaymentMethod(PaymentMethod)
     */
    public static PaymentMethod getPaymentMethod() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.paymentMethod;
        }
    }

    /**
     * Gets payment callback URL.
     *
     * @return payment callback URL.
     */
    public static String getPaymentCallbackURL() {
        synchronized (instanceLock) {
            return RequestPayment.getCallbackURL();
        }
    }

    /**
     * Returns a hidden card number, showing only beginning 6 and ending 4 characters of cardNumber.
     *
     * @param cardNumber - card number string.
     * @return hidden card number: first 6 digits, asterisks, last 4 digits; empty if the number is too short.
     */
    private static String getHiddenCardNo(final String cardNumber) {
        // Example: "1234567890123456" becomes "123456******3456". The mask length is the card
        // number's length minus 10.
        if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < 8)
            return "";
        return cardNumber.substring(0, 6) + "********************".substring(0, cardNumber.length() - 10) + cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
    }

    /**
     * Gets the set of currencies allowed for this session
     *
     * @return A set of allowed currencies
     */
    public static Set<String> getAllowedCurrencies() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getCurrencies();
        }
    }

    /**
     * Set the current currency, should be a value returned by getAllowedCurrencies.
     *
     * @param currency A currency code
     */
    public static void setCurrency(String currency) {
        synchronized (instanceLock) {
            instanceCheck();
            instance.preferences.setCurrency(currency);
        }
    }

    /**
     * @return The currently selected currency set through setCurrency(...) method
     */
    public static String getCurrency() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getCurrency();
        }
    }

    /**
     * Gets an ArrayList of Float values of tax rate.
     *
     * @return sorted tax rates defined in preferences.
     */
    public static ArrayList<Float> getPrefTaxArray() {
        synchronized (instanceLock) {
            instanceCheck();
            String taxrates = instance.preferences.getTaxRatesStringArray();
            ArrayList<Float> taxes = new ArrayList<>();
            if (!TextUtils.isEmpty(taxrates)) {
                // Rates are separated by spaces, unparseable entries are dropped, and the rest are
                // sorted in ascending order. Example: "19 7 x 10.5" gives [7.0, 10.5, 19.0].
                String[] taxArray = taxrates.split(" ");
                for (String aTaxArray : taxArray) {
                    try {
                        taxes.add(Float.parseFloat(aTaxArray));
                    } catch (NumberFormatException ignore) {
                    }
                }
                Collections.sort(taxes);
            }
            return taxes;
        }
    }

    /**
     * Get service charge percent from preferences.
     *
     * @return service charge.
     * @deprecated
     */
    @Deprecated
    public static float getServiceChargePercent() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getServiceChargePercent();
        }
    }

    /**
     * Gets service charge tax percent from preferences.
     *
     * @return service charge tax.
     * @deprecated
     */
    @Deprecated
    public static float getServiceChargeTaxPercent() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getServiceChargeTaxPercent();
        }
    }

    /**
     * Gets service charge merchant value from preferences.
     *
     * @return service charge merchant value.
     * @deprecated
     */
    @Deprecated
    public static float getMerchantServiceCharge() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantServiceCharge();
        }
    }

    /**
     * Gets service charge merchant tax value from preferences.
     *
     * @return service charge merchant tax value.
     * @deprecated
     */
    @Deprecated
    public static float getMerchantServiceChargeTax() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantServiceChargeTax();
        }
    }

    /**
     * Gets service charge merchant fixed amount.
     *
     * @return service charge merchant fixed amount.
     * @deprecated
     */
    @Deprecated
    public static float getMerchantServiceChargeFixedAmount() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantServiceChargeFixedAmount();
        }
    }

    /**
     * Get wait_for_receipt_ms preference to check receipt ready state
     *
     * @return wait_for_receipt_ms
     */
    public static int getMerchantWaitForReceiptMs() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantWait_for_receipt_ms();
        }
    }

    /**
     * Get merchant refresh_receipt_freq_ms preference
     *
     * @return refresh_receipt_freq_ms
     */
    public static int getMerchantRefreshReceiptFreqMs() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantRefreshReceiptFreqMs();
        }
    }

    /**
     * Gets minimum amount that can be used for transaction.
     *
     * @return min amount value.
     */
    public static BigDecimal getPrefMinAmount() {
        synchronized (instanceLock) {
            instanceCheck();
            // Stored limits are in hundredths, and two decimals are used whatever the currency.
            // 150 becomes 1.50.
            return new BigDecimal(instance.preferences.getMinAmount().longValue()).scaleByPowerOfTen(-2);
        }
    }

    /**
     * Gets maximum amount that can be used for transaction.
     *
     * @return max amount value.
     */
    public static BigDecimal getPrefMaxAmount() {
        synchronized (instanceLock) {
            instanceCheck();
            return new BigDecimal(instance.preferences.getMaxAmount().longValue()).scaleByPowerOfTen(-2);
        }
    }

    static PaymentAdditionalFields getPaymentAdditionalFields() {
        return paymentAdditionalFields;
    }

    /**
     * Gets the swiper instance.
     *
     * @return the loaded swiper
     */
    public static Swiper getSwiper() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.swiper;
        }
    }

    /**
     * Key events handler
     *
     * @param event key event instance
     * @return <code>true</code> for volume key events and <code>false</code> otherwise
     */
    public static boolean dispatchKeyEvent(KeyEvent event) {
        // volume down || volume up || volume mute
        return event.getKeyCode() == 25 || event.getKeyCode() == 24 || event.getKeyCode() == 164;
    }

    /**
     * Loads swiper from extensions, by name.
     *
     * @param name - swiper name to be used to load from extensions.
     */
    public static void loadSwiperByName(String name) {
        synchronized (instanceLock) {
            // All extensions are asked. Each one that returns a swiper replaces the previous
            // device, so with several matches the last one in set order stays loaded.
            for (Extension ex : extensions) {
                Swiper swiper = ex.getSwiper(name, getContext());
                if (swiper != null) {
                    if (instance != null) {
                        if (instance.cnpController != null) {
                            // Any loaded CNP controller or swiper is destroyed before the new
                            // swiper is stored, so only one device is ever held. Here the
                            // controller is destroyed with true, as in finish.
                            instance.cnpController.destroy(true);
                            instance.cnpController = null;
                        }

                        if (instance.swiper != null) {
                            instance.swiper.destroy();
                            instance.swiper = null;
                        }

                        instance.swiper = swiper;
                    }
                }
            }
        }
    }

    /**
     * Gets CNPController set by extension and according to current configuration.
     *
     * @return The selected CNPController.
     */
    public static CNPController<?> getCNPController() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.cnpController;
        }
    }

    /**
     * Get stored EMV configuration information
     *
     * @return Current EMV configuration.
     */
    public static EMVConfig getEMVConfig() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.mEMVConfig;
        }
    }

    /**
     * Stores provided EMV configuration information to be used within the application.
     *
     * @param config EMV configuration to be used.
     */
    protected static void setEMVConfig(final EMVConfig config) {
        synchronized (instanceLock) {
            instanceCheck();
            // A null config is ignored. A valid one is kept in memory and persisted, so the next
            // init restores it.
            if (config != null) {
                instance.mEMVConfig = config;
                instance.preferences.setEMVConfig(config.serialize());
            }
        }
    }

    /**
     * Gets a set of CNPControllers supported by any of the current extensions.
     *
     * @return A set of CNPControllers. Can be empty if no supported controllers found.
     * @deprecated use {@link #getSupportedExtensions()}
     */
    @Deprecated()
    public static Set<String> getSupportedCNPControllers() {
        Set<String> ret = new HashSet<>();
        // Extensions that return null are skipped, and duplicate names collapse in the set.
        for (Extension ex : extensions) {
            Set<String> exRet = ex.getSupportedCNPControllers();
            if (exRet != null) {
                ret.addAll(exRet);
            }
        }
        return ret;
    }

    /**
     * Loads CNPController from extensions, by name.
     *
     * @param name              - controller name to be used to load from extensions.
     * @param supportContactLess - indicates terminal use CTLS feature or not
     * @param allowUseUsb -       set this as "true", if the terminal uses "USB" instead bluetooth
     */
    public static void loadCNPControllerByName(String name, boolean supportContactLess, boolean allowUseUsb) {
        synchronized (instanceLock) {
            // As with swipers, every extension is asked and the last match in set order wins. The
            // swiper is dropped because a controller and a swiper are never loaded together.
            for (Extension ex : extensions) {
                CNPController<?> controller = ex.getControllerForName(name, getContext(), supportContactLess, allowUseUsb);
                if (controller != null) {
                    if (instance != null) {
                        if (instance.cnpController != null) {
                            // An existing controller is destroyed with false here, unlike the true
                            // used by finish and loadSwiperByName. Changing the flag changes how a
                            // controller is torn down when it is replaced.
                            instance.cnpController.destroy(false);
                            instance.cnpController = null;
                        }

                        if (instance.swiper != null) {
                            instance.swiper.destroy();
                            instance.swiper = null;
                        }

                        instance.cnpController = controller;
                        L.i(TAG, "Found controller " + controller + " in extension: " + ex);
                    }
                }
            }
        }
    }

    /**
     * Gets log messages.
     *
     * @return A string containing logs.
     */
    public static String getLogs() {
        return L.getLogs();
    }

    public static String getCommunicationLogs() {
        return L.getLogBuffer();
    }

    private static void loadExtension(String name, Context context, String defFromSharedPref) {
        // Without explicit flags, contactless support is on and USB is off.
        loadExtension(name, context, defFromSharedPref, true, false);
    }

    private static void loadExtension(String name, Context context, String defFromSharedPref,
                                      boolean supportContactLess, boolean allowUseUsb) {
        String extensionClassName = "de.evlabex.accept.extension." + name;
        L.e(TAG, "Loading extension: " + extensionClassName);
        Extension ext = null;
        try {
            // Extensions are found by class name under a fixed package and built through a
            // constructor that takes a Context. A missing class is skipped silently, and any other
            // failure is logged. Neither case is thrown to the caller.
            Class<? extends Extension> extensionClass =
                    (Class<? extends Extension>) Class.forName(extensionClassName);
            Constructor<? extends Extension> c = extensionClass
                    .getDeclaredConstructor(Context.class);
            // setAccessible lets an extension keep its Context constructor non-public.
            if (!c.isAccessible()) {
                c.setAccessible(true);
            }
            Object[] args = new Object[1];
            args[0] = context;
            ext = c.newInstance(args);
        } catch (ClassNotFoundException ignored) {
            // extension not present in this build
        } catch (Exception ex) {
            L.e(TAG, "Error while Loading extension: " + extensionClassName, ex);
        }

        if (ext == null) {
            L.e(TAG, "Loading extension has failed (" + extensionClassName
                    + ") therefore app will not support this extension.");
        } else {
            extensions.add(ext);
            L.i(TAG, "Adding to extensions list finished (" + extensionClassName
                    + ")");
            String terminalType = context.getResources().getString(R.string.accept_terminal_type);
            String defaultTerminalType = context.getResources().getString(
                    R.string.default_terminal_type_use);
            // A value passed from shared preferences overrides the default terminal type from
            // resources. Null keeps the resource value.
            if (defFromSharedPref != null) {
                defaultTerminalType = defFromSharedPref;
            }

            // Both names are matched case-insensitively. The extension attaches a device only when
            // its name is the default terminal type. It becomes a CNP controller if it is also the
            // configured terminal type, and a swiper otherwise.
            if (defaultTerminalType.equalsIgnoreCase(name)) {
                if (terminalType.equalsIgnoreCase(name)) {
                    AcceptSDK.loadCNPControllerByName(name, supportContactLess, allowUseUsb);
                } else {
                    AcceptSDK.loadSwiperByName(name);
                }
            }
        }
    }

    /**
     * Return steps to be displayed during login procedure from extended modules.
     *
     * @return login steps of all extensions
     */
    public static List<LoginStep> getExtensionLoginSteps() {
        List<LoginStep> steps = new LinkedList<>();
        for (Extension ex : extensions) {
            List<LoginStep> temp = ex.getLoginSteps();
            // Steps are collected in the iteration order of the extension set, which is not
            // defined.
            if (temp != null && !temp.isEmpty()) {
                steps.addAll(temp);
            }
        }
        return steps;
    }

    /**
     * Dispatches event to all extensions.
     *
     * @param event
     */
    protected static void dispatchExtensionEvent(ExtensionEvent event) {
        for (Extension ext : extensions) {
            ext.onExtensionEvent(event);
        }
    }

    /**
     * Gets extensions of SDK.
     *
     * @return A set of loaded extensions.
     */
    protected static Set<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Gets List of supported extensions accross all extensions..
     *
     * @return list of supported extension names.
     */
    public static List<String> getSupportedExtensions() {
        List<String> ret = new ArrayList<>();
        for (Extension ex : extensions) {
            // An extension that reports swipers is listed only by those. Its CNP controllers count
            // only when the swiper set is null. The list may contain duplicates.
            Set<String> exRet = ex.getSupportedSwipers();
            if (exRet == null) {
                exRet = ex.getSupportedCNPControllers();
            }

            ret.addAll(exRet);
        }
        return ret;
    }

    /**
     * If {@link #needsEftRegexUpdate()}, requests the card recognition regular expressions and stores them.
     */
    static void tryGetRegex() {
        // Four patterns are requested together. On success they are stored along with the update
        // time.
        if (needsEftRegexUpdate()) {
            final String[] keys = {
                    "eft_recognition_regex",
                    "eft_card_number_regex",
                    "cc_card_number_regex",
                    "cc_cardholder_regex"};
            GetDataRequest request = new GetDataRequest(keys);

            try {
                instance.evlabexAPI.executeRequest(request, RequestMode.ASYNCHRONOUS,
                        new OnRequestFinishedListener<HashMap<String, String>>() {
                            @Override
                            public void onRequestFinished(ApiResult apiResult, HashMap<String, String> regexList) {
                                if (apiResult.isSuccess() && null != regexList) {
                                    L.d(this, "setting new regex patterns");
                                    setRegex(regexList);
                                }
                            }
                        });
            } catch (RequestNotStartedException e) {
                L.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * When called, stores the regex as well as the date of this update.
     *
     * @param regexList - the regular expressions from the api:
     *                  - "eft_recognition_regex": // used to determine whether card is eft or not
     *                  - "eft_card_number_regex": // used to retrieve the eft card number
     *                  - "cc_card_number_regex": // used to retrieve the cc card number
     *                  -"cc_cardholder_regex": // used to retrieve the cardholder name
     */
    private static void setRegex(HashMap<String, String> regexList) {
        synchronized (instance) {
            instanceCheck();
            Date date = new Date();
            String dateString = DATE_FORMATTER.format(date);
            String eftRegex = regexList.get("eft_recognition_regex");
            String eftNumberRegex = regexList.get("eft_card_number_regex");
            String ccNumberRegex = regexList.get("cc_card_number_regex");
            String holderNameRegex = regexList.get("cc_cardholder_regex");
            // A key missing from the response keeps its previously stored pattern. The update time
            // is still set, so the next refresh waits another 24 hours.
            if (eftRegex != null) {
                instance.preferences.setEftRegex(eftRegex);
            } else {
                L.e("REGEX", "EFT recognition regex not found");
            }
            if (eftNumberRegex != null) {
                instance.preferences.setEftNumberRegex(eftNumberRegex);
            } else {
                L.e("REGEX", "EFT number regex not found");
            }
            if (ccNumberRegex != null) {
                instance.preferences.setCcNumberRegex(ccNumberRegex);
            } else {
                L.e("REGEX", "CC number regex not found");
            }
            if (holderNameRegex != null) {
                instance.preferences.setHolderNameRegex(holderNameRegex);
            } else {
                L.e("REGEX", "Card holder regex not found");
            }
            instance.preferences.setEftRegexUpdate(dateString);
        }
    }

    /**
     * The eft regular expression needs to be updated every 24 hours, so this method is called to determine if an update is needed.
     *
     * @return true if there is no EFT regex stored or if the last retrieved regex is no longer up to date (24 hrs old)
     */
    private static boolean needsEftRegexUpdate() {
        boolean ret = false;
        synchronized (instance) {
            instanceCheck();
            if (instance != null) {
                String eftRegex = instance.preferences.getEftNumberRegex();
                // Only the EFT number pattern decides. If it is missing, an update is always due,
                // whatever the date.
                if (TextUtils.isEmpty(eftRegex)) {
                    ret = true;
                } else {
                    String dateString = instance.preferences.regexLastUpdate;
                    if (!TextUtils.isEmpty(dateString)) {
                        try {
                            Date date = DATE_FORMATTER.parse(dateString);
                            Date now = new Date();
                            // Whole hours are counted with integer division. 23 h 59 min counts as
                            // 23, so no update is made, while 25 hours triggers one. An
                            // unparseable date forces an update.
                            long hoursSinceUpdate = (now.getTime() - date.getTime()) / (1000 * 60 * 60);
                            if (hoursSinceUpdate >= 24) {
                                ret = true;
                            }
                        } catch (Exception ex) {
                            L.e(TAG, "Error while formatting date", ex);
                            return true;
                        }
                    } else {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public static String getCcNumbeRegex() {
        synchronized (instance) {
            instanceCheck();
            return instance.preferences.getCcNumberRegex();
        }
    }

    public static String getEftNumbeRegex() {
        synchronized (instance) {
            instanceCheck();
            return instance.preferences.getEftNumberRegex();
        }
    }

    public static String getHolderNameRegex() {
        synchronized (instance) {
            instanceCheck();
            return instance.preferences.getHolderNameRegex();
        }
    }

    /**
     * Checks whether the network is connected or not
     *
     * @return True if network is connected and false if it's not.
     */
    public static boolean isNetworkConnected() {
        synchronized (instanceLock) {
            boolean ret = false;
            if (instance != null) {
                // Returns false before init, or when no active network is connected.
                ConnectivityManager cm = (ConnectivityManager) instance.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    ret = true;
                }
            }
            return ret;
        }
    }

    /**
     * Gets application PackageInfo. This should correspond to application used (and not SDK)
     *
     * @return application package information.
     */
    static PackageInfo getAppPackageInfo() {
        PackageInfo info = null;
        synchronized (instanceLock) {
            if (AcceptSDK.instance != null) {
                try {
                    // If the package is not found, this returns null, and getAppVersionCode then
                    // reports -1.
                    info = AcceptSDK.getContext().getPackageManager().getPackageInfo(AcceptSDK.getContext().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }
        }
        return info;
    }

    /**
     * Retrieve SDK version.
     *
     * @return SDK version in string format.
     */
    public static String getSDKVersion() {
        return "1.6.1";
    }

    /**
     * Retrieve application version code.
     *
     * @return application version code, or -1 if the package info was null.
     */
    static int getAppVersionCode() {
        PackageInfo info = getAppPackageInfo();
        return info != null ? info.versionCode : -1;
    }

    /**
     * Retrieve date formatter used for SDK.
     *
     * @return Accept SDK date formatter.
     */
    public static SimpleDateFormat getDateFormat() {
        return DATE_FORMATTER;
    }

    /**
     * Broadcasts a local intent with the given action.
     *
     * @param pIntent
     */
    public static void sendIntent(String pIntent) {
        synchronized (instanceLock) {
            if (instance != null) {
                Intent intent = new Intent(pIntent);
                // The intent is sent through LocalBroadcastManager, so only receivers inside this
                // app get it. Before init or after finish nothing is sent.
                intent.putExtra(INTENT_TYPE, 0);
                LocalBroadcastManager.getInstance(instance.mContext).sendBroadcast(intent);
            }
        }
    }

    // decrypt audio stream
    public static InputStream audioOutputUtils(String trackData, InputStream encrypted) {
        Key key = new SecretKeySpec(trackData.getBytes(), cipherTransformation);
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return new CipherInputStream(encrypted, cipher);
    }


    /**
     * Gets sub-merchant information for this session.
     *
     * @return sub-merchant information for this session.
     */
    static SubMerchantInfo getSubMerchant() {
        synchronized (instanceLock) {
            instanceCheck();
            return subMerchant;
        }
    }

    /**
     * Set sub-merchant information for this session.
     *
     * @param subMerchant Subs merchant information as {@link SubMerchantInfo}.
     * @throws IllegalArgumentException in case parameter is invalid.
     */
    public static void setSubMerchant(final SubMerchantInfo subMerchant) throws IllegalArgumentException {
        // Validation runs first, so sub-merchant info that fails it never replaces the current
        // value. startPayment clears it.
        subMerchant.validate();
        synchronized (instanceLock) {
            instanceCheck();
            AcceptSDK.subMerchant = subMerchant;
        }
    }

    // ############################# USER DATA ##################################################################################################
    // ###########################################################################################################################################

    /**
     * Gets merchant category code, or -1 if the SDK is not initialized.
     *
     * @return merchant category code.
     */
    @Deprecated
    public static int getMerchantCategoryCode() {
        synchronized (instanceLock) {
            // Returns -1 before init instead of throwing.
            return instance != null ? instance.preferences.getMerchantCategoryCode() : -1;
        }
    }

    /**
     * @return merchant name
     * @deprecated
     */
    @Deprecated
    public static String getMerchantName() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantName();
        }
    }

    /**
     * @return merchant country code
     */
    public static String getMerchantCountryCode() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getCountryCode();
        }
    }

    /**
     * Get merchant phone number
     *
     * @return phone number
     */
    @Deprecated
    public static String getMerchantPhoneNumber() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantPhoneNumber();
        }
    }

    /**
     * Get merchant email
     *
     * @return email address
     * @deprecated
     */
    @Deprecated
    public static String getMerchantEmail() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantEmail();
        }

    }

    /**
     * Gets user id.
     *
     * @return user id.
     */
    public static int getUserId() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getUserId();
        }
    }

    /**
     * Gets merchant id.
     *
     * @return merchant id.
     */
    @Deprecated
    public static String getMerchantId() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantId();
        }
    }

    /**
     * Get logged-in user name
     *
     * @return user name
     */
    @Deprecated
    public static String getUserName() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getUserName();
        }
    }

    /**
     * Gets acquirer ID.
     *
     * @return merchant identifier of the EMV configuration
     */
    @Deprecated
    public static String getMerchantAcquirerID() {
        // This throws IllegalStateException before init, via getEMVConfig.
        return AcceptSDK.getEMVConfig().getMerchantIdentifier();
    }


    /**
     * @return support number
     */
    public static String getCustomerSupportNumber() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getCustomerSupportNumber();
        }

    }


    /**
     * @return 1st line of merchant address
     * @deprecated
     */
    @Deprecated
    public static String getMerchantAddressLine1() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantAddressLine1();
        }
    }

    /**
     * @return 2nd line of merchant address
     * @deprecated
     */
    @Deprecated
    public static String getMerchantAddressLine2() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantAddressLine2();
        }
    }

    /**
     * @return city of the default merchant address (if any)
     * @deprecated
     */
    @Deprecated
    public static String getMerchantAddressCity() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantCity();
        }
    }

    /**
     * @return zip code of the default merchant address (if any)
     * @deprecated
     */
    @Deprecated
    public static String getMerchantAddressZipCode() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getMerchantZipCode();
        }
    }

    /**
     * Gets user's first name
     *
     * @return user's first name
     * @deprecated
     */
    @Deprecated
    public static String getUserFirstName() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getUserFirstName();
        }
    }

    /**
     * Gets user's last name
     *
     * @return user's last name
     * @deprecated
     */
    @Deprecated
    public static String getUserLastName() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getUserLastName();
        }
    }

    /**
     * Stores the last used terminal's serial number.
     *
     * @param serialNumber terminals serial number.
     */
    private static void setLastUsedTerminalSerialNumber(String serialNumber) {
        synchronized (instanceLock) {
            instanceCheck();
            instance.preferences.setLastUsedTerminalSerialNumber(serialNumber);
        }
    }

    /**
     * Gets the stored last used terminal's serial number.
     *
     * @return last used terminal's serial number.
     */
    private static String getLastUsedTerminalSerialNumber() {
        synchronized (instanceLock) {
            instanceCheck();
            return instance.preferences.getLastUsedTerminalSerialNumber();
        }
    }
}
