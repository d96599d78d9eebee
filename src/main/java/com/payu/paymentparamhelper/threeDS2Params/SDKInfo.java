/*
 * Bundles the 3DS SDK's values for a payment. PaymentPostParams serialises it into the sdk_info
 * JSON posted with the payment, writing each string under its own field name and nesting the
 * ephemeral key and render options as objects only when they are set.
 */
package com.payu.paymentparamhelper.threeDS2Params;

/** The 3DS SDK's device details, sent with a 3DS2 payment. */
public class SDKInfo {
    /**
     * A null value is left out of the JSON, since JSONObject.put with null removes the key.
     */
    private String sdkEncData;
    private String sdkAppID;
    private String sdkReferenceNumber;
    private String sdkTransID;
    /**
     * Kept as a string, so it reaches the JSON as text, not as a number.
     */
    private String sdkMaxTimeout;
    /**
     * The whole nested object is omitted when this is null.
     */
    private SDKEphemParams sdkEphemPubKey;
    private SDKDeviceRenderOptions sdkDeviceRenderOptions;

    public String getSdkEncData() { return sdkEncData; }
    public void setSdkEncData(String sdkEncData) { this.sdkEncData = sdkEncData; }
    public String getSdkAppID() { return sdkAppID; }
    public void setSdkAppID(String sdkAppID) { this.sdkAppID = sdkAppID; }
    public String getSdkReferenceNumber() { return sdkReferenceNumber; }
    public void setSdkReferenceNumber(String sdkReferenceNumber) { this.sdkReferenceNumber = sdkReferenceNumber; }
    public String getSdkTransID() { return sdkTransID; }
    public void setSdkTransID(String sdkTransID) { this.sdkTransID = sdkTransID; }
    public String getSdkMaxTimeout() { return sdkMaxTimeout; }
    public void setSdkMaxTimeout(String sdkMaxTimeout) { this.sdkMaxTimeout = sdkMaxTimeout; }
    public SDKEphemParams getSdkEphemPubKey() { return sdkEphemPubKey; }
    public void setSdkEphemPubKey(SDKEphemParams sdkEphemPubKey) { this.sdkEphemPubKey = sdkEphemPubKey; }
    public SDKDeviceRenderOptions getSdkDeviceRenderOptions() { return sdkDeviceRenderOptions; }
    public void setSdkDeviceRenderOptions(SDKDeviceRenderOptions sdkDeviceRenderOptions) { this.sdkDeviceRenderOptions = sdkDeviceRenderOptions; }
}
