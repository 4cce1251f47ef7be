/*
 * Fetches the user record from "user.json" and, when parsing is on, copies merchant, EMV and
 * amount settings into the SDK and its preferences, then runs each extension login step in turn.
 * With parseResponse false the body is still parsed as JSON, so malformed text still throws, but
 * nothing is stored.
 */
package de.evlabex.accept.sdk;

import android.text.TextUtils;

import de.evlabex.accept.sdk.extensions.LoginStep;
import de.evlabex.accept.sdk.model.EMVConfig;

import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class GetUserRequest extends CustomRequest<Object> {

	public static final String NAME = "CoreGetUserRequest";

	public static final String PARAM_AID_CONFIGURATIONS = "aid_configurations";

	private boolean parseResponse = true;

	GetUserRequest(boolean parseResponse) {
		super(RequestType.GET, RequestCollisionPolicy.CANCEL_OLD);
		addGETParam(RequestParam.AUTH_TOKEN);
		this.parseResponse = parseResponse;
	}

	GetUserRequest() {
		this(true);
	}

	@Override
	protected Object parseResponse(String response) throws JSONException, ParseException {
		JSONObject data = new JSONObject(response);
		if (parseResponse) {
			Merchant merchant = new Merchant(data);
			// The EMV config is set before the currency check, so it stays in place even when that
			// check throws.
			EMVConfig emvConfig = EMVConfig.fromUserData(data);
			AcceptSDK.setEMVConfig(emvConfig);

			String currency = merchant.getCurrency();
			if (TextUtils.isEmpty(currency)) {
				Set<String> currencies = merchant.getCurrencies();
				if (!currencies.isEmpty()) {
					// Without a single currency, the first element of the set's array form is
					// used; which one that is follows the set's iteration order.
					currency = currencies.toArray(new String[currencies.size()])[0];
				}
			}
			if (TextUtils.isEmpty(currency)) {
				// Throwing here leaves merchant info and amount preferences unstored.
				throw new JSONException("Can't parse currency.");
			}
			getAPI().getPreferences().storeMerchantInfo(merchant);
			getAPI()
			  .getPreferences()
			  .storeAmountPreferences(
			    currency,
			    merchant.getAmountLowerLimit(),
			    merchant.getAmountUpperLimit(),
			    merchant.getServiceChargeAmount(),
			    merchant.getCountryTaxRatesArrayString(),
			    merchant.getCurrencies());
			getAPI().getPreferences().setMerchantCategoryCode(merchant.getMerchantCategoryCode());

			// set service charge configuration
			getAPI().getPreferences().setMerchantServiceCharge(merchant.getMerchantServiceCharge());
			getAPI().getPreferences().setMerchantServiceChargeTax(merchant.getMerchantServiceChargeTax());
			getAPI()
			  .getPreferences()
			  .setMerchantServiceChargeFixedAmount(merchant.getMerchantServiceChargeFixedAmount());
			getAPI().getPreferences().setMerchantWait_for_receipt_ms(merchant.getWait_for_receipt_ms());
			getAPI().getPreferences().setMerchantRefreshReceiptFreqMs(merchant.getRefresh_receipt_freq_ms());

			// overwrite server fee if specified so by the 'acceptsdk_dont_use_server_service_charge' resource
			if (AcceptSDK.getContext().getResources().getBoolean(R.bool.acceptsdk_dont_use_server_service_charge)) {
				getAPI().getPreferences().setServiceChargeAmount(0.0F);
				getAPI().getPreferences().setServiceChargeTax(0.0F);
			}

			// extensions post user process
			List<LoginStep> steps = AcceptSDK.getExtensionLoginSteps();
			if (steps != null) {
				for (LoginStep step : steps) {
					// Checked before and after each step, so a stop during a long step returns at
					// once without setting a result.
					if (isStopped()) {
						return null;
					}
					ApiResult temp = step.execute();
					if (isStopped()) {
						return null;
					}
					// Only a non-null, unsuccessful result with code Network or NetworkTimeOut
					// ends the loop and becomes this request's result; other failures and null
					// results let the next step run.
					if ((temp == null || !temp.isSuccess()) &&
						(temp != null && (temp.getCode() == ApiResult.Code.Network || temp.getCode() == ApiResult.Code.NetworkTimeOut))) {
						setAPIResult(temp);
						return null;
					}
				}
			}
		}
		return null;
	}

	@Override
	protected String getURI() {
		return "user.json";
	}

	@Override
	protected void preExecuteRequest() {
		//no additional action required
	}
}
