package de.evlabex.accept.sdk.backend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * The error body the backend sends with a refused request: error lists by field name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcceptRefundErrors {

    @JsonProperty("errors")
    public Map<String, List<Object>> errors;

    @Override
    public String toString() {
        return "AcceptRefundErrors{errors=" + errors + '}';
    }
}
