package com.payu.payuanalytics.analytics.model;

/** Who logs the events, and the account that the CleverTap channel logs them under. */
public class AnalyticsConfig {
    /**
     * Added to every ClevertapAnalytics event as "initiator". When it is null, the key is left
     * out.
     */
    private String initiatorIdentifier;
    private String ctAccountId;
    private String ctPassCode;

    public String getInitiatorIdentifier() { return initiatorIdentifier; }
    public void setInitiatorIdentifier(String initiatorIdentifier) { this.initiatorIdentifier = initiatorIdentifier; }
    public String getCtAccountId() { return ctAccountId; }
    public void setCtAccountId(String ctAccountId) { this.ctAccountId = ctAccountId; }
    public String getCtPassCode() { return ctPassCode; }
    public void setCtPassCode(String ctPassCode) { this.ctPassCode = ctPassCode; }
}
