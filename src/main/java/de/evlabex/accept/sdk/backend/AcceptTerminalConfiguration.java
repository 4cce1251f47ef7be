/*
 * Jackson model for the terminal configuration that
 * AcceptBackendService.fetchTerminalConfiguration returns and AcceptTerminalConfigurationCache
 * saves and loads. Scalar values are Strings, while AID settings, MIDs and TIDs arrive as maps
 * keyed by strings.
 */
package de.evlabex.accept.sdk.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

public class AcceptTerminalConfiguration
{
    /**
     * Both constants hold the same string "default", so either one indexes applicationMid or
     * applicationTid.
     */
    public static final String DEFAULT_TID_KEY = "default";
    public static final String DEFAULT_MID_KEY = "default";

	@JsonProperty("terminal_capabilities")
	public String terminalCapabilities;

	@JsonProperty("emv_terminal_type")
	public String emvTerminalType;

	@JsonProperty("terminal_additional_capabilities")
	public String terminalAdditionalCapabilities;

	/**
	 * Each value is parsed into an AcceptTerminalAidConfiguration; a missing key leaves the map
	 * null rather than empty.
	 */
	@JsonProperty("aid_configurations")
	public HashMap<String, AcceptTerminalAidConfiguration> aidConfigurations;

	@JsonProperty("merchant_category_code")
	public String merchantCategoryCode;

	@JsonProperty("application_mid")
	public HashMap<String, String> applicationMid;

	@JsonProperty("application_tid")
	public HashMap<String, String> applicationTid;

	@JsonProperty("terminal_country_code")
	public String terminalCountryCode;

	@JsonProperty("currency_code")
	public String currencyCode;

	@JsonProperty("merchant_name")
	public String merchantName;

	@JsonProperty("emv_transaction_category_code")
	public String transactionCategoryCode;

	public boolean useGermanCountryCodeBeforeUnification;

	public AcceptTerminalConfiguration()
	{
		useGermanCountryCodeBeforeUnification = true;
	}

	/**
	 * Lists the configuration one field per line, and prints the nested maps through their own
	 * toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AcceptTerminalConfiguration [terminalCapabilities=")
				.append(terminalCapabilities).append("\n emvTerminalType=")
				.append(emvTerminalType).append("\n terminalAdditionalCapabilities=")
				.append(terminalAdditionalCapabilities).append("\n aidConfigurations=")
				.append(aidConfigurations).append("\n merchantCategoryCode=")
				.append(merchantCategoryCode).append("\n applicationMid=")
				.append(applicationMid).append("\n applicationTid=").append(applicationTid)
				.append("\n terminalCountryCode=")
				.append(terminalCountryCode).append("\n currencyCode=").append(currencyCode)
				.append("\n merchantName=").append(merchantName)
				.append("]");
		return builder.toString();
	}
}
