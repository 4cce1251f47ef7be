/*
 * Completes a preauthorised payment by sending a multipart PUT to payments/<last transaction
 * ID>.json. The form is built once in the constructor from AcceptSDK state: the last application
 * cryptogram, a fixed expects_tc of 0, and the signature PNG when the transaction is certified
 * with a signature. The reply is mapped by Jackson to an AcceptTransaction, and payment errors in
 * it fail the request as IllegalArguments.
 */
package de.evlabex.accept.sdk;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.evlabex.accept.sdk.backend.AcceptTransaction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

class PostTransactionCompletionRequest extends CustomRequest<AcceptTransaction> {

	PostTransactionCompletionRequest() {
		// The entity is built here, so the cryptogram and signature read are the values in
		// AcceptSDK when the request is constructed, not when it is sent.
		super(RequestType.PUT, RequestCollisionPolicy.CANCEL_OLD, false);

		addGETParam(RequestParam.AUTH_TOKEN);
		setPostEntity(getTransactionUpdateFormEntity());
	}

	@Override
	protected AcceptTransaction parseResponse(String response) throws JSONException {

		AcceptTransaction transaction;
		try {
			// Jackson's IOException is rethrown as JSONException so that callers handle only the
			// declared exception type.
			transaction = new ObjectMapper().readValue(response, AcceptTransaction.class);
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}

		JSONObject json = new JSONObject(response);
		getApiResult().parsePaymentErrors(json);
		// The request is failed, but the parsed transaction is still returned.
		if (getApiResult().getApiErrorResponse().hasErrors()) {
			fail(ApiResult.Fail.IllegalArguments, null);
		}
		return transaction;
	}

	@Override
	protected String getURI() {
		// Uses the transaction ID that PostPreauthorizePaymentRequest stores through
		// AcceptSDK.setLastTransactionID. If that value is null, the path becomes
		// payments/null.json.
		return "payments/" + AcceptSDK.getLastTransactionID() + ".json";
	}

	@Override
	protected void preExecuteRequest() {}

	private MultipartEntity getTransactionUpdateFormEntity() {
		// The certificate part is added only when the cryptogram is non-empty, while expects_tc is
		// always sent as "0".
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			String transactionCertificate = AcceptSDK.getLastApplicationCryptogram();
			if (!TextUtils.isEmpty(transactionCertificate)) {
				multipartEntity.addPart("payment[cnp_transaction_certificate]", new StringBody(transactionCertificate));
			}
			multipartEntity.addPart("payment[expects_tc]", new StringBody("0"));

			// Add the signature.
			if(AcceptSDK.isCurrentTransactionCertifiedWithSignature()) {
				byte[] signatureBytes = AcceptSDK.getSignatureBytes();
				if( signatureBytes != null) {
					L.e(this,"SIGNATURE INCLUDED");
					// Add an image part to the upload.
					ByteArrayBody signaturesBytesBody = new ByteArrayBody(signatureBytes, "image/png", "signature.png");
					multipartEntity.addPart(RequestPayment.payBracket("signature"), signaturesBytesBody);
				}
			}

		} catch (UnsupportedEncodingException e) {
			// After an encoding failure, the entity is still returned with whatever parts were
			// added before it.
			L.e(AcceptSDK.TAG, "Unsupported encoding while uploading a payment", e);
		}
		return multipartEntity;
	}
}
