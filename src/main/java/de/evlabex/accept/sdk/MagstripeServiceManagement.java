/*
 * Decides from a magnetic-stripe service code and a BIN or PAN whether to prefer the chip and
 * whether to ask for an online PIN check. Digit tests read single characters of the service code,
 * and BIN checks match prefixes from the acceptsdk_pin_enabled_bin_list resource.
 */
package de.evlabex.accept.sdk;

import android.content.Context;
import android.text.TextUtils;

import de.evlabex.accept.sdk.util.CardsUtils;

import java.util.Arrays;

public class MagstripeServiceManagement {

	public boolean shouldUseICC(String serviceCode) {
		boolean result = false;
		// Codes shorter than three characters give false; "201" gives true and "101" false.
		if (!TextUtils.isEmpty(serviceCode) && serviceCode.length() >= 3) {
			Character firstDigitOfServiceCode = serviceCode.charAt(0);
			result = Arrays.asList('2', '6').contains(firstDigitOfServiceCode);
		}
		return result;
	}

	public boolean shouldRequestPinOnlineCheck(Context context, String binOrPAN, String serviceCode){

		// A PAN matched by the first CardsUtils check uses only the service-code test that leaves
		// out '3'; one matched by the second uses only the BIN list; any other passes if either
		// the full service-code test or the BIN list matches. Service code "203" thus gives false
		// for the first kind and true for an unmatched PAN.
		return CardsUtils.isRuPayPAN(binOrPAN) ? shouldRequestOnlinePinCheckBecauseOfServiceCodeExcludeATM(serviceCode) :
				CardsUtils.isAMEXPAN(binOrPAN) ? shouldRequestOnlinePinCheckBecauseOfBINOrPAN(context, binOrPAN) :
			shouldRequestOnlinePinCheckBecauseOfServiceCode(serviceCode) || shouldRequestOnlinePinCheckBecauseOfBINOrPAN(context, binOrPAN);
	}

	private boolean shouldRequestOnlinePinCheckBecauseOfBINOrPAN(Context context, String binOrPan){
		boolean result = false;
		if (!TextUtils.isEmpty(binOrPan)) {
			String[] pinEnabledBinArray = context.getResources().getStringArray(R.array.acceptsdk_pin_enabled_bin_list);
			if (pinEnabledBinArray != null && pinEnabledBinArray.length > 0) {
				for (String key : pinEnabledBinArray) {
					if (binOrPan.startsWith(key)) {
						return true;
					}
				}
			}
		}
		return result;
	}

	private boolean shouldRequestOnlinePinCheckBecauseOfServiceCode(String serviceCode) {
		boolean result = false;
		if (!TextUtils.isEmpty(serviceCode) && serviceCode.length() >= 3) {
			Character thirdDigitOfServiceCode = serviceCode.charAt(2);
			result = Arrays.asList('0', '3', '5', '6', '7').contains(thirdDigitOfServiceCode);
		}
		return result;
	}

	private boolean shouldRequestOnlinePinCheckBecauseOfServiceCodeExcludeATM(String serviceCode) {
		boolean result = false;
		if (!TextUtils.isEmpty(serviceCode) && serviceCode.length() >= 3) {
			Character thirdDigitOfServiceCode = serviceCode.charAt(2);
			result = Arrays.asList('0', '5', '6', '7').contains(thirdDigitOfServiceCode);
		}
		return result;
	}
}
