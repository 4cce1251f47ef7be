/*
 * Created per operation with the basket name and success text. showOtpDialog stores the activity
 * and attaches button handlers. Submit calls validate and Resend calls resend; each replaces the
 * progressDialog field and queues a DataRequestBanking with a listener. Both build their body with
 * collect from the ids in the first reply, so that reply must stay unchanged while the dialog is
 * open. validate and resend need the activity field, so showOtpDialog must run first.
 */
package in.co.dradatro.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of the banking requests that the bank confirms with an OTP sent to the remitter:
 * registering or verifying a remitter, adding a beneficiary and deleting one. The first reply
 * carries the ids the OTP belongs to; the dialog posts the OTP with them and the banking data of
 * the chosen basket. Submit and Resend keep the dialog open, so a wrong OTP can be entered again;
 * a confirmed OTP shows the success message and closes the screen.
 */
public class BankingOtp {

    private static final String logTag = BankingOtp.class.getSimpleName();

    /**
     * Replaced with a new dialog on every submit or resend and passed to that request's listener.
     * dismissProgress reads it, so it always targets the latest request's dialog.
     */
    private ProgressDialog progressDialog;
    private final ProfileService profileService;
    /**
     * Set once an OTP has been sent again from this dialog.
     */
    private boolean isResendOtp;
    private final String successMsg;
    /**
     * Handed to the request listeners, which call it from their failure dialogs; may be null.
     */
    private final DialogInterface.OnClickListener clickListener;
    private final String basketName;

    /**
     * Null until showOtpDialog runs; validate, resend and the listeners all use it.
     */
    private Activity activity;

    public BankingOtp(ProgressDialog progressDialog, ProfileService profileService, boolean isResendOtp,
                      String successMsg, DialogInterface.OnClickListener clickListener, String basketName) {
        this.progressDialog = progressDialog;
        this.profileService = profileService;
        this.isResendOtp = isResendOtp;
        this.successMsg = successMsg;
        this.clickListener = clickListener;
        this.basketName = basketName;
    }

    /**
     * Shows the OTP dialog for the request whose first reply is firstReply. first, last and
     * mobile only fill the dialog's message.
     */
    public void showOtpDialog(final Activity activity, String first, String last, String mobile,
                              final DataResponse firstReply, final Constants.BankingOTPType type) {
        this.activity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_otp_verification_title);
        builder.setMessage(String.format(DradaTroApp.string(R.string.format_depositor_verification),
                first, last, mobile));
        final EditText input = new EditText(activity);
        input.setHint(R.string.label_enter_otp);
        // Numeric keyboard, and the length filter cuts input to at most 8 characters.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        builder.setView(input);
        // The handlers are set in onShow, on the buttons themselves, so a click does not dismiss
        // the dialog. A deletion has no resend request.
        builder.setPositiveButton(R.string.label_submit, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Only non-deletion types get a Resend button, and onShow checks the same condition before
        // looking up the neutral button.
        if (type != Constants.BankingOTPType.DELETE_BENEFICIARY) {
            builder.setNeutralButton(R.string.label_resend_otp, null);
        }
        final AlertDialog otpDialog = builder.create();

        otpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String otp = input.getText().toString().trim();
                        if (NullChecker.isEmpty(otp)) {
                            Toast.makeText(activity, "Please enter a valid OTP", Toast.LENGTH_LONG).show();
                        } else if (profileService.isSessionActive()) {
                            validate(firstReply, type, otp);
                        } else {
                            LogUtil.d(logTag, "Session expired.");
                            CommonUtil.showFailureDialogAndLogout(null, activity, profileService, true,
                                    activity.getResources().getString(R.string.label_session_expired));
                        }
                    }
                });

                otpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling ends the screen, not just the dialog.
                        otpDialog.dismiss();
                        activity.finish();
                    }
                });

                if (type != Constants.BankingOTPType.DELETE_BENEFICIARY) {
                    otpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (profileService.isSessionActive()) {
                                resend(firstReply, type);
                            } else {
                                LogUtil.d(logTag, "Session expired.");
                                CommonUtil.showFailureDialogAndLogout(null, activity, profileService, true,
                                        activity.getResources().getString(R.string.label_session_expired));
                            }
                        }
                    });
                }
            }
        });
        otpDialog.show();
    }

    /**
     * {"request": the ids of the first reply (and the OTP when given), "data": banking data of the
     * basket}.
     */
    private String collect(DataResponse firstReply, String otp) {
        JSONObject bankingRequest = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("remitterid", firstReply.remitterId);
            // For a remitter-only step, beneficiaryid may be null.
            request.put("beneficiaryid", firstReply.beneficiaryid);
            // JSONObject.put with a null value removes the key, so a resend body, or any null id,
            // has no "otp" entry at all.
            request.put("otp", otp);
            bankingRequest.put("request", request);
            bankingRequest.put("data", profileService.getBankingData(basketName));
        } catch (JSONException ignored) {
        }
        return bankingRequest.toString();
    }

    private void validate(DataResponse firstReply, Constants.BankingOTPType type, String otp) {
        progressDialog = ProgressDialog.show(activity,
                DradaTroApp.string(R.string.label_otp_verification_title),
                DradaTroApp.string(R.string.label_please_wait), true, false);

        RequestInfo requestInfo;
        // BENEFICIARY and DELETE_BENEFICIARY have their own validation requests; every other type,
        // such as remitter registration or verification, uses validateRemitter.
        if (type == Constants.BankingOTPType.BENEFICIARY) {
            requestInfo = RequestFactory.validateBeneficiary(collect(firstReply, otp));
        } else if (type == Constants.BankingOTPType.DELETE_BENEFICIARY) {
            requestInfo = RequestFactory.deleteValidateBeneficiary(collect(firstReply, otp));
        } else {
            requestInfo = RequestFactory.validateRemitter(collect(firstReply, otp));
        }
        DradaTroApp.volleyQueue.add(new DataRequestBanking<DataResponse>(requestInfo,
                new ValidateOtpListener(activity, progressDialog, clickListener)));
    }

    private void resend(DataResponse firstReply, Constants.BankingOTPType type) {
        progressDialog = ProgressDialog.show(activity,
                DradaTroApp.string(R.string.label_resending_otp),
                DradaTroApp.string(R.string.label_loading), true, false);

        RequestInfo requestInfo;
        // DELETE_BENEFICIARY never reaches this method because its dialog has no Resend button.
        // Every non-beneficiary type resends through the remitter request.
        if (type == Constants.BankingOTPType.BENEFICIARY) {
            requestInfo = RequestFactory.resendOtpBeneficiary(collect(firstReply, null));
        } else {
            requestInfo = RequestFactory.resendOtpRemitter(collect(firstReply, null));
        }
        DradaTroApp.volleyQueue.add(new DataRequestBanking<DataResponse>(requestInfo,
                new ResendOtpListener(activity, progressDialog, clickListener)));
    }

    /**
     * Status "1" confirms the OTP: the success message is shown and OK closes the screen. Any
     * other status only removes the progress dialog, leaving the OTP dialog for another try.
     */
    private class ValidateOtpListener extends OtpListener {

        public ValidateOtpListener(Activity parent, ProgressDialog progressDialog,
                                   DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            dismissProgress();
            // Status is compared case-insensitively with SUCCESS_BANKING. A null or other status
            // just removes the progress dialog, leaving the OTP dialog open.
            if (NullChecker.isNotNull(response) && SUCCESS_BANKING.equalsIgnoreCase(response.status)) {
                LogUtil.d(logTag, "OTP confirmed" + (isResendOtp ? " after a resend" : ""));
                CommonUtil.showInternalDialog(progressDialog, activity, profileService, false, true,
                        successMsg, R.string.label_success);
            }
        }
    }

    private class ResendOtpListener extends OtpListener {

        public ResendOtpListener(Activity parent, ProgressDialog progressDialog,
                                 DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        @Override
        public void onResponse(DataResponse response) {
            dismissProgress();
            if (NullChecker.isNotNull(response) && SUCCESS_BANKING.equalsIgnoreCase(response.status)) {
                // Set only after a successful resend; the validate listener reads it just for
                // logging.
                isResendOtp = true;
                Toast.makeText(activity, "Otp sent", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Failures show a dialog over the OTP dialog, with the bank's own message for a refused OTP.
     */
    private abstract class OtpListener extends BaseRequestListener
            implements DataResponseJson.ErrorListener {

        public OtpListener(Activity parent, ProgressDialog progressDialog,
                           DialogInterface.OnClickListener clickListener) {
            super(parent, progressDialog, clickListener);
        }

        /**
         * Reads the outer progressDialog, which is the one shown for the request that created this
         * listener.
         */
        protected void dismissProgress() {
            if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            String message;
            // Volley's timeout and no-connection errors get specific messages; every other
            // transport error gets a generic one.
            if (error instanceof TimeoutError) {
                message = "Network request timed out";
            } else if (error instanceof NoConnectionError) {
                message = "No internet Access, Check your internet connection.";
            } else {
                message = "Something went wrong. Please try after sometime.";
            }
            CommonUtil.showFailureDialog(progressDialog, activity, profileService, false, message);
        }

        @Override
        public void onServerFailure(ParsedError error) {
            CommonUtil.showFailureDialog(progressDialog, activity, profileService, false,
                    activity.getString(R.string.fatal_server_error));
        }

        @Override
        public void onAuthFailure(ParsedError error) {
            CommonUtil.showFailureDialog(progressDialog, activity, profileService, false,
                    activity.getString(R.string.label_internal_error));
        }

        @Override
        public void onParsingCodeFailure() {
            CommonUtil.showFailureDialog(progressDialog, activity, profileService, false,
                    activity.getString(R.string.label_internal_error));
        }

        @Override
        public void onErrorCodeFailure(String message) {
            CommonUtil.showFailureDialog(progressDialog, activity, profileService, false, message);
        }

        @Override
        public Type responseType() {
            // A raw DataResponse type, so the reply is parsed without a type argument.
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }
}
