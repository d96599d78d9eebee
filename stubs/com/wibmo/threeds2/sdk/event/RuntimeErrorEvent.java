/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.event;

/** A challenge ended by an error inside the 3DS SDK. */
public class RuntimeErrorEvent {
    private final String errorMessage;

    public RuntimeErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
