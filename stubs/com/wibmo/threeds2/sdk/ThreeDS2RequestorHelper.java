/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk;

import com.wibmo.threeds2.sdk.error.SDKRuntimeException;
import com.wibmo.threeds2.sdk.pojo.AuthenticationRequestParameters;
import com.wibmo.threeds2.sdk.pojo.PArq;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreeDS2RequestorHelper {
    private ThreeDS2RequestorHelper() {
    }

    /** The payment request's 3DS2 part, made from a transaction's authentication parameters. */
    public static PArq makePArq(AuthenticationRequestParameters parameters, Date date) {
        if (parameters == null) {
            throw new SDKRuntimeException("Authentication request parameters missing");
        }
        PArq pArq = new PArq();
        pArq.sdkAppID = parameters.getSDKAppID();
        pArq.sdkEncData = parameters.getDeviceData();
        pArq.sdkTransID = parameters.getSDKTransactionID();
        pArq.sdkReferenceNumber = parameters.getSDKReferenceNumber();
        try {
            JSONObject key = new JSONObject(parameters.getSDKEphemeralPublicKey());
            pArq.sdkEphemPubKey = new PArq.EphemPubKey(key.getString("crv"), key.getString("kty"),
                    key.getString("x"), key.getString("y"));
        } catch (JSONException e) {
            throw new SDKRuntimeException("Ephemeral public key is not a JWK: " + e.getMessage());
        }
        return pArq;
    }
}
