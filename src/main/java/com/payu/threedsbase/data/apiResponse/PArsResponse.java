/*
 * Holds ten string fields of the payment request's 3DS2 answer in a plain mutable bean, each with
 * a getter and a setter that do no checks, so any field is null until it is set. ThreeDsActivity
 * reads four of these fields when arsResult fires, and builds from them the ChallengeParameter
 * that starts the challenge.
 */
package com.payu.threedsbase.data.apiResponse;

/** The 3DS2 outcome of a payment request: frictionless, or the challenge the ACS asks for. */
public class PArsResponse {
    private String cavv;
    private String eci;
    private String threeDSTransID;
    /**
     * Holds the status letter whose two values TransactionFlowType names: "Y" for frictionless and
     * "C" for challenge.
     */
    private String threeDSTransStatus;
    private String threeDSVersion;
    private String threeDSTransStatusReason;
    /**
     * This field and the three acs fields below are the four values that go into
     * ChallengeParameter, in the order acsReferenceNumber, acsSignedContent, acsTransID,
     * threeDSServerTransID.
     */
    private String threeDSServerTransID;
    private String acsSignedContent;
    private String acsReferenceNumber;
    private String acsTransID;

    public String getCavv() { return cavv; }
    public void setCavv(String cavv) { this.cavv = cavv; }
    public String getEci() { return eci; }
    public void setEci(String eci) { this.eci = eci; }
    public String getThreeDSTransID() { return threeDSTransID; }
    public void setThreeDSTransID(String threeDSTransID) { this.threeDSTransID = threeDSTransID; }
    public String getThreeDSTransStatus() { return threeDSTransStatus; }
    public void setThreeDSTransStatus(String threeDSTransStatus) { this.threeDSTransStatus = threeDSTransStatus; }
    public String getThreeDSVersion() { return threeDSVersion; }
    public void setThreeDSVersion(String threeDSVersion) { this.threeDSVersion = threeDSVersion; }
    public String getThreeDSTransStatusReason() { return threeDSTransStatusReason; }
    public void setThreeDSTransStatusReason(String threeDSTransStatusReason) { this.threeDSTransStatusReason = threeDSTransStatusReason; }
    public String getThreeDSServerTransID() { return threeDSServerTransID; }
    public void setThreeDSServerTransID(String threeDSServerTransID) { this.threeDSServerTransID = threeDSServerTransID; }
    public String getAcsSignedContent() { return acsSignedContent; }
    public void setAcsSignedContent(String acsSignedContent) { this.acsSignedContent = acsSignedContent; }
    public String getAcsReferenceNumber() { return acsReferenceNumber; }
    public void setAcsReferenceNumber(String acsReferenceNumber) { this.acsReferenceNumber = acsReferenceNumber; }
    public String getAcsTransID() { return acsTransID; }
    public void setAcsTransID(String acsTransID) { this.acsTransID = acsTransID; }
}
