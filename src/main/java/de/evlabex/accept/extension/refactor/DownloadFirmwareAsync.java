/*
 * Downloads and unpacks the firmware archive whose URL the version check stored in the SDK, and
 * reports the result to a ConfigureListener. onPreExecute reads the stored entry into a static
 * field. doInBackground downloads and extracts it, and onPostExecute turns the outcome into either
 * a download-completed progress callback or a load-failed error. If no entry is stored, the task
 * is cancelled before any background work.
 */
package de.evlabex.accept.extension.refactor;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.FirmwareNumberAndUrl;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.TerminalInfo;

import java.io.IOException;

class DownloadFirmwareAsync extends AsyncTask<Void, Void, String> {
    /**
     * Static, so all instances share it. doInBackground relies on onPreExecute having set it just
     * before.
     */
    private static FirmwareNumberAndUrl firmwareNumberAndUrl;
    private PaymentFlowController.ConfigureListener delegate;
    private Context context;

    DownloadFirmwareAsync(Context c, PaymentFlowController.ConfigureListener delegate) {
        this.delegate = delegate;
        this.context = c;
    }


    @Override
    protected void onPreExecute() {
        firmwareNumberAndUrl = AcceptSDK.getCurrentVersionOfSavedFirmwareInBackend();
        if (firmwareNumberAndUrl == null) {
            delegate
                    .onConfigureError(
                            PaymentFlowController.Error.EMV_CONFIGURATION_INVALID,
                            "Firmware is empty"
                    );
            // nothing to download, skip the background work
            cancel(true);
            // Returning here keeps the URL check below from dereferencing a null entry.
            return;
        }
        if (TextUtils.isEmpty(firmwareNumberAndUrl.getFwUrl())) {
            delegate
                    .onConfigureError(
                            PaymentFlowController.Error.EMV_CONFIGURATION_INVALID,
                            "Firmware url is empty"
                    );
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String failMessage = null;
        try {
            TerminalInfo.downloadSaveAndExtractZipFile(context, firmwareNumberAndUrl.getFwUrl());
        } catch (IOException e) {
            // Some IOExceptions carry no message, so toString supplies a non-null text. A non-null
            // return value is what signals failure to onPostExecute.
            failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            Log.e(DownloadFirmwareAsync.class.getSimpleName(), failMessage);
        }
        return failMessage;
    }

    @Override
    protected void onPostExecute(String failMessage) {
        if (failMessage == null) {
            delegate
                    .onConfigurationInProgress(
                            PaymentFlowController.ConfigProgressState.FW_DOWNLOAD_COMPLETED,
                            null
                    );
        } else {
            // The exception text is only logged; the listener always gets this fixed message.
            delegate
                    .onConfigureError(
                            PaymentFlowController.Error.EMV_CONFIGURATION_LOAD_FAILED,
                            "Failed to open the zipped configuration file"
                    );
        }

    }
}
