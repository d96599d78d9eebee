package com.payu.threedsbase.interfaces.listeners;

/** The outcome of one 3DS2 API call. */
public interface PayU3DS2BaseCallback {
    /**
     * data is untyped; its class depends on which call answered.
     */
    void onSuccess(Object data);

    void onError(int errorCode, String errorMessage);
}
