/*
 * Asks the backend for the latest firmware version on a worker thread and tells a
 * FirmwareUpdateListener whether an update is needed. The stored firmware entry is cleared first.
 * Only a check that finds an update leaves a version and URL in the SDK for the download task to
 * read. onPostExecute tests four things in order: connection failure, missing terminal info, bad
 * backend data, and finally whether the versions call for an update.
 */
package de.evlabex.accept.extension.refactor;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.FirmwareNumberAndUrl;
import de.evlabex.accept.sdk.backend.AcceptBackendService;
import de.evlabex.accept.sdk.backend.AcceptFirmwareVersion;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.TerminalInfo;

/**
 * AsyncTask responsible for checking firmware version from backend
 */

public class FirmwareVersionCheckAsyncTask extends
        AsyncTask<String, String, AcceptBackendService.Response<AcceptFirmwareVersion, Void>> {

    private AcceptFirmwareVersion currentVersionDataFormBackend;
    /**
     * When device is null, every valid response ends in onFirmwareUpdateNotNeeded.
     */
    private Device device;
    private PaymentFlowController.FirmwareUpdateListener delegate;

    public FirmwareVersionCheckAsyncTask(Device device, PaymentFlowController.FirmwareUpdateListener delegate) {
        this.device = device;
        this.delegate = delegate;
    }

    @Override
    protected AcceptBackendService.Response<AcceptFirmwareVersion, Void> doInBackground(String... params) {
        //first reset the last fetched version of firmware
        AcceptSDK.saveCurrentVersionOfFirmwareInBackend(null);

        // The response may be null; onPostExecute treats null the same as an error response.
        return AcceptSDK.fetchFirmwareVersionInfo();
    }

    @Override
    protected void onPostExecute(
            AcceptBackendService.Response<AcceptFirmwareVersion, Void> firmwareVersion
    ) {
        // This check comes before the terminal-info check. A network failure is therefore reported
        // as a connection problem even when the device is not yet configured.
        if (firmwareVersion == null || firmwareVersion.hasError()) {
            delegate
                    .onConfigureError(
                            PaymentFlowController.Error.EMV_CONFIGURATION_LOAD_FAILED_CONNECTION_PROBLEM,
                            "Please check your internet connection"
                    );
        } else if (AcceptSDK.getTerminalInfo() == null) {
            delegate
                    .onConfigureError(
                            PaymentFlowController.Error.EMV_CONFIGURATION_LOAD_FAILED,
                            "Please do device configuration first"
                    );
        } else {
            currentVersionDataFormBackend = firmwareVersion.getBody();
            // A body without a URL is rejected, because the download step needs that URL.
            if (currentVersionDataFormBackend == null
                    || TextUtils.isEmpty(currentVersionDataFormBackend.url)) {
                delegate
                        .onConfigureError(
                                PaymentFlowController.Error.EMV_CONFIGURATION_INVALID,
                                "Please check your settings, " +
                                        "current version from backend have wrong data"

                        );
            } else {
                try {
                    // device is checked first, so needsFirmwareUpdate is not called when there is
                    // no device. The entry is saved before onFirmwareUpdateAvailable, so a
                    // listener that starts the download at once can already find it.
                    if (device != null &&
                            TerminalInfo
                                    .needsFirmwareUpdate(currentVersionDataFormBackend.version)) {
                        // Everything is valid and we are eligible to make firmware update

                        AcceptSDK.saveCurrentVersionOfFirmwareInBackend(
                                new FirmwareNumberAndUrl(
                                        currentVersionDataFormBackend.version,
                                        currentVersionDataFormBackend.url
                                )
                        );
                        // notify that update is available
                        delegate.onFirmwareUpdateAvailable();
                    } else {
                        // Reached both when the terminal needs no update and when device is null.
                        delegate.onFirmwareUpdateNotNeeded();
                    }
                } catch (RuntimeException e) {
                    // String.valueOf keeps the log call from receiving null when the exception has
                    // no message. The listener still gets the raw message, which may be null.
                    Log.e("FirmVerCheckAsyncTask", String.valueOf(e.getMessage()));
                    delegate.onConfigureError(
                            PaymentFlowController.Error.EMV_CONFIGURATION_LOAD_FAILED,
                            e.getMessage()
                    );
                }
            }
        }
    }
}
