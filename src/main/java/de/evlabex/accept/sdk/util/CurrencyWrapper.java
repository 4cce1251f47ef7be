/*
 * Resolves currency symbols and formats amounts through java.util.Currency. When no code is given,
 * it falls back to the SDK-wide currency code from AcceptSDK.
 */
package de.evlabex.accept.sdk.util;

import android.text.TextUtils;

import de.evlabex.accept.sdk.AcceptSDK;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Utils for currency symbols and amount formatting
 *
 */
public class CurrencyWrapper {
	public static String getCurrencySymbol() {
		return Currency.getInstance(AcceptSDK.getCurrency()).getSymbol();
	}

	public static String getCurrencySymbol(String currency) {
		return Currency.getInstance(currency).getSymbol();
	}

	public static String setAmountFormat(BigDecimal cardAmount, String currency) {
		Currency curr;
		// TextUtils.isEmpty treats null and "" alike, so either one selects the SDK currency.
		if (TextUtils.isEmpty(currency)){
			curr = Currency.getInstance(AcceptSDK.getCurrency());
		} else {
			curr = Currency.getInstance(currency);
		}

		// Separators and symbol position follow the device default locale, while the currency
		// comes from curr. An unknown code makes Currency.getInstance throw
		// IllegalArgumentException.
		Locale loc = Locale.getDefault();

		NumberFormat nf = NumberFormat.getCurrencyInstance(loc);
		nf.setCurrency(curr);
		return nf.format(cardAmount);
	}
}
