/*
 * Turns an API error payload into one error code and a localized message. parseErrors reads the
 * errors object and keeps a recognised code from it. parsePaymentErrors reads a top-level
 * error_code and keeps only the merchant and scheme codes. Both go through setCode, which stores
 * the code in the inherited mCode and resolves the matching string resource into mMessage, so
 * AcceptSDK must already hold a context. hasErrors then reports whether any code was set.
 */
package de.evlabex.accept.sdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiErrorResponse extends ErrorResponse {

  static final private String ERROR_CODE = "error_code";
  static final private String ERRORS = "errors";
  static final private String BODY = "body";
  static final private String CODE = "code";
  static final private String AMOUNT = "amount";
  static final private String BASE = "base";
  private final String CASHBACK_AMOUNT = "cashback_amount";

  // API error codes
  static String VALIDATION_ERROR = "-300";
  static String SMS_ERROR = "-400";
  static String SMS_GATEWAY_ERROR = "-401";
  static String INVALID_EMAIL_ERROR = "-402";
  static final String MERCHANT_DISABLED = "-201";
  static final String MERCHANT_LIMIT_EXCEEDED = "-202";

  /**
   * Outside the -701 to -706 range, so parseErrors never keeps it and only parsePaymentErrors sets
   * it; setMessage has no branch for it, so it gets the unknown-error text.
   */
  static String NOT_SUPPORTED_SCHEME = "-709";
  /**
   * These six codes are accepted by parseErrors through its numeric range check, not by name, and
   * each has its own cashback message in setMessage.
   */
  private final String INVALID_RUPAY_PARAMETER = "-701";
  private final String INVALID_VISA_MASTERCARD_PARAMETER = "-702";
  private final String MULTIPLE_TRANSACTIONS_DEFINED = "-703";
  private final String CASBACK_WITH_SALE_NOT_SUPPORTED = "-704";
  private final String LOW_CASHBACK_AMOUNT = "-705";
  private final String HIGH_CASHBACK_AMOUNT = "-706";
  // error fields
  private String mBody;

  @Override
  void parseErrors(String data) {
    setCode(VALIDATION_ERROR); // default until a more specific code is found
    try {
      JSONObject dataJSON = new JSONObject(data);
      JSONObject errorsArr = dataJSON.optJSONObject(ERRORS);
      String error_code = null;
      // Without an errors object no code is read, so the result stays the validation default.
      if (errorsArr != null) {
        JSONArray amountArray = errorsArr.optJSONArray(AMOUNT);
        JSONArray baseArray = errorsArr.optJSONArray(BASE);
        JSONArray cashbackArray = errorsArr.optJSONArray(CASHBACK_AMOUNT);
        // Only one list is read, in this precedence: amount, then base, then a code on the errors
        // object itself, then cashback_amount. Within a list each element overwrites the code and
        // body, so the last object wins.
        if (amountArray != null) {
          for (int i = 0; i < amountArray.length(); i++) {
            JSONObject obj = amountArray.optJSONObject(i);
            if (obj != null) {
              error_code = obj.optString(CODE);
              if (obj.optString(BODY) != null)
                mBody = obj.optString(BODY);
            }
          }
        } else if (baseArray != null) {
          for (int i = 0; i < baseArray.length(); i++) {
            JSONObject obj = baseArray.optJSONObject(i);
            if (obj != null) {
              error_code = obj.optString(CODE);
              if (obj.optString(BODY) != null)
                mBody = obj.optString(BODY);
            }
          }
        } else if (errorsArr.has(CODE)) {
          error_code = errorsArr.optString(CODE);
        } else if (cashbackArray != null) {
          for (int i = 0; i < cashbackArray.length(); i++) {
            JSONObject obj = (JSONObject) cashbackArray.get(i);
            if (obj != null) {
              error_code = obj.optString(CODE);
              if (obj.optString(BODY) != null)
                mBody = obj.optString(BODY);
            }
          }
        }

        // find API error code
        if (error_code != null) {
          if (error_code.equalsIgnoreCase(SMS_ERROR))
            setCode(SMS_ERROR);
          else if (error_code.equalsIgnoreCase(SMS_GATEWAY_ERROR))
            setCode(SMS_GATEWAY_ERROR);
          else if (error_code.equalsIgnoreCase(INVALID_EMAIL_ERROR))
            setCode(INVALID_EMAIL_ERROR);
          else if (Integer.parseInt(error_code) <= -701 && Integer.parseInt(error_code) >= -706) {
            setCode (error_code);
          }
        }
      }
    } catch (JSONException | NumberFormatException e) {
      // On malformed JSON or a non-numeric code the validation code set before the try stays.
      // mBody may already hold a body read before the failure.
      L.e(this, "Error while processing api response", e);
    }
  }

  void parsePaymentErrors(JSONObject data) {
    String api_error_code = data.optString(ERROR_CODE);
    // optString returns an empty string for a missing key, and the literal text null is treated as
    // absent too.
    if (!TextUtils.isEmpty(api_error_code) && !api_error_code.equalsIgnoreCase("null")) {

      // Any other code leaves mCode as it was, so hasErrors only turns true for these three codes.
      if (api_error_code.equalsIgnoreCase(MERCHANT_DISABLED) ||
        api_error_code.equalsIgnoreCase(MERCHANT_LIMIT_EXCEEDED) ||
        api_error_code.equals(NOT_SUPPORTED_SCHEME)) {
        setCode(api_error_code);
      }
    }
  }

  boolean hasErrors() {
    // After parseErrors this is always true, because the validation default is set before any
    // parsing.
    return !TextUtils.isEmpty(mCode);
  }

  String getMessageBody() {
    return mBody;
  }

  /**
   * The message is derived from the code, so both stay in step.
   */
  private void setCode(String error) {
    mCode = error;
    setMessage(error);
  }

  private void setMessage(String error) {
    // A code with no branch here, including -709, falls through to the unknown-error text.
    if (error.equalsIgnoreCase(VALIDATION_ERROR)) {
      mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_api_validation);
    } else if (error.equalsIgnoreCase(SMS_ERROR)) {
      mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_api_smserror);
    } else if (error.equalsIgnoreCase(SMS_GATEWAY_ERROR)) {
      mMessage = AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_api_smsgatewayerror);
    } else if (error.equalsIgnoreCase(INVALID_EMAIL_ERROR)) {
      mMessage = AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_api_invalidemail);
    } else if (error.equalsIgnoreCase(MERCHANT_DISABLED)) {
      mMessage = AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_api_merchantdisabled);
    } else if (error.equalsIgnoreCase(MERCHANT_LIMIT_EXCEEDED)) {
      mMessage = AcceptSDK.getContext().getResources()
        .getString(R.string.acceptsdk_api_merchantlimitexceeded);
    } else if (error.equalsIgnoreCase(INVALID_RUPAY_PARAMETER)) {
      mMessage = AcceptSDK.getContext().getString(R.string.acceptsdk_cashback_error_invalid_rupay_param);
    } else if (error.equalsIgnoreCase(INVALID_VISA_MASTERCARD_PARAMETER)) {
      mMessage = AcceptSDK.getContext().getString(R.string.acceptsdk_cashback_error_invalid_visa_mc_param);
    } else if (error.equalsIgnoreCase(MULTIPLE_TRANSACTIONS_DEFINED)) {
      mMessage = AcceptSDK.getContext().getString(R.string.acceptsdk_cashback_error_multiple_transactions_defined);
    } else if (error.equalsIgnoreCase(CASBACK_WITH_SALE_NOT_SUPPORTED)) {
      mMessage = AcceptSDK.getContext().getString(R.string.acceptsdk_cashback_error_sale_not_supported);
    } else if (error.equalsIgnoreCase(LOW_CASHBACK_AMOUNT)) {
      mMessage = AcceptSDK.getContext().getString(R.string.acceptsdk_cashback_error_amount_to_low);
    } else if (error.equalsIgnoreCase(HIGH_CASHBACK_AMOUNT)) {
      mMessage = AcceptSDK.getContext().getString(R.string.acceptsdk_cashback_error_amount_to_high);
    } else {
      // unknown error
      mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_api_unknown);
    }
  }
}
