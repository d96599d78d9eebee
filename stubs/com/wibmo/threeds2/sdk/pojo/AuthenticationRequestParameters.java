/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.pojo;

/** What a transaction hands to the 3DS server: ids, device data and an ephemeral public key. */
public class AuthenticationRequestParameters {
    private final String sdkTransactionID;
    private final String deviceData;
    private final String sdkEphemeralPublicKey;
    private final String sdkAppID;
    private final String sdkReferenceNumber;

    public AuthenticationRequestParameters(String sdkTransactionID, String deviceData, String sdkEphemeralPublicKey,
                                           String sdkAppID, String sdkReferenceNumber) {
        this.sdkTransactionID = sdkTransactionID;
        this.deviceData = deviceData;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
    }

    public String getSDKTransactionID() {
        return sdkTransactionID;
    }

    public String getDeviceData() {
        return deviceData;
    }

    public String getSDKEphemeralPublicKey() {
        return sdkEphemeralPublicKey;
    }

    public String getSDKAppID() {
        return sdkAppID;
    }

    public String getSDKReferenceNumber() {
        return sdkReferenceNumber;
    }
}
