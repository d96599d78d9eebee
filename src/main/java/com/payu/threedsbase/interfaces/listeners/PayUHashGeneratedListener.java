package com.payu.threedsbase.interfaces.listeners;

import java.util.HashMap;

/** Takes the hashes the merchant computed, keyed by hash name. */
public interface PayUHashGeneratedListener {
    void onHashGenerated(HashMap<String, String> map);
}
