/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.event;

/** A 3DS protocol error message. */
public class ErrorMessage {
    private final String errorDescription;

    public ErrorMessage(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
