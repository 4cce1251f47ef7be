/*
 * Runs a card terminal session for the SDK by turning incoming terminal packets into SDK callbacks
 * and SDK calls into reply packets. The constructor picks a Bluetooth or USB transport, wires it
 * to a Protocol whose outgoing bytes come back through onDataSend, and registers one listener per
 * packet type; from then on, control moves as packets arrive. Transport state changes drive the
 * handshake, the device information request and any configuration or firmware upload.
 * startTransaction, status reports, tag batches and setPreauthorizationResult carry a payment to
 * its result. Handlers share mutable fields such as currentCard, readoutType, the tag queues and
 * the signature and fallback flags, which are reset per transaction.
 */
package de.evlabex.accept.extension.thyron;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import de.evlabex.accept.extension.thyron.BasePacket.ResponseCode;
import de.evlabex.accept.extension.thyron.emv.ThyronEMVUtils;
import de.evlabex.accept.extension.thyron.fields.FieldConstant;
import de.evlabex.accept.extension.thyron.hardware.DeviceHwState;
import de.evlabex.accept.extension.thyron.hardware.TransportLayer;
import de.evlabex.accept.extension.thyron.hardware.TransportStateListener;
import de.evlabex.accept.extension.thyron.hardware.bt.Bluetooth;
import de.evlabex.accept.extension.thyron.hardware.usb.UsbServiced;
import de.evlabex.accept.extension.thyron.packet.EPOS_CompleteTransaction_47;
import de.evlabex.accept.extension.thyron.packet.EPOS_CompleteTransaction_47.AttendantAction;
import de.evlabex.accept.extension.thyron.packet.EPOS_CompleteTransaction_Sup_47;
import de.evlabex.accept.extension.thyron.packet.EPOS_FileContent_62;
import de.evlabex.accept.extension.thyron.packet.EPOS_FileDownload_62;
import de.evlabex.accept.extension.thyron.packet.EPOS_GetCashbackAmount_50;
import de.evlabex.accept.extension.thyron.packet.EPOS_GetInformation_15;
import de.evlabex.accept.extension.thyron.packet.EPOS_GetSwipedTransactionData_53;
import de.evlabex.accept.extension.thyron.packet.EPOS_GetTransactionAppData_42;
import de.evlabex.accept.extension.thyron.packet.EPOS_GoOnline_46;
import de.evlabex.accept.extension.thyron.packet.EPOS_GoOnline_Sup_46;
import de.evlabex.accept.extension.thyron.packet.EPOS_Initialization_12;
import de.evlabex.accept.extension.thyron.packet.EPOS_ProcessSwipedCard_52;
import de.evlabex.accept.extension.thyron.packet.EPOS_Restart_14;
import de.evlabex.accept.extension.thyron.packet.EPOS_SignatureVerified_54;
import de.evlabex.accept.extension.thyron.packet.EPOS_SignatureVerified_Sup_54;
import de.evlabex.accept.extension.thyron.packet.EPOS_StandBy_13;
import de.evlabex.accept.extension.thyron.packet.EPOS_StartProcess_41;
import de.evlabex.accept.extension.thyron.packet.EPOS_StartProcess_41.ProcessType;
import de.evlabex.accept.extension.thyron.packet.EPOS_StatusReport_49;
import de.evlabex.accept.extension.thyron.packet.EPOS_TerminateTransaction_48;
import de.evlabex.accept.extension.thyron.packet.EPOS_TerminateTransaction_Sup_48;
import de.evlabex.accept.extension.thyron.packet.Thyron_CompleteTransaction_47;
import de.evlabex.accept.extension.thyron.packet.Thyron_CompleteTransaction_47.CardChecks;
import de.evlabex.accept.extension.thyron.packet.Thyron_CompleteTransaction_Sup_47;
import de.evlabex.accept.extension.thyron.packet.Thyron_FileDownload_62;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetCashbackAmount_50;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetInformation_15;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetSwipedTransactionData_53;
import de.evlabex.accept.extension.thyron.packet.Thyron_GetTransactionAppData_42;
import de.evlabex.accept.extension.thyron.packet.Thyron_GoOnline_46;
import de.evlabex.accept.extension.thyron.packet.Thyron_GoOnline_Sup_46;
import de.evlabex.accept.extension.thyron.packet.Thyron_Initialization_12;
import de.evlabex.accept.extension.thyron.packet.Thyron_ProcessSwipedCard_52;
import de.evlabex.accept.extension.thyron.packet.Thyron_Restart_14;
import de.evlabex.accept.extension.thyron.packet.Thyron_SignatureVerified_54;
import de.evlabex.accept.extension.thyron.packet.Thyron_SignatureVerified_Sup_54;
import de.evlabex.accept.extension.thyron.packet.Thyron_StandBy_13;
import de.evlabex.accept.extension.thyron.packet.Thyron_StatusReport_49;
import de.evlabex.accept.extension.thyron.packet.Thyron_TerminateTransaction_48;
import de.evlabex.accept.extension.thyron.packet.Thyron_TerminateTransaction_Sup_48;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.FirmwareNumberAndUrl;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.cnp.CNPController;
import de.evlabex.accept.sdk.cnp.CNPDevice;
import de.evlabex.accept.sdk.cnp.CardEntryType;
import de.evlabex.accept.sdk.cnp.PreAuthResultCodeType;
import de.evlabex.accept.sdk.cnp.PreAuthorisationResult;
import de.evlabex.accept.sdk.cnp.observer.AdapterEvent;
import de.evlabex.accept.sdk.cnp.observer.CNPListener;
import de.evlabex.accept.sdk.cnp.observer.ProcessResult;
import de.evlabex.accept.sdk.cnp.observer.ProcessState;
import de.evlabex.accept.sdk.cnp.observer.TerminalEvent;
import de.evlabex.accept.sdk.model.POSEntryMode;
import de.evlabex.accept.sdk.model.TerminalInfo;
import de.evlabex.accept.sdk.swiper.CNPCard;
import de.evlabex.accept.sdk.swiper.Card;
import de.evlabex.accept.sdk.util.CardsUtils;
import de.evlabex.accept.sdk.util.CountryCode;
import de.evlabex.accept.sdk.util.FileUtil;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVICCDataEncoder;
import de.evlabex.accept.sdk.util.emv.EMVTags;
import de.evlabex.accept.sdk.util.emv.EMVUtil;
import de.evlabex.accept.sdk.util.emv.EmvTag;
import de.evlabex.accept.sdk.util.emv.EmvUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThyronController extends CNPController implements Protocol.ProtocolDelegate, TransportStateListener {

    private static String TAG = ThyronController.class.getSimpleName();

    /**
     * Copied into every CNPCard created here, whether the card was inserted, swiped, tapped or
     * created late by the go-online or complete handlers.
     */
    private final static String pinInputCapability = "6";

    /**
     * Set by cancel() and by a rejected application data request, and cleared by connect(). While
     * set, the next status report that reactsToCancel is answered with ABORT and the link is
     * dropped two seconds later.
     */
    private boolean cancelFlag;

    /**
     * When true, the device information reply only refreshes TerminalInfo and drops the link with
     * ACTION_IDLE, skipping the config and firmware checks and the connection-established
     * callback.
     */
    private boolean justConnect;
    /**
     * Set by processTags when a CVM results entry asks for signature, or by the swipe handler when
     * no online PIN was requested. createSuplementaryTags clears it, so each tag exchange decides
     * afresh. It picks the signature branches in the go-online and complete handlers.
     */
    private boolean cvmAskedForSign;

    /**
     * Read only in the offline-approved branch of the complete handler. When false, an offline
     * approval skips the CAPTURE_REQUIRED_OFFLINE states and falls through to the same
     * signature-or-finalize logic used online.
     */
    private boolean waitForConfirmationForOffline = true;

    /**
     * Indicates that automatic restart of transaction happened due to incorrect PIN during contactless transaction
     */
    private ContactLessWrongPinRestartEnum contactLessWrongPinRestart = ContactLessWrongPinRestartEnum.off;

    /**
     * Sent to the terminal in the level 2 init packet, the start process packet, the cashback
     * answer and the transaction type tag. The value off disables cashback amounts and lets the
     * status handler choose contactless entry.
     */
    AcceptSDK.CashBack cashBack = AcceptSDK.CashBack.off;

    /**
     * Ends up true only when the constructor argument and the resource flag agree, or when an
     * initialization for CONTACT_LESS entry forces it on. Passed to TerminalInfo.isContactLess to
     * decide whether contactless entry is offered.
     */
    private boolean supportContactLess;

    /**
     * Indicates if last readout provided PIN
     */
    private boolean pinEntered;

    /**
     * Indicates if during magstripe transaction POS asked for performing pin check to terminal
     */

    private boolean askForPinWithMagstripe;

    /**
     * Indicates that smartcard was ever inserted in the terminal during this transaction
     */
    private boolean smartcardWasEverInserted;

    private Context context;

    /**
     * Built on CONNECTED with serial -1, then filled from the device information reply;
     * startTransaction rebuilds it from TerminalInfo only when it is still null. A serial below
     * zero makes startTransaction throw.
     */
    private ThyronTerminal terminal = null;

    /**
     * Logic for exchanging data with terminal */
    private Protocol protocol;

    /**
     * Replaced with a fresh CNPCard on each insert, swipe or tap status. The go-online and
     * complete handlers create one only if none exists. Tag values, PIN data, MID/TID and the
     * cryptogram are all written onto this object before it is handed to the SDK.
     */
    CNPCard currentCard = null;

    /**
     * Queue of tags still to be requested from the terminal. It is filled from baseTags and
     * drained from the front, at most MAX_TAGS_PER_PACKET at a time, by sendNextTags.
     */
    private ArrayList<EmvTag> suplementaryTags = new ArrayList<EmvTag>();

    /**
     * The batch most recently requested. processTags pairs the i-th value in a supplementary reply
     * with the i-th tag here, so this list must not change between sending a batch and handling
     * its reply.
     */
    private ArrayList<EmvTag> workerTags = new ArrayList<EmvTag>();

    /**
     * The full tag list for the current exchange, kept after the queue drains. processTags adds a
     * decoded value to the card as a TLV only if its id matches an entry here.
     */
    private ArrayList<EmvTag> baseTags = new ArrayList<EmvTag>();

    /**
     * Names of files still to upload, processed from the front. Config files are added first and
     * the firmware name last, so firmware goes after any configuration.
     */
    private ArrayList<String> configFilesToUploadList = new ArrayList<String>();

    /**
     * Number of files the terminal has confirmed in this session. Zero marks the next file as the
     * first, which picks the start event and a 10 ms rather than 1200 ms send delay. It also picks
     * the restarting state reported after a restart.
     */
    private int uploadConfigFilesCounter = 0;

    /**
     * One-shot permission from connect(). When a firmware update is due and this is true, the
     * firmware file is queued and the flag cleared; when false, only FIRMWARE_UPDATE_AVAILABLE is
     * reported.
     */
    private boolean allowFirmwareUpdate;

    /**
     * Chooses whether end-of-upload reports FIRMWARE_UPDATE_FINISHED or CONFIG_UPDATE_FINISHED.
     * Set when the firmware file starts and cleared when the first config file starts.
     */
    boolean uploadingFirmware = false;

    private static final int MAX_STANDBY_RETRY = 3;

    /**
     * Upper bound on tags per supplementary request. A list of 60 tags goes out as batches of 25,
     * 25 and 10, and the fourth sendNextTags call returns false.
     */
    private static final int MAX_TAGS_PER_PACKET = 25;

    private int standByRetry = 0;

    /**
     * Last state reported by the transport. Most packet handlers do nothing unless it is
     * CONNECTED, and disconnect(int) also drops the link directly when it is anything else.
     */
    private DeviceHwState hwState = null;

    /**
     * Contents of the file being uploaded, held from the moment it is read until the terminal
     * answers READY_TO_RECEIVE. sendNextChunk(null) consumes it and sets it back to null.
     */
    private byte[] curFileData = null;

    /**
     * -1 means a standby reply continues the handshake. A value of zero or more, set by
     * doVoidTransaction or a failed EPOS standby, makes the next Thyron standby reply drop the
     * link with that code. connect() resets it to -1.
     */
    private int standByActionCode = -1;

    private TransportLayer transportLayer;

    /**
     * Reason from the terminal's terminate packet, read when the terminate acknowledgement comes
     * back. It is cleared on each initialization so an earlier reason does not carry over.
     */
    private Thyron_TerminateTransaction_48.TerminateReason terminateReason;

    /**
     * When true on Bluetooth, a restart packet schedules a reconnect to the last device ten
     * seconds later; otherwise the restart handler does nothing further on Bluetooth.
     */
    private boolean continueAfterReconfigurationRestart = false;

    /**
     * How the current card was read. It selects the swipe or chip reply in
     * setPreauthorizationResult, enables the contactless-only AIP and POS entry mode checks, and
     * feeds the contactless signature rule in the complete handler.
     */
    private ReadoutType readoutType = ReadoutType.SWIPE;

    /**
     * Last upper-cased AID_TERMINAL value. processTags puts it in an empty AID_CARD value, so
     * AID_TERMINAL must appear in the same or an earlier batch for that fallback to work.
     */
    private String aid;

    /**
     * Set by startTransaction. Supplies the per-AID TID and MID maps, the merchant category code
     * and the data passed to the application data builder.
     */
    private AcceptTerminalConfiguration recentAcceptTerminalConfiguration;

    /**
     * True when a contactless read reported an AIP whose second byte is not "80". It chooses the
     * contactless magstripe POS entry mode for cards flagged by isMaestroOrMaster.
     */
    private boolean magstripeContactless;

    private static final String MAESTRO_AID_PREFIX = "A0000000043";
    /**
     * MAESTRO_AID_PREFIX begins with this prefix and is one character longer, so any AID matching
     * the first also matches this one and both card flags are set.
     */
    private static final String MASTERCARD_AID_PREFIX = "A000000004";

    /**
     * Set by restartDevice and cleared by connect(). While true, disconnect(int) drops the link
     * right away instead of waiting for the standby reply.
     */
    private boolean restarting;

    /**
     * Counts SMARTCARD_INSERTED reports in the transaction and is reset by startTransaction. A
     * value of 1 after application selection switches entry to SWIPE, 2 to ICC, and 3 or more to
     * SWIPE.
     */
    private int fallbackCounter;

    /**
     * Number of swipes since the last chip insert or initialization. Any value of one or more
     * forces ICC entry on the next status report.
     */
    private int swipeCounter;

    /**
     * Set by INSERT_OR_SWIPE_FOR_CONTACTLESS and cleared by an insert or swipe. While true, a
     * contactless card prompt asks for insert or swipe only.
     */
    private boolean swipe_or_insert_for_contatless;

    /**
     * The complete packet whose result, completion action and card checks are read once the last
     * supplementary tag batch for packet 47 has been answered.
     */
    private Thyron_CompleteTransaction_47 pendingComplete = null;

    /**
     * Result of the terminal's signature check, stored by the signature handler and read again by
     * its supplementary handler.
     */
    private boolean signatureVerifySuccess;

    /**
     * Created on first use by processTags with cryptogram preparation, cleared at
     * startTransaction. Keyed by tag id, so a tag that comes back again replaces its earlier
     * value.
     */
    Map<String, BERTLV> applicationCryptogramData = null;

    protected void addFirmwareToUpdateFiles() {
        // Appended after any config files already queued; uploadNextFileFinisched recognises it by
        // name and switches to firmware events.
        configFilesToUploadList.add(FIRMWARE_FILE_NAME);
    }

    /**
     * for comparing backend version with device version.
     * Development versions start with "t" letter.
     * For dev terminals checks if firmware on backend is also for dev.
     *
     * @param firmwareNameOnBackend firmware version saved in backend
     * @return true if the firmware on the terminal should be updated
     */
    public boolean needsFirmwareUpdate(String firmwareNameOnBackend) {
        boolean needsUpdate = false;
        // No TerminalInfo or an empty backend name gives false. A development build on one side
        // and a production build on the other also gives false. Otherwise names are compared
        // ignoring case: device "1.2" against backend "1.3" gives true, and "1.3" against "1.3"
        // gives false.
        if (AcceptSDK.getTerminalInfo() != null) {
            String firmwareVersion = AcceptSDK.getTerminalInfo().firmwareVersion;
            if (!TextUtils.isEmpty(firmwareNameOnBackend)) {
                boolean developmentFirmwareOnBackend = firmwareNameOnBackend.startsWith("t");
                boolean developmentFirmware = firmwareVersion.startsWith("t");
                // Should not update if development firmware on production device or production firmware on development device
                if (developmentFirmwareOnBackend != developmentFirmware) {
                    String message;
                    if (developmentFirmwareOnBackend) {
                        message = "Tried to upload production firmware on development device\nVersion on device: "
                                + firmwareNameOnBackend + "\nVersion to upload: " + firmwareVersion +
                                "\nFirmware not uploaded in order to prevent damage.";

                    } else {
                        message = "Tried to upload development firmware on production device\nVersion on device: "
                                + firmwareNameOnBackend + "\nVersion to upload: " + firmwareVersion +
                                "\nFirmware not uploaded in order to prevent damage.";
                    }
                } else if (!firmwareNameOnBackend.equalsIgnoreCase(firmwareVersion)) {
                    needsUpdate = true;
                }
            }
        }
        return needsUpdate;
    }

    /**
     * Static, so every instance shares it; the constructor, useBTInterface and useUSBInterface
     * overwrite it. It selects device classes, the preferences slot for the last device and the
     * restart behaviour.
     */
    public static boolean isBt = true;

    public ThyronController(Context context, boolean useUsb, boolean supportContactless) {
        super(context);
        this.context = context;
        // The protocol gets this controller as its delegate, so every packet it sends comes back
        // through onDataSend and out through the transport layer.
        protocol = new Protocol(this);
        // Bluetooth is the default; USB is used only when asked for and the resource flag allows
        // it, so useUsb with the flag off still ends up on Bluetooth.
        isBt = true;
        if (useUsb) {
            isBt = !this.context.getResources().getBoolean(R.bool.accept_alow_usb_communication_with_spire);
        }
        // Listeners are registered once here, before any transport exists, so packets arriving
        // after the first connection already have handlers.
        createFlowByRegisteringAllReceivers();
        if (isBt) {
            useBTInterface(context);
        } else {
            useUSBInterface(context);
        }
        // The protocol reads the transport's incoming bytes, and this controller hears its state
        // changes; connect() and enableAdapter() repeat both calls because destroy() unregisters
        // the listener.
        transportLayer.setDataReader(protocol);
        transportLayer.registerListener(this);
        this.supportContactLess = supportContactless;
        // Contactless support needs both the constructor argument and the resource flag; either
        // one false turns it off.
        if (!this.supportContactLess || !this.context.getResources().getBoolean(R.bool.accept_support_contactless)) {
            this.supportContactLess = false;
        } else {
            this.supportContactLess = true;
        }
    }

    public void useUSBInterface(Context context) {
        transportLayer = UsbServiced.getInstance(context);
        isBt = false;
    }

    public void useBTInterface(Context context) {
        transportLayer = Bluetooth.getInstance(context);
        isBt = true;
    }

    public void setCashBack(AcceptSDK.CashBack cashBack) {
        this.cashBack = cashBack;
    }

    public AcceptSDK.CashBack getCashBack() {
        return cashBack;
    }

    public boolean isInitialisedWithUSB() {
        return transportLayer instanceof UsbServiced;
    }

    @Override
    public void onDataSend(byte[] data) {
        // Bytes from the protocol go straight to whichever transport the constructor or a
        // use*Interface call chose.
        transportLayer.writeBytes(data);
    }

    /**
     * Transport Layer interface
     **/
    @Override
    public void onStateChanged(final DeviceHwState state) {
        L.v(TAG, "onStateChange(" + state.name() + ")");
        // The state is stored before dispatch because nearly every packet handler checks it.
        // Communication is re-enabled on each change, undoing a stop left by a card removal
        // prompt.
        hwState = state;
        protocol.setCommunicationStopped(false);

        // Any state other than CONNECTED ends the protocol session, so a link that drops
        // mid-transaction does not keep waiting for replies.
        if (state != DeviceHwState.CONNECTED) {
            protocol.terminate();
        }

        switch (state) {
            case IDLE:
                dispatchOnAdapterEvent(AdapterEvent.eventFor(AdapterEvent.ADAPTER_IDLE, state.getActionCode()));
                break;
            case DISABLED:
                dispatchOnAdapterEvent(AdapterEvent.ADAPTER_DISABLED);
                break;
            case DISABLING:
                dispatchOnAdapterEvent(AdapterEvent.ADAPTER_DISABLING);
                break;
            case ENABLING:
                dispatchOnAdapterEvent(AdapterEvent.ADAPTER_ENABLING);
                break;
            case CONNECTING:
                dispatchOnConnectionStarted();
                break;
            case CONNECTED:
                // The device is remembered per transport type, so getLastConnectedDevice and the
                // restart reconnect find it later.
                CNPDevice device = transportLayer.getCurrentDevice();
                if (device != null) {
                    ThyronPreferences.getInstance(context).setLastConnectedDevice(device, isBt);
                }
                // A fresh terminal record starts with serial -1, which blocks startTransaction
                // until the device information reply fills in the real serial.
                terminal = new ThyronTerminal();
                terminal.setSerialNo(-1L);
                terminal.setTerminalType(AcceptSDK.getEMVConfig().getTerminalType());
                terminal.setCountryCode(AcceptSDK.getEMVConfig().getTerminalCountryCode());
                terminal.setCapabilities(AcceptSDK.getEMVConfig().getTerminalCapabilities());
                terminal.setAdditionalCapabilities(AcceptSDK.getEMVConfig().getTerminalAdditionalCapabilities());
                // The handshake replies arrive in the standby and device information handlers, and
                // they decide between config upload and connection established.
                protocol.startConnection(true);
                break;
            default:
                break;
        }
    }

    @Override
    public List<CNPDevice> getBoundDevices() {

        // On Bluetooth only paired devices whose names match the list are returned; on USB every
        // device the service reports is returned, and a null list gives an empty result.
        List<CNPDevice> bondedDevices = new LinkedList<>();

        if (isBt) {

            Bluetooth bluetooth = (Bluetooth) transportLayer;

            String[] deviceNames = new String[]{"PosMate", "SPm2", "Posmate", "Spire", "Lecteur"};

            Set<BluetoothDevice> devices = bluetooth.getPairedDevices(deviceNames);
            for (BluetoothDevice d : devices) {
                bondedDevices.add(new SpireBluetoothDevice(d, d.getAddress()));
            }

        } else {

            List<UsbDevice> devices = ((UsbServiced) transportLayer).getAllUSBConnectedSpireDevices();

            if (devices != null) {
                for (UsbDevice cnp : devices) {
                    bondedDevices.add(new SpireUsbDevice(cnp, cnp.getDeviceName()));
                }
            }


        }

        return bondedDevices;
    }

    /**
     * Data exchange initialization
     */
    @Override
    public void connect(final CNPDevice device, boolean supportFirmwareUpdate, boolean continueAfterReconfigurationRestart) {
        connect(device, supportFirmwareUpdate, continueAfterReconfigurationRestart, false);
    }

    /**
     * Shared by the public connect, connectAndConfigure and justConnect. It checks the device
     * type, resets per-session state and starts the transport connection.
     */
    void connect(final CNPDevice device, boolean supportFirmwareUpdate, boolean continueAfterReconfigurationRestart, boolean justConnect) {
        L.d(TAG, "CONNECT >>>>>>>>>>>");

        // A device built for the other transport is rejected; any other CNPDevice subclass passes
        // this check.
        if (isBt) {
            if (device instanceof SpireUsbDevice) {
                throw new IllegalArgumentException("Device has not SpireBluetoothDevice instance");
            }
        } else {
            if (device instanceof SpireBluetoothDevice) {
                throw new IllegalArgumentException("Device has not SpireUsbDevice instance");
            }
        }

        // Session flags are replaced on each call, so a later plain connect clears a justConnect
        // or firmware permission left by an earlier one.
        this.allowFirmwareUpdate = supportFirmwareUpdate;
        this.continueAfterReconfigurationRestart = continueAfterReconfigurationRestart;
        this.justConnect = justConnect;
        restarting = false;
        L.clearLogs();
        cancelFlag = false;
        // Queued messages and the started flag are cleared, and standByActionCode -1 makes the
        // first standby reply request device information instead of dropping the link.
        protocol.clearMessages();
        protocol.setStarted(false);
        standByActionCode = -1;
        standByRetry = 0;
        // Reader and listener are attached again in case destroy() or another controller detached
        // them.
        transportLayer.setDataReader(protocol);
        transportLayer.registerListener(this);
        transportLayer.connect(device, false);
    }

    @Override
    @Deprecated
    public void connectAndConfigure(final CNPDevice device, final ConfigureListener listener) {
        transportLayer.registerListener(this);
        L.e(TAG, "connectAndConfigure >>>>>>>>>>>");
        // The temporary listener turns connection events into ConfigureListener callbacks and
        // detaches itself once it reports success or an error.
        setCNPListener(new CNPListener() {
            @Override
            public void onProcessStarted() {

            }

            @Override
            public void onConnectionStarted() {

            }

            @Override
            public void onConnectionEstablished(boolean reconnectRequired) {
                // reconnectRequired comes from the file upload handler after every queued file was
                // received, so the device is restarted to apply them before success is reported.
                if (reconnectRequired) {
                    setCNPListener(null, isBt?false:true);
                    restartDevice();
                    listener.onConfigureSuccess(true);
                } else {
                    listener.onConfigureSuccess(false);
                }
            }

            @Override
            public void onAdapterEvent(AdapterEvent adapterEvent) {
                switch (adapterEvent) {
                    case ADAPTER_DISABLED:
                        setCNPListener(null, isBt?false:true);
                        listener.onConfigureError(adapterEvent.toString());
                        break;
                    case ADAPTER_DISABLING:
                        setCNPListener(null, isBt?false:true);
                        listener.onConfigureError(adapterEvent.toString());
                        break;
                    case ADAPTER_ENABLING:
                        setCNPListener(null, isBt?false:true);
                        listener.onConfigureError(adapterEvent.toString());
                        break;
                    case ADAPTER_IDLE:
                        // Only the IDLE action codes listed below (all but ACTION_IDLE) count as
                        // configuration failures; other codes leave the listener attached.
                        switch (adapterEvent.getActionCode()) {
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FAILED:
                            case AdapterEvent.ACTION_IDLE_CONNECTION_LOST:
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED:
                            case AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED:
                            case AdapterEvent.ACTION_IDLE_CONNECTION_FAILED_CRITICAL:
                                setCNPListener(null, isBt?false:true);
                                listener.onConfigureError(adapterEvent.toString());
                                break;
                        }
                        break;
                }

            }

            @Override
            public void onTerminalEvent(TerminalEvent action) {
                switch (action) {
                    case CONFIG_UPDATE_FINISHED:
                        ThyronPreferences preferences = ThyronPreferences.getInstance(context);
                        CNPDevice td = preferences.getLastConnectedDevice(isBt);
                        // The config version is recorded only when a last connected device is
                        // known for the current transport.
                        if (td != null) {
                            preferences.rememberThyronConfigUpdated(terminal, preferences.getThyronConfVerionFromBC());
                        }
                        break;
                }
            }

            @Override
            public void onProcessUpdate(ProcessState state) {

            }

            @Override
            public void onProcessFinished(ProcessResult result, Exception cause) {

            }
        },isBt?false:true);
        // Set to false here; connect() below passes false too, so the handshake goes on to the
        // config check.
        justConnect = false;
        listener.onConfigurationStarted();
        connect(device, false, false);
    }

    public void justConnect(final CNPDevice device) {
        transportLayer.registerListener(this);
        L.e(TAG, "connect for get info >>>>>>>>>>>");
        // The listener is cleared so the short handshake raises no callbacks; justConnect true
        // makes the information reply disconnect at once.
        setCNPListener(null,  isBt?false:true);
        connect(device, false, false, true);

    }

    @Override
    public void destroy(boolean force) {
        L.e(TAG, "destroy >>>>>>>>>>>");
        // disconnect() runs first so a standby goes out while the listener and protocol are still
        // attached. force also shuts the transport down.
        disconnect();
        transportLayer.unregisterListener(this);
        protocol.terminate();
        if (force) {
            transportLayer.finish();
        }
    }

    private void updateMerchantAndTerminalIdentifiers(String aid) {
        // The TID and MID are looked up by AID with "default" as the third argument, the key the
        // swipe path reads directly. They are stored only when a card exists, and processTags
        // later copies the MID into MERCHANT_IDENTIFIER.
        ThyronApplicationDataBuilder builder = new ThyronApplicationDataBuilder(context);
        String terminalID = builder.findValueForAid(recentAcceptTerminalConfiguration.applicationTid, aid, "default");
        String merchantID = builder.findValueForAid(recentAcceptTerminalConfiguration.applicationMid, aid, "default");
        if (currentCard != null) {
            currentCard.setMerchantID(merchantID);
            currentCard.setTerminalID(terminalID);
        }
    }

    private String terminateReasonToErrorMessage(Thyron_TerminateTransaction_48.TerminateReason terminateReason) {
        // Each reason listed maps to its localized string. Any other reason, null included, gives
        // null, and the terminate acknowledgement then finishes with VOID and no exception.
        if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.POSMATE_GENERAL_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_POSMATE_GENERAL_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_APPLICATION_SELECTION_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_APPLICATION_SELECTION_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_INITIATE_APPLICATION_PROCESSING_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_INITIATE_APPLICATION_PROCESSING_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_READ_APPLICATION_DATA_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_READ_APPLICATION_DATA_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_OFFLINE_DATA_AUTHENTICATION_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_OFFLINE_DATA_AUTHENTICATION_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_PROCESS_RESTRICTIONS_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_PROCESS_RESTRICTIONS_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_TERMINAL_RISK_MANAGMENT_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_TERMINAL_RISK_MANAGMENT_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_CARDHOLDER_VERIFICATION_METHOD_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_CARDHOLDER_VERIFICATION_METHOD_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_TERMINAL_ACTION_ANALYSIS_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_TERMINAL_ACTION_ANALYSIS_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_CARD_ACTION_ANALYSIS_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_CARD_ACTION_ANALYSIS_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_COMPLETITION_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_COMPLETITION_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.EPOS_TRANSACTION_TERMINATED) {
            return context.getString(R.string.thyron_extension_terminate_reason_EPOS_TRANSACTION_TERMINATED);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_NO_ANSWER_TO_RESET) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_NO_ANSWER_TO_RESET);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.SWIPE_READ_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_SWIPE_READ_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_CARD_REMOVED) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_CARD_REMOVED);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.POSMATE_USER_CANCELLED) {
            return context.getString(R.string.thyron_extension_terminate_reason_POSMATE_USER_CANCELLED);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_NO_SUPPORT_APPLICATIONS) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_NO_SUPPORT_APPLICATIONS);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_CARD_BLOCKED) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_CARD_BLOCKED);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CHIP_READ_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_CHIP_READ_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.POSMATE_USER_TIME_OUT) {
            return context.getString(R.string.thyron_extension_terminate_reason_POSMATE_USER_TIME_OUT);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.POSMATE_DUKPT_KEY_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_POSMATE_DUKPT_KEY_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.POSMATE_MK_SK_KEY_FAILURE) {
            return context.getString(R.string.thyron_extension_terminate_reason_POSMATE_MK_SK_KEY_FAILURE);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CONTACTLESS_NOT_ALLOWED) {
            return context.getString(R.string.thyron_extension_terminate_reason_CONTACTLESS_NOT_ALLOWED);
        } else if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.CONTACTLESS_ABORTED_ALLOWED) {
            return context.getString(R.string.thyron_extension_terminate_reason_CONTACTLESS_ABORTED_ALLOWED);
        } else {
            return null;
        }
    }

    public void setWaitForConfirmationForOffline(boolean waitForConfirmationForOffline) {
        // Lets the caller decide whether an offline chip approval pauses for capture confirmation
        // or finishes like an online approval.
        this.waitForConfirmationForOffline = waitForConfirmationForOffline;
    }

    public void notifyAboutCaptureResult(boolean result, boolean askForSign) {
        notifyAboutCaptureResult(result, askForSign, false);
    }

    /**
     * Sends the complete packet with SUCCESS or ABORT. Unless justSendCompleateMessage is set, it
     * then reports signature required (ACTION_SIGNATURE_REQUIRED_CONFIRMATION) when askForSign is
     * set, and success otherwise. This closes the offline-approval and card-check signature paths,
     * where the CompleteTransaction_Sup handler leaves the complete packet to the caller.
     */
    public void notifyAboutCaptureResult(boolean result, boolean askForSign, boolean justSendCompleateMessage) {
        L.e(TAG, "notifyAboutCaptureResult  AttendantAction:" + (askForSign ? AttendantAction.SIGNATURECHECK_REQUIRED.name() : AttendantAction.NO_ACTION.name()) + " ResponseCode:" + (result ? ResponseCode.SUCCESS.name() : ResponseCode.ABORT.name()));
        // The attendant action and response code are chosen from the two flags, so result false
        // with askForSign true sends ABORT with SIGNATURECHECK_REQUIRED.
        EPOS_CompleteTransaction_47 complete = new EPOS_CompleteTransaction_47();
        complete.setAttendantAction(askForSign ? AttendantAction.SIGNATURECHECK_REQUIRED : AttendantAction.NO_ACTION);
        complete.setResponseCode(result ? ResponseCode.SUCCESS : ResponseCode.ABORT);
        protocol.send(complete);
        if (!justSendCompleateMessage) {
            if (askForSign) {
                dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, ProcessState.ACTION_SIGNATURE_REQUIRED_CONFIRMATION));
            } else {
                dispatchOnProcessFinished(ProcessResult.SUCCESS, null);
            }
        }
    }

    private void createFlowByRegisteringAllReceivers() {

        // Each registration below handles one incoming packet type; most replies are sent inside
        // the handler, so each step of the exchange waits for the previous packet.
        protocol.registerListener(PacketType.EPOS_StandBy, new PacketListener<EPOS_StandBy_13>() {
            @Override
            public void onPacketReceived(EPOS_StandBy_13 standby) {
                // A standby reply from the EPOS side matters only on a live link; success needs no
                // action here.
                if (hwState == DeviceHwState.CONNECTED) {
                    // A failed standby marks the action code, reports IDLE with
                    // ACTION_IDLE_CONNECTION_FAILED, and drops the link with that code.
                    if (!standby.isSuccess()) {
                        L.e(TAG, "Standby retry failed");
                        standByActionCode = AdapterEvent.ACTION_IDLE;
                        dispatchOnAdapterEvent(AdapterEvent.eventFor(AdapterEvent.ADAPTER_IDLE, AdapterEvent.ACTION_IDLE_CONNECTION_FAILED));

                        transportLayer.disconnect(AdapterEvent.ACTION_IDLE_CONNECTION_FAILED);
                    }
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_StandBy, new PacketListener<Thyron_StandBy_13>() {
            @Override
            public void onPacketReceived(Thyron_StandBy_13 standby) {
                if (hwState == DeviceHwState.CONNECTED) {

                    // A pending action code means the standby was a void or a failed retry, so the
                    // link is dropped with that code and standByRetry is set to its maximum.
                    if (standByActionCode >= 0) {
                        L.e(TAG, "Thyron_StandBy_13 >> transport layer disconnect standByActionCode");
                        standByRetry = MAX_STANDBY_RETRY;
                        transportLayer.disconnect(standByActionCode);
                    } else {
                        // The information request goes out on the first successful standby reply
                        // only; the protocol flag is set here and not cleared in this class.
                        if (standby.isSuccess() && !protocol.sendGetInfo15AfterStandBy13) {
                            protocol.send(new EPOS_GetInformation_15());
                            protocol.sendGetInfo15AfterStandBy13 = true;
                        } else {
                            L.e(TAG, "Thyron_StandBy_13 >> skipped continue");
                        }
                    }
                }


            }
        });

        protocol.registerListener(PacketType.Thyron_GetInformation, new PacketListener<EPOS_GetInformation_15>() {
            @Override
            public void onPacketReceived(final EPOS_GetInformation_15 packet) {
                L.d(TAG, "EPOS_GetInformation_15");
            }
        });

        protocol.registerListener(PacketType.Thyron_GetInformation, new PacketListener<Thyron_GetInformation_15>() {
            @Override
            public void onPacketReceived(final Thyron_GetInformation_15 packet) {

                if (hwState == DeviceHwState.CONNECTED) {
                    // TAG_GI_SERIAL carries the serial and TAG_GI_VERSION the firmware.
                    // TerminalInfo is replaced only when a firmware string came back; the terminal
                    // record takes both values either way.
                    Long serialNo = packet.getLong(Thyron_GetInformation_15.TAG_GI_SERIAL);
                    String fwVersion = packet.getString(Thyron_GetInformation_15.TAG_GI_VERSION);

                    if (!TextUtils.isEmpty(fwVersion)) {
                        L.e(TAG, "Terminal SN: " + serialNo + " FW: " + fwVersion);
                        AcceptSDK.setTerminalInfo(new TerminalInfo(
                                String.valueOf(serialNo),
                                fwVersion,
                                TerminalInfo.getTerminalFamilyName(fwVersion),
                                "SN-" + serialNo + "_FW-" + fwVersion));
                    }

                    terminal.setSerialNo(serialNo);
                    terminal.setFirmwareVersion(fwVersion);

                    // justConnect sessions stop here with ACTION_IDLE; the transport's state
                    // change then reports the adapter as idle.
                    if (justConnect) {
                        transportLayer.disconnect(AdapterEvent.ACTION_IDLE);
                    } else {
                        // The upload queue and counter are rebuilt for this connection, so files
                        // from an earlier session are not resent.
                        uploadConfigFilesCounter = 0;
                        configFilesToUploadList.clear();
                        // With serial 0 or less both update checks are skipped and the connection
                        // is reported established without any upload.
                        if (terminal.getSerialNo() > 0) {
                            if (needsConfigUpdate(terminal)) {
                                L.d(TAG, "Configuration files update needed");
                                dispatchOnTerminalEvent(TerminalEvent.CONFIG_UPDATE_AVAILABLE);
                                createUpdateFiles();
                            } else {
                                L.d(TAG, "Configuration files update NOT needed");
                            }

                            // A null backend record gives a null name, which needsFirmwareUpdate
                            // treats as no update needed.
                            FirmwareNumberAndUrl fw = AcceptSDK.getCurrentVersionOfSavedFirmwareInBackend();
                            String firmwareVersionOnBackend = null;
                            if (fw != null) {
                                firmwareVersionOnBackend = fw.getFwNumber();
                            }

                            if (needsFirmwareUpdate(firmwareVersionOnBackend)) {
                                L.d(TAG, "Firmware update needed");
                                if (allowFirmwareUpdate) {
                                    addFirmwareToUpdateFiles();
                                    allowFirmwareUpdate = false;
                                } else {
                                    dispatchOnTerminalEvent(TerminalEvent.FIRMWARE_UPDATE_AVAILABLE);
                                }
                            } else {
                                L.d(TAG, "Firmware update NOT required");
                            }
                        }
                        L.d(TAG, "Configuration files size " + configFilesToUploadList.size());
                        // When files are queued, connection established is reported only after the
                        // last file is confirmed, through dispatchOnConnectionEstablished(true).
                        if (configFilesToUploadList.size() > 0) {
                            uploadNextFileFinisched();
                            return;
                        }
                    }
                    dispatchOnConnectionEstablished(false);
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_Initialize, new PacketListener<Thyron_Initialization_12>() {
            @Override
            public void onPacketReceived(Thyron_Initialization_12 packet) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // ICC entry and any type not named below start as Icc_0. CONTACT_LESS starts
                    // ContactlessCardIccSwipeAlowed_9 and turns contactless support on.
                    ProcessType processType = ProcessType.Icc_0;
                    if (getCardEntryType() == CardEntryType.SWIPE) {
                        processType = ProcessType.Swipe_1;
                    } else if (getCardEntryType() == CardEntryType.SWIPE_OR_ICC) {
                        processType = ProcessType.IccWithSwipeFallback_2;
                    } else if (getCardEntryType() == CardEntryType.CONTACT_LESS) {
                        processType = ProcessType.ContactlessCardIccSwipeAlowed_9;
                        supportContactLess = true;
                    }

                    // Per-attempt state is reset before the start packet, so a leftover terminate
                    // reason, contactless magstripe flag or wrong-PIN retry does not leak into
                    // this attempt.
                    swipeCounter = 0;

                    terminateReason = null;
                    magstripeContactless = false;
                    contactLessWrongPinRestart = ContactLessWrongPinRestartEnum.off;
                    // Marking the protocol started makes a later terminate acknowledgement finish
                    // the process instead of reconnecting.
                    protocol.setStarted(true);
                    protocol.send(prepareEPOS_StartProcess_41(processType, cashBack));
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_StatusReport, new PacketListener<Thyron_StatusReport_49>() {
            @Override
            public void onPacketReceived(Thyron_StatusReport_49 statusReport) {
                if (hwState == DeviceHwState.CONNECTED) {
                    ResponseCode responseCode = ResponseCode.SUCCESS;

                    // When cancel() ran, the first status that reactsToCancel is answered with
                    // ABORT and the link is dropped two seconds later; that report is not handled
                    // further.
                    if (cancelFlag && statusReport.reactsToCancel()) {
                        EPOS_StatusReport_49 abortStatusReport = new EPOS_StatusReport_49(responseCode);
                        abortStatusReport.setResponseCode(ResponseCode.ABORT);
                        protocol.send(abortStatusReport);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disconnect();
                            }
                        }, 2000);
                    } else {
                        // Entry type is recomputed on every report and the last matching rule
                        // wins. For example, after one insert with application selection started,
                        // fallbackCounter is 1 and SWIPE is chosen; a second insert gives ICC, a
                        // third SWIPE; any swipe forces ICC; a SEPA payment overrides all with
                        // SWIPE.
                        setEntryType(CardEntryType.SWIPE_OR_ICC);

                        TerminalInfo ti = AcceptSDK.getTerminalInfo();
                        // Contactless is offered only when the terminal supports it and cashback
                        // is off; a null TerminalInfo is not checked for here.
                        if (ti.isContactLess(supportContactLess) && cashBack == AcceptSDK.CashBack.off) {
                            setEntryType(CardEntryType.CONTACT_LESS);
                        }

                        if (smartcardWasEverInserted && fallbackCounter == 1) {
                            setEntryType(CardEntryType.SWIPE);
                        }

                        if (fallbackCounter > 1) {
                            setEntryType(CardEntryType.ICC);
                        }

                        if (fallbackCounter >= 3) {
                            setEntryType(CardEntryType.SWIPE);
                        }
                        if (swipeCounter >= 1) {
                            setEntryType(CardEntryType.ICC);
                        }

                        if (sepaTransaction) {
                            setEntryType(CardEntryType.SWIPE);
                        }

                        // The status value becomes the SDK process update; many values are only
                        // acknowledged. The entry type set above drives the card prompt.
                        switch (statusReport.getStatusValue()) {
                            case AMOUNT_CONFIRMATION_ABORTED:
                            case CARD_ENTRY_ABORTED:
                            case PIN_ENTRY_ABORTED:
                                dispatchOnProcessUpdate(ProcessState.TERMINATING);
                                break;
                            case CARD_ENTRY_PROMPTED:
                                // The action code tells the UI what to prompt:
                                // ACTION_PROMPT_ICC or ACTION_PROMPT_SWIPE. For contactless it
                                // is ACTION_PROMPT_ICC_SWIPE_OR_TAP, or ACTION_PROMPT_ICC_OR_SWIPE
                                // after a fall-forward; anything else is swipe-or-insert with
                                // ACTION_PROMPT_ICC_OR_SWIPE.
                                if (getCardEntryType() == CardEntryType.ICC) {
                                    dispatchOnProcessUpdate(ProcessState.SWIPE_OR_INSERT.setActionCode(ProcessState.ACTION_PROMPT_ICC));
                                } else if (getCardEntryType() == CardEntryType.SWIPE) {
                                    dispatchOnProcessUpdate(ProcessState.SWIPE_OR_INSERT.setActionCode(ProcessState.ACTION_PROMPT_SWIPE));
                                } else if (getCardEntryType() == CardEntryType.CONTACT_LESS) {
                                    if (swipe_or_insert_for_contatless) {
                                        dispatchOnProcessUpdate(ProcessState.SWIPE_OR_INSERT.setActionCode(ProcessState.ACTION_PROMPT_ICC_OR_SWIPE));
                                    } else {
                                        dispatchOnProcessUpdate(ProcessState.SWIPE_OR_INSERT.setActionCode(ProcessState.ACTION_PROMPT_ICC_SWIPE_OR_TAP));
                                    }
                                } else {
                                    dispatchOnProcessUpdate(ProcessState.SWIPE_OR_INSERT.setActionCode(ProcessState.ACTION_PROMPT_ICC_OR_SWIPE));
                                }
                                break;
                            case CARD_ENTRY_TIMED_OUT:
                            case GRATUITY_ENTRY_TIMED_OUT:
                            case PIN_ENTRY_TIMED_OUT:
                                // Any of these timeouts ends the process with VOID and no
                                // exception.
                                dispatchOnProcessFinished(ProcessResult.VOID, null);
                                break;
                            case CARD_SWIPE_ERROR:
                                break;
                            case SMARTCARD_INSERTED:
                                // fallbackCounter is incremented inside the log argument, so this
                                // log call is what advances the counter.
                                L.e(TAG, "SMARTCARD_INSERTED " + (fallbackCounter++));
                                swipe_or_insert_for_contatless = false;
                                swipeCounter = 0;
                                // A new card starts for each insert with chip POS entry mode; PIN
                                // state is reset until the terminal reports PIN entry.
                                currentCard = new CNPCard();
                                currentCard.setPinInputCapability(pinInputCapability);
                                POSEntryMode posEntryMode = POSEntryMode.usingMode(POSEntryMode.Mode.AUTO_ENTRY_VIA_CHIP).withPINEntryMode(POSEntryMode.PINEntry.EMV_AND_PIN_CAPABLE);
                                currentCard.setPOSEntryMode(posEntryMode);
                                pinEntered = false;
                                readoutType = ReadoutType.CHIP;
                                dispatchOnProcessUpdate(ProcessState.CARD_DATA_READ);
                                break;
                            case SMARTCARD_REMOVE_PROMPTED:
                                dispatchOnProcessUpdate(ProcessState.PROMPT_REMOVE_CARD);
                                // Communication stays stopped after this report because the check
                                // below skips re-enabling it for this status only.
                                protocol.setCommunicationStopped(true);
                                break;
                            case SMARTCARD_REMOVED:
                                protocol.setCommunicationStopped(true);
                                if (currentCard != null) {
                                    currentCard.setPINEntered(false);
                                }
                                break;

                            case APPLICATION_SELECTION_STARTED:
                                // Only application selection marks the chip as inserted; this is
                                // what later lets a fallback swipe through and enables the
                                // fallback-count SWIPE rule.
                                smartcardWasEverInserted = true;
                                L.d(TAG, "application selection started");
                                break;
                            case APPLICATION_SELECTION_COMPLETED:
                                L.e(TAG, "application selection completed");
                                break;
                            case CARD_SWIPED:
                                // A swipe card is marked online at once and handed to the SDK as a
                                // SEPA or card payment, depending on sepaTransaction.
                                swipe_or_insert_for_contatless = false;
                                swipeCounter++;
                                currentCard = new CNPCard();
                                currentCard.setIsOnline(true);
                                POSEntryMode posMode = POSEntryMode.usingMode(POSEntryMode.Mode.MAGNETIC_STRIPE_PRESENT_UNALTERED_CONTENT).withPINEntryMode(POSEntryMode.PINEntry.CAPABLE);
                                currentCard.setPOSEntryMode(posMode);
                                AcceptSDK.setPaymentCardDetails(currentCard, sepaTransaction ? AcceptSDK.TransactionType.SEPA_PAYMENT : AcceptSDK.TransactionType.CARD_PAYMENT);
                                currentCard.setPinInputCapability(pinInputCapability);
                                readoutType = ReadoutType.SWIPE;
                                dispatchOnProcessUpdate(ProcessState.CARD_DATA_READ);
                                break;

                            case CONTACTLESS_CARD_TAPPED:
                                // A tapped card gets contactless chip POS entry mode; go-online
                                // may later change it for contactless magstripe cards.
                                currentCard = new CNPCard();
                                currentCard.setPinInputCapability(pinInputCapability);
                                POSEntryMode posModeC = POSEntryMode.usingMode(POSEntryMode.Mode.AUTO_ENTRY_VIA_CONTACTLESS).withPINEntryMode(POSEntryMode.PINEntry.EMV_AND_PIN_CAPABLE);
                                currentCard.setPOSEntryMode(posModeC);
                                pinEntered = false;
                                readoutType = ReadoutType.CONTACT_LESS;
                                dispatchOnProcessUpdate(ProcessState.CARD_DATA_READ);
                                break;
                            case CONTACTLESS_CARD_ERROR:
                                L.e(TAG, "CONTACTLESS_CARD_ERROR");
                                break;
                            case DCC_CARDHOLDER_CURRENCY_NOT_SELECTED:
                                break;
                            case DCC_CARDHOLDER_CURRENCY_SELECTED:
                                break;
                            case DCC_SELECTION_STARTED:
                                break;
                            case DCC_SELECTION_TIMED_OUT:
                                break;
                            case GRATUITY_ENTERED:
                                break;
                            case GRATUITY_ENTRY_STARTED:
                                break;
                            case GRATUITY_NOT_ENTERED:
                                break;
                            case LAST_PIN_ENTRY:
                                break;
                            case PIN_ENTRY_COMPLETED:
                                // The PIN flag goes on the card and in pinEntered; go-online
                                // copies pinEntered to the card and the contactless signature rule
                                // reads it.
                                if (currentCard != null) {
                                    currentCard.setPINEntered(true);
                                }
                                pinEntered = true;
                                dispatchOnProcessUpdate(ProcessState.PIN_ENTRY_COMPLETED);
                                break;
                            case PIN_ENTRY_STARTED:
                                pinEntered = false;
                                if (currentCard != null) {
                                    currentCard.setPINEntered(false);
                                }
                                dispatchOnProcessUpdate(ProcessState.PIN_ENTRY_STARTED);
                                break;
                            case PIN_ENTRY_BYPASSED:
                                break;
                            case PLEASE_FOLLOW_SCREEN_INSTRUCTIONS:
                                L.e(TAG, "PLEASE_FOLLOW_SCREEN_INSTRUCTIONS");
                                dispatchOnProcessUpdate(ProcessState.FOLLOW_INSTRUCTIONS_ON_MOBILE);
                                break;
                            case AMOUNT_CONFIRMATION_COMPLETED:
                                dispatchOnProcessUpdate(ProcessState.AMOUNT_CONFIRMATION_COMPLETED);
                                break;
                            case AMOUNT_CONFIRMATION_STARTED:
                                dispatchOnProcessUpdate(ProcessState.AMOUNT_CONFIRMATION_STARTED);
                                break;
                            case AMOUNT_CONFIRMATION_BYPASSED:
                                break;
                            case AMOUNT_CONFIRMATION_TIMED_OUT:
                                break;
                            case INSERT_OR_SWIPE_FOR_CONTACTLESS:
                                // Remembered so the next contactless card prompt uses
                                // ACTION_PROMPT_ICC_OR_SWIPE.
                                dispatchOnProcessUpdate(ProcessState.FALL_FORWARD_TO_INSERT_SWIPE_BECAUSE_CONTACT_LESS_DECLINED.setActionCode(ProcessState.ACTION_PROMPT_ICC_OR_SWIPE));
                                swipe_or_insert_for_contatless = true;
                                break;
                            case CARD_ENTRY_BYPASSED:
                                break;
                            default:
                                // Status values not listed still move the UI forward by reporting
                                // CARD_DATA_READ.
                                L.e(TAG, "Unhandled Thyron status value" + statusReport.getStatusValue());
                                dispatchOnProcessUpdate(ProcessState.CARD_DATA_READ);
                                break;
                        }
                        // SMARTCARD_REMOVE_PROMPTED is the only status that leaves communication
                        // stopped after the reply; every other status, SMARTCARD_REMOVED included,
                        // re-enables it here.
                        if (statusReport.getStatusValue() != Thyron_StatusReport_49.StatusValue.SMARTCARD_REMOVE_PROMPTED) {
                            protocol.setCommunicationStopped(false);
                        }
                        // Every report that was not cancelled is acknowledged with SUCCESS, after
                        // any dispatch above.
                        EPOS_StatusReport_49 epos_statusReport = new EPOS_StatusReport_49(responseCode);
                        protocol.send(epos_statusReport);
                    }
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_TerminateTransaction, new PacketListener<Thyron_TerminateTransaction_48>() {
            @Override
            public void onPacketReceived(Thyron_TerminateTransaction_48 terminateTransaction) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // The reason is kept for the terminate acknowledgement handler, which turns it
                    // into the process result.
                    terminateReason = terminateTransaction.getReason();
                    protocol.send(new EPOS_TerminateTransaction_48());
                }
            }
        });
        protocol.registerListener(PacketType.Thyron_TerminateTransaction_Sup, new PacketListener<Thyron_TerminateTransaction_Sup_48>() {
            @Override
            public void onPacketReceived(Thyron_TerminateTransaction_Sup_48 extendedTerminateTransaction_Sup) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // The values in TAG_TERMINATE_SUP_TAGLIST line up with the tag batch just
                    // requested. The terminate ack is sent only after the last batch.
                    List<String> list = extendedTerminateTransaction_Sup.getTagList(Thyron_TerminateTransaction_Sup_48.TAG_TERMINATE_SUP_TAGLIST);
                    processTags(list, true);
                    if (!sendNextTags(48)) {
                        L.d(TAG, "no more tags to send");
                        protocol.send(new EPOS_TerminateTransaction_48());
                    }
                }
            }
        });

        protocol.registerListener(PacketType.EPOS_TerminateTransaction, new PacketListener<EPOS_TerminateTransaction_48>() {
            @Override
            public void onPacketReceived(EPOS_TerminateTransaction_48 terminateTransaction) {
                if (hwState == DeviceHwState.CONNECTED) {
                    L.d(TAG, "got ack for termination");
                    // A protocol not marked started means doVoidTransaction or a connect ran, so
                    // the acknowledgement restarts the handshake instead of reporting a result.
                    if (!protocol.isStarted()) {
                        protocol.startConnection(false);
                        L.e(TAG, "got ack for termination >>>> starting connection");
                    } else {
                        // A cancel on the terminal finishes as VOID_USER_CANCELED_ON_TERMINAL;
                        // other reasons finish as VOID with a localized message when one exists.
                        if (terminateReason == Thyron_TerminateTransaction_48.TerminateReason.POSMATE_USER_CANCELLED) {
                            dispatchOnProcessFinished(ProcessResult.VOID_USER_CANCELED_ON_TERMINAL, null);
                        } else {
                            String terminateErrorMessage = terminateReasonToErrorMessage(terminateReason);
                            dispatchOnProcessFinished(ProcessResult.VOID, terminateErrorMessage != null ? new Exception(terminateErrorMessage) : null);
                        }

                    }
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_GetSwipedTransactionData, new PacketListener<Thyron_GetSwipedTransactionData_53>() {
            @Override
            public void onPacketReceived(Thyron_GetSwipedTransactionData_53 swipedTransactionData) {
                if (hwState == DeviceHwState.CONNECTED) {
                    BigDecimal amount;
                    // Amounts go out in minor units: total 10.00 with cashback 2.50 gives 1250,
                    // and 10.00 without cashback gives 1000.
                    if (cashBack != AcceptSDK.CashBack.off) {
                        amount = AcceptSDK.getPaymentTotalAmount().add(AcceptSDK.getCashBackItem().getAmount()).scaleByPowerOfTen(2);
                    } else {
                        amount = AcceptSDK.getPaymentTotalAmount().scaleByPowerOfTen(2);
                    }
                    EPOS_GetSwipedTransactionData_53 swipedTransactionData_53 = new EPOS_GetSwipedTransactionData_53(ResponseCode.SUCCESS);
                    swipedTransactionData_53.setValue(EPOS_GetSwipedTransactionData_53.TAG_GET_SWIPED_AMOUNT, amount);
                    EPOS_GetSwipedTransactionData_53.ConstraintChecks checks = new EPOS_GetSwipedTransactionData_53.ConstraintChecks();
                    checks.setPromptForGratuity(allowPromptingGratuity());
                    // BIN and service code come from the masked track, and either may be null when
                    // the track is empty or too short.
                    String bankIdentificationNumber = bankIdentificationNumberFromMaskedTrack2Data(swipedTransactionData.getMaskedTrack2());
                    String serviceCode = serviceCodeFromMaskedTrack2Data(swipedTransactionData.getMaskedTrack2());
                    if (currentCard != null) {
                        currentCard.setIsAmex(CardsUtils.isAMEXPAN(bankIdentificationNumber));
                    }
                    AcceptSDK.setTrack2ServiceCode(serviceCode);

                    // The SDK decides from BIN and service code whether the terminal must collect
                    // a PIN; the same flag later chooses between preauthorization and signature.
                    askForPinWithMagstripe = AcceptSDK.shouldRequestOnlinePinCheckForMagstripe(bankIdentificationNumber, serviceCode);
                    checks.setRequestOnlinePIN(askForPinWithMagstripe);
                    swipedTransactionData_53.setConstraintChecks(checks);
                    protocol.send(swipedTransactionData_53);
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_ProcessSwipedCard, new PacketListener<Thyron_ProcessSwipedCard_52>() {
            @Override
            public void onPacketReceived(Thyron_ProcessSwipedCard_52 processSwipedCard52) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // The tip arrives in minor units: 150 becomes 1.50. Zero, negative or missing
                    // gratuity sets the tip to zero.
                    BigDecimal gratuity = processSwipedCard52.getBigDecimal(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_GRATUITY);
                    if (gratuity != null && (gratuity.compareTo(BigDecimal.ZERO) > 0)) {
                        AcceptSDK.setPaymentTip(gratuity.scaleByPowerOfTen(-2));
                    } else {
                        AcceptSDK.setPaymentTip(BigDecimal.ZERO);
                    }
                    // Field TAG_PROCESS_SWIPED_ICC_FALLBACK equal to 1 flags a swipe that came as
                    // fallback from chip. For service codes starting with 1 or 5 (isPureMagstripe)
                    // the flag is ignored and plain magstripe mode stays.
                    boolean ICCFallbackToSwipeIndicator = processSwipedCard52.getLong(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_ICC_FALLBACK) == 1L;
                    L.e(TAG, "POS_EM >>> smartcard Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_ICC_FALLBACK:" + ICCFallbackToSwipeIndicator);
                    POSEntryMode posMode = POSEntryMode.usingMode(POSEntryMode.Mode.MAGNETIC_STRIPE_PRESENT_UNALTERED_CONTENT).withPINEntryMode(POSEntryMode.PINEntry.CAPABLE);
                    if (ICCFallbackToSwipeIndicator && !isPureMagstripe()) {
                        // fallback to swipe is only accepted if a chip card was inserted before
                        if (!smartcardWasEverInserted) {
                            L.v(TAG, "POS_EM >>> exit request");
                            // The swipe is refused with ABORT and the process ends as VOID with
                            // the chip initiation failure message.
                            final EPOS_StatusReport_49 exit = new EPOS_StatusReport_49(ResponseCode.ABORT);
                            protocol.send(exit);
                            dispatchOnProcessFinished(ProcessResult.VOID, new Exception(AcceptSDK.getContext().getString(R.string.thyron_extension_terminate_reason_CHIP_INITIATE_APPLICATION_PROCESSING_FAILURE)));
                            return;
                        } else {
                            posMode = POSEntryMode.usingMode(POSEntryMode.Mode.FALLBACK_MAGNETIC_STRIPE).withPINEntryMode(POSEntryMode.PINEntry.EMV_AND_PIN_CAPABLE);
                        }

                    }
                    L.d(TAG, "POS_EM >>> " + posMode.getEntryMode());
                    currentCard.setPOSEntryMode(posMode);

                    // Swipes use the "default" entries directly; a missing map gives an empty ID.
                    String terminalId = (recentAcceptTerminalConfiguration.applicationTid == null) ? "" : recentAcceptTerminalConfiguration.applicationTid.get("default");
                    String merchantId = (recentAcceptTerminalConfiguration.applicationMid == null) ? "" : recentAcceptTerminalConfiguration.applicationMid.get("default");
                    currentCard.setMerchantID(merchantId);
                    currentCard.setTerminalID(terminalId);

                    // Encrypted and masked track, track KSN and encrypted PIN are copied as the
                    // terminal sent them.
                    currentCard.setT2(processSwipedCard52.getString(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_ENCRYPTED_TRACK2));
                    currentCard.setTruncatedT2(processSwipedCard52.getString(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_MASKED_TRACK2), true);
                    currentCard.setKSNString(processSwipedCard52.getString(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_TRACK2_KSN));
                    currentCard.setEncryptedPIN(processSwipedCard52.getString(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_PIN));
                    // The PIN KSN falls back to the track KSN (TAG_PROCESS_SWIPED_TRACK2_KSN) when
                    // the terminal sends no separate one.
                    String pinKSN = processSwipedCard52.getString(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_PIN_KSN);
                    if (TextUtils.isEmpty(pinKSN)) {
                        currentCard.setPINKSN(processSwipedCard52.getString(Thyron_ProcessSwipedCard_52.TAG_PROCESS_SWIPED_TRACK2_KSN));
                    } else {
                        currentCard.setPINKSN(pinKSN);
                    }

                    // The card is registered again now that track and PIN data are filled in.
                    AcceptSDK.setPaymentCardDetails(currentCard, sepaTransaction ? AcceptSDK.TransactionType.SEPA_PAYMENT : AcceptSDK.TransactionType.CARD_PAYMENT);

                    AcceptSDK.setPaymentMethod(AcceptSDK.PaymentMethod.TERMINAL);

                    // With online PIN requested, the flow goes to preauthorization
                    // (ACTION_PREAUTHORIZATION_FIRST). Otherwise signature becomes the cardholder
                    // method and the caller is asked for it
                    // (ACTION_SIGNATURE_PREAUTHORIZATION_FIRST).
                    if (askForPinWithMagstripe) {
                        dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.PREAUTHORIZATION_REQUIRED, ProcessState.ACTION_PREAUTHORIZATION_FIRST));
                    } else {
                        cvmAskedForSign = true;
                        dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, ProcessState.ACTION_SIGNATURE_PREAUTHORIZATION_FIRST));
                    }
                }
            }
        });

        protocol.registerListener(PacketType.EPOS_ProcessSwipedCard, new PacketListener<EPOS_ProcessSwipedCard_52>() {
            @Override
            public void onPacketReceived(EPOS_ProcessSwipedCard_52 processSwipedCard_52) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // COMPLETED finishes with SUCCESS, DECLINED with VOID. SIGNATURE_CHECK asks
                    // for signature confirmation when signature was the CVM or no online PIN was
                    // requested; otherwise it finishes with SUCCESS. Other results raise no
                    // callback.
                    if (processSwipedCard_52.getTransactionResult() == EPOS_ProcessSwipedCard_52.TransactionResult.COMPLETED) {
                        dispatchOnProcessFinished(ProcessResult.SUCCESS, null);
                    } else if (processSwipedCard_52.getTransactionResult() == EPOS_ProcessSwipedCard_52.TransactionResult.DECLINED) {
                        dispatchOnProcessFinished(ProcessResult.VOID, null);
                    } else if (processSwipedCard_52.getTransactionResult() == EPOS_ProcessSwipedCard_52.TransactionResult.SIGNATURE_CHECK) {
                        if (cvmAskedForSign || !askForPinWithMagstripe) {
                            dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, ProcessState.ACTION_SIGNATURE_REQUIRED_CONFIRMATION));
                        } else {
                            dispatchOnProcessFinished(ProcessResult.SUCCESS, null);
                        }
                    }
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_GetTransactionAppData, new PacketListener<Thyron_GetTransactionAppData_42>() {
            @Override
            public void onPacketReceived(Thyron_GetTransactionAppData_42 transactionAppData) {
                if (hwState == DeviceHwState.CONNECTED) {
                    BigDecimal amount;
                    // Total and cashback are sent in minor units; a missing cashback item or
                    // amount gives zero.
                    amount = AcceptSDK.getPaymentTotalAmount().scaleByPowerOfTen(2);
                    BigDecimal cashBackAmount = BigDecimal.ZERO;
                    if (AcceptSDK.getCashBackItem() != null && AcceptSDK.getCashBackItem().getAmount() != null) {
                        cashBackAmount = AcceptSDK.getCashBackItem().getAmount().scaleByPowerOfTen(2);
                    }
                    boolean shouldPromptForGratuity = allowPromptingGratuity();
                    String aidTerminal = transactionAppData.getString(Thyron_GetTransactionAppData_42.TAG_GETAPP_APP_IDENTIFIER);
                    try {
                        L.e("Thyron_GetTransactionAppData", "Amount : " + amount.toPlainString());
                        L.e("Thyron_GetTransactionAppData", "Cash Back Amount : " + cashBackAmount.toPlainString());
                        EPOS_GetTransactionAppData_42 data = new ThyronApplicationDataBuilder(context)
                                .buildApplicationDataResponse(recentAcceptTerminalConfiguration, aidTerminal, shouldPromptForGratuity, amount, cashBackAmount, cashBack);
                        protocol.send(data);
                    } catch (IllegalArgumentException ex) {
                        EPOS_GetTransactionAppData_42 response = new EPOS_GetTransactionAppData_42(ResponseCode.ABORT);
                        protocol.send(response);
                        dispatchOnProcessFinished(ProcessResult.INVALID_APPLICATION_DATA, ex);
                        cancelFlag = true;
                    }
                }

            }
        });

        protocol.registerListener(PacketType.Thyron_GoOnline, new PacketListener<Thyron_GoOnline_46>() {
            @Override
            public void onPacketReceived(Thyron_GoOnline_46 thyronGoOnline46) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // No tap status may have arrived before go-online, so a card is created with
                    // contactless POS entry mode.
                    if (currentCard == null) {
                        currentCard = new CNPCard();
                        currentCard.setPinInputCapability(pinInputCapability);
                        POSEntryMode posMode = POSEntryMode.usingMode(POSEntryMode.Mode.AUTO_ENTRY_VIA_CONTACTLESS).withPINEntryMode(POSEntryMode.PINEntry.EMV_AND_PIN_CAPABLE);
                        currentCard.setPOSEntryMode(posMode);
                    }
                    currentCard.setIsOnline(true);
                    // The tip uses the same minor-unit scaling as the swipe path.
                    BigDecimal gratuity = thyronGoOnline46.getBigDecimal(Thyron_GoOnline_46.TAG_GOONLINE_GRATUITY_AMOUNT);
                    if (gratuity != null && (gratuity.compareTo(BigDecimal.ZERO) > 0)) {
                        AcceptSDK.setPaymentTip(gratuity.scaleByPowerOfTen(-2));
                    } else {
                        AcceptSDK.setPaymentTip(BigDecimal.ZERO);
                    }
                    currentCard.setEncryptedPIN(thyronGoOnline46.getString(Thyron_GoOnline_46.TAG_GOONLINE_ENCRYPTED_PIN));
                    currentCard.setPINKSN(thyronGoOnline46.getString(Thyron_GoOnline_46.TAG_GOONLINE_DUKPT_KEY_SERIAL_NUMBER));
                    // pinEntered reflects the latest PIN status for this card read.
                    currentCard.setPINEntered(pinEntered);

                    // TAG_GOONLINE_APPLICATION_IDENTIFIER is passed as the AID, both for the
                    // per-AID MID/TID and for choosing which tags to request.
                    updateMerchantAndTerminalIdentifiers(thyronGoOnline46.getString(Thyron_GoOnline_46.TAG_GOONLINE_APPLICATION_IDENTIFIER));

                    AcceptSDK.setPaymentMethod(AcceptSDK.PaymentMethod.TERMINAL);

                    AcceptSDK.setPaymentTransactionType(AcceptSDK.TransactionType.CARD_PAYMENT);

                    // The tag list for packet 46 is built from the AID; the first batch is
                    // requested now and the rest through the supplementary handler.
                    createSuplementaryTags(thyronGoOnline46.getString(Thyron_GoOnline_46.TAG_GOONLINE_APPLICATION_IDENTIFIER), 46);
                    boolean needsToSend = sendNextTags(46);
                    L.d(TAG, "Sending tags? " + needsToSend);
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_GoOnline_Sup, new PacketListener<Thyron_GoOnline_Sup_46>() {
            @Override
            public void onPacketReceived(Thyron_GoOnline_Sup_46 extendedGoOnline_Sup) {
                if (hwState == DeviceHwState.CONNECTED) {
                    List<String> list = extendedGoOnline_Sup.getTagList(Thyron_GoOnline_Sup_46.TAG_GOONLINE_SUP_TAGLIST);
                    // Go-online values are decoded without cryptogram preparation, so the
                    // cryptogram map is not built at this stage.
                    processTags(list, false);
                    if (!sendNextTags(46)) {
                        L.d(TAG, "no more tags to send");
                        // These steps run once, after the last batch: the merchant category code
                        // and, for RuPay AIDs, a zero other amount are added before the ICC data
                        // is built.
                        addMerchantCategoryCode();

                        if (currentCard != null && CardsUtils.isRuPayAID(currentCard.getApplicationID())) {
                            addOtherAmount();
                        }

                        // For contactless cards flagged by isMaestroOrMaster, the POS entry mode
                        // follows the AIP check in processTags.
                        if (readoutType == ReadoutType.CONTACT_LESS && currentCard.isMaestroOrMaster()) {
                            POSEntryMode posMode;
                            if (magstripeContactless) {
                                posMode = POSEntryMode.usingMode(POSEntryMode.Mode.CONTACLESS_MAGNETIC_STRIP).withPINEntryMode(POSEntryMode.PINEntry.EMV_CAPABLE);
                            } else {
                                posMode = POSEntryMode.usingMode(POSEntryMode.Mode.AUTO_ENTRY_VIA_CONTACTLESS).withPINEntryMode(POSEntryMode.PINEntry.EMV_AND_PIN_CAPABLE);
                            }
                            currentCard.setPOSEntryMode(posMode);
                        }
                        try {
                            // ICC data is built from every TLV added so far, so the merchant
                            // category code and other amount must be added first.
                            currentCard.buildEmvIccData();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        AcceptSDK.setPaymentCardDetails(currentCard);

                        AcceptSDK.setPaymentMethod(AcceptSDK.PaymentMethod.TERMINAL);

                        // A signature CVM in the card's results sends the caller to signature
                        // (ACTION_SIGNATURE_PREAUTHORIZATION_FIRST); otherwise to preauthorization
                        // (ACTION_PREAUTHORIZATION_FIRST).
                        if (cvmAskedForSign) {
                            dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, ProcessState.ACTION_SIGNATURE_PREAUTHORIZATION_FIRST));
                        } else {
                            dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.PREAUTHORIZATION_REQUIRED, ProcessState.ACTION_PREAUTHORIZATION_FIRST));
                        }
                    }
                }
            }

            private void addMerchantCategoryCode() {
                // An empty code is skipped, and a non-numeric code is logged and skipped, so the
                // card goes online without that tag.
                String mcc = recentAcceptTerminalConfiguration.merchantCategoryCode;

                if (!TextUtils.isEmpty(mcc)) {
                    try {
                        byte[] valueBytes = EmvUtils.intToNumericEncodedByteArray(Integer.parseInt(mcc));
                        byte[] lengthTagEncoded = EMVUtil.encodeTagLength(valueBytes.length);
                        currentCard.addTLV(new BERTLV(EMVTags.MERCHANT_CATEGORY_CODE, valueBytes.length, lengthTagEncoded, valueBytes));
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            private void addOtherAmount() {
                try {
                    // Six zero bytes give a zero other amount.
                    byte[] valueBytes = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
                    byte[] lengthTagEncoded = EMVUtil.encodeTagLength(valueBytes.length);
                    currentCard.addTLV(new BERTLV(EMVTags.AMOUNT_OTHER_NUMERIC, valueBytes.length, lengthTagEncoded, valueBytes));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        });


        protocol.registerListener(PacketType.Thyron_Restart, new PacketListener<Thyron_Restart_14>() {
            @Override
            public void onPacketReceived(Thyron_Restart_14 restart) {
                // The restart is acknowledged before any state is reported or the link is touched.
                protocol.sendACK();

                // A nonzero upload counter means this restart follows a file upload in this
                // session.
                if (uploadConfigFilesCounter > 0) {
                    dispatchOnProcessUpdate(ProcessState.RESTARTING_AFTER_CONFIGURATION_UPDATE);
                } else {
                    dispatchOnProcessUpdate(ProcessState.RESTARTING);
                }

                // USB drops the link at once. Bluetooth reconnects after ten seconds only when the
                // connect asked to continue after reconfiguration, and voids when no last device
                // is stored.
                if (!isBt) {
                    transportLayer.disconnect(AdapterEvent.ACTION_IDLE);
                } else {
                    if (continueAfterReconfigurationRestart && isBt) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CNPDevice lastOne = getLastConnectedDevice();
                                if (lastOne != null) {
                                    L.e(TAG, "transportLayer reconnect after 10 seconds");
                                    transportLayer.connect(lastOne, true);
                                } else {
                                    doVoidTransaction();
                                }
                            }
                        }, 10000);
                    }
                }
            }
        });

        protocol.registerListener(PacketType.EPOS_FileDownload, new PacketListener<EPOS_FileDownload_62>() {
            @Override
            public void onPacketReceived(EPOS_FileDownload_62 fileDownload) {
                L.d(TAG, "EPOS_FileDownload_62");
            }
        });

        protocol.registerListener(PacketType.Thyron_FileDownload, new PacketListener<Thyron_FileDownload_62>() {
            @Override
            public void onPacketReceived(Thyron_FileDownload_62 fileDownload) {

                // The terminal answers each file header with this result.
                L.i(this, "Got Thyron_FileDownload : " + fileDownload.getFileDownloadResult().toString());
                // Every error result drops the link with ACTION_IDLE_CONF_UPDATE_FAILED, the same
                // code used for missing or empty files.
                switch (fileDownload.getFileDownloadResult()) {
                    case TIMEOUT:
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                        break;
                    case NOT_ENOUGH_SPACE:
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                        break;
                    case UNABLE_TO_SAVE:
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                        break;
                    case UNABLE_TO_MODIFY_FILE:
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                        break;
                    case BAD_CRC:
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                        break;
                    case READY_TO_RECEIVE:
                        // READY_TO_RECEIVE starts sending content from the file read by
                        // uploadNextFileFinisched.
                        sendNextChunk(null);
                        break;
                    case FILE_RECEIVED_OK:
                        // The counter is raised before the next file starts, so a later file is
                        // not treated as the first.
                        uploadConfigFilesCounter++;

                        ThyronPreferences preferences = ThyronPreferences.getInstance(context);
                        // When the queue is empty the device and config version are stored and the
                        // connection reported as needing reconnect; otherwise the next file has
                        // started and the config version is recorded if a last device is known.
                        if (uploadNextFileFinisched()) {
                            preferences.addThyronDevice(terminal, preferences.getThyronConfVerionFromBC());
                            dispatchOnConnectionEstablished(true);
                        } else {
                            CNPDevice td = preferences.getLastConnectedDevice(isBt);
                            if (td != null) {
                                preferences.rememberThyronConfigUpdated(terminal, preferences.getThyronConfVerionFromBC());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        protocol.registerListener(PacketType.EPOS_FleContent, new PacketListener<EPOS_FileContent_62>() {
            @Override
            public void onPacketReceived(EPOS_FileContent_62 fileContent) {
                // A successful content reply advances the same packet to its next chunk; a failed
                // one sends nothing further.
                if (fileContent.isSuccess()) {
                    sendNextChunk(fileContent);
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_CompleteTransaction, new PacketListener<Thyron_CompleteTransaction_47>() {
            @Override
            public void onPacketReceived(Thyron_CompleteTransaction_47 completeTransaction) {

                // The TAG_COMPLETETRANSACTION_GRATUITY_AMOUNT tip uses the same minor-unit
                // scaling as go-online, so 150 becomes 1.50.
                AcceptSDK.setPaymentMethod(AcceptSDK.PaymentMethod.TERMINAL);
                AcceptSDK.setPaymentTransactionType(AcceptSDK.TransactionType.CARD_PAYMENT);
                BigDecimal gratuity = completeTransaction.getBigDecimal(Thyron_CompleteTransaction_47.TAG_COMPLETETRANSACTION_GRATUITY_AMOUNT);
                if (gratuity != null && (gratuity.compareTo(BigDecimal.ZERO) > 0)) {
                    AcceptSDK.setPaymentTip(gratuity.scaleByPowerOfTen(-2));
                } else {
                    AcceptSDK.setPaymentTip(BigDecimal.ZERO);
                }

                // The complete packet is kept for the supplementary handler, which reads its
                // result after the last tag batch.
                pendingComplete = completeTransaction;
                if (currentCard == null) {
                    currentCard = new CNPCard();
                    currentCard.setPinInputCapability(pinInputCapability);
                    POSEntryMode posMode = POSEntryMode.usingMode(POSEntryMode.Mode.AUTO_ENTRY_VIA_CONTACTLESS).withPINEntryMode(POSEntryMode.PINEntry.EMV_AND_PIN_CAPABLE);
                    currentCard.setPOSEntryMode(posMode);
                }
                // The tag list is built for "purchase" with packet 47 either way.
                if (currentCard != null && currentCard.isOnlineTransaction()) {
                    createSuplementaryTags("purchase", 47);
                } else {
                    createSuplementaryTags("purchase", 47);
                }
                // beforeFirstTry is set by setPreauthorizationResult for a contactless wrong-PIN
                // issuer code. The transaction is started again once, and beforeSecondTry makes
                // the next complete go through.
                if (contactLessWrongPinRestart == ContactLessWrongPinRestartEnum.beforeFirstTry) {
                    // trying to resend complete after wrong pin for contactless
                    contactLessWrongPinRestart = ContactLessWrongPinRestartEnum.beforeSecondTry;

                    // restarting only connection on card level
                    EPOSPacket epos_startProcess_41 = prepareEPOS_StartProcess_41(ProcessType.ContactlessCardIccSwipeAlowed_9, cashBack);
                    protocol.send(epos_startProcess_41);

                    dispatchOnProcessStarted();

                } else {
                    // MID and TID are refreshed for the final AID before the first tag batch,
                    // because processTags copies the card's MID into MERCHANT_IDENTIFIER.
                    updateMerchantAndTerminalIdentifiers(completeTransaction.getString(Thyron_CompleteTransaction_47.TAG_COMPLETETRANSACTION_APPLICATION_IDENTIFIER));
                    sendNextTags(47);
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_CompleteTransaction_Sup, new PacketListener<Thyron_CompleteTransaction_Sup_47>() {
            @Override
            public void onPacketReceived(Thyron_CompleteTransaction_Sup_47 completeTransaction_Sup) {
                if (hwState == DeviceHwState.CONNECTED) {
                    List<String> list = completeTransaction_Sup.getTagList(Thyron_CompleteTransaction_Sup_47.TAG_COMPLETE_SUP_TAGLIST);
                    // Complete values are decoded with cryptogram preparation, so tags listed for
                    // the transaction certificate are collected as well.
                    processTags(list, true);
                    if (!sendNextTags(47)) {
                        L.d(TAG, "no more tags to send");

                        try {
                            currentCard.buildEmvIccData();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Result, completion action and card checks come from the complete packet
                        // stored earlier.
                        Thyron_CompleteTransaction_47.CompleteTransactionResult clearingCode = pendingComplete.getCompleteTransactionResult();
                        Thyron_CompleteTransaction_47.CompletitionAction completitionAction = pendingComplete.getCompletitionAction();
                        CardChecks cardChecks = pendingComplete.getCardChecks();

                        L.e(TAG, "Complete transaction with result: " + clearingCode.getValue() + "/" + clearingCode.name() + " compAction: " + completitionAction.getValue() + "/" + completitionAction.name() + " cardChecks: " + cardChecks.getValue() + "/" + cardChecks.name());


                        EPOS_CompleteTransaction_47 complete = new EPOS_CompleteTransaction_47();
                        AcceptSDK.setPaymentCardDetails(currentCard);


                        // An offline card gets "Z1" here; an approved offline card is changed to
                        // "Y1" below.
                        if (!currentCard.isOnlineTransaction()) {
                            currentCard.setIssuerResponseCode("Z1");
                        }

                        switch (clearingCode) {
                            case APPROVED:
                                if (!currentCard.isOnlineTransaction()) {
                                    currentCard.setIssuerResponseCode("Y1");
                                    // Offline approval with confirmation pauses. A signature case
                                    // sends no complete packet and leaves it to
                                    // notifyAboutCaptureResult; otherwise the complete packet goes
                                    // out at once and the SDK is told capture is needed.
                                    if (waitForConfirmationForOffline) {

                                        if (cvmAskedForSign || (cardChecks == CardChecks.SIGNATURE_REQUIRED && readoutType == ReadoutType.CONTACT_LESS && !pinEntered)) {
                                            L.e(TAG, "47 OnProcessUpdate APPROVED/CAPTURE_REQUIRED_OFFLINE_WITH_SIGNATURE");
                                            dispatchOnProcessUpdate(ProcessState.CAPTURE_REQUIRED_OFFLINE_WITH_SIGNATURE);
                                        } else {
                                            L.e(TAG, "47 dispatchOnProcessUpdate APPROVED/CAPTURE_REQUIRED_OFFLINE");
                                            dispatchOnProcessUpdate(ProcessState.CAPTURE_REQUIRED_OFFLINE);
                                            complete.setAttendantAction(AttendantAction.NO_ACTION);
                                            complete.setResponseCode(ResponseCode.SUCCESS);
                                            protocol.send(complete);
                                        }
                                        break;
                                    }
                                }

                                // Signature is needed when a CVM asked for it, or for a
                                // contactless read where card checks ask for signature and no PIN
                                // was entered. A contactless SIGNATURE_REQUIRED without PIN takes
                                // the signature path; with PIN entered it finalizes as SUCCESS.
                                if (!cvmAskedForSign && (cardChecks != CardChecks.SIGNATURE_REQUIRED || readoutType != ReadoutType.CONTACT_LESS || pinEntered)) {
                                    finalize(ProcessResult.SUCCESS, clearingCode, complete);

                                } else {
                                    AcceptSDK.setCurrentTransactionCertifyWithSignature();
                                    // For a CVM signature the terminal is told now to expect a
                                    // signature check (ACTION_SIGNATURE_REQUIRED_CONFIRMATION).
                                    // For a card-check signature only the caller is told
                                    // (ACTION_SIGN_AND_FIRE_SIGN_CONFIRM), and the complete packet
                                    // is left to the caller.
                                    if (cvmAskedForSign) {
                                        L.e(TAG, "47 dispatchOnProcessUpdate SIGNATURE_REQUIRED/ACTION_SIGNATURE_REQUIRED_CONFIRMATION");
                                        dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, ProcessState.ACTION_SIGNATURE_REQUIRED_CONFIRMATION));
                                        complete.setAttendantAction(AttendantAction.SIGNATURECHECK_REQUIRED);
                                        complete.setResponseCode(ResponseCode.SUCCESS);
                                        protocol.send(complete);
                                    } else {
                                        L.e(TAG, "47 dispatchOnProcessUpdate SIGNATURE_REQUIRED/ACTION_SIGN_AND_FIRE_SIGN_CONFIRM");
                                        dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.SIGNATURE_REQUIRED, ProcessState.ACTION_SIGN_AND_FIRE_SIGN_CONFIRM));
                                    }
                                }
                                break;

                            case DECLINED:
                                // An online decline finishes as VOID and an offline one as
                                // VOID_OFFLINE_DECLINED; both still acknowledge the terminal.
                                finalize(currentCard.isOnlineTransaction() ? ProcessResult.VOID : ProcessResult.VOID_OFFLINE_DECLINED, clearingCode, complete);
                                break;

                            case DEVLINED_AFTER_REFERRAL:
                                finalize(ProcessResult.VOID, clearingCode, complete);
                                break;

                            case APPROVED_AFTER_REFERRAL:
                                finalize(ProcessResult.SUCCESS, clearingCode, complete);
                                break;
                            // Other results send no complete packet and raise no callback.
                            default:
                                break;
                        }
                    }
                }
            }

            void finalize(ProcessResult result, Thyron_CompleteTransaction_47.CompleteTransactionResult
                    clearingCode, EPOS_CompleteTransaction_47 complete) {
                // The clearing code name becomes the exception message even for SUCCESS. The
                // callback is dispatched before the acknowledgement goes out.
                dispatchOnProcessFinished(result, new Exception(clearingCode.name()));
                complete.setAttendantAction(AttendantAction.NO_ACTION);
                complete.setResponseCode(ResponseCode.SUCCESS);
                protocol.send(complete);
            }
        });

        protocol.registerListener(PacketType.Thyron_GetCashbackAmount, new PacketListener<Thyron_GetCashbackAmount_50>() {
            @Override
            public void onPacketReceived(Thyron_GetCashbackAmount_50 getCashbackAmount_50) {
                EPOS_GetCashbackAmount_50 getCashbackAmount_50out = new EPOS_GetCashbackAmount_50();
                getCashbackAmount_50out.setResponseCode(ResponseCode.SUCCESS);
                // Cashback is sent in minor units, so 5.00 gives 500. Cashback off or a missing
                // item or amount sends zero. This handler does not check the link state.
                if (AcceptSDK.CashBack.off.getValue() != cashBack.getValue() && AcceptSDK.getCashBackItem() != null && AcceptSDK.getCashBackItem().getAmount() != null) {
                    getCashbackAmount_50out.setValue(EPOS_GetCashbackAmount_50.TAG_GETCASHBACKAMOUNT_OTHER_AMOUNT, AcceptSDK.getCashBackItem().getAmount().scaleByPowerOfTen(2));
                } else {
                    getCashbackAmount_50out.setValue(EPOS_GetCashbackAmount_50.TAG_GETCASHBACKAMOUNT_OTHER_AMOUNT, BigDecimal.ZERO);
                }
                protocol.send(getCashbackAmount_50out);
            }
        });

        protocol.registerListener(PacketType.Thyron_SignatureVerified, new PacketListener<Thyron_SignatureVerified_54>() {
            @Override
            public void onPacketReceived(Thyron_SignatureVerified_54 signatureVerified_54) {
                if (hwState == DeviceHwState.CONNECTED) {
                    // Stored so the supplementary handler can combine it with its own packet's
                    // success flag.
                    signatureVerifySuccess = signatureVerified_54.verifySuccess();
                    EPOS_SignatureVerified_54 signatureVerified_54response = new EPOS_SignatureVerified_54();
                    signatureVerified_54response.setResponseCode(ResponseCode.SUCCESS);
                    if (signatureVerified_54.isSuccess() && signatureVerifySuccess) {
                        dispatchOnProcessFinished(ProcessResult.SUCCESS, null);
                    } else {
                        // A failed check on an offline card with no last transaction id ends as
                        // VOID_OFFLINE_DECLINED; otherwise a reversal is required.
                        if (!currentCard.isOnlineTransaction() && TextUtils.isEmpty(AcceptSDK.getLastTransactionID())) {
                            dispatchOnProcessFinished(ProcessResult.VOID_OFFLINE_DECLINED, new Exception("OFFLINE_DECLINED_SIGNATURE_WRONG"));
                        } else {
                            dispatchOnProcessFinished(ProcessResult.VOID_WITH_REVERSAL_REQUIRED, new Exception("DECLINED_SIGNATURE_WRONG"));
                        }
                    }
                    protocol.send(signatureVerified_54response);
                }
            }
        });

        protocol.registerListener(PacketType.Thyron_SignatureVerified_Sup, new PacketListener<Thyron_SignatureVerified_Sup_54>() {
            @Override
            public void onPacketReceived(Thyron_SignatureVerified_Sup_54 signatureVerified_Sup_54) {
                if (hwState == DeviceHwState.CONNECTED) {
                    List<String> list = signatureVerified_Sup_54.getTagList(Thyron_SignatureVerified_Sup_54.TAG_SIGNATURE_SUP_TAGLIST);
                    // After the last batch the result combines this packet's success with the
                    // stored verify result, and the terminal is acknowledged after dispatch.
                    processTags(list, true);
                    if (!sendNextTags(54)) {
                        L.d(TAG, "no more tags to send");
                        EPOS_SignatureVerified_54 signatureVerified_54response = new EPOS_SignatureVerified_54();
                        signatureVerified_54response.setResponseCode(ResponseCode.SUCCESS);
                        if (signatureVerified_Sup_54.isSuccess() && signatureVerifySuccess) {
                            dispatchOnProcessFinished(ProcessResult.SUCCESS, null);
                        } else {
                            dispatchOnProcessFinished(ProcessResult.VOID_WITH_REVERSAL_REQUIRED, null);
                        }
                        protocol.send(signatureVerified_54response);
                    }
                }
            }
        });
    }

    private boolean isPureMagstripe() {
        // The service code was stored by the swipe data handler. "101" gives true, "201" false,
        // and null or empty gives false.
        String serviceCode = AcceptSDK.getTrack2ServiceCode();
        return !TextUtils.isEmpty(serviceCode) && (serviceCode.startsWith("1") || serviceCode.startsWith("5"));
    }

    private enum ReadoutType {
        SWIPE, CHIP, CONTACT_LESS
    }

    /**
     * Moves from off to beforeFirstTry in setPreauthorizationResult and to beforeSecondTry in the
     * complete handler; initialization resets it to off, so at most one automatic restart happens
     * per initialization.
     */
    private enum ContactLessWrongPinRestartEnum {
        off, beforeFirstTry, beforeSecondTry
    }

    /**
     * The extended form, used for contactless or cashback, adds date, transaction type and amounts
     * in minor units. With total 10.00 and cashback 5.00, three cases follow. No cashback gives
     * TAG_AUTHORISED_AMOUNT = 1000 and TAG_OTHER_AMOUNT = 0. masterVisaCashBack gives
     * TAG_TRANSACTION_TYPE = 9, TAG_AUTHORISED_AMOUNT = 1500 and TAG_OTHER_AMOUNT = 500. Any other
     * cashback gives TAG_TRANSACTION_TYPE = 1, TAG_AUTHORISED_AMOUNT = 500 and TAG_OTHER_AMOUNT = 0.
     */
    private EPOSPacket prepareEPOS_StartProcess_41(ProcessType processType, AcceptSDK.CashBack cashBack) {

        // The first argument asks for the extended form under the same condition as the branch
        // below; the second passes the gratuity permission.
        EPOS_StartProcess_41 epos_startProcess_41 = new EPOS_StartProcess_41(processType == ProcessType.ContactlessCardIccSwipeAlowed_9 || (cashBack != AcceptSDK.CashBack.off), allowPromptingGratuity());
        // TAG_POS_ENTRY_MODE is overwritten in the extended branch below.
        epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_POS_ENTRY_MODE, 32L);

        epos_startProcess_41.setProcessType(processType);

        if (processType == ProcessType.ContactlessCardIccSwipeAlowed_9 || (cashBack != AcceptSDK.CashBack.off)) {
            epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_POS_ENTRY_MODE, 73L);
            epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_TRANSACTION_DATE_TIME, new Date());
            if (allowPromptingGratuity()) {
                // With gratuity allowed, the extended form starts the gratuity at zero so the
                // terminal can prompt for it.
                epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_GRATUITY_AMOUNT, 0L);
            }
            // Amounts become minor units and are truncated by longValue: 10.005 becomes 1000.5 and
            // then 1000.
            BigDecimal am = AcceptSDK.getPaymentTotalAmount().scaleByPowerOfTen(2);
            if (cashBack == AcceptSDK.CashBack.off) {
                epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_TRANSACTION_TYPE, 0L);
                epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_AUTHORISED_AMOUNT, am.longValue());
                epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_OTHER_AMOUNT, 0L);
            } else {
                BigDecimal cashbackAmount = AcceptSDK.getCashBackItem().getAmount().scaleByPowerOfTen(2);
                if (AcceptSDK.CashBack.masterVisaCashBack.getValue() == cashBack.getValue()) {
                    epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_TRANSACTION_TYPE, 9L);
                    epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_AUTHORISED_AMOUNT, am.longValue() + cashbackAmount.longValue());
                    epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_OTHER_AMOUNT, cashbackAmount.longValue());
                } else {
                    epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_TRANSACTION_TYPE, 1L);
                    epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_AUTHORISED_AMOUNT, cashbackAmount.longValue());
                    epos_startProcess_41.setValue(EPOS_StartProcess_41.TAG_OTHER_AMOUNT, 0L);
                }
            }
        }

        return epos_startProcess_41;
    }


    private String bankIdentificationNumberFromMaskedTrack2Data(final String maskedTrack2Data) {
        String BIN = null;

        if (!TextUtils.isEmpty(maskedTrack2Data)) {

            // The six characters after the first ";" are taken, or the first six when there is no
            // ";". A track like ";123456******7890=2512101" gives "123456"; a string too short for
            // six characters gives null.
            int binStartIndex = maskedTrack2Data.indexOf(";") + 1;
            int binEndIndx = binStartIndex + 6;

            try {
                BIN = maskedTrack2Data.substring(binStartIndex, binEndIndx);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return BIN;
    }

    private String serviceCodeFromMaskedTrack2Data(final String maskedTrack2Data) {
        String serviceCode = null;

        if (!TextUtils.isEmpty(maskedTrack2Data)) {
            // The four characters after "=" are skipped and the next three taken: "...=2512101..."
            // gives "101". No "=" or a string too short gives null.
            int dIndex = maskedTrack2Data.indexOf("=");

            if (dIndex != -1) {
                int serviceCodeStartIndex = dIndex + 5;
                int serviceCodeEndIndex = serviceCodeStartIndex + 3;
                try {
                    serviceCode = maskedTrack2Data.substring(serviceCodeStartIndex, serviceCodeEndIndex);
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }

        return serviceCode;
    }

    @SuppressLint("DefaultLocale")
    private void processTags(List<String> list, boolean includePreparationForCryptogram) {
        L.v(TAG, "---------process-tags---------------------------");

        // The map is created only when a cryptogram is being prepared, and it keeps values across
        // batches until startTransaction clears it.
        if (includePreparationForCryptogram && applicationCryptogramData == null) {
            applicationCryptogramData = new HashMap<>();
        }

        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            // Values arrive in the order the batch was requested, so the index pairs each value
            // with its tag. The value is also stored on the tag object itself.
            EmvTag tag = workerTags.get(i);
            tag.setStringValue(value);

            L.v(TAG, "Decode Tag = " + tag.getId());
            L.v(TAG, "_____value = " + value + "          - " + tag);

            // The encrypted track may carry its KSN after a unit separator. "T2DATA", separator,
            // "KSN1" sets track "T2DATA" and KSN "KSN1". Tags that reach continue skip both
            // cryptogram collection and TLV creation.
            if (tag == EMVTags.SPIRE_ENCRYPTED_TRACK2) {
                if (!TextUtils.isEmpty(value)) {
                    int index = value.indexOf(FieldConstant.US.value());
                    if (index != -1) {
                        L.v(TAG, "track2: " + value.substring(0, index));
                        L.v(TAG, "ksn: " + value.substring(index + 1));
                        currentCard.setKSNString(value.substring(index + 1));
                        currentCard.setT2(value.substring(0, index));
                    } else {
                        L.v(TAG, "track2: " + value);
                        currentCard.setT2(value);
                    }
                }
                continue;
            } else if (tag == EMVTags.SPIRE_DECRYPTED_T2_LENGTH) {
                if (!TextUtils.isEmpty(value)) {
                    L.v(this, "decrypted t2 length: " + Integer.parseInt(value));
                }
                continue;
            } else if (tag == EMVTags.CONSECUTIVE_TRANSACTION_LIMIT) {
                if (!TextUtils.isEmpty(value)) {
                    // The limit's characters are hex-encoded before use; an empty value skips the
                    // tag entirely.
                    value = EmvUtils.byteArrayToHexString(value.getBytes());
                    L.v(this, "transaction limit: " + value);
                } else {
                    continue;
                }
            } else if (tag == EMVTags.POINT_OF_SERVICE_ENTRY_MODE) {
                continue;
            } else if (tag == EMVTags.CARDHOLDER_NAME) {
                L.v(TAG, "Cardholder: " + value);
                if (!TextUtils.isEmpty(value)) {
                    currentCard.setCardholderName(value);
                }
                continue; // not added as TLV
            } else if (tag == EMVTags.TRACK_2_EQV_DATA) {
                // The track equivalent is stored truncated with its "D" or "d" separator turned
                // into "=" and "?" appended: "1234D2512" becomes "1234=2512?".
                currentCard.setTruncatedT2(value.replace("d", "=").replace("D", "=") + "?", false);
                continue; // not added as TLV
            } else if (tag == EMVTags.TERMINAL_VERIFICATION_RESULTS) {
                currentCard.setTerminalVerificationResult(value);
            } else if (tag == EMVTags.AID_TERMINAL) {
                // The AID is upper-cased for the card and kept in aid, which fills an empty
                // AID_CARD and sets the two card-type flags by prefix.
                currentCard.setApplicationID(value.toUpperCase());
                aid = value.toUpperCase();
                L.d(TAG, "AID: " + aid);
                currentCard.setIsMaestroCard(aid != null && aid.startsWith(MAESTRO_AID_PREFIX));
                currentCard.setIsMastercard(aid != null && aid.startsWith(MASTERCARD_AID_PREFIX));
            } else if (tag == EMVTags.AID_CARD) {
                if (TextUtils.isEmpty(value)) {
                    value = aid;
                }
            } else if (tag == EMVTags.APPLICATION_LABEL) {
                currentCard.setApplicationLabel(value);
                currentCard.setIsAmex("AMEX".equalsIgnoreCase(value) || "American Express".equalsIgnoreCase(value));
            } else if (tag == EMVTags.TERMINAL_COUNTRY_CODE) {
                // maestro and mastercard get the DE_WEST country code instead of DE
                if ((currentCard.isMaestroCard() || currentCard.isMastercard()) && String.valueOf(CountryCode.DE.getNumeric()).equalsIgnoreCase(value)) {
                    value = String.valueOf(CountryCode.DE_WEST.getNumeric());
                    L.v(TAG, "Terminal country code: " + value);
                }
                // amex gets the DE country code instead of DE_WEST
                if (("AMEX".equalsIgnoreCase(currentCard.getApplicationLabel()) || "American Express".equalsIgnoreCase(currentCard.getApplicationLabel())) && String.valueOf(CountryCode.DE_WEST.getNumeric()).equalsIgnoreCase(value)) {
                    value = String.valueOf(CountryCode.DE.getNumeric());
                }
            } else if (tag == EMVTags.TRANSACTION_STATUS_INFORMATION) {
                currentCard.setTransactionStatusInformation(value.toUpperCase());
            } else if (tag == EMVTags.TC_HASH_VALUE) {
                // no special handling for this tag
            } else if (tag == EMVTags.TERMINAL_IDENTIFICATION) {
                // Terminal and merchant identifiers are replaced with local values before being
                // encoded: the terminal id from EMV config and the merchant id set on the card
                // earlier.
                value = AcceptSDK.getEMVConfig().getTerminalIdentifier();
            } else if (tag == EMVTags.MERCHANT_IDENTIFIER) {
                value = currentCard.getMerchantID();
            } else if (tag == EMVTags.APP_CRYPTOGRAM) {

                try {
                    // The cryptogram alone is encoded as ICC data and stored as the transaction
                    // certificate; decode or encode failures are only logged and the tag still
                    // falls through to the steps below.
                    BERTLV tlv = ThyronBERTLVDecoder.decodeTag(value, tag);
                    ArrayList<BERTLV> data = new ArrayList<>();
                    if (tlv != null) {
                        data.add(tlv);
                    }

                    try {
                        String cryptogram = EMVICCDataEncoder.buildEmvIccData(data);
                        currentCard.setTransactionCertificate(cryptogram);
                    } catch (IOException e) {
                        L.e(TAG, "Faileld to encode cryptogram in EMVICCData");
                    }

                } catch (Exception ex) {
                    L.e(TAG, "Error when creating TLV for APP CRYPTOGRAM / " + ex.getMessage(), ex);
                }
            } else if (tag == EMVTags.TRANSACTION_TYPE) {
                // The transaction type is rebuilt from the cashback setting: "0" followed by its
                // value, so a value of 1 gives "01".
                value = "0" + cashBack.getValue();
                currentCard.setTransactionType(value);
            } else if (tag == EMVTags.CVM_RESULTS) {
                L.v(TAG, "-CVM Results = " + value);
                // Once any batch reports a signature CVM, later batches cannot clear the flag.
                if (!cvmAskedForSign) {
                    if (isRequiringSignatureCVMFirstByte(value)) {
                        cvmAskedForSign = true;
                    }
                }
            } else if (tag == EMVTags.APPLICATION_INTERCHANGE_PROFILE) {

                // Only contactless reads check the AIP; other reads reset magstripeContactless to
                // false.
                if (readoutType == ReadoutType.CONTACT_LESS) {
                    BERTLV tlv = ThyronBERTLVDecoder.decodeTag(value, tag);
                    if (tlv != null) {
                        // magstripe mode unless the second AIP byte is "80"
                        magstripeContactless = !"80".equals(value.substring(2));
                        L.v(TAG,  ">>>>>>>>>>>>> Magstripe contactless: " + magstripeContactless);
                    }
                }else{
                    magstripeContactless = false;
                }
            }

            try {
                // Tags in the transaction certificate set are collected by their hex id converted
                // to an int; parse errors are logged and the tag is still processed below.
                if (includePreparationForCryptogram) {
                    if (Card.TAGS_FOR_TRANSACTION_UPDATE_USED_FOR_TC.contains(EmvUtils.byteArrayToInt(EmvUtils.fromHexString(tag.getId())))) {
                        addToCryptogramData(value, tag);
                    }
                }
            } catch (NumberFormatException ex) {
                L.e(TAG, ex.getMessage());
            } catch (IllegalArgumentException ill) {
                L.e(TAG, ill.getMessage());
            }


            // A decoded value goes on the card as a TLV only when its id matches a base tag,
            // compared ignoring case.
            if (value != null && tag != null) {

                try {
                    BERTLV tlv = ThyronBERTLVDecoder.decodeTag(value, tag);
                    boolean isBaseTag = false;
                    for (EmvTag ourTag : baseTags) {
                        if (ourTag.getId().equalsIgnoreCase(tag.getId())) {
                            isBaseTag = true;
                        }
                    }
                    if (tlv != null && isBaseTag) {
                        currentCard.addTLV(tlv);
                    }
                } catch (IllegalArgumentException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }

        // The whole map is encoded again after each batch, so the card's cryptogram data grows
        // batch by batch and the last call sets the final value.
        if (includePreparationForCryptogram) {
            try {
                String cryptogram = EMVICCDataEncoder.buildEmvIccData(new ArrayList<>(applicationCryptogramData.values()));
                currentCard.setApplicationCryptogramToTheCard(cryptogram);
            } catch (IOException e) {
                L.e(TAG, "Faileld to encode cryptogram in EMVICCData");
            }
        }
    }

    private void addToCryptogramData(String value, EmvTag tag) {

        // A value that does not decode is not stored; a repeated tag id replaces the earlier
        // entry.
        BERTLV tlv = ThyronBERTLVDecoder.decodeTag(value, tag);
        if (tlv != null) {
            applicationCryptogramData.put(tag.getId(), tlv);
        }

    }

    /**
     * returns if signature is required as CVM
     *
     * @param cvmList CVM results as hex string
     * @return true if one of the CVM entries asks for signature
     */
    private boolean isRequiringSignatureCVMFirstByte(String cvmList) {
        // The CVM results are read in six-hex-character entries, checking the first two characters
        // of each: "1F0302" alone gives false, "5E0000" gives true. Null or empty gives false.
        if (cvmList == null || cvmList.length() == 0) {
            return false;
        }

        do {
            String cvmString = cvmList.substring(0, 6);
            if (cvmString.startsWith("03") || cvmString.startsWith("05") || cvmString.startsWith("1E") || cvmString.startsWith("43") || cvmString.startsWith("45") || cvmString.startsWith("5E")) {
                return true;
            }

            cvmList = cvmList.substring(6);
        }
        while (cvmList.length() > 0);

        return false;
    }


    private boolean needsConfigUpdate(final ThyronTerminal device) {
        // No terminal record counts as needing an update; otherwise the stored preferences decide.
        return (device == null) || ThyronPreferences.getInstance(context).needsDeviceConfigUpdate(device);
    }

    private void createUpdateFiles() {
        // Config file names are appended in the order preferences return them, before any firmware
        // name.
        String[] fileList = ThyronPreferences.getInstance(context).getConfigFiles();
        for (String fName : fileList) {
            configFilesToUploadList.add(fName);
        }

        L.i(this, "Configuration files : " + TextUtils.join(", ", configFilesToUploadList));
    }

    private static final String FIRMWARE_FILE_NAME = "boot";

    private boolean uploadNextFileFinisched() {

        // Returns true only when connected and the queue is already empty, after reporting the
        // matching finished event. With files [a, b, boot]: a reports CONFIG_UPDATE_STARTED; b
        // reports nothing; boot reports CONFIG_UPDATE_FINISHED then FIRMWARE_UPDATE_STARTED; the
        // next call reports FIRMWARE_UPDATE_FINISHED and returns true. When not connected it
        // returns false and does nothing.
        boolean ended = false;
        if (hwState == DeviceHwState.CONNECTED) {
            if (configFilesToUploadList.size() <= 0) {
                if (uploadingFirmware) {
                    dispatchOnTerminalEvent(TerminalEvent.FIRMWARE_UPDATE_FINISHED);
                } else {
                    dispatchOnTerminalEvent(TerminalEvent.CONFIG_UPDATE_FINISHED);
                }
                ended = true;
            } else {
                try {
                    // The name is removed before its file is read, so a failed read drops the link
                    // without retrying that file.
                    final String name = configFilesToUploadList.remove(0);
                    boolean isFirmware = name.equalsIgnoreCase(FIRMWARE_FILE_NAME);
                    final boolean first = (uploadConfigFilesCounter == 0);
                    if (isFirmware) {
                        if (!first) {
                            dispatchOnTerminalEvent(TerminalEvent.CONFIG_UPDATE_FINISHED);
                        }
                        dispatchOnTerminalEvent(TerminalEvent.FIRMWARE_UPDATE_STARTED);
                        uploadingFirmware = true;
                    } else {
                        if (first) {
                            dispatchOnTerminalEvent(TerminalEvent.CONFIG_UPDATE_STARTED);
                            uploadingFirmware = false;
                        }
                    }
                    L.e(TAG, "Uploading file: " + name);

                    // Files are read from the app files dir as "thyron_<name>" and written to the
                    // terminal as "F:\<name>". A missing, unreadable or empty file drops the link
                    // with ACTION_IDLE_CONF_UPDATE_FAILED.
                    File inputFile = new File(this.getFilesDir() + File.separator + "thyron_" + name.toString());
                    final byte[] data = FileUtil.readFile(inputFile);
                    if (data == null) {
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                    } else if (data.length <= 0) {
                        disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                    } else {
                        // The data waits in curFileData until the terminal answers the header with
                        // READY_TO_RECEIVE.
                        curFileData = data;
                        final String destName = "F:\\" + name;
                        L.d(TAG, "File read complete (" + destName + "): " + data.length);

                        // The first file is announced after 10 ms and later files after 1200 ms;
                        // the header carries the data and the "F:\" destination name.
                        int delay = (first ? 10 : 1200);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EPOS_FileDownload_62 initPacket = new EPOS_FileDownload_62(data, destName);
                                protocol.send(initPacket);
                            }
                        }, delay);
                    }
                } catch (Exception ex) {
                    L.e(TAG, "Failed to update configuration", ex);
                    disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                }
            }
        }
        return ended;
    }

    /**
     * With null, a file starts from curFileData, which is consumed; a repeated READY_TO_RECEIVE
     * without a new header then drops the link with ACTION_IDLE_CONF_UPDATE_FAILED. With a packet,
     * it advances to that packet's next chunk. When none is left, the finished event is sent and
     * nothing more goes out.
     */
    private void sendNextChunk(EPOS_FileContent_62 fileContent) {
        if (fileContent == null) {
            if (curFileData == null) {
                disconnect(AdapterEvent.ACTION_IDLE_CONF_UPDATE_FAILED);
                return;
            } else {
                fileContent = new EPOS_FileContent_62(curFileData);
                curFileData = null;
            }
        } else if (!fileContent.createNextChunk()) {
            if (uploadingFirmware) {
                dispatchOnTerminalEvent(TerminalEvent.FIRMWARE_UPDATE_FINISHED);
            } else {
                dispatchOnTerminalEvent(TerminalEvent.CONFIG_UPDATE_FINISHED);
            }
            return;
        }

        // The chunk's data is filled in just before sending, whether it is the first chunk or an
        // advanced one.
        fileContent.fillData();
        L.d(TAG, "sending next chunk: " + fileContent.getCurrentChunk());
        protocol.send(fileContent);
    }

    private boolean sendNextTags(int basePacketType) {
        // The previous batch is discarded, so processTags must handle a reply before the next
        // call.
        workerTags.clear();
        EPOSPacket epospacket = null;
        int counter = 0;

        L.v(TAG, "----------------send Next Tags " + basePacketType + "------------------------");


        // Up to MAX_TAGS_PER_PACKET tags are taken from the front of the queue. Thirty queued tags
        // go out as 25, then 5, and the third call returns false.
        while (suplementaryTags.size() > counter && counter < MAX_TAGS_PER_PACKET) {
            workerTags.add(suplementaryTags.get(counter));
            L.v("ThyronController", "Add tag " + counter + " to send: " + suplementaryTags.get(counter).getId() + " " + suplementaryTags.get(counter));
            counter++;
        }


        // The batch is removed from the queue and sent in the supplementary packet named by the
        // base type: 46 go-online, 47 complete, 54 signature verified or 48 terminate. Returns
        // true when a batch went out.
        if (counter > 0) {
            suplementaryTags.removeAll(workerTags);

            if (basePacketType == 46) {
                EPOS_GoOnline_Sup_46 temp = new EPOS_GoOnline_Sup_46();
                for (EmvTag tag : workerTags) {
                    temp.addTag(tag.getId());
                }
                epospacket = temp;
            } else if (basePacketType == 47) {
                EPOS_CompleteTransaction_Sup_47 temp = new EPOS_CompleteTransaction_Sup_47();
                for (EmvTag tag : workerTags) {
                    temp.addTag(tag.getId());
                }
                epospacket = temp;
            } else if (basePacketType == 54) {
                EPOS_SignatureVerified_Sup_54 temp = new EPOS_SignatureVerified_Sup_54();
                for (EmvTag tag : workerTags) {
                    temp.addTag(tag.getId());
                }
                epospacket = temp;
            } else if (basePacketType == 48) {
                EPOS_TerminateTransaction_Sup_48 temp = new EPOS_TerminateTransaction_Sup_48();
                for (EmvTag tag : workerTags) {
                    temp.addTag(tag.getId());
                }
                epospacket = temp;
            }
            L.v(TAG, "----------------send Next Tags " + basePacketType + "------------------------");
            protocol.send(epospacket);
            return true;
        } else {
            L.v(TAG, "Response preparation: no tags to send supplementary");
            return false;
        }
    }

    private void createSuplementaryTags(String applicationId, int packetTypeId) {

        // Both lists are rebuilt for the new exchange, and the signature flag is cleared so the
        // coming CVM results decide it again.
        baseTags.clear();
        suplementaryTags.clear();
        cvmAskedForSign = false;

        // The tag list depends on AID, packet type and whether entry is contactless, and the queue
        // starts as a full copy of it.
        ThyronEMVUtils.fillTagsList(baseTags, applicationId, packetTypeId, getCardEntryType() == CardEntryType.CONTACT_LESS);
        suplementaryTags.addAll(baseTags);

    }

    @Override
    protected LastProcessState getDefaultLastProcessState() {

        LastProcessState result = LastProcessState.ADAPTER_EVENT;

        // Connecting and connected map to their own states; the other transport states report
        // ADAPTER_EVENT with the matching adapter event.
        switch (transportLayer.getState()) {
            case CONNECTING:
                result = LastProcessState.CONNECTION_START;
                break;
            case CONNECTED:
                result = LastProcessState.CONNECTION_ESTABLISHED;
                break;
            case DISABLED:
                result.adapterEvent = AdapterEvent.ADAPTER_DISABLED;
                break;
            case DISABLING:
                result.adapterEvent = AdapterEvent.ADAPTER_DISABLING;
                break;
            case ENABLING:
                result.adapterEvent = AdapterEvent.ADAPTER_ENABLING;
                break;
            case IDLE:
                result.adapterEvent = AdapterEvent.ADAPTER_IDLE;
                break;
            default:
                break;
        }

        return result;
    }

    public boolean isReconnectingToService() {
        LastProcessState result = getDefaultLastProcessState();
        // Every state other than an established connection counts as reconnecting.
        return result != LastProcessState.CONNECTION_ESTABLISHED;
    }

    /**
     * True only for an idle adapter whose action code is ACTION_IDLE.
     */
    public boolean isrequiredCallConnect() {

        LastProcessState lps = getDefaultLastProcessState();
        L.d(TAG, "Current state " + lps.name() + (lps.adapterEvent != null ? " " + lps.adapterEvent.name() : " "));
        // Other idle action codes, such as a failed or lost connection, give false.
        return (lps == LastProcessState.ADAPTER_EVENT && lps.adapterEvent != null) && lps.adapterEvent.getActionCode() == AdapterEvent.ACTION_IDLE;
    }

    @Override
    public void cancel() {
        // The flag makes the next cancel-aware status report abort; the link is dropped one second
        // later whatever the terminal does.
        cancelFlag = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }, 1000);
    }

    @Override
    public void disconnect() {
        // Ending a session normally uses ACTION_IDLE_CONNECTION_FINISHED.
        disconnect(AdapterEvent.ACTION_IDLE_CONNECTION_FINISHED);
    }

    private void disconnect(int actionCode) {
        // Always voids with a standby first. While connected, not uploading and not restarting,
        // the link is not dropped here. The Thyron_StandBy reply drops it instead, with
        // ACTION_IDLE from doVoidTransaction rather than actionCode.
        L.d(TAG, "disconnect with action code: " + actionCode);
        doVoidTransaction();
        if (hwState != DeviceHwState.CONNECTED || configFilesToUploadList.size() > 0 || restarting) {
            transportLayer.disconnect(actionCode);
        }
    }

    /**
     * First step of any transaction: sends the {@link EPOS_Initialization_12} packet to the terminal
     *
     * @param entryType card entry type
     * @param allowPromptingForGratuity whether the terminal may prompt for gratuity
     * @param terminalConfiguration terminal configuration from backend
     * @throws IllegalArgumentException if terminal information or serial number is missing or wrong
     */
    @Override
    public void startTransaction(CardEntryType
                                         entryType, boolean allowPromptingForGratuity, AcceptTerminalConfiguration terminalConfiguration) throws IllegalArgumentException {

        // Per-transaction counters and flags are reset and the cryptogram map emptied before the
        // first packet goes out.
        this.entryType = entryType;
        allowGratuity = allowPromptingForGratuity;
        smartcardWasEverInserted = false;
        signatureVerifySuccess = false;
        fallbackCounter = 0;
        if (applicationCryptogramData != null) {
            applicationCryptogramData.clear();
        }
        swipeCounter = 0;

        this.recentAcceptTerminalConfiguration = terminalConfiguration;
        // Without a connection record, the terminal is rebuilt from TerminalInfo. A non-numeric
        // serial throws, and a serial of 0 or more passes the check below.
        if (terminal == null) {
            TerminalInfo ti = AcceptSDK.getTerminalInfo();
            if (ti == null) {
                throw new IllegalArgumentException("Missing Terminal information run discover devices first.");
            }
            terminal = new ThyronTerminal();

            try {
                terminal.setSerialNo(Long.parseLong(ti.serialNumber));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Serial number is wrong " + ti.serialNumber);
            }
            terminal.setFirmwareVersion(ti.firmwareVersion);

            terminal.setTerminalType(AcceptSDK.getEMVConfig().getTerminalType());
            terminal.setCountryCode(AcceptSDK.getEMVConfig().getTerminalCountryCode());
            terminal.setCapabilities(AcceptSDK.getEMVConfig().getTerminalCapabilities());
            terminal.setAdditionalCapabilities(AcceptSDK.getEMVConfig().getTerminalAdditionalCapabilities());
        }

        // A terminal created on connect but not yet given its serial still has -1 and is rejected
        // here.
        if (terminal == null || terminal.getSerialNo() < 0) {
            throw new IllegalArgumentException("Serial number is empty");
        }

        // The level 2 init packet carries configuration, serial and cashback; the terminal's
        // initialization reply sends the start process packet.
        EPOS_Initialization_12 level2 = new EPOS_Initialization_12(new ThyronApplicationDataBuilder(context).buildLevel2InitializationPacket(terminalConfiguration, terminal.getSerialNo(), cashBack));
        protocol.send(level2);
        dispatchOnProcessStarted();

    }


    /**
     * Sends a standby and marks the session not started. standByActionCode ACTION_IDLE makes the
     * Thyron_StandBy reply drop the link, and a not-started protocol turns a later terminate ack
     * into a reconnect.
     */
    private void doVoidTransaction() {
        L.e(TAG, "doVoidTransaction send StandBy_13");
        // ACTION_IDLE makes the standby reply drop the link; the idle event is reported before the
        // standby is sent.
        standByActionCode = AdapterEvent.ACTION_IDLE;
        dispatchOnAdapterEvent(AdapterEvent.eventFor(AdapterEvent.ADAPTER_IDLE, AdapterEvent.ACTION_IDLE));

        protocol.send(new EPOS_StandBy_13());
        protocol.setStarted(false);
    }

    @Override
    public void enableAdapter() {
        L.e(TAG, "enable adapter");
        // Attaches the protocol and this listener to the transport again without connecting.
        transportLayer.setDataReader(protocol);
        transportLayer.registerListener(this);
    }

    @Override
    public void restartDevice() {
        // restarting lets disconnect(int) drop the link at once; the terminal's restart packet is
        // handled in its listener.
        protocol.send(new EPOS_Restart_14());
        restarting = true;
    }

    @Override
    public void setPreauthorizationResult(PreAuthorisationResult preAuthorisationResult) {

        // The card is marked online first, and the preauth result is changed in place. Network
        // unavailable and timeout both become UNABLE_TO_GO_ONLINE, and network unavailable also
        // reports ACTION_PREAUTHORIZATION_RETRY first.
        currentCard.setIsOnline(true);
        if (preAuthorisationResult.getPreAuthResultCode() == PreAuthResultCodeType.NETWORK_NOT_AVAILABLE) {
            dispatchOnProcessUpdate(ProcessState.stateWith(ProcessState.PREAUTHORIZATION_REQUIRED, ProcessState.ACTION_PREAUTHORIZATION_RETRY));
            preAuthorisationResult.setPreAuthResultCode(PreAuthResultCodeType.UNABLE_TO_GO_ONLINE);
        } else if (preAuthorisationResult.getPreAuthResultCode() == PreAuthResultCodeType.TIMEOUT) {
            preAuthorisationResult.setPreAuthResultCode(PreAuthResultCodeType.UNABLE_TO_GO_ONLINE);
        }

        // A swipe read is answered with a swiped-card result; chip and contactless reads go back
        // as a go-online reply.
        if (readoutType == ReadoutType.SWIPE) {


            ResponseCode responseCode = ResponseCode.SUCCESS;
            EPOS_ProcessSwipedCard_52.TransactionResult transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.COMPLETED;

            // SUCCESS completes when the terminal collected an online PIN and otherwise asks for a
            // signature check. UNABLE_TO_GO_ONLINE, including converted network and timeout
            // errors, cancels.
            switch (preAuthorisationResult.getPreAuthResultCode()) {
                case CANCEL:
                    transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.VOID;
                    break;
                case DECLINED:
                    transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.DECLINED;
                    break;
                case REFERRAL_NEEDED:
                    transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.REFERRAL_NEEDED;
                    break;
                case SIGNATURE_REQUIRED:
                    transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.SIGNATURE_CHECK;
                    break;
                case SUCCESS:
                    if (askForPinWithMagstripe) {
                        transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.COMPLETED;
                    } else {
                        transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.SIGNATURE_CHECK;
                    }
                    break;
                case UNABLE_TO_GO_ONLINE:
                    transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.CANCELLED;
                    break;
                default:
                    break;
            }

            // Issuer code "08" forces VOID, but the PIN rule below then restores COMPLETED for a
            // SUCCESS with PIN.
            if (preAuthorisationResult.getIssuerResponseCode().equalsIgnoreCase("08")) {
                transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.VOID;
            }

            // A card holding a PIN with a SUCCESS result completes whatever the branches above
            // chose.
            if (currentCard.hasPIN() && preAuthorisationResult.getPreAuthResultCode() == PreAuthResultCodeType.SUCCESS) {
                transactionResult = EPOS_ProcessSwipedCard_52.TransactionResult.COMPLETED;
            }

            EPOS_ProcessSwipedCard_52 swipedCard_52 = new EPOS_ProcessSwipedCard_52(responseCode, transactionResult);
            protocol.send(swipedCard_52);
        } else {
            EPOS_GoOnline_46 goOnline_46 = new EPOS_GoOnline_46();
            goOnline_46.setResponseCode(ResponseCode.SUCCESS);

            EPOS_GoOnline_46.IssuerResult issuerResult = EPOS_GoOnline_46.IssuerResult.SUCCESS;
            EPOS_GoOnline_46.IssuerResponse issuerResponse = EPOS_GoOnline_46.IssuerResponse.APPROVED;
            // The issuer code, authentication data and script are passed to the terminal, and the
            // code is also stored on the card.
            goOnline_46.setIssuerAuthCode(preAuthorisationResult.getIssuerResponseCode());
            L.d(TAG, "Issuer response code: " + preAuthorisationResult.getIssuerResponseCode());
            L.d(TAG, "Issuer auth data: " + preAuthorisationResult.getIssuerAuthenticationData());
            L.d(TAG, "Issuer script: " + preAuthorisationResult.getIssuerScript());
            currentCard.setIssuerResponseCode(preAuthorisationResult.getIssuerResponseCode());
            goOnline_46.setValue(EPOS_GoOnline_46.TAG_GOONLINE_ISSUER_AUTHENTICATION_DATA, preAuthorisationResult.getIssuerAuthenticationData());
            goOnline_46.setValue(EPOS_GoOnline_46.TAG_GOONLINE_ISSUER_SCRIPT, preAuthorisationResult.getIssuerScript());


            // REFERRAL_NEEDED changes only the response to REFERRED and keeps the SUCCESS result;
            // SIGNATURE_REQUIRED is answered like SUCCESS.
            switch (preAuthorisationResult.getPreAuthResultCode()) {

                case CANCEL:
                    issuerResponse = EPOS_GoOnline_46.IssuerResponse.DECLINED;
                    issuerResult = EPOS_GoOnline_46.IssuerResult.UNABLE_TO_GO_ONLINE;
                    break;
                case DECLINED:
                    issuerResponse = EPOS_GoOnline_46.IssuerResponse.DECLINED;
                    issuerResult = EPOS_GoOnline_46.IssuerResult.SUCCESS;
                    break;
                case REFERRAL_NEEDED:
                    issuerResponse = EPOS_GoOnline_46.IssuerResponse.REFERRED;
                    break;
                case SIGNATURE_REQUIRED:
                case SUCCESS:
                    issuerResult = EPOS_GoOnline_46.IssuerResult.SUCCESS;
                    issuerResponse = EPOS_GoOnline_46.IssuerResponse.APPROVED;
                    L.e(TAG, "Success icc with auth code: " + preAuthorisationResult.getIssuerResponseCode() + " and data: " + preAuthorisationResult.getIssuerAuthenticationData());
                    break;
                case UNABLE_TO_GO_ONLINE:
                    issuerResponse = EPOS_GoOnline_46.IssuerResponse.DECLINED;
                    issuerResult = EPOS_GoOnline_46.IssuerResult.UNABLE_TO_GO_ONLINE;

                    break;
                default:
                    break;
            }

            // Issuer code "55" on a contactless card flagged by isMaestroOrMaster, with no retry
            // yet, arms the one automatic restart handled by the complete handler.
            if (currentCard.isMaestroOrMaster() && String.valueOf(55).equalsIgnoreCase(preAuthorisationResult.getIssuerResponseCode()) && getCardEntryType() == CardEntryType.CONTACT_LESS && contactLessWrongPinRestart == ContactLessWrongPinRestartEnum.off) {
                contactLessWrongPinRestart = ContactLessWrongPinRestartEnum.beforeFirstTry;
            }

            // Issuer code "08" turns an approval into a decline; other responses stay as chosen.
            if (preAuthorisationResult.getIssuerResponseCode().equalsIgnoreCase("08") && issuerResponse == EPOS_GoOnline_46.IssuerResponse.APPROVED) {
                issuerResponse = EPOS_GoOnline_46.IssuerResponse.DECLINED;
            }
            L.d(TAG, "Sending goOnline response with result:" + issuerResult.toString() + " issuer response: " + issuerResponse.toString());
            goOnline_46.setIssuerResponse(issuerResponse);
            goOnline_46.setIssuerResult(issuerResult);
            protocol.send(goOnline_46);
        }
    }

    public ThyronTerminal getTerminal() {
        return terminal;
    }

    @Override
    public CNPDevice getLastConnectedDevice() {
        // The stored device is kept per transport, so switching transport gives a different last
        // device.
        return ThyronPreferences.getInstance(context).getLastConnectedDevice(isBt);
    }

    @Override
    public String getDeviceType() {
        return "thyron";
    }

    private boolean sepaTransaction;

    public void setSepaTransaction(boolean isSepa) {
        // Entry is forced to SWIPE whether isSepa is true or false; the status handler also forces
        // SWIPE while the flag is set.
        sepaTransaction = isSepa;
        setEntryType(CardEntryType.SWIPE);
    }

}
