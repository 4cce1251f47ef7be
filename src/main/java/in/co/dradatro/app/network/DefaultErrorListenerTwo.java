/*
 * Gives the same failure-dialog handling as DefaultErrorListener, but for ParsedErrorTwo and the
 * ErrorListenerTwo callbacks. Auth failures pass the ProfileService and true, while network,
 * server and raw Volley errors go to internalGenericHandler with null and false. Message text
 * comes from the static ParsedErrorTwo.dataResponse, which all instances share.
 */
package in.co.dradatro.app.network;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.VolleyError;

import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.NullChecker;

public abstract class DefaultErrorListenerTwo<T>
        implements DataResponse.ErrorListenerTwo<T> {

    private String LS = getClass().getSimpleName();

    private final ProgressDialog progressDialog;
    private final Activity activity;
    private final ProfileService profileService;

    public DefaultErrorListenerTwo(ProgressDialog progressDialog,
                                Activity activity, ProfileService profileService) {
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.profileService = profileService;

    }

    @Override
    public void onAuthFailure(ParsedErrorTwo parsedStatus) {
        CommonUtil.showFailureDialog(progressDialog, activity, profileService, true,
                ParsedErrorTwo.dataResponse.message);
    }

    @Override
    public void onNetworkFailure(ParsedErrorTwo parsedStatus) {
        internalGenericHandler(parsedStatus);
    }

    @Override
    public void onServerFailure(ParsedErrorTwo parsedStatus, DataResponse res) {
        internalGenericHandler(parsedStatus);
    }

    @Override
    public void onErrorResponse(VolleyError serverError) {
        // Only ParsedErrorTwo instances pass this cast; a plain VolleyError throws a
        // ClassCastException.
        ParsedErrorTwo parsedStatus = (ParsedErrorTwo) serverError;
        internalGenericHandler(parsedStatus);
    }

    private void internalGenericHandler(ParsedErrorTwo parsedStatus) {
        // Falls back to the error's localized message when no server reply is stored.
        CommonUtil.showFailureDialog(progressDialog, activity, null, false,
                NullChecker.isNull(ParsedErrorTwo.dataResponse) ? parsedStatus.getLocalizedMessage()
                        : ParsedErrorTwo.dataResponse.message);
    }
}
