package de.evlabex.accept.sdk.backend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The newest reader firmware the backend offers: its version and download address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcceptFirmwareVersion {

    @JsonProperty("version")
    public String version;

    @JsonProperty("url")
    public String url;
}
