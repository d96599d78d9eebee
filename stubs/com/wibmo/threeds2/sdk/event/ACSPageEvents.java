/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.event;

/** What happened on the ACS page. */
public enum ACSPageEvents {
    THREEDS_ACS_LOADED, OTP_AUTO_SUBMIT, SUBMIT_OTP
}
