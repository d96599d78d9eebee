/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.event;

/** The end of a challenge: the transaction status, or why it was cancelled. */
public class CompletionEvent {
    private final String transactionStatus;
    private final String error;

    public CompletionEvent(String transactionStatus, String error) {
        this.transactionStatus = transactionStatus;
        this.error = error;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getError() {
        return error;
    }
}
