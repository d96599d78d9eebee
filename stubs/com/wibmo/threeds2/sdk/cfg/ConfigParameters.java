/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings initialize takes: the licence, a public key per directory server, the loader. */
public class ConfigParameters {
    public String licenseKey;
    public String txnID;
    public boolean autoReadEnabled;
    public boolean autoSubmitEnable;
    public boolean showCustomDialogLoader;
    public String customDialogLoaderColor;
    public final Map<String, String> directoryServerKeys = new LinkedHashMap<>();

    public void addParam(String publicKey, String directoryServerID) {
        directoryServerKeys.put(directoryServerID, publicKey);
    }

    public void setCustomDialogLoader(boolean show, String color) {
        showCustomDialogLoader = show;
        customDialogLoaderColor = color;
    }
}
