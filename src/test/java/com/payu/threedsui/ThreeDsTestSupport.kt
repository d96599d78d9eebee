/*
 * Records each callback as a text event, keeps the last success or failure payload in response,
 * and answers generateHash with Merchant.hash of each value, or with an empty map when hashing is
 * false.
 */
package com.payu.threedsui

import com.payu.threeDS2.Merchant
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener

/** The merchant's callback: hashes with the salt (or hands back none) and records what it hears. */
class RecordingUiCallback(private val hashing: Boolean = true) : ThreeDsUiCallback {
    val events = mutableListOf<String>()
    var response: Any? = null
    /**
     * Hash requests filtered out, leaving only the outcomes.
     */
    val results get() = events.filter { !it.startsWith("hash") }

    override fun generateHash(hashData: HashMap<String, String>, listener: PayUHashGeneratedListener) {
        // single() throws unless hashData holds exactly one key.
        events += "hash " + hashData.keys.single()
        listener.onHashGenerated(if (hashing) HashMap(hashData.mapValues { Merchant.hash(it.value) }) else HashMap())
    }

    override fun onPaymentSuccess(response: Any?) {
        events += "success"
        // Cancel and error leave response as it was.
        this.response = response
    }

    override fun onPaymentFailure(response: Any?) {
        events += "failure"
        this.response = response
    }

    override fun onPaymentCancel(isTxnInitiated: Boolean) {
        events += "cancel"
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        events += "error $errorCode $errorMessage"
    }
}
