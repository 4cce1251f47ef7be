/*
 * Runs card-terminal setup and payments on the SDK's CNP controller, which every method here casts
 * to ThyronController, reaching the reader over USB or Bluetooth depending on the constructor
 * flag. Discovery lists attached USB readers or bonded Bluetooth readers and stores the caller's
 * selection in currentDiscoveredDevice. connectAndConfigure and startPaymentFlow each replace the
 * controller's listener before connecting, then turn adapter, terminal and process events into
 * ConfigureListener or PaymentFlowDelegate calls. During a payment those events drive online
 * pre-authorisation, capture, transaction completion, offline posting and reversal, which share
 * lastTransactionFromPreauth and the sepa and cashBack flags. cancelPaymentFlow clears the stored
 * device and destroys the controller, so the next flow needs a device passed in again.
 */
package de.evlabex.accept.extension.refactor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import de.evlabex.accept.extension.thyron.SpireBluetoothDevice;
import de.evlabex.accept.extension.thyron.SpireUsbDevice;
import de.evlabex.accept.extension.thyron.ThyronController;
import de.evlabex.accept.extension.thyron.ThyronPreferences;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.OnRequestFinishedListener;
import de.evlabex.accept.sdk.backend.AcceptBackendService;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.backend.AcceptTransaction;
import de.evlabex.accept.sdk.cnp.CNPController;
import de.evlabex.accept.sdk.cnp.CNPDevice;
import de.evlabex.accept.sdk.cnp.CardEntryType;
import de.evlabex.accept.sdk.cnp.PreAuthorisationResult;
import de.evlabex.accept.sdk.cnp.observer.AdapterEvent;
import de.evlabex.accept.sdk.cnp.observer.CNPListener;
import de.evlabex.accept.sdk.cnp.observer.ProcessResult;
import de.evlabex.accept.sdk.cnp.observer.ProcessState;
import de.evlabex.accept.sdk.cnp.observer.TerminalEvent;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.TerminalInfo;
import de.evlabex.accept.sdk.model.WCDCode;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;

public class AcceptThyronPaymentFlowController extends PaymentFlowController {
    private static final String TAG = AcceptThyronPaymentFlowController.class.getSimpleName();

    /**
     * A bonded Bluetooth device is listed only if its name contains one of these substrings, and
     * the match is case-sensitive: "SPm2-0815" matches "SPm2", but a name written "spire" matches
     * none of them.
     */
    private final String[] terminalNames = new String[] { "PosMate", "SPm2", "Posmate", "Spire", "Lecteur" };
    /**
     * Set just before a card transaction starts, from
     * TerminalInfo.isContactLess(supportContactles); when true and cash back is off, the
     * transaction uses contactless entry.
     */
    private boolean SPm2_CL = false;
    /**
     * Passed to TerminalInfo.isContactLess when choosing the entry type, and to the extension
     * reload in the USB constructor path.
     */
    private boolean supportContactles = true;
    /**
     * Chooses the discovery path, the CNPDevice subclass (a USB device keyed by displayName, a
     * Bluetooth device keyed by id) and the transport flag given to setCNPListener.
     */
    private boolean useUsb = false;
    /**
     * When true the transaction starts as swipe-only SEPA. startSepaPaymentFlow sets it and
     * nothing in this class sets it back to false, so later startPaymentFlow calls on the same
     * instance stay SEPA.
     */
    private boolean sepa = false;
    /**
     * Cleared at the start of each payment flow. Set by a successful pre-authorisation or offline
     * post, then given its mapped status and passed to onPaymentSuccessful.
     */
    private Payment lastTransactionFromPreauth;
    /**
     * Stays off unless startCashBackPaymentFlow sets it, and nothing here resets it. It is handed
     * to the controller before each transaction, and any value other than off forces contact entry
     * instead of contactless.
     */
    private AcceptSDK.CashBack cashBack = AcceptSDK.CashBack.off;
    /**
     * The device used for connecting. A discovery selection sets it, and so does a device passed
     * to connectAndConfigure or startPaymentFlow. cancelPaymentFlow sets it to null.
     */
    private Device currentDiscoveredDevice;

    /**
     * With USB, if there is no controller or it was not initialised for USB, the extension is
     * loaded again by name with the contactless flag, so later casts to ThyronController find a
     * USB-ready controller. With Bluetooth the current controller is used as it is.
     */
    public AcceptThyronPaymentFlowController(boolean contactless, boolean sepa, boolean useUsb) {
        super();
        this.supportContactles = contactless;
        this.currentDiscoveredDevice = null;
        this.sepa = sepa;
        this.useUsb = useUsb;

        if (useUsb) {
            ThyronController controller = (ThyronController) AcceptSDK.getCNPController();
            if (controller == null || !controller.isInitialisedWithUSB()) {
                // controller missing or not initialised for USB
                L.i(TAG, "AcceptThyronPaymentFlowController load extensions again");
                AcceptSDK.loadCNPControllerByName("SpireExtension", contactless, true);
            }
        }

    }

    /**
     * default payment flow = bluetooth
     */
    public AcceptThyronPaymentFlowController() {
        // Contactless allowed, card payment rather than SEPA, and Bluetooth transport.
        this(Boolean.TRUE, false, false);
    }

    /**
     * The delegate must be a SpireDiscoverDelegate, because both branches cast it; any other
     * DiscoverDelegate raises ClassCastException here, before any discovery work starts.
     */
    @Override
    public void discoverDevices(Context context, DiscoverDelegate spireDiscoverDelegate) throws IllegalStateException {
        L.e(TAG, ">>> discover devices");

        if (useUsb) {
            getUsbDeviceForDiscover((SpireDiscoverDelegate) spireDiscoverDelegate);
        } else {
            getBTDeviceForDiscover(context, (SpireDiscoverDelegate) spireDiscoverDelegate);
        }
    }

    /**
     * Throws IllegalStateException when both the given device and the stored one are null. With
     * firmware update allowed, a firmware download runs first through a wrapping listener, and the
     * connection only starts once the download reports FW_DOWNLOAD_COMPLETED. Every other callback
     * is passed through unchanged.
     */
    @Override
    public void connectAndConfigure(final Context context, Device device,
                                    final ConfigureListener configureListenerDelegate, boolean allowFirmwareUpdate) {
        testDevicePresetOrUseThis(device);

        if (allowFirmwareUpdate) {
            new DownloadFirmwareAsync(context, new ConfigureListener() {
                @Override
                public void onConfigurationStarted() {
                    configureListenerDelegate.onConfigurationStarted();
                }

                @Override
                public void onConfigurationInProgress(ConfigProgressState state, String details) {
                    switch (state) {
                        case FW_DOWNLOAD_COMPLETED:
                            // FW_DOWNLOAD_COMPLETED is not forwarded to the caller. It starts the
                            // connection, with firmware update allowed, on whatever device is
                            // current at that moment.
                            connectAndConfigure(currentDiscoveredDevice, configureListenerDelegate, true);
                            break;
                        default:
                            configureListenerDelegate.onConfigurationInProgress(state, details);
                            break;
                    }
                }

                @Override
                public void onConfigureSuccess(boolean restarted) {
                    configureListenerDelegate.onConfigureSuccess(restarted);
                }

                @Override
                public void onConfigureError(Error error, String details) {
                    configureListenerDelegate.onConfigureError(error, details);
                }
            }).execute();
        } else {
            // No download: connects at once and passes false, so the controller is not allowed to
            // update firmware.
            connectAndConfigure(currentDiscoveredDevice, configureListenerDelegate, false);
        }
    }

    /**
     * Installs a configure-only listener on the controller before calling connect, so the first
     * connection events reach it. This replaces any listener a payment flow installed earlier. All
     * outcomes reach the caller only through configureListenerDelegate.
     */
    private void connectAndConfigure(final Device device, final ConfigureListener configureListenerDelegate,
                                     boolean alowFirmwareUpdate) {
        final ThyronController controller = (ThyronController) AcceptSDK.getCNPController();
        L.e(TAG, "connectAndConfigure >>>>>>>>>>>");

        controller.setCNPListener(new CNPListener() {
            @Override
            public void onConnectionStarted() {
                configureListenerDelegate.onConfigurationStarted();
            }

            @Override
            public void onAdapterEvent(AdapterEvent adapterEvent) {
                switch (adapterEvent) {
                    case ADAPTER_IDLE:
                        // A failed, lost, critically failed or finished connection all count as a
                        // connection problem; ACTION_IDLE_CONF_UPDATE_FAILED is a failed
                        // configuration update; other codes are ignored.
                        switch (adapterEvent.getActionCode()) {
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FAILED:
                            case AdapterEvent.ACTION_IDLE_CONNECTION_LOST:
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FAILED_CRITICAL:
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED:
                                // The reconnect is started before the error is reported, and the
                                // delegate still receives
                                // EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM. Over Bluetooth
                                // the error is only reported.
                                if (useUsb) {
                                    // reconnect the USB device without a listener
                                    controller.setCNPListener(null, true);
                                    controller.connect(new SpireUsbDevice(null, device.displayName), false, true);
                                }
                                configureListenerDelegate.onConfigureError(
                                        Error.EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM, adapterEvent.toString());
                                break;
                            case AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED:
                                configureListenerDelegate.onConfigureError(Error.EMV_CONFIGURATION_LOAD_FAILED,
                                        adapterEvent.toString());
                                break;
                            default:
                                break;
                        }
                        break;

                    // A disabling or disabled adapter is treated as a connection problem, with the
                    // enum name as the details text.
                    case ADAPTER_DISABLED:
                    case ADAPTER_DISABLING:
                        configureListenerDelegate.onConfigureError(
                                Error.EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM, adapterEvent.name());
                        break;
                    case ADAPTER_ENABLING:
                        configureListenerDelegate.onConfigurationInProgress(ConfigProgressState.CONFIG_PROGRESS, null);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTerminalEvent(TerminalEvent action) {
                switch (action) {
                    case CONFIG_UPDATE_AVAILABLE:
                        configureListenerDelegate
                                .onConfigurationInProgress(ConfigProgressState.CONFIGURATION_UPDATE_FILE_COUNTER, null);
                        break;

                    // Stores the terminal's configuration version only when a last connected
                    // device is remembered for the current transport. With no break, execution
                    // then falls into CONFIG_UPDATE_STARTED and reports the file-counter progress
                    // as well.
                    case CONFIG_UPDATE_FINISHED:
                        ThyronPreferences preferences = ThyronPreferences.getInstance(AcceptSDK.getContext());
                        CNPDevice tmp = preferences.getLastConnectedDevice(useUsb);
                        if (tmp != null) {
                            // persistance
                            preferences.rememberThyronConfigUpdated(controller.getTerminal(), preferences.getThyronConfVerionFromBC());
                        }
                    case CONFIG_UPDATE_STARTED:
                        configureListenerDelegate
                                .onConfigurationInProgress(ConfigProgressState.CONFIGURATION_UPDATE_FILE_COUNTER, null);
                        break;

                    // Both the available and started firmware events are reported as
                    // FW_UPDATE_IN_PROGRESS. A finished firmware update counts as success without
                    // a restart.
                    case FIRMWARE_UPDATE_AVAILABLE:
                    case FIRMWARE_UPDATE_STARTED:
                        configureListenerDelegate.onConfigurationInProgress(ConfigProgressState.FW_UPDATE_IN_PROGRESS, null);
                        break;
                    case FIRMWARE_UPDATE_FINISHED:
                        configureListenerDelegate.onConfigureSuccess(false);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onConnectionEstablished(boolean restartRequired) {
                // The listener is detached before restartDevice, so events caused by the restart
                // no longer reach this configure listener. Success with restarted=true is reported
                // right after the restart is requested, not after it completes.
                if (restartRequired) {
                    // detach the listener before restarting the device
                    controller.setCNPListener(null, useUsb);
                    controller.restartDevice();
                    configureListenerDelegate.onConfigureSuccess(true);
                } else {
                    configureListenerDelegate.onConfigureSuccess(false);
                }
            }

            @Override
            public void onProcessStarted() {
                configureListenerDelegate.onConfigurationStarted();
            }

            @Override
            public void onProcessUpdate(ProcessState processState) {
                configureListenerDelegate.onConfigurationInProgress(ConfigProgressState.CONFIG_PROGRESS,
                        processState.name());
            }

            // A finished process has no effect on configuration; outcomes come from connection,
            // adapter and terminal events.
            @Override
            public void onProcessFinished(ProcessResult processResult, Exception e) {
            }
        }, useUsb);

        // The new CNPDevice uses the same keys as getCnpDeviceNewInstance: displayName for USB, id
        // for Bluetooth.
        CNPDevice cnpDevice;
        if (useUsb) {
            cnpDevice = new SpireUsbDevice(null, device.displayName);
        } else {
            cnpDevice = new SpireBluetoothDevice(null, device.id);
        }

        // Connects with the firmware-update permission passed in from the public overload.
        controller.connect(cnpDevice, alowFirmwareUpdate, true);
    }

    /**
     * Start sepa payment flow
     *
     * @param device
     *            - optional param showing which device to use.
     * @param amount
     *            - amount to be paid in minor units of the specified currency.
     * @param currency
     *            - optional param. If you dont send it accept sdk already have some default values. Sime values for example can be localised. More details on {@link AcceptSDK#getCurrency()}
     * @param paymentFlowDelegate
     *            - delegate to listen too.
     */
    public void startSepaPaymentFlow(Device device, long amount, Currency currency, PaymentFlowDelegate paymentFlowDelegate) throws IllegalStateException {
        // Sets the SEPA flag on this instance for good. Any later startPaymentFlow call here also
        // starts a SEPA transaction.
        this.sepa = true;
        startPaymentFlow(device, amount, currency, paymentFlowDelegate);
    }

    /**
     * @param device
     *            - optional param showing which device to use.
     * @param cashBack
     *            - defines which type card will be read
     * @param paymentFlowDelegate
     *            - delegate to listen too.
     */
    public void startCashBackPaymentFlow(Device device, AcceptSDK.CashBack cashBack,
                                         PaymentFlowDelegate paymentFlowDelegate) throws IllegalStateException {
        // Needs terminal info from an earlier connection and an SPm2 reader; otherwise it throws
        // before any state changes. Amount 0 and a null currency are passed on, so the terminal
        // configuration's currency falls back to AcceptSDK.getCurrency().
        if (AcceptSDK.getTerminalInfo() == null) {
            throw new IllegalStateException("Device info not discovered");
        }
        if (!AcceptSDK.getTerminalInfo().isSPM2()) {
            throw new IllegalStateException("Device is not spm2");
        }
        this.cashBack = cashBack;
        startPaymentFlow(device, 0, null, paymentFlowDelegate);
    }

    /**
     * use it in startPayment to check always if device exists
     *
     * @param device
     * @throws IllegalStateException
     */
    private void testDevicePresetOrUseThis(Device device) throws IllegalStateException {
        // Throws only when both the argument and the stored device are null. In every other case,
        // once this returns, the stored device is the argument.
        if (device == null && currentDiscoveredDevice == null) {
            throw new IllegalStateException("Device not found");
        } else if (device != currentDiscoveredDevice) {
            currentDiscoveredDevice = device;
        }
    }

    /**
     * Runs in this order: record the device, clear the last pre-authorisation result, set the
     * controller's offline-confirmation and SEPA flags and the SDK transaction type, replace the
     * listener, then connect. The card transaction itself starts later, inside
     * onConnectionEstablished, after the terminal configuration has been fetched.
     */
    @Override
    public void startPaymentFlow(Device lDevice, long amount, final Currency currency,
                                 final PaymentFlowDelegate delegate) throws IllegalStateException {
        testDevicePresetOrUseThis(lDevice);

        final PaymentFlowDelegate paymentFlowDelegate = delegate;

        L.e(TAG, ">>> start payment flow");
        lastTransactionFromPreauth = null;

        final ThyronController controller = (ThyronController) AcceptSDK.getCNPController();

        controller.setWaitForConfirmationForOffline(true);
        controller.setSepaTransaction(sepa);
        AcceptSDK.setPaymentTransactionType(sepa ? AcceptSDK.TransactionType.SEPA_PAYMENT : AcceptSDK.TransactionType.CARD_PAYMENT);

        // Each call installs a new listener bound to this call's delegate and currency, replacing
        // the previous one. Events from an earlier flow therefore reach only the newest delegate.
        AcceptSDK.getCNPController().setCNPListener(new CNPListener() {
            @Override
            public void onTerminalEvent(TerminalEvent terminalEvent) {
                Log.d(TAG, "terminalEvent " + terminalEvent.name());
                // Finished configuration and finished firmware updates both become DONE. Each
                // started or available update maps to its own Update value.
                switch (terminalEvent) {
                    case CONFIG_UPDATE_FINISHED:
                    case FIRMWARE_UPDATE_FINISHED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.DONE);
                        }
                        break;
                    case CONFIG_UPDATE_STARTED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.CONFIGURATION_UPDATE);
                        }
                        break;
                    case CONFIG_UPDATE_AVAILABLE:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.CONFIGURATION_UPDATE_AVAILABLE);
                        }
                        break;
                    case FIRMWARE_UPDATE_AVAILABLE:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.FIRMWARE_UPDATE_AVAILABLE);
                        }
                        break;
                    case FIRMWARE_UPDATE_STARTED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.FIRMWARE_UPDATE);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProcessUpdate(final ProcessState processState) {
                Log.d(TAG, "onProcessUpdate " + processState.toString());
                switch (processState) {
                    // Amount confirmed, card data read and PIN entry completed all map to
                    // DATA_PROCESSING, so the delegate cannot tell these steps apart.
                    case AMOUNT_CONFIRMATION_COMPLETED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.DATA_PROCESSING);
                        }
                        break;
                    case AMOUNT_CONFIRMATION_STARTED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_AMOUNT_CONFIRMATION);
                        }
                        break;
                    case TC_UPDATE:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.TRANSACTION_UPDATE);
                        }
                        break;
                    case CARD_DATA_READ:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.DATA_PROCESSING);
                        }
                        break;
                    case SWIPE_OR_INSERT:
                        // Action code mapping: ACTION_PROMPT_ICC waits for insert,
                        // ACTION_PROMPT_SWIPE for swipe, ACTION_PROMPT_ICC_SWIPE_OR_TAP for insert,
                        // swipe or tap; any other code waits for insert or swipe.
                        if (paymentFlowDelegate != null) {
                            int action = processState.getActionCode();
                            if (action == ProcessState.ACTION_PROMPT_ICC) {
                                paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_INSERT);
                                Log.d(TAG, "WAITING_FOR_INSERT");

                            } else if (action == ProcessState.ACTION_PROMPT_SWIPE) {
                                paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_SWIPE);
                                Log.d(TAG, "WAITING_FOR_SWIPE");

                            } else if (action == ProcessState.ACTION_PROMPT_ICC_SWIPE_OR_TAP) {
                                paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_INSERT_SWIPE_OR_TAP);
                                Log.d(TAG, "WAITING_FOR_INSERT_SWIPE_OR_TAP");

                            } else {
                                paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_INSERT_OR_SWIPE);
                                Log.d(TAG, "WAITING_FOR_INSERT_OR_SWIPE");
                            }
                        }
                        break;
                    case PIN_ENTRY_COMPLETED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.DATA_PROCESSING);
                        }
                        break;
                    // An offline capture is sent online as a capture without a signature check.
                    // processTransactionOnline then marks the payment as not online and, on
                    // success, notifies the controller with notifyAboutCaptureResult(true, false).
                    case CAPTURE_REQUIRED_OFFLINE: {
                        processTransactionOnline(paymentFlowDelegate, true, false);
                    }
                        break;
                    case CAPTURE_REQUIRED_OFFLINE_WITH_SIGNATURE: {
                        // The delegate receives a SignatureRequest. Entering a signature stores
                        // the bytes and sends the capture with a signature check. Cancelling only
                        // clears the SDK's signature, payment items and pre-authorisation; the
                        // controller is not called here.
                        SignatureRequest mSignatureRequest = new SignatureRequest() {
                            @Override
                            public void signatureEntered(byte[] signatureBytes) {
                                AcceptSDK.setSignatureBytes(signatureBytes);
                                Log.e(TAG, "onProcessUpdate capture sinature entered >>> send online");

                                processTransactionOnline(paymentFlowDelegate, true, true);
                            }

                            @Override
                            public void signatureCanceled() {
                                cleanAcceptSDK();
                            }
                        };
                        paymentFlowDelegate.onSignatureRequested(mSignatureRequest);
                    }
                        break;
                    // Only ACTION_PREAUTHORIZATION_FIRST sends the pre-authorisation online;
                    // ACTION_PREAUTHORIZATION_RETRY reports a network failure; any other code only
                    // shows the online update.
                    case PREAUTHORIZATION_REQUIRED: {
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.ONLINE_DATA_PROCESSING);
                        }
                        // This call sets the payment as online and requests pre-authorisation; a
                        // success stores the payment and makes no further call from here.
                        if (processState.getActionCode() == ProcessState.ACTION_PREAUTHORIZATION_FIRST) {
                            processTransactionOnline(paymentFlowDelegate, false, false);
                        } else if (processState.getActionCode() == ProcessState.ACTION_PREAUTHORIZATION_RETRY) {
                            if (paymentFlowDelegate != null) {
                                paymentFlowDelegate.onPaymentFlowError(
                                        PaymentFlowController.Error.ONLINE_PROCESSING_FAILED_CONNECTION_PROBLEM,
                                        ApiResult.Fail.Network.name());
                            }
                        }
                    }
                        break;
                    // ACTION_SIGNATURE_REQUIRED_CONFIRMATION means the terminal shows the signature
                    // for confirmation, so only an update is sent. For other codes a signature is
                    // requested; after entry, ACTION_SIGN_AND_FIRE_SIGN_CONFIRM confirms the
                    // capture to the terminal and ACTION_SIGNATURE_PREAUTHORIZATION_FIRST sends the
                    // pre-authorisation online.
                    case SIGNATURE_REQUIRED: {
                        if (paymentFlowDelegate != null) {
                            Log.d(TAG, "action code " + processState.getActionCode());
                            if (processState.getActionCode() == ProcessState.ACTION_SIGNATURE_REQUIRED_CONFIRMATION) {
                                Log.e(TAG, "onProcessUpdate ACTION_SIGNATURE_REQUIRED_CONFIRMATION");

                                paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_SIGNATURE_CONFIRMATION);
                            } else {
                                SignatureRequest mSignatureRequest = new SignatureRequest() {
                                    @Override
                                    public void signatureEntered(byte[] signatureBytes) {
                                        AcceptSDK.setSignatureBytes(signatureBytes);
                                        Log.e(TAG, "onProcessUpdate signatureEntered");
                                        // The two checks are independent. For an action code that
                                        // matches neither, entering the signature only stores the
                                        // bytes.
                                        if (processState.getActionCode() == ProcessState.ACTION_SIGN_AND_FIRE_SIGN_CONFIRM) {
                                            controller.notifyAboutCaptureResult(true, true);
                                        }

                                        if (processState.getActionCode() == ProcessState.ACTION_SIGNATURE_PREAUTHORIZATION_FIRST) {
                                            processTransactionOnline(paymentFlowDelegate, false, false);
                                        }
                                    }

                                    @Override
                                    public void signatureCanceled() {
                                        Log.e(TAG, "onProcessUpdate signatureCanceled");
                                        cleanAcceptSDK();
                                    }
                                };
                                paymentFlowDelegate.onSignatureRequested(mSignatureRequest);
                            }
                        }
                    }
                        break;
                    case PIN_ENTRY_STARTED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_PINT_ENTRY);
                        }
                        break;
                    case PROMPT_REMOVE_CARD:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.WAITING_FOR_CARD_REMOVE);
                        }
                        break;
                    // RESTARTING also clears the SDK state, but a restart after a configuration
                    // update only reports the update.
                    case RESTARTING:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.RESTARTING);
                        }
                        cleanAcceptSDK();
                        break;
                    case RESTARTING_AFTER_CONFIGURATION_UPDATE:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowUpdate(Update.RESTARTING);
                        }
                        break;
                    case TERMINATING:
                        paymentFlowDelegate.onPaymentFlowUpdate(Update.TERMINATING);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onProcessStarted() {
                Log.d(TAG, "onProcessStarted");
            }

            @Override
            public void onProcessFinished(ProcessResult processResult, Exception exception) {
                Log.d(TAG, "onProcessFinished " + processResult.toString());

                // Only the results listed here are acted on; any other ProcessResult is ignored.
                // SUCCESS posts a positive transaction completion.
                switch (processResult) {
                    case SUCCESS:
                        certifyTransaction(paymentFlowDelegate, true);
                        break;

                    // The cancel error goes to the delegate first. Then, if a last transaction id
                    // exists, either a negative completion (when a cryptogram exists) or a
                    // reversal follows, and either can send a second error callback.
                    case VOID_USER_CANCELED_ON_TERMINAL:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(Error.CANCELED_ON_TERMINAL,
                                    exception != null ? "Error: " + exception.getMessage() : "");
                            sendNegativeUpdateOrReverse(paymentFlowDelegate);
                        }
                        break;

                    // reverseTransaction reports ONLINE_PROCESSING_FAILED to the delegate first
                    // and then requests the reversal.
                    case VOID_WITH_REVERSAL_REQUIRED:
                        if (paymentFlowDelegate != null) {
                            reverseTransaction(paymentFlowDelegate, Error.ONLINE_PROCESSING_FAILED,
                                    exception != null ? "Error: " + exception.getMessage() : "");
                        }
                        break;

                    case VOID:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(Error.ONLINE_PROCESSING_FAILED,
                                    exception != null ? "Error: " + exception.getMessage() : "Transaction void");
                            sendNegativeUpdateOrReverse(paymentFlowDelegate);
                        }
                        break;

                    // Posts the offline payment marked as declined. If the post succeeds, the
                    // delegate gets CANCELED_ON_TERMINAL; if it fails, ONLINE_PROCESSING_FAILED.
                    case VOID_OFFLINE_DECLINED:
                        postOfflinePayment(paymentFlowDelegate, true);
                        break;

                    // This runs without the delegate null check used in the other cases. The error
                    // is reported and then a reversal is requested.
                    case INVALID_APPLICATION_DATA:
                        reverseTransaction(paymentFlowDelegate, Error.EMV_CONFIGURATION_INVALID,
                                exception != null ? "Error: " + exception.getMessage() : "");
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onConnectionStarted() {
                Log.d(TAG, "onConnectionStarted (service connected)");
            }

            @Override
            public void onConnectionEstablished(boolean restartRequired) {
                Log.d(TAG, "onConnectionEstablished, restart required: " + restartRequired);

                // When a restart is required, only the device restart is requested; no
                // configuration is fetched and no transaction starts in this callback.
                if (restartRequired) {
                    AcceptSDK.getCNPController().restartDevice();
                } else {

                    // The serial number is the key for fetching the terminal configuration.
                    // Without it the flow reports a load failure and stops here.
                    final TerminalInfo terminalInfo = AcceptSDK.getTerminalInfo();
                    if (terminalInfo == null || TextUtils.isEmpty(terminalInfo.serialNumber)) {
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(Error.EMV_CONFIGURATION_LOAD_FAILED, "Can't read terminal serial number.");
                        }
                        Log.e(TAG, "onConnectionEstablished terminal info empty");

                        return;
                    }

                    if (paymentFlowDelegate != null) {
                        paymentFlowDelegate.onPaymentFlowUpdate(Update.EMV_CONFIGURATION_LOAD);
                    }

                    // fetchTerminalConfiguration hands back its Response directly, so it runs on a
                    // new thread. Every delegate call in this block, and the transaction start,
                    // therefore happen on that thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            AcceptBackendService.Response<AcceptTerminalConfiguration, Void> conf = AcceptSDK.fetchTerminalConfiguration(
                                    terminalInfo.serialNumber);

                            // A null response is reported as an invalid configuration. An IO-type
                            // error becomes EMV_CONFIGURATION_LOAD_FAILED, and any other error
                            // type becomes EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM.
                            if (conf == null) {
                                if (paymentFlowDelegate != null) {
                                    paymentFlowDelegate.onPaymentFlowError(Error.EMV_CONFIGURATION_INVALID, "");
                                }
                            } else if (conf.hasError()) {
                                if (conf.getError().type == AcceptBackendService.Error.ErrorType.IO) {
                                    if (paymentFlowDelegate != null) {
                                        paymentFlowDelegate.onPaymentFlowError(Error.EMV_CONFIGURATION_LOAD_FAILED,
                                                conf.getError().toString());
                                    }
                                } else {
                                    if (paymentFlowDelegate != null) {
                                        paymentFlowDelegate.onPaymentFlowError(
                                                Error.EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM,
                                                conf.getError().toString());
                                    }
                                }
                                Log.e(TAG, "onConnectionEstablished configuration response error");
                            } else {
                                AcceptTerminalConfiguration body = conf.getBody();
                                // The currency starts as the SDK default and is replaced by the
                                // currency argument when one was given. For example,
                                // Currency.getInstance("EUR") sets currencyCode to "EUR".
                                body.useGermanCountryCodeBeforeUnification = true;
                                body.currencyCode = AcceptSDK.getCurrency();
                                if (currency != null) {
                                    body.currencyCode = currency.getCurrencyCode();
                                }

                                // Cash back and SEPA are written to the controller again right
                                // before the start, so changes made after startPaymentFlow began
                                // still apply.
                                controller.setCashBack(cashBack);
                                controller.setSepaTransaction(sepa);

                                if (sepa) {
                                    Log.d(TAG, "onConnectionEstablished, starting SEPA ");
                                    // IllegalArgumentException from startTransaction is reported
                                    // to the delegate with the entry mode prefixed, e.g.
                                    // "SEPA" followed by the original message.
                                    try {
                                        controller.startTransaction(CardEntryType.SWIPE, false, body);
                                    } catch (IllegalArgumentException e) {
                                        if (paymentFlowDelegate != null) {
                                            paymentFlowDelegate.onPaymentFlowError(Error.EMV_CONFIGURATION_INVALID, "SEPA" + e.getMessage());
                                        }
                                    }
                                }

                                else {

                                    // Entry type: SEPA uses SWIPE. A card payment uses
                                    // CONTACT_LESS only when the terminal reports contactless
                                    // under supportContactles and cash back is off; otherwise it
                                    // uses SWIPE_OR_ICC. So a cash-back flow on a contactless SPm2
                                    // still uses SWIPE_OR_ICC.
                                    if (terminalInfo != null) {
                                        SPm2_CL = terminalInfo.isContactLess(supportContactles);
                                    }

                                    if (SPm2_CL && cashBack == AcceptSDK.CashBack.off) {
                                        Log.d(TAG, "onConnectionEstablished, starting CONTACT LESS ");

                                        try {
                                            controller.startTransaction(CardEntryType.CONTACT_LESS, false, body);
                                        } catch (IllegalArgumentException e) {
                                            if (paymentFlowDelegate != null) {
                                                paymentFlowDelegate.onPaymentFlowError(Error.EMV_CONFIGURATION_INVALID, "CONTACTLESS" + e.getMessage());
                                            }
                                        }
                                    } else {
                                        Log.d(TAG, "onConnectionEstablished, starting CONTACT ");
                                        try {
                                            controller.startTransaction(CardEntryType.SWIPE_OR_ICC, false, body);
                                        } catch (IllegalArgumentException e) {
                                            if (paymentFlowDelegate != null) {
                                                paymentFlowDelegate.onPaymentFlowError(Error.EMV_CONFIGURATION_INVALID, "CONTACT" + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onAdapterEvent(AdapterEvent adapterEvent) {
                Log.d(TAG, "onAdapterEvent " + adapterEvent.toString());

                // During a payment, a disabled adapter and failed, lost or critical connections
                // are errors, and enabling or disabling is only progress. A finished connection
                // triggers a reconnect instead.
                switch (adapterEvent) {
                    case ADAPTER_DISABLED:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.COMMUNICATION_FAILED,
                                    adapterEvent.toString() + ": " + adapterEvent.getActionCode());
                        }
                        break;

                    case ADAPTER_DISABLING:
                    case ADAPTER_ENABLING:
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate
                                    .onPaymentFlowUpdate(PaymentFlowController.Update.COMMUNICATION_LAYER_ENABLING);
                        }
                        break;

                    case ADAPTER_IDLE:
                        switch (adapterEvent.getActionCode()) {
                            case AdapterEvent.ACTION_IDLE:
                                Log.d(TAG, "onActionCode ACTION_IDLE");
                                break;

                            // ACTION_IDLE_CONNECTION_FINISHED: the flow connects to the current
                            // device again instead of reporting an error.
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED:
                                Log.d(TAG, "onAdctionCode ACTION_IDLE_CONNECTION_FINISHED");
                                // Reconnects to the stored device with a freshly built CNPDevice;
                                // this listener stays installed.
                                connect(currentDiscoveredDevice);
                                break;

                            case AdapterEvent.ACTION_IDLE_CONNECTION_FAILED:
                                Log.d(TAG, "onAdctionCode ACTION_IDLE_CONNECTION_FAILED");
                                if (paymentFlowDelegate != null) {
                                    paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.COMMUNICATION_FAILED,
                                            adapterEvent.toString() + ": " + adapterEvent.getActionCode());
                                }
                                break;

                            case AdapterEvent.ACTION_IDLE_CONNECTION_LOST:
                                Log.d(TAG, "onAdctionCode ACTION_IDLE_CONNECTION_LOST");
                                if (paymentFlowDelegate != null) {
                                    paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.COMMUNICATION_FAILED,
                                            adapterEvent.toString() + ": " + adapterEvent.getActionCode());
                                }
                                break;

                            case AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED:
                                Log.d(TAG, "onAdctionCode ACTION_IDLE_CONF_UPDATE_FAILED");
                                if (paymentFlowDelegate != null) {
                                    paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.EMV_CONFIGURATION_LOAD_FAILED,
                                            adapterEvent.toString() + ": " + adapterEvent.getActionCode());
                                }
                                break;

                            // ACTION_IDLE_CONNECTION_FAILED_CRITICAL reports PAIRING_LOST and then
                            // cancels the flow, which clears the current device and destroys the
                            // controller, so the next start needs a device again.
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FAILED_CRITICAL:
                                Log.d(TAG, "onAdctionCode ACTION_IDLE_CONNECTION_FAILED_CRITICAL");
                                if (paymentFlowDelegate != null) {
                                    paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.PAIRING_LOST,
                                            adapterEvent.toString() + ": " + adapterEvent.getActionCode());
                                }
                                cancelPaymentFlow();
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
            }
        }, useUsb);

        connect(currentDiscoveredDevice);
    }

    /**
     * Builds a new CNPDevice for each connect and never allows a firmware update from the payment
     * path.
     */
    private void connect(Device device) {
        ((ThyronController) AcceptSDK.getCNPController()).connect(getCnpDeviceNewInstance(device), false, true);
    }

    /**
     * A USB device is keyed by the display name and a Bluetooth device by its id, the address set
     * during discovery.
     */
    private CNPDevice getCnpDeviceNewInstance(Device device) {
        return useUsb ? new SpireUsbDevice(null, device.displayName)
                : new SpireBluetoothDevice(null, device.id);
    }

    /**
     * isCapture decides both flags: a capture sets the payment as not online and passes false to
     * preauthorizePayment, while a pre-authorisation passes true for both. A failure is mapped to
     * a delegate error. A success stores the payment and, only for a capture, reports the capture
     * result to the controller.
     */
    private void processTransactionOnline(final PaymentFlowDelegate paymentFlowDelegate, final boolean isCapture,
                                          final boolean signatureCheckForCaptureRequired) {

        L.e(TAG,
                "processTransactionOnline" + (isCapture ? " isCapture" : "")
                        + (signatureCheckForCaptureRequired ? " signatureCheckForCaptureRequired" : ""));
        if (paymentFlowDelegate != null) {
            paymentFlowDelegate.onPaymentFlowUpdate(Update.ONLINE_DATA_PROCESSING);
        }

        AcceptSDK.setPaymentIsOnline(!isCapture);
        AcceptSDK.preauthorizePayment(new OnRequestFinishedListener<PreAuthorisationResult>() {
            @Override
            public void onRequestFinished(ApiResult apiResult, PreAuthorisationResult preauthResult) {
                if (!apiResult.isSuccess()) {
                    // Network and timeout failures map to a connection problem; unauthorized and
                    // illegal arguments, Evlabex errors and every other code map to
                    // ONLINE_PROCESSING_FAILED.
                    if (apiResult.getCode() == ApiResult.Code.Network || apiResult.getCode() == ApiResult.Code.NetworkTimeOut) {
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(
                                    PaymentFlowController.Error.ONLINE_PROCESSING_FAILED_CONNECTION_PROBLEM,
                                    apiResult.getMessage());
                        }
                    } else if (apiResult.getCode() == ApiResult.Code.Unauthorized || apiResult.getCode() == ApiResult.Code.IllegalArguments) {
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.ONLINE_PROCESSING_FAILED,
                                    apiResult.getMessage());
                        }
                    } else if (apiResult.getCode() == ApiResult.Code.EvlabexError) {
                        // The Evlabex error value is sent as text, or an empty string when no
                        // code is available.
                        WCDCode code = apiResult.getEvlabexError();
                        if (paymentFlowDelegate != null) {
                            paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.ONLINE_PROCESSING_FAILED,
                                    code == null ? "" : apiResult.getEvlabexError().getValue() + "");
                        }
                    } else {
                        if (paymentFlowDelegate != null) {
                            // For other failure codes the message is the payment's
                            // technicalMessage when a payment exists, else the name of the
                            // pre-authorisation result code.
                            Payment lastPayment = preauthResult.getPayment();
                            String message = lastPayment != null ? lastPayment.technicalMessage
                                    : preauthResult.getPreAuthResultCode().name();
                            paymentFlowDelegate.onPaymentFlowError(PaymentFlowController.Error.ONLINE_PROCESSING_FAILED,
                                    message);
                        }
                    }
                } else {
                    // Stored for both captures and pre-authorisations. certifyTransaction later
                    // reads it when a payment completes positively.
                    lastTransactionFromPreauth = preauthResult.getPayment();
                    if (isCapture) {
                        CNPController controller = AcceptSDK.getCNPController();
                        if (controller instanceof ThyronController) {
                            ((ThyronController) controller).notifyAboutCaptureResult(true,
                                    signatureCheckForCaptureRequired);
                        }
                    }
                }
            }
        }, isCapture ? false : true);
    }

    /**
     * Null until a pre-authorisation or offline post succeeds in the current flow, and reset to
     * null by each startPaymentFlow.
     */
    public Payment getLastTransactionPaymentObjectFromPreauthorise() {
        return this.lastTransactionFromPreauth;
    }

    /**
     * Does nothing when the SDK has no last transaction id. With an application cryptogram it
     * posts a negative completion, which reports "TRANSACTION VOID". Without one it requests a
     * reversal with no error, so the delegate is not called first and the default reason text is
     * used.
     */
    private void sendNegativeUpdateOrReverse(PaymentFlowDelegate paymentFlowDelegate) {
        if (!TextUtils.isEmpty(AcceptSDK.getLastTransactionID())) {
            if (!TextUtils.isEmpty(AcceptSDK.getLastApplicationCryptogram())) {
                certifyTransaction(paymentFlowDelegate, false);
            } else {
                // no application cryptogram: reverse the payment
                reverseTransaction(paymentFlowDelegate, null, null);
            }
        }
    }

    /**
     * The declined flag goes to the SDK post and also picks the outcome. A declined success
     * reports a terminal cancel. An accepted success stores the payment and certifies it
     * positively on a new thread. Any failure reports ONLINE_PROCESSING_FAILED.
     */
    private void postOfflinePayment(final PaymentFlowDelegate delegate, final boolean declined) {
        Log.e(TAG, "postOfflinePayment " + (declined ? "declined" : ""));

        AcceptSDK.postOfflinePayment(new OnRequestFinishedListener<Payment>() {

            @Override
            public void onRequestFinished(ApiResult apiResult, Payment result) {
                if (apiResult.isSuccess()) {
                    if (declined) {
                        delegate.onPaymentFlowError(Error.CANCELED_ON_TERMINAL, "Declined Offline");
                    } else {
                        lastTransactionFromPreauth = result;

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                certifyTransaction(delegate, true);
                            }
                        }).start();
                    }
                } else {
                    delegate.onPaymentFlowError(Error.ONLINE_PROCESSING_FAILED, "TRANSACTION VOID");
                }
            }
        }, declined);
    }

    /**
     * TRANSACTION_UPDATE is reported before the completion is posted. For a positive completion
     * the result is checked on a new thread. For a negative one, the delegate gets "TRANSACTION
     * VOID" whatever the API result is.
     */
    private void certifyTransaction(final PaymentFlowDelegate delegate, final boolean positive) {
        delegate.onPaymentFlowUpdate(Update.TRANSACTION_UPDATE);

        Log.e(TAG, "postTransactionComplition " + (positive ? "positive" : "negative"));

        AcceptSDK.postTransactionComplition(new OnRequestFinishedListener<AcceptTransaction>() {

            @Override
            public void onRequestFinished(final ApiResult apiResult, final AcceptTransaction result) {
                if (positive) {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The && stops before result.state is read when the call failed, so a
                            // failed response with no result goes straight to reversal. Only a
                            // successful response whose state equals "approved" in any letter case
                            // counts as paid.
                            if (apiResult.isSuccess() && "approved".equalsIgnoreCase(result.state)) {
                                // Relies on lastTransactionFromPreauth having been set by a
                                // successful pre-authorisation or offline post earlier in the
                                // flow. The backend status is mapped onto it before it goes to the
                                // delegate with the certificate.
                                lastTransactionFromPreauth.setStatus(mapTransactionStatus(result.status));
                                AcceptSDK.markCurrentTransactionAsCertified();
                                delegate.onPaymentSuccessful(lastTransactionFromPreauth, result.cnpTransactionCertificate);
                            } else {
                                reverseTransaction(delegate, Error.TRANSACTION_UPDATE_FAILED,
                                        "Transaction couldn\\\u2019t be validated due to time out. Please try it again");
                            }
                        }
                    }).start();
                } else {
                    Log.d(TAG, "postTransactionComplition result:" + apiResult.getDescription());
                    delegate.onPaymentFlowError(Error.ONLINE_PROCESSING_FAILED, "TRANSACTION VOID");
                }
            }
        });
    }

    /**
     * Starts at APPROVED, so any status value not listed in the switch maps to APPROVED.
     */
    private AcceptSDK.Status mapTransactionStatus(AcceptTransaction.Status status) {
        AcceptSDK.Status result = AcceptSDK.Status.APPROVED;

        switch (status) {
            case approved:
                result = AcceptSDK.Status.APPROVED;
                break;
            case refunded:
                result = AcceptSDK.Status.REFUNDED;
                break;
            case authorized:
                result = AcceptSDK.Status.AUTHORIZED;
                break;
            case pending:
                result = AcceptSDK.Status.PENDING;
                break;
            case rejected:
                result = AcceptSDK.Status.REJECTED;
                break;
            case reversed:
                result = AcceptSDK.Status.REVERSED;
                break;
        }
        return result;
    }

    /**
     * When an error is given, it is reported before the reversal request. Empty or null details
     * are replaced by the default reason, and that text goes to reverseLastPayment. The returned
     * flag comes straight from the SDK, and callers in this class ignore it.
     */
    private boolean reverseTransaction(final PaymentFlowDelegate delegate, Error error, String errorDetails) {
        if (error != null) {
            delegate.onPaymentFlowError(error, errorDetails);
        }
        if (TextUtils.isEmpty(errorDetails)) {
            errorDetails = "Transaction declined by the terminal";
        }
        Log.e(TAG, "startReversal(" + errorDetails + ")");
        boolean result = AcceptSDK.reverseLastPayment(errorDetails, new OnRequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(ApiResult apiResult, Object result) {
                // A failed reversal is reported only when a Evlabex error code is present and a
                // delegate exists; other failures are only silent.
                if (!apiResult.isSuccess()) {
                    WCDCode mCode = apiResult.getEvlabexError();
                    if (mCode != null && delegate != null) {
                        delegate.onPaymentFlowError(Error.TRANSACTION_UPDATE_FAILED_CONNECTION_PROBLEM,
                                "Pls reverse this transaction manually");
                    }

                }
            }
        });
        return result;
    }

    /**
     * Clears the stored device, then the SDK payment state, then destroys the controller if one
     * exists. A later start therefore needs an explicit device, or it throws from
     * testDevicePresetOrUseThis.
     */
    @Override
    public void cancelPaymentFlow() {
        L.e(TAG, ">>> cancel payment flow");
        currentDiscoveredDevice = null;
        cleanAcceptSDK();
        CNPController controller = AcceptSDK.getCNPController();
        if (controller != null) {
            controller.destroy(true);
        }
    }

    /**
     * Clean SDK from all random data, for example cancel preauthorization and remove signature captured.
     */
    private void cleanAcceptSDK() {
        // Used on signature cancel, on RESTARTING and on cancel. Each of these clears the stored
        // signature and payment items before cancelling the pre-authorisation.
        AcceptSDK.clearSignature();
        AcceptSDK.clearPaymentItems();
        AcceptSDK.cancelPreAuth();
    }

    /**
     * Null entries are skipped. When the underlying UsbDevice is available, its vendor and product
     * ids are added as decimal strings (vendor id 1234 becomes "1234"); otherwise only the address
     * and name are kept.
     */
    private List<Device> convertPairedUsbDevice(List<SpireUsbDevice> usbDevices) {
        List<Device> results = new ArrayList<>();
        for (SpireUsbDevice device : usbDevices) {
            if (device != null) {
                UsbDevice tmp = device.getDevice();
                if (tmp != null) {
                    results.add(new Device(device.getAddress(), device.getName(), tmp.getVendorId() + "",
                            tmp.getProductId() + ""));
                } else {
                    results.add(new Device(device.getAddress(), device.getName()));
                }
            }
        }
        L.e(TAG, ">>> discovered:" + results.size() + " devices");
        return results;
    }

    /**
     * Devices with no name are skipped. The break after the first matching substring keeps a name
     * such as "SPm2 Spire" from being added twice.
     */
    private List<Device> convertPairedBluetoothDevices(Set<BluetoothDevice> bluetoothDevices) {
        List<Device> results = new ArrayList<>();
        for (BluetoothDevice device : bluetoothDevices) {
            String name = device.getName();
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            for (String tmpName : terminalNames) {
                if (name.contains(tmpName)) {
                    results.add(new Device(device.getAddress(), device.getName()));
                    L.i(this, "DEVICE name: " + name + "| DEVICE address: " + device.getAddress()
                            + " | DEVICE BT class: " + device.getBluetoothClass());
                    break;
                }
            }
        }
        return results;
    }

    /**
     * Checks run in this order: airplane mode, the BLUETOOTH permission, the BLUETOOTH_ADMIN
     * permission, then adapter presence. The first failure reports its DiscoveryError and returns.
     * A disabled adapter is enabled on a background thread, which then lists the bonded devices;
     * otherwise they are listed at once.
     */
    private void getBTDeviceForDiscover(Context context, final SpireDiscoverDelegate spireDiscoverDelegate) {
        final SpireDiscoverDelegate delegate = spireDiscoverDelegate;

        if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
            delegate.onDiscoveryError(DiscoveryError.AIRPLANE_MODE_ON, "");
            return;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            delegate.onDiscoveryError(DiscoveryError.NO_PERMISSION_TO_USE_BLUETOOTH,
                    "Application does not have: android.permission.BLUETOOTH permission.");
            return;
        }
        if (context.checkCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            delegate.onDiscoveryError(DiscoveryError.NO_PERMISSION_TO_USE_BLUETOOTH,
                    "Application does not have: android.permission.BLUETOOTH_ADMIN permission.");
            return;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            delegate.onDiscoveryError(DiscoveryError.NO_BLUETOOTH_MODULE,
                    "BluetoothAdapter.getDefaultAdapter() returned null.");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Thread blueToothEnablingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!bluetoothAdapter.enable()) {
                        delegate.onDiscoveryError(DiscoveryError.FAILED_TO_ENABLE_BLUETOOTH,
                                "bluetoothAdapter.enable() returned false.");
                        return;
                    }

                    // We have to wait until the bluetooth module is enabled.
                    try {
                        // A fixed four-second wait instead of listening for the adapter state. An
                        // interrupt only prints the stack trace, and the enabled check below still
                        // decides the outcome.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!bluetoothAdapter.isEnabled()) {
                        delegate.onDiscoveryError(DiscoveryError.FAILED_TO_ENABLE_BLUETOOTH,
                                "bluetoothAdapter.isEnabled() returned false.");
                        return;
                    }

                    delegate.onDiscoveredDevices(convertPairedBluetoothDevices(bluetoothAdapter.getBondedDevices()),
                            new SelectDeviceDelegate() {
                                @Override
                                public void onDeviceSelected(Device device) {
                                    // In either branch the stored device ends up equal to the
                                    // selection. An equal object that is already stored is kept
                                    // rather than replaced.
                                    if (currentDiscoveredDevice == null) {
                                        currentDiscoveredDevice = device;
                                    } else {
                                        if (!currentDiscoveredDevice.equals(device)) {
                                            currentDiscoveredDevice = device;
                                        }
                                    }
                                }
                            });
                }
            });
            blueToothEnablingThread.start();
        }

        else {
            delegate.onDiscoveredDevices(convertPairedBluetoothDevices(bluetoothAdapter.getBondedDevices()),
                    new SelectDeviceDelegate() {
                        @Override
                        public void onDeviceSelected(Device device) {
                            if (currentDiscoveredDevice == null) {
                                currentDiscoveredDevice = device;
                            } else {
                                if (!currentDiscoveredDevice.equals(device)) {
                                    currentDiscoveredDevice = device;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Throws when no controller is loaded, instead of reporting a discovery error. A null or empty
     * bound-device list is reported as NOTHING_INSIDE_USB; otherwise the caller's selection
     * becomes the stored device.
     */
    private void getUsbDeviceForDiscover(final SpireDiscoverDelegate spireDiscoverDelegate) {

        final ThyronController controller = (ThyronController) AcceptSDK.getCNPController();
        if (controller == null) {
            throw new IllegalStateException(
                    "Instance of ThyronController missing , reinitialize AcceptThyronPaymentFlowController");
        }
        // A raw List is passed on to convertPairedUsbDevice, which iterates it as SpireUsbDevice
        // entries.
        List usbDevices = controller.getBoundDevices();
        if (usbDevices == null || usbDevices.isEmpty()) {
            spireDiscoverDelegate.onDiscoveryError(DiscoveryError.NOTHING_INSIDE_USB, "Device not found");

        } else {
            spireDiscoverDelegate.onDiscoveredDevices(convertPairedUsbDevice(usbDevices), new SelectDeviceDelegate() {
                @Override
                public void onDeviceSelected(Device device) {
                    if (currentDiscoveredDevice == null) {
                        currentDiscoveredDevice = device;
                    } else {
                        if (!currentDiscoveredDevice.equals(device)) {
                            currentDiscoveredDevice = device;
                        }
                    }
                }
            });
        }
    }
}
