package de.evlabex.accept.sdk.backend;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A payment as the backend returns it after an update, reversal or refund. Only the fields the
 * SDK reads are mapped; the rest of the reply is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcceptTransaction {

    /**
     * The backend's payment states, in its own lower-case spelling.
     */
    public enum Status {
        approved,
        authorized,
        pending,
        rejected,
        reversed,
        refunded
    }

    @JsonProperty("id")
    public String id;

    /**
     * The raw state text, e.g. "approved".
     */
    @JsonProperty("state")
    public String state;

    /**
     * The same state as an enum, read from the same "state" field.
     */
    @JsonIgnore
    public Status status;

    @JsonProperty("cnp_transaction_certificate")
    public String cnpTransactionCertificate;

    @JsonProperty("last_reversal")
    public Operation lastReversal;

    @JsonProperty("last_refund")
    public Operation lastRefund;

    @JsonProperty("state")
    void setState(String state) {
        this.state = state;
        this.status = null;
        if (state != null) {
            for (Status s : Status.values()) {
                if (s.name().equalsIgnoreCase(state)) {
                    this.status = s;
                }
            }
        }
    }

    /**
     * A reversal or refund of the payment.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Operation {
        @JsonProperty("state")
        public String state;

        @JsonProperty("technical_message")
        public String technicalMessage;
    }
}
