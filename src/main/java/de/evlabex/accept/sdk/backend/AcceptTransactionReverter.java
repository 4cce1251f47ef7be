/*
 * Reverts a transaction on the backend by trying a reversal first and falling back to a refund,
 * then reports the outcome through a Listener. revertTransaction calls
 * AcceptSDK.reverseTransaction and, if needed, AcceptSDK.refundTransaction, and reads each
 * response's status or error type. Each path ends in exactly one Listener callback, made directly
 * on the calling thread. Connection and session errors stop the method without trying any further
 * request.
 */
package de.evlabex.accept.sdk.backend;

import de.evlabex.accept.sdk.AcceptSDK;

/**
 * Handles reverse and refund actions
 */
public class AcceptTransactionReverter {

    /**
     * Reverses the transaction, or refunds it if it can't be reversed
     * @param isReversible can transaction be reversed
     * @param isRefundable can transaction be refunded
     * @param transactionUUID transaction UUID
     * @param listener for reversal/refund callbacks
     */
    public void revertTransaction(boolean isReversible,
                                  boolean isRefundable,
                                  String transactionUUID,
                                  Listener listener) {
        // Set when a reversal did not complete but a refund may still follow; every path that
        // reaches the refund step with this true also has isRefundable true.
        boolean reverseFailed = false;
        if (isReversible) {
            final AcceptBackendService.Response<AcceptTransaction, AcceptReverseErrors> reverseResponse =
                    AcceptSDK.reverseTransaction(transactionUUID);

            if (!reverseResponse.hasError()) {
                AcceptTransaction updatedTransaction = reverseResponse.getBody();

                // A response without error does not mean the reversal happened: only the reversed
                // status counts, and any other status goes to the refund or to an error.
                if (updatedTransaction.status == AcceptTransaction.Status.reversed) {
                    listener.onReversed();
                    return;
                } else {
                    reverseFailed = true;
                    if (!isRefundable) {
                        // Uses the backend's technical message from the last reversal when there
                        // is one, otherwise reports the unchanged status.
                        listener.onReverseUnknownError(updatedTransaction.lastReversal != null
                                ? updatedTransaction.lastReversal.technicalMessage
                                : "Transaction status not changed: " + updatedTransaction.status);
                        return;
                    }
                }
            } else {
                AcceptBackendService.Error<AcceptReverseErrors> error = reverseResponse.getError();
                // IO and HTTP 401 errors end the call here, so no refund is attempted after them.
                if (error.type == AcceptBackendService.Error.ErrorType.IO) {
                    listener.onConnectionError();
                    return;
                } else if (error.type == AcceptBackendService.Error.ErrorType.HTTP && error.httpErrorCode == 401) {
                    // Session expired
                    listener.onSessionExpired();
                    return;
                } else if (error.type == AcceptBackendService.Error.ErrorType.HTTP && error.httpErrorCode == 422 && isRefundable) {
                    // HTTP 422 leads to a refund only when refunds are allowed; a 422 on a
                    // non-refundable transaction falls to the unknown-error branch.
                    reverseFailed = true;
                } else {
                    listener.onReverseUnknownError(transactionUUID + " " + error.toString());
                    return;
                }
            }
        }

        if (isRefundable || reverseFailed) {
            final AcceptBackendService.Response<AcceptTransaction, AcceptRefundErrors> refundResponse =
                    AcceptSDK.refundTransaction(transactionUUID);

            if (!refundResponse.hasError()) {
                AcceptTransaction updatedTransaction = refundResponse.getBody();

                // As with the reversal, only the refunded status counts as success; otherwise the
                // last refund's technical message is preferred, prefixed with the UUID.
                if (updatedTransaction.status == AcceptTransaction.Status.refunded) {
                    listener.onRefunded();
                } else if (updatedTransaction.lastRefund != null) {
                    listener.onRefundUnknownError(transactionUUID + " " + updatedTransaction.lastRefund.technicalMessage);
                } else {
                    listener.onRefundUnknownError("Transaction status not changed: " + updatedTransaction.status);
                }
            } else {
                AcceptBackendService.Error<AcceptRefundErrors> error = refundResponse.getError();
                if (error.type == AcceptBackendService.Error.ErrorType.IO) {
                    listener.onConnectionError();
                    return;
                } else if (error.type == AcceptBackendService.Error.ErrorType.HTTP && error.httpErrorCode == 401) {
                    listener.onSessionExpired();
                    return;
                } else if (error.type == AcceptBackendService.Error.ErrorType.HTTP && error.httpErrorCode == 422) {
                    // A 422 on refund is reported as neither reversible nor refundable.
                    listener.onTransactionNotReversibleAndNotRefundable();
                } else {
                    listener.onRefundUnknownError(transactionUUID + " " + error.toString());
                    return;
                }
            }
        } else {
            // Reached only when both isReversible and isRefundable are false, so no backend
            // request was made.
            listener.onTransactionNotReversibleAndNotRefundable();
        }

    }

    /**
     * Receives the single outcome of a revertTransaction call.
     */
    public interface Listener {
        void onReversed();

        void onReverseUnknownError(String message);

        void onRefunded();

        void onRefundUnknownError(String message);

        void onConnectionError();

        void onSessionExpired();

        void onTransactionNotReversibleAndNotRefundable();
    }
}
