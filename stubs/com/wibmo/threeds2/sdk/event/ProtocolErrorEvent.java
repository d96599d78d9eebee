/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.event;

/** A challenge ended by a 3DS protocol error. */
public class ProtocolErrorEvent {
    private final ErrorMessage errorMessage;

    public ProtocolErrorEvent(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
