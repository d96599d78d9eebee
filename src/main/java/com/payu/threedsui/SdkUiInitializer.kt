package com.payu.threedsui

import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener

/**
 * What the merchant hands in before it opens ThreeDsActivity: the API layer, with its config and
 * payment params, and the callback that computes hashes and hears the result.
 */
object SdkUiInitializer {
    /**
     * Both are lateinit, so ThreeDsActivity's onCreate throws UninitializedPropertyAccessException
     * if either is unset.
     */
    lateinit var apiLayer: ThreeDS2ApiLayer
    /**
     * ThreeDsActivity swaps this for a finishing wrapper while it runs and restores the merchant's
     * in onDestroy.
     */
    lateinit var callback: ThreeDsUiCallback
}

/** The merchant's side of a 3DS2 payment. */
interface ThreeDsUiCallback {
    /** hashData maps each hash name to the string to hash with the salt; the hashes go back through the listener. */
    fun generateHash(hashData: HashMap<String, String>, listener: PayUHashGeneratedListener)
    fun onPaymentSuccess(response: Any?)
    fun onPaymentFailure(response: Any?)
    fun onPaymentCancel(isTxnInitiated: Boolean)
    fun onError(errorCode: Int, errorMessage: String?)
}
