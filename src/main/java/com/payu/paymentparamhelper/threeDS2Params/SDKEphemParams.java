/*
 * Holds the ephemeral key as four strings, which PaymentPostParams copies into sdk_info's
 * sdkEphemPubKey object under crv, kty, x and y.
 */
package com.payu.paymentparamhelper.threeDS2Params;

/** The 3DS SDK's ephemeral public key, as a JWK. */
public class SDKEphemParams {
    private String crv;
    private String kty;
    private String x;
    private String y;

    public String getCrv() { return crv; }
    public void setCrv(String crv) { this.crv = crv; }
    public String getKty() { return kty; }
    public void setKty(String kty) { this.kty = kty; }
    public String getX() { return x; }
    public void setX(String x) { this.x = x; }
    public String getY() { return y; }
    public void setY(String y) { this.y = y; }
}
