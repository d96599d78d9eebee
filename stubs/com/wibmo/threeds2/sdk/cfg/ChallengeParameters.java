/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

/** What the ACS sent for a challenge. */
public class ChallengeParameters {
    public String acsRefNumber;
    public String acsSignedContent;
    public String acsTransactionID;
    private String threeDSServerTransactionID;

    public void set3DSServerTransactionID(String threeDSServerTransactionID) {
        this.threeDSServerTransactionID = threeDSServerTransactionID;
    }

    public String get3DSServerTransactionID() {
        return threeDSServerTransactionID;
    }
}
