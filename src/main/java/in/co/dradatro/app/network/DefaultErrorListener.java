/*
 * Base error listener that reports each failure with a CommonUtil failure dialog built from the
 * stored ProgressDialog and Activity. Auth failures also pass the ProfileService and true, while
 * the other paths pass null and false through internalGenericHandler. Message text comes from the
 * static ParsedError.dataResponse, shared by all ParsedError instances, rather than from the error
 * argument.
 */
package in.co.dradatro.app.network;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.VolleyError;

import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.NullChecker;

public abstract class DefaultErrorListener<T>
    implements DataResponse.ErrorListener<T> {

  private String LS = getClass().getSimpleName();

  private final ProgressDialog progressDialog;
  private final Activity activity;
  private final ProfileService profileService;

  public DefaultErrorListener(ProgressDialog progressDialog,
      Activity activity, ProfileService profileService) {
    this.progressDialog = progressDialog;
    this.activity = activity;
    this.profileService = profileService;

  }

  @Override
  public void onAuthFailure(ParsedError parsedStatus) {
    CommonUtil.showFailureDialog(progressDialog, activity, profileService, true,
        ParsedError.dataResponse.message);
  }

  @Override
  public void onNetworkFailure(ParsedError parsedStatus) {
    internalGenericHandler(parsedStatus);
  }

  @Override
  public void onServerFailure(ParsedError parsedStatus) {
    internalGenericHandler(parsedStatus);
  }

  @Override
  public void onErrorResponse(VolleyError serverError) {
    // Expects the error to be a ParsedError; any other VolleyError fails this cast with a
    // ClassCastException.
    ParsedError parsedStatus = (ParsedError) serverError;
    internalGenericHandler(parsedStatus);
  }

  private void internalGenericHandler(ParsedError parsedStatus) {
    // Uses the stored server reply's message when one is set, and otherwise the error's own
    // localized message.
    CommonUtil.showFailureDialog(progressDialog, activity, null, false,
        NullChecker.isNull(ParsedError.dataResponse) ? parsedStatus.getLocalizedMessage()
            : ParsedError.dataResponse.message);
  }
}
