/*
 * Sends a card preauthorisation as a multipart POST to payments.json and turns the reply into a
 * PreAuthorisationResult. parseResponse stores the returned Payment and the emvicc_data hex, sets
 * failure codes from the payment's error fields, and records the last GUWID and transaction ID in
 * AcceptSDK. preReturnResult then maps the ApiResult code to a PreAuthResultCodeType and decodes
 * the EMV TLV data into issuer authentication data, response code and scripts. postExecuteRequest
 * passes the result to the CNP controller when one exists and notification was requested.
 */
package de.evlabex.accept.sdk;

import android.content.Context;
import android.text.TextUtils;

import de.evlabex.accept.sdk.cnp.CNPController;
import de.evlabex.accept.sdk.cnp.PreAuthResultCodeType;
import de.evlabex.accept.sdk.cnp.PreAuthorisationResult;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.util.emv.BERTLV;
import de.evlabex.accept.sdk.util.emv.EMVUtil;
import de.evlabex.accept.sdk.util.emv.EmvUtils;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

class PostPreauthorizePaymentRequest extends CustomRequest<PreAuthorisationResult> {

	private static String TAG = PostPreauthorizePaymentRequest.class.getSimpleName();
	/**
	 * Both this phrase and the technical message are lower-cased with Locale.US, which makes the
	 * contains check in isInsufficientFund case-insensitive.
	 */
	private static final String INSUFFICIENT_FUNDS_FOR_CREDIT_CARD_PHRASE = "limit is exceeded".toLowerCase(Locale.US);
	private RequestPayment payment;
	private Payment preauthorisedPayment;
	private String EMVICCData = null;
	/**
	 * When false, postExecuteRequest leaves the CNP controller unaware of this result.
	 */
	private boolean notifyController = true;

	PostPreauthorizePaymentRequest(Context context, RequestPayment payment, boolean notifyController) {
		super(RequestType.POST, RequestCollisionPolicy.CANCEL_OLD);

		addGETParam(RequestParam.AUTH_TOKEN);
		MultipartEntity entity = payment.getFormEntity();

		// The resource value is only the default. The POS entry mode check below can turn raw CNP
		// data off.
		boolean useCnpRawData = context.getApplicationContext().getResources().getBoolean(R.bool.use_cnp_raw_data);

		// Raw CNP data is turned off only when a signature has been captured and the POS entry
		// mode starts with "90" or "02".
		if (payment.cardDetails != null && payment.cardDetails.getPOSEntryMode() != null) {
			if ((payment.cardDetails.getPOSEntryMode().startsWith("90")
				|| payment.cardDetails.getPOSEntryMode().startsWith("02")) && AcceptSDK.getSignatureBytes() != null) {
					useCnpRawData = false;
			}
		}

		PaymentRequestV3.decoratePaymentRequest(entity, payment.getCardDetails(), useCnpRawData);

		if (AcceptSDK.getSubMerchant() != null) {
			PaymentRequestV3.addSubMerchantInfo(entity, AcceptSDK.getSubMerchant());
		}

		PaymentRequestV3.addPaymentAdditionalFields(entity, AcceptSDK.getPaymentAdditionalFields());

		PaymentRequestV3.addCashBackAttributes(entity);

		setPostEntity(entity);

		this.payment = payment;
		this.notifyController = notifyController;
	}

	@Override
	protected void preExecuteRequest() {}

	@Override
	protected PreAuthorisationResult parseResponse(String response) throws JSONException,
			ParseException {

		JSONObject data = new JSONObject(response);

		// The Payment is built before the success check so that preReturnResult has it even when
		// the request is failed below.
		this.preauthorisedPayment = new Payment(data);
		if (getApiResult().isSuccess()) {
			getApiResult().parsePaymentErrors(data);
		}
		// Runs only when the HTTP call succeeded but the body reports errors or a REJECTED status.
		// Error code 55 fails as IncorrectPIN, insufficient funds as InsufficientFunds, and
		// NOT_SUPPORTED_SCHEME as SchemeNotSupported; anything else fails as IllegalArguments.
		if(getApiResult().isSuccess() && (getApiResult().getApiErrorResponse().hasErrors() ||
				preauthorisedPayment.getStatus().equals(AcceptSDK.Status.REJECTED)))
		{
			if(preauthorisedPayment.getErrorCode() == 55)
				fail(ApiResult.Fail.IncorrectPIN, null);
			else if(isInsufficientFund(preauthorisedPayment)) {
				fail(ApiResult.Fail.InsufficientFunds, null);
			} else if(getApiResult().getApiErrorResponse().getCode().equals(ApiErrorResponse.NOT_SUPPORTED_SCHEME)) {
				fail(ApiResult.Fail.SchemeNotSupported, null);
			} else
				fail(ApiResult.Fail.IllegalArguments, null);
		}

		// optString returns "" for a missing key, so EMVICCData is never null after this point. An
		// absent field decodes to zero bytes, and the TLV loop does not run.
		String GUWID = data.optString("guwid");
		String authCode = data.optString("authorization_code");
		EMVICCData = data.optString("emvicc_data");

		// Writes the authorisation code back into the caller's card details, which the request
		// object shares with the caller.
		payment.getCardDetails().setAuthorozationNumber(authCode);

		// Save the last GUWID.
		AcceptSDK.setLastGuwid(GUWID);

		if(preauthorisedPayment != null) {
			AcceptSDK.setLastTransactionID(preauthorisedPayment.getTransactionId());
		}

		// The value returned here is not the final result. preReturnResult builds it from
		// preauthorisedPayment and EMVICCData, so it relies on this method having stored them.
		return null;
	}

	/**
	 * Error code 51 always counts as insufficient funds. Code 5 counts only when the technical
	 * message contains "limit is exceeded", in any letter case.
	 */
	private boolean isInsufficientFund(Payment payment) {
		return payment.getErrorCode() == 51 ||
				(payment.getErrorCode() == 5 && payment.technicalMessage != null && payment.technicalMessage.toLowerCase(Locale.US).contains(INSUFFICIENT_FUNDS_FOR_CREDIT_CARD_PHRASE));
	}

	@Override
	protected String getURI() {
		return "payments.json";
	}

	@Override
	protected PreAuthorisationResult preReturnResult() {


		// If parseResponse never ran, for example after a network failure, preauthorisedPayment
		// stays null and so does EMVICCData, so processEMVICCData skips decoding and only applies
		// the response-code default.
		PreAuthResultCodeType codeTmp  = resultFromCode(getApiResult().getCode());
		L.d(TAG, ">>> PreAuthResult code "+  codeTmp.name()+" / "+getApiResult().getCode().name());

		PreAuthorisationResult result = new PreAuthorisationResult(codeTmp);
		result.setPayment(preauthorisedPayment);
		processEMVICCData(EMVICCData, result);


		return result;
	}

	@Override
	protected void postExecuteRequest() {
		// The controller receives getResult(), which is the value that preReturnResult produced.
		CNPController<?> controller = AcceptSDK.getCNPController();
		if (controller != null) {
			if (notifyController) {
				controller.setPreauthorizationResult(getResult());
			}
		}
	}

	/**
	 * Decodes BER-TLV items one after another until the stream is empty. Any parsing exception
	 * downgrades a SUCCESS to DECLINED but leaves other result codes as they are.
	 */
	private void processEMVICCData(String emvData,PreAuthorisationResult result){

		if(emvData != null) {

			result.setEmvData(emvData);

			byte[] data = EvlabexAPI.hexStringToByteArray(emvData);

			ByteArrayInputStream stream = new ByteArrayInputStream(data);

			try {
				ArrayList<BERTLV> emvIccData = new ArrayList<BERTLV>();

				BERTLV tlv;
				StringBuilder issuerScripts = new StringBuilder();

				while (stream.available() > 0) {
					tlv = EMVUtil.getNextTLV(stream);
					emvIccData.add(tlv);

					// The tag 91 value is stored as upper-case hex issuer authentication data.
					if (tlv.getTag().getId().equals("91")) {
						String tag91Value = EmvUtils.hexFromBytes(tlv.getValueBytes()).toUpperCase();
						result.setIssuerAuthenticationData(tag91Value);

					} else if (tlv.getTag().getId().equals("8a")) {
						String hexes = EmvUtils.hexFromBytes(tlv.getValueBytes());

						// Tag 8A holds the response code as ASCII bytes
						StringBuffer buffer = new StringBuffer();
						// Each pair of hex digits becomes one character; for example, "3030"
						// becomes "00". A byte above 7F makes Byte.parseByte throw, which the
						// catch below turns into DECLINED when the result was SUCCESS.
						for (int i = 0; i < hexes.length(); i += 2) {

							String temp = hexes.substring(i, i + 2);
							byte b = Byte.parseByte(temp, 16);

							buffer.append(new String(new byte[]{b}));
						}
						String tag8aValue = buffer.toString();
						result.setIssuerResponseCode(tag8aValue);

					} else if (tlv.getTag().getId().equals("71") || tlv.getTag().getId().equals("72")) {
						String tagScriptValue = EmvUtils.hexFromBytes(tlv.getValueBytes()).toUpperCase();
						// The length is padded to two hex digits; for example, 5 value bytes give
						// "05" and 200 give "C8".
						String len = Integer.toHexString(tlv.getValueBytes().length).toUpperCase();
						if (len.length() == 0) {
							len = "00";
						} else if (len.length() == 1) {
							len = "0" + len;
						}
						// Scripts from tags 71 and 72 are appended in stream order, each as tag,
						// length and value; for example, a 71 with value AABBCC adds "7103AABBCC".
						// The result always holds the full concatenation so far.
						issuerScripts.append(tlv.getTag().getId()+len+tagScriptValue);
						result.setIssuerScript(issuerScripts.toString());
					}
				}
			} catch (Exception ex) {
				if (result.getPreAuthResultCode() == PreAuthResultCodeType.SUCCESS) {
					result.setPreAuthResultCode(PreAuthResultCodeType.DECLINED);
				}
			}
		}
		// Unless the result is NETWORK_NOT_AVAILABLE or TIMEOUT, a missing issuer response code
		// defaults to "05".
		if ((result.getPreAuthResultCode() != PreAuthResultCodeType.NETWORK_NOT_AVAILABLE &&
				result.getPreAuthResultCode() != PreAuthResultCodeType.TIMEOUT) &&
				TextUtils.isEmpty(result.getIssuerResponseCode())) {
			result.setIssuerResponseCode("05");
		}


		if (result.getPreAuthResultCode() == PreAuthResultCodeType.SUCCESS) {
			if (TextUtils.isEmpty(result.getIssuerResponseCode())) {
				result.setIssuerResponseCode("05");
			}
		}
	}

	/**
	 * Ok maps to SUCCESS, Cancelled to CANCEL, Network to NETWORK_NOT_AVAILABLE, NetworkTimeOut to
	 * TIMEOUT, and InternalServerError and ServerDeploy to UNABLE_TO_GO_ONLINE. Every other code,
	 * including any unlisted one, maps to DECLINED.
	 */
	private PreAuthResultCodeType resultFromCode(ApiResult.Code code){
		PreAuthResultCodeType  result = PreAuthResultCodeType.DECLINED;
		switch (code){
			case Cancelled:
				result = PreAuthResultCodeType.CANCEL;
				break;
			case CardDataNotSet:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case CurrencyNotSet:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case EmailError:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case FailureConfigDownload:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case IllegalArguments:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case IncorrectPIN:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case InsufficientFunds:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case InternalServerError:
				result = PreAuthResultCodeType.UNABLE_TO_GO_ONLINE;
				break;
			case Network:
				result = PreAuthResultCodeType.NETWORK_NOT_AVAILABLE;
				break;
			case NetworkTimeOut:
				result = PreAuthResultCodeType.TIMEOUT;
				break;
			case ItemLessThanZero:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case ItemsNotSet:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case MerchantDisabled:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case MerchantLimitExceeded:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case NoSMSGatewayError:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case Ok:
				result = PreAuthResultCodeType.SUCCESS;
				break;
			case ParameterIsNull:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case PaymentMethodNotSet:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case RefundRejected:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case ReverseRejected:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case SMSError:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case ServerDeploy:
				result = PreAuthResultCodeType.UNABLE_TO_GO_ONLINE;
				break;
			case SignatureNotSet:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case TipLessThanZero:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case TransactionTypeNotSet:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case Unauthorized:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case Unexpected:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case ValidationError:
				result = PreAuthResultCodeType.DECLINED;
				break;
			case EvlabexError:
				result = PreAuthResultCodeType.DECLINED;
				break;
			default:
				result = PreAuthResultCodeType.DECLINED;
				break;
		}
		return  result;
	}
}
