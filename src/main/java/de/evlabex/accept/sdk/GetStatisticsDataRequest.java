/*
 * Builds a GET request for payment total sums over a date range and turns the JSON reply into
 * PaymentStatistics. The constructor sets every query parameter, and group and subGroup are also
 * kept so parseResponse can pass them on with the parsed body.
 */
package de.evlabex.accept.sdk;

import android.annotation.SuppressLint;

import de.evlabex.accept.sdk.model.PaymentStatistics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
class GetStatisticsDataRequest extends CustomRequest<PaymentStatistics> {
	/**
	 * Kept for parseResponse; the "subgroup" query parameter is sent only when this is true, and
	 * then as "true".
	 */
	private boolean subGroup = false;
	/**
	 * group for API data request
	 */
	private String group;

	GetStatisticsDataRequest(Date startDate, Date endDate, String[] only, String group, boolean subGroup) {
		super(RequestType.GET, RequestCollisionPolicy.PARALLEL);

		final String PARAM_LOCALE = "locale";
		final String PARAM_START_DATE = "start_date";
		final String PARAM_END_DATE = "end_date";
		final String PARAM_ONLY = "only";
		final String PARAM_GROUP = "group";
		final String PARAM_SUBGROUP = "subgroup";

		addGETParam(RequestParam.AUTH_TOKEN);
		String locale = Locale.getDefault().getISO3Language();
		// Only year, month and day are sent, formatted in the default time zone, so any time of
		// day on startDate or endDate is dropped.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.group = group;
		addGETParam(PARAM_LOCALE, locale);
		addGETParam(PARAM_START_DATE, simpleDateFormat.format(startDate));
		addGETParam(PARAM_END_DATE, simpleDateFormat.format(endDate));
		// An empty array joins to "", so "only" is left out; a null array throws
		// NullPointerException inside getParamOnly.
		if (!getParamOnly(only).equalsIgnoreCase("")) {
			addGETParam(PARAM_ONLY, getParamOnly(only));
		}
		addGETParam(PARAM_GROUP, group);
		this.subGroup = subGroup;
		if (subGroup) {
			addGETParam(PARAM_SUBGROUP, String.valueOf(subGroup));
		}
	}

	@Override
	protected PaymentStatistics parseResponse(String response) throws JSONException, ParseException {
		JSONObject json = new JSONObject(response);
		return new PaymentStatistics(json, subGroup, group);
	}

	@Override
	protected String getURI() {
		return "payments/total_sums.json";
	}

	@Override
	protected void preExecuteRequest() {
		// no additional action required
	}

	/**
	 * Joins entries with commas and no spaces: {"a","b","c"} gives "a,b,c", and a single entry
	 * comes back alone.
	 */
	private String getParamOnly(String[] only) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < only.length; i++) {
			if (i == 0) {
				sb.append(only[i]);
			} else {
				sb.append(",").append(only[i]);
			}
		}
		return sb.toString();
	}
}
