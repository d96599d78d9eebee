package com.payu.paymentparamhelper.threeDS2Params;

import java.util.ArrayList;

/** The challenge interfaces and UI types the 3DS SDK can show. */
public class SDKDeviceRenderOptions {
    private String sdkInterface;
    /**
     * Sent in sdk_info as a JSON array under sdkUiType, beside sdkInterface.
     */
    private ArrayList<String> sdkUiType;

    public String getSdkInterface() { return sdkInterface; }
    public void setSdkInterface(String sdkInterface) { this.sdkInterface = sdkInterface; }
    public ArrayList<String> getSdkUiType() { return sdkUiType; }
    public void setSdkUiType(ArrayList<String> sdkUiType) { this.sdkUiType = sdkUiType; }
}
