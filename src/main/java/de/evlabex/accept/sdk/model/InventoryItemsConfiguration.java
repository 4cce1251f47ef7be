package de.evlabex.accept.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where the merchant's product list (CSV) is kept and when it last changed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InventoryItemsConfiguration {

    @JsonProperty("url")
    public String url;

    @JsonProperty("updated_at")
    public String updatedAt;

    @Override
    public String toString() {
        return "InventoryItemsConfiguration{url=" + url + ", updatedAt=" + updatedAt + '}';
    }
}
