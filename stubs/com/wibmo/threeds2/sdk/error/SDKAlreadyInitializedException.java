/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.error;

public class SDKAlreadyInitializedException extends RuntimeException {
    public SDKAlreadyInitializedException(String message) {
        super(message);
    }
}
