package com.payu.threeDS2.config;

/**
 * The payment in progress: its transaction id and merchant key, filled when the payment params
 * reach the API layer, and the reference id of its last payment reply. A value not known yet is
 * null.
 */
public final class SdkSessionState {
    /**
     * Static, so the process holds one payment at a time, and a new payment overwrites these.
     */
    public static String transactionId;
    public static String merchantKey;
    public static String referenceId;
    public static boolean isAuthenticationOnly;

    /**
     * Never instantiated. Only the static fields are used.
     */
    private SdkSessionState() {
    }
}
