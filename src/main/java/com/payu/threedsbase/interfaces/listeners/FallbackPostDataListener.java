package com.payu.threedsbase.interfaces.listeners;

/** Takes the form-encoded post data of a 3DS1 fallback payment. */
public interface FallbackPostDataListener {
    /**
     * ThreeDsActivity posts fallback post data unchanged as the page's POST body.
     */
    void onFallbackPostDataGenerated(String fallbackPostData);
}
