/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk;

import android.app.Activity;
import com.wibmo.threeds2.sdk.cfg.ConfigParameters;
import com.wibmo.threeds2.sdk.cfg.UiCustomization;
import com.wibmo.threeds2.sdk.cfg.Warning;
import java.util.List;

public interface ThreeDS2Service {
    void initialize(Activity activity, ConfigParameters configParameters, String locale, UiCustomization uiCustomization);

    List<Warning> getWarnings();

    Transaction createTransaction(String directoryServerID, String messageVersion);
}
