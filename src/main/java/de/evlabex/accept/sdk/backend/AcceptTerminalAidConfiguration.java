/*
 * Jackson model for one entry of a terminal configuration's aid_configurations map: the
 * @JsonProperty annotations bind each snake_case backend key to a String field. Every value is
 * kept as text, so amounts, percentages and hex-like fields are not parsed or validated here.
 * Missing keys leave their fields null, and the only behaviour is a multi-line toString for
 * logging.
 */
package de.evlabex.accept.sdk.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AcceptTerminalAidConfiguration
{

	/**
	 * Kept as a String like every field here; callers that need a number must parse it themselves
	 * and handle null.
	 */
	@JsonProperty("emv_floor_limit")
	public String emvFloorLimit;

	@JsonProperty("emv_application_version_number")
	public String emvApplicationVersionNumber;

	@JsonProperty("emv_force_online")
	public String emvForceOnline;

	@JsonProperty("configuration_version")
	public String configurationVersion;

	/**
	 * The tac fields are kept as separate strings; this class does not combine or check them.
	 */
	@JsonProperty("emv_tac_online")
	public String emvTacOnline;

	@JsonProperty("emv_tdol")
	public String emvTdol;

	@JsonProperty("acquirer_identifier")
	public String acquirerIdentifier;

	@JsonProperty("emv_max_target_percentage")
	public String emvMaxTargetPercentage;

	@JsonProperty("terminal_type")
	public String terminalType;

	@JsonProperty("emv_ddol")
	public String emvDdol;

	@JsonProperty("emv_tac_denial")
	public String emvTacDenial;

	@JsonProperty("emv_tac_default")
	public String emvTacDefault;

	@JsonProperty("emv_transaction_type")
	public String emvTransactionType;

	@JsonProperty("emv_target_percentage")
	public String emvTargetPercentage;

	@JsonProperty("emv_threshold_value")
	public String emvThresholdValue;

	/**
	 * Prints one field per line, including nulls, so a whole configuration can be inspected in a
	 * single log entry.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("AcceptTerminalAidConfiguration [emvFloorLimit=")
				.append(emvFloorLimit).append("\n emvApplicationVersionNumber=")
				.append(emvApplicationVersionNumber).append("\n emvForceOnline=")
				.append(emvForceOnline).append("\n configurationVersion=")
				.append(configurationVersion).append("\n emvTacOnline=").append(emvTacOnline).append("\n emvTdol=")
				.append(emvTdol).append("\n acquirerIdentifier=").append(acquirerIdentifier)
				.append("\n emvMaxTargetPercentage=").append(emvMaxTargetPercentage).append("\n terminalType=")
				.append(terminalType)
				.append("\n emvDdol=")
				.append(emvDdol).append("\n emvTacDenial=").append(emvTacDenial).append("\n emvTacDefault=")
				.append(emvTacDefault).append("\n emvTransactionType=")
				.append(emvTransactionType)
				.append("\n emvTargetPercentage=")
				.append(emvTargetPercentage).append("\n emvThresholdValue=").append(emvThresholdValue).append("]");
		return builder.toString();
	}
}
