/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.pojo;

/** The 3DS2 part of a payment request. */
public class PArq {
    public String sdkAppID;
    public String sdkEncData;
    public EphemPubKey sdkEphemPubKey;
    public String sdkTransID;
    public String sdkReferenceNumber;

    /** An EC public key as a JWK. */
    public static class EphemPubKey {
        public final String crv;
        public final String kty;
        public final String x;
        public final String y;

        public EphemPubKey(String crv, String kty, String x, String y) {
            this.crv = crv;
            this.kty = kty;
            this.x = x;
            this.y = y;
        }
    }
}
