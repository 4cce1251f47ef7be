/*
 * Collects the outcome of one SDK request: a Code, a success flag, a user-facing message, an
 * optional stack text, and the parsed HTTP status, API error and Evlabex error details. A caller
 * hands the HTTP response to handleResponse, may pass error bodies to parsePaymentErrors or
 * parseWDErrors, and marks the outcome with success, fail or cancel. Most failure paths append a
 * localized string to mMessage rather than replace it, so repeated calls accumulate text.
 * isSuccess looks only at the code. getDescription and toDebugString render every detail that was
 * collected.
 */
package de.evlabex.accept.sdk;

import android.content.res.Resources;
import android.text.TextUtils;

import de.evlabex.accept.sdk.model.WCDCode;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Outcome of an SDK call: a Code, a user-facing message built by appending localized texts, and
 * optional HTTP, API and Evlabex error details.
 */
public class ApiResult {

  /**
   * In fail(), each value maps to the Code constant of the same name and to its own localized
   * text.
   */
  public enum Fail {
    Network,
    Unexpected,
    IllegalArguments,
    EvlabexError,
    ReverseRejected,
    RefundRejected,
    ItemsNotSet,
    CurrencyNotSet,
    ItemLessThanZero,
    TransactionTypeNotSet,
    SignatureNotSet,
    CardDataNotSet,
    TipLessThanZero,
    ParameterIsNull,
    PaymentMethodNotSet,
    NetworkTimeOut,
    IncorrectPIN,
    InsufficientFunds,
    CashbackDisabledMerchant,
    SchemeNotSupported
  }

  /**
   * Besides the Fail mapping, handleResponse and setCodeFromApi set these codes from HTTP statuses
   * and API error codes.
   */
  public enum Code {
    Ok,
    Cancelled,
    Network,
    NetworkTimeOut,
    Unexpected,
    IllegalArguments,
    ServerDeploy,
    Unauthorized,
    ValidationError,
    SMSError,
    NoSMSGatewayError,
    EvlabexError,
    MerchantDisabled,
    MerchantLimitExceeded,
    ReverseRejected,
    RefundRejected,
    ItemsNotSet,
    CurrencyNotSet,
    ItemLessThanZero,
    TransactionTypeNotSet,
    SignatureNotSet,
    CardDataNotSet,
    TipLessThanZero,
    InternalServerError,
    EmailError,
    ParameterIsNull,
    PaymentMethodNotSet,
    TerminalConfigurationUploadFailed,
    IncorrectPIN,
    InsufficientFunds,
    FailureConfigDownload,
    CashbackDisabledMerchant,
    CashbackPaymentError,
    SchemeNotSupported
  }

  private final static String HEADER_APP_VERSION = "X-MOBILE-APPLICATION-VERSION";

  private static final String NEED_UPDATE = "NEED_UPDATE";

  /**
   * Written by the constructors, success, fail and cancel, but isSuccess reads mCode instead. The
   * flag only appears in toDebugString.
   */
  private boolean mSuccess;
  private String mStack;
  private String mMessage;
  private Code mCode;
  private StatusCode mStatusCode;
  private ApiErrorResponse mApiResponse;
  private WDErrorResponse mWDResponse;
  /**
   * Opaque payload attached by the caller through setResult; nothing in this class reads it.
   */
  private Object result;

  // constructors
  public ApiResult() {
    // Starts as Cancelled rather than Ok, so a result never marked with success reports failure.
    mSuccess = false;
    mStack = "";
    mMessage = "";
    mCode = Code.Cancelled;
  }

  public ApiResult(Code status) {
    mSuccess = false;
    mStack = "";
    mMessage = "";
    mCode = status;
  }

  public ApiResult(Code status, boolean success, String message, String stack) {
    mSuccess = success;
    mStack = stack;
    mMessage = message;
    mCode = status;
  }

  // get data from response
  boolean handleResponse(HttpResponse response, String data) {
    // The statuses listed below get their own code; any other status outside 2xx fails as a
    // server error (5xx) or an illegal request, and a 2xx status leaves the current code.
    mStatusCode = new StatusCode(response.getStatusLine().getStatusCode(),
      response.getStatusLine().getReasonPhrase());
    // Example: 502 reaches the default branch, is not 2xx and is at least 500, so it becomes
    // InternalServerError. 204 is 2xx and leaves the code untouched.
    switch (mStatusCode.getCode()) {
      case 403:
        mCode = Code.Unauthorized;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_result_unauthorized_403);
        break;
      case 401:
        // Unlike the other statuses, 401 clears the message instead of appending to it.
        mMessage = "";
        mCode = Code.Unauthorized;
        break;
      case 422:
        mApiResponse = new ApiErrorResponse();
        // With no body the code stays as it was, and mApiResponse is left without a code.
        if (data != null) {
          mApiResponse.parseErrors(data);
          setCodeFromApi();
        }
        break;
      case 500:
        mCode = Code.InternalServerError;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_result_internalservererror_500);
        break;
      case 503:
        mCode = Code.ServerDeploy;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_result_serverdeploy_503);
        break;
      case 404:
        mCode = Code.IllegalArguments;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_result_illegalarguments_404);
        break;
      default:
        if (!isOkStatus()) {
          // Example: 409 is below 500 and becomes IllegalArguments.
          mCode = mStatusCode.getCode() >= 500 ? Code.InternalServerError : Code.IllegalArguments;
          mMessage += AcceptSDK.getContext().getResources()
              .getString(R.string.acceptsdk_result_http_error);
        }
        break;
    }

    // The value is always true, so it says nothing about the status; callers should check getCode
    // or isOkStatus.
    return true;
  }

  /**
   * Maps the code held by mApiResponse to a Code and appends the matching text. It relies on
   * mApiResponse having been filled by parseErrors or parsePaymentErrors.
   */
  private void setCodeFromApi() {

    int apiErrorCode;
    try {
      // A null or non-numeric code falls back to the validation code, -300.
      apiErrorCode = Integer.parseInt(mApiResponse.getCode());
    } catch (NumberFormatException e) {
      apiErrorCode = Integer.parseInt(ApiErrorResponse.VALIDATION_ERROR);
    }

    // Example: an API code of "-705" parses to -705 and hits the cashback group, giving
    // CashbackPaymentError with the low-cashback text that ApiErrorResponse already resolved.
    switch (apiErrorCode) {
      case -300:
        mCode = Code.ValidationError;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_api_validation);
        break;
      case -400:
        mCode = Code.SMSError;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_api_smserror);
        break;
      case -401:
        mCode = Code.NoSMSGatewayError;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_api_smsgatewayerror);
        break;
      case -402:
        mCode = Code.EmailError;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_api_invalidemail);
        break;
      case -201:
        mCode = Code.MerchantDisabled;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_api_merchantdisabled);
        break;
      case -202:
        mCode = Code.MerchantLimitExceeded;
        mMessage += AcceptSDK.getContext().getResources()
            .getString(R.string.acceptsdk_api_merchantlimitexceeded);
        break;
      case -701:
      case -702:
      case -703:
      case -704:
      case -705:
      case -706:
        mCode = Code.CashbackPaymentError;
        mMessage += mApiResponse.getMessage();
        break;
      // The code changes only when AcceptSDK holds a cashback item; otherwise code and message
      // stay as they were.
      case 27000:
        if (AcceptSDK.getCashBackItem() != null) {
          mCode = Code.CashbackDisabledMerchant;
          mMessage += AcceptSDK.getContext().getResources()
              .getString(R.string.acceptsdk_feature_not_available);
        }
        break;
      // Unmatched codes, such as -709 from parsePaymentErrors, leave both code and message
      // unchanged.
      default:
        break;
    }

  }

  void parsePaymentErrors(JSONObject data) {
    // A fresh instance replaces any earlier API error details.
    mApiResponse = new ApiErrorResponse();
    mApiResponse.parsePaymentErrors(data);
    if (mApiResponse.hasErrors()) {
      setCodeFromApi();
    }
  }

  /**
   * Only records the Evlabex details for getEvlabexError, getDescription and getEvlabexMessage;
   * the Code is not changed here.
   */
  void parseWDErrors(String data) {
    mWDResponse = new WDErrorResponse();
    mWDResponse.parseErrors(data);
  }

  // set status of result
  void cancel() {
    // Only an Ok result becomes Cancelled, so a failure code set earlier survives cancel.
    if (mCode == Code.Ok) {
      mCode = Code.Cancelled;
    }
    mSuccess = false;
  }

  void fail(Fail fail, String stack) {
    // A null stack keeps the previously stored one.
    if (stack != null)
      mStack = stack;

    fail(fail);
  }

  void fail(Fail fail) {
    mSuccess = false;
    if (fail.equals(Fail.Network)) {
      mCode = Code.Network;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_network);
    } else if (fail.equals(Fail.NetworkTimeOut)) {
      mCode = Code.NetworkTimeOut;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_network_timeout);
    } else if (fail.equals(Fail.Unexpected)) {
      mCode = Code.Unexpected;
      // Unlike the other branches this sets text only when the message is null or empty, so an
      // earlier message is kept as it is.
      if (TextUtils.isEmpty(mMessage)) {
        mMessage = AcceptSDK.getContext().getResources()
          .getString(R.string.acceptsdk_result_fail_unexpected);
      }
    } else if (fail.equals(Fail.IllegalArguments)) {
      mCode = Code.IllegalArguments;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_illegalarguments);
    } else if (fail.equals(Fail.IncorrectPIN)) {
      mCode = Code.IncorrectPIN;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_incorrect_pin);
    } else if (fail.equals(Fail.InsufficientFunds)) {
      mCode = Code.InsufficientFunds;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_insufficient_funds);
    } else if (fail.equals(Fail.EvlabexError))    {
      mCode = Code.EvlabexError;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_wirecarderror);
    } else if (fail.equals(Fail.ReverseRejected)) {
      mCode = Code.ReverseRejected;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_reverserejected);
    } else if (fail.equals(Fail.RefundRejected)) {
      mCode = Code.RefundRejected;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_refundrejected);
    } else if (fail.equals(Fail.ItemsNotSet)) {
      mCode = Code.ItemsNotSet;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_itemsnotset);
    } else if (fail.equals(Fail.CurrencyNotSet)) {
      mCode = Code.CurrencyNotSet;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_currencynotset);
    } else if (fail.equals(Fail.ItemLessThanZero)) {
      mCode = Code.ItemLessThanZero;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_itemlessthanzero);
    } else if (fail.equals(Fail.TransactionTypeNotSet)) {
      mCode = Code.TransactionTypeNotSet;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_transactiontypenotset);
    } else if (fail.equals(Fail.SignatureNotSet)) {
      mCode = Code.SignatureNotSet;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_signaturenotset);
    } else if (fail.equals(Fail.CardDataNotSet)) {
      mCode = Code.CardDataNotSet;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_carddatanotset);
    } else if (fail.equals(Fail.TipLessThanZero)) {
      mCode = Code.TipLessThanZero;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_tiplessthanzero);
    } else if (fail.equals(Fail.ParameterIsNull)) {
      mCode = Code.ParameterIsNull;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_acceptisnull);
    } else if (fail.equals(Fail.PaymentMethodNotSet)) {
      mCode = Code.PaymentMethodNotSet;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_paymentmethodset);
    } else if (fail.equals(Fail.CashbackDisabledMerchant)) {
      mCode = Code.CashbackDisabledMerchant;
      mMessage += AcceptSDK.getContext().getResources()
          .getString(R.string.acceptsdk_feature_not_available);
    } else if (fail.equals(Fail.SchemeNotSupported)) {
      mCode = Code.SchemeNotSupported;
      mMessage += AcceptSDK.getContext().getResources()
          .getString(R.string.acceptsdk_api_scheme_not_supported);
    } else {
      // Reached only by a value not matched by any branch above.
      mCode = Code.Unexpected;
      mMessage += AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_result_fail_unexpected);
    }
  }

  void success() {
    mSuccess = true;
    // The message is not cleared, so text appended by earlier failures remains.
    mCode = Code.Ok;
  }

  // get methods
  boolean isOkStatus() {
    // Stays false until handleResponse has stored a status.
    return mStatusCode != null && mStatusCode.getCode() >= 200 && mStatusCode.getCode() < 300;
  }

  StatusCode getStatusCode() {
    return mStatusCode;
  }

  ApiErrorResponse getApiErrorResponse() {
    return mApiResponse;
  }

  WDErrorResponse getWDErrorResponse() {
    return mWDResponse;
  }

  String getStack() {
    return mStack;
  }

  /**
   * Public accessors
   */

  public boolean isSuccess() {
    // Decided by the code alone, so a result built with success=true but a non-Ok code reports
    // false.
    return mCode == Code.Ok;
  }

  public Code getCode() {
    return mCode;
  }

  /**
   * @return user friendly message for all statuses
   */
  public String getMessage() {
    return mMessage;
  }

  /**
   * @return detail information
   */
  public String getDescription() {
    // The HTTP, API, Evlabex and stack sections are added only when that data is present.
    StringBuilder sb = new StringBuilder();
    sb.append(" Code: " + mCode);
    sb.append(" Message: " + mMessage);
    if (mStatusCode != null) {
      sb.append("\nHttp status: " + mStatusCode.getCode() + ", ");
      sb.append("Http description: " + mStatusCode.getDescription() + ", ");
    }
    // The API section needs both a parsed response and a set code, so an empty ApiErrorResponse
    // adds nothing.
    if(mApiResponse!=null && mApiResponse.hasErrors()) {
      sb.append("\nApi errors: " + mApiResponse.hasErrors() + ", ");
      sb.append("Api error code: " + mApiResponse.getCode() + ", ");
      sb.append("Api error message body: " + mApiResponse.getMessageBody() + ", ");
      sb.append("Api error hint message: " + mApiResponse.getMessage() + ", ");
    }
    if (mWDResponse != null) {
      sb.append("\nEvlabex error code: " + mWDResponse.getCode() + ", ");
      sb.append("Evlabex error message: " + mWDResponse.getMessage() + ", ");
      sb.append("Evlabex error type: " + mWDResponse.getType() + ", ");
      sb.append("Evlabex error advice: " + mWDResponse.getAdvice() + ", ");
      sb.append("Evlabex Guwid: " + mWDResponse.getGuwid());
      sb.append("Evlabex timestamp: " + mWDResponse.getTimestamp() + ", ");
    }
    if (!TextUtils.isEmpty(mStack))
      sb.append("\nStack trace: " + mStack);
    return sb.toString();
  }

  @Deprecated
  public String getEvlabexMessage() {
    // Stays empty when there is no Evlabex response or its code is empty.
    String message = "";
    if (mWDResponse != null && !TextUtils.isEmpty(mWDResponse.getCode())) {
      message = mapToString(mWDResponse.getCode());
    }

    return message;
  }

  /**
   * Map error code to message
   *
   * @param error
   *            - error code as String
   * @return mapped error as String
   */
  private String mapToString(String error) {

    Resources resources;
    String message = null;
    // Returns null without a context. With a context it returns an empty string when no matching
    // resource exists.
    if (AcceptSDK.getContext() != null)
      resources = AcceptSDK.getContext().getResources();
    else
      return null;
    if (resources != null) {

      // Example: error code "500" looks up the string resource named acceptsdk_code_500 in the
      // app's own package.
      int resourceId = resources.getIdentifier("acceptsdk_code_" + error, "string", AcceptSDK
        .getContext().getPackageName());

      // getIdentifier returns 0 when no resource has that name and type.
      if (resourceId != 0) {
        message = AcceptSDK.getContext().getResources()
          .getString(resourceId);
      } else
        message = "";
    }

    return message;
  }

  @Override
  @Deprecated
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(" Success: " + isSuccess());
    sb.append(" Code: " + mCode);
    sb.append(" Message: " + mMessage + "\n");

    return "ApiResult:: " + sb.toString();
  }

  @Deprecated
  public String toDebugString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Full ApiResult:: ");
    sb.append(" Success: " + isSuccess());
    sb.append(" Code: " + mCode);
    sb.append(" Message: " + mMessage + "\n");
    if (mStatusCode != null) {
      sb.append("HttpStatus code: " + mStatusCode.getCode() + ", ");
      sb.append("HttpStatus description: " + mStatusCode.getDescription() + ", ");
    }
    // The raw success flag is shown beside isSuccess, which is derived from the code.
    sb.append("is Success: " + mSuccess + ", ");
    sb.append("Hint Messages: " + mMessage + ", ");
    if (mApiResponse != null && mApiResponse.hasErrors()) {
      sb.append("Api errors: " + mApiResponse.hasErrors() + ", ");
      sb.append("Api error code: " + mApiResponse.getCode() + ", ");
      sb.append("Api error message body: " + mApiResponse.getMessageBody() + ", ");
      sb.append("Api error hint message: " + mApiResponse.getMessage() + ", ");
    }
    if (mWDResponse != null) {
      sb.append("WD error code: " + mWDResponse.getCode() + ", ");
      sb.append("WD error message: " + mWDResponse.getMessage() + ", ");
      sb.append("WD error type: " + mWDResponse.getType() + ", ");
      sb.append("WD error advice: " + mWDResponse.getAdvice() + ", ");
      sb.append("WD Guwid: " + mWDResponse.getGuwid());
      sb.append("WD timestamp: " + mWDResponse.getTimestamp() + ", ");
    }
    return sb.toString();
  }

  public WCDCode getEvlabexError() {
    // Null until parseWDErrors has run.
    return mWDResponse == null ? null : mWDResponse.getEvlabexError();
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }
}
