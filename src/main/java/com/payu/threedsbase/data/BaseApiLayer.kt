/*
 * Declares the abstract 3DS2 steps that a concrete API layer implements, and keeps the payment
 * params it works on. These start as an empty PaymentParams and are replaced whole by
 * setPaymentParams.
 */
package com.payu.threedsbase.data

import android.app.Activity
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback

/**
 * The calls of a 3DS2 API layer, in the order a payment makes them; the payment params are
 * handed in by the merchant before the first call.
 */
abstract class BaseApiLayer(config: PayU3DS2Config) {

    /**
     * Subclasses supply their own storage for this; the constructor's config parameter is not kept
     * by this class.
     */
    abstract var config: PayU3DS2Config

    private var paymentParams = PaymentParams()

    fun getPaymentParams(): PaymentParams = paymentParams

    /**
     * Open so a subclass can act on the new params, but an override that skips super leaves
     * getPaymentParams returning the old object.
     */
    open fun setPaymentParams(paymentParams: PaymentParams) {
        this.paymentParams = paymentParams
    }

    abstract fun setContext(activity: Activity)

    abstract fun logData(methodName: String, message: String)

    /**
     * Reports its outcome as a PayU3DS2Response: status 0 with data, or 1 with a message.
     */
    abstract fun initialise3DSService(activity: Activity): PayU3DS2Response

    abstract fun extractDeviceDetails(cardData: CardData): PayU3DS2Response

    abstract fun updatePaymentParamsWithSDKInfo(pArqResponse: PArqResponse)

    abstract fun authenticatePayment(callback: PayU3DS2Callback)

    abstract fun authorizePayment(callback: PayU3DS2Callback)

    abstract fun initiatePayment(callback: PayU3DS2Callback)

    abstract fun isAuthenticationOnly(): Boolean

    abstract fun clean()

    abstract fun getBankJS(jsUrl: String)

    abstract fun isFallbackAllowed(): Boolean

    abstract fun initiateChallenge(context: Activity, parameter: ChallengeParameter, callback: PayU3DS2BaseCallback)

    abstract fun fetchBinInfo(cardBinInfoRequest: CardBinInfoRequest, callback: PayU3DS2Callback)
}
