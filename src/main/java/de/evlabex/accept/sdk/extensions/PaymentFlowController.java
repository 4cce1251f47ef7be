package de.evlabex.accept.sdk.extensions;

import android.content.Context;

import de.evlabex.accept.sdk.model.Payment;

import java.util.Currency;
import java.util.List;

/**
 * Drives a card terminal through discovery, configuration and a payment, reporting to the
 * delegates and listeners declared here. An extension supplies the implementation.
 */
public abstract class PaymentFlowController {

    /**
     * Finds the terminals that can be used and hands them to the delegate.
     */
    public abstract void discoverDevices(Context context, DiscoverDelegate discoverDelegate) throws IllegalStateException;

    /**
     * Connects the device and brings its configuration (and, when allowed, its firmware) up to
     * date.
     */
    public abstract void connectAndConfigure(Context context, Device device, ConfigureListener configureListener,
                                             boolean allowFirmwareUpdate);

    /**
     * Runs a card payment of amount (in minor units of currency) on the device.
     */
    public abstract void startPaymentFlow(Device device, long amount, Currency currency,
                                          PaymentFlowDelegate paymentFlowDelegate) throws IllegalStateException;

    /**
     * Stops the running payment flow and releases the terminal.
     */
    public abstract void cancelPaymentFlow();

    /**
     * Progress of a payment flow.
     */
    public enum Update {
        LOADING,
        COMMUNICATION_LAYER_ENABLING,
        EMV_CONFIGURATION_LOAD,
        CONFIGURATION_UPDATE,
        CONFIGURATION_UPDATE_AVAILABLE,
        FIRMWARE_UPDATE,
        FIRMWARE_UPDATE_AVAILABLE,
        RESTARTING,
        WAITING_FOR_AMOUNT_CONFIRMATION,
        WAITING_FOR_INSERT,
        WAITING_FOR_SWIPE,
        WAITING_FOR_INSERT_OR_SWIPE,
        WAITING_FOR_INSERT_SWIPE_OR_TAP,
        WRONG_SWIPE,
        WAITING_FOR_PINT_ENTRY,
        DATA_PROCESSING,
        ONLINE_DATA_PROCESSING,
        WAITING_FOR_SIGNATURE_CONFIRMATION,
        TRANSACTION_UPDATE,
        WAITING_FOR_CARD_REMOVE,
        TERMINATING,
        DONE,
        UNKNOWN
    }

    /**
     * Why a payment flow or a configuration failed.
     */
    public enum Error {
        COMMUNICATION_FAILED,
        PAIRING_LOST,
        EMV_CONFIGURATION_INVALID,
        EMV_CONFIGURATION_LOAD_FAILED,
        EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM,
        DATA_PROCESSING_ERROR,
        ONLINE_PROCESSING_FAILED,
        ONLINE_PROCESSING_FAILED_CONNECTION_PROBLEM,
        TRANSACTION_UPDATE_FAILED,
        TRANSACTION_UPDATE_FAILED_CONNECTION_PROBLEM,
        CANCELED_ON_TERMINAL,
        UNKNOWN
    }

    /**
     * Why no terminal could be discovered.
     */
    public enum DiscoveryError {
        AIRPLANE_MODE_ON,
        NO_PERMISSION_TO_USE_BLUETOOTH,
        NO_BLUETOOTH_MODULE,
        FAILED_TO_ENABLE_BLUETOOTH,
        NOTHING_INSIDE_USB
    }

    /**
     * Progress of a configuration.
     */
    public enum ConfigProgressState {
        CONFIG_PROGRESS,
        CONFIGURATION_UPDATE_FILE_COUNTER,
        FW_DOWNLOAD_COMPLETED,
        FW_UPDATE_IN_PROGRESS
    }

    /**
     * Told the outcome of a discovery.
     */
    public interface DiscoverDelegate {
        void onDiscoveryError(DiscoveryError discoveryError, String technicalMessage);

        /**
         * The caller picks one of the devices and hands it to selectDeviceDelegate.
         */
        void onDiscoveredDevices(List<Device> devices, SelectDeviceDelegate selectDeviceDelegate);
    }

    /**
     * The discovery delegate of Spire terminals.
     */
    public interface SpireDiscoverDelegate extends DiscoverDelegate {
    }

    /**
     * Takes the device the user chose.
     */
    public interface SelectDeviceDelegate {
        void onDeviceSelected(Device device);
    }

    /**
     * Told the progress and outcome of connectAndConfigure.
     */
    public interface ConfigureListener {
        void onConfigurationStarted();

        void onConfigurationInProgress(ConfigProgressState state, String details);

        void onConfigureSuccess(boolean restarted);

        void onConfigureError(Error error, String details);
    }

    /**
     * Told the outcome of a firmware version check.
     */
    public interface FirmwareUpdateListener {
        void onConfigureError(Error error, String details);

        void onFirmwareUpdateAvailable();

        void onFirmwareUpdateNotNeeded();
    }

    /**
     * Told the progress and outcome of a payment flow.
     */
    public interface PaymentFlowDelegate {
        void onPaymentFlowUpdate(Update update);

        void onPaymentFlowError(Error error, String technicalDetails);

        void onPaymentSuccessful(Payment payment, String transactionCertificate);

        void onSignatureRequested(SignatureRequest signatureRequest);

        void onSignatureConfirmationRequested(SignatureConfirmationRequest signatureConfirmationRequest);
    }

    /**
     * Answered once the card holder has signed (PNG bytes) or the signing was cancelled.
     */
    public interface SignatureRequest {
        void signatureEntered(byte[] signatureBytes);

        void signatureCanceled();
    }

    /**
     * Answered once the merchant has compared the signature with the card.
     */
    public interface SignatureConfirmationRequest {
        void signatureConfirmed();

        void signatureRejected();
    }
}
