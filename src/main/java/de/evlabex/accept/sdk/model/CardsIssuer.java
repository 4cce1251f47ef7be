package de.evlabex.accept.sdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One card issuer entry of assets/cards.json: the issuer's name, the card type, a regular
 * expression for the card number's prefix, the allowed number lengths and the backend's name for
 * the card type.
 */
public class CardsIssuer {

    @JsonProperty("issuer")
    private String issuer;

    @JsonProperty("type")
    private String type;

    @JsonProperty("prefix")
    private String prefix;

    @JsonProperty("length")
    private String[] length;

    @JsonProperty("accept_card_type")
    private String acceptCardType;

    public String getIssuer() {
        return issuer;
    }

    public String getType() {
        return type;
    }

    public String getPrefix() {
        return prefix;
    }

    public String[] getLength() {
        return length;
    }

    public String getAcceptCardType() {
        return acceptCardType;
    }
}
