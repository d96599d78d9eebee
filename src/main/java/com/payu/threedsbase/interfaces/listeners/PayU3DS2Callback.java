package com.payu.threedsbase.interfaces.listeners;

import java.util.HashMap;

/**
 * A 3DS2 API call's callback that is also asked for hashes: hashData maps each hash name to the
 * string the merchant must hash with its salt; the hashes go back through the listener.
 */
public interface PayU3DS2Callback extends PayU3DS2BaseCallback {
    void generateHash(HashMap<String, String> hashData, PayUHashGeneratedListener listener);
}
