package com.payu.otpassist.network;

/** One call: where it goes, its form-encoded body, the cookies it carries and the type its answer is delivered under. */
public class PayUNetworkData {
    private String url;
    /**
     * Empty by default, so a call without a body still posts an empty form.
     */
    private String request = "";
    /**
     * This is passed to OkHttp's method() together with a form body, so it must be a method that
     * takes a body.
     */
    private String requestType = "POST";
    private String type;
    /**
     * Sent as a single Cookie header as it stands. Null or empty sends no header.
     */
    private String cookiesList;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getRequest() { return request; }
    public void setRequest(String request) { this.request = request; }
    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getCookiesList() { return cookiesList; }
    public void setCookiesList(String cookiesList) { this.cookiesList = cookiesList; }
}
