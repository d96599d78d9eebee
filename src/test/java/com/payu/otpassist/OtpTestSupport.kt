/*
 * Builds and records the merchant side of the OTP-assist flow. otpPostData takes the shared card
 * params, signs them by hashing the payment hash string with the merchant salt, and returns the
 * form-encoded post body. RecordingOtpCallback turns each callback into a string in events, in
 * call order, and keeps the last ACS request it was offered.
 */
package com.payu.otpassist

import com.payu.otpassist.models.PayUAcsRequest
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.Merchant

/** The merchant's post data for a card, hashed with its salt. */
fun otpPostData(cardNumber: String, txnId: String = "otp" + System.nanoTime()): String {
    val params = Merchant.params(cardNumber, txnId)
    // getValue throws if the map has no "payment" entry, so a missing hash string fails the caller
    // at once instead of posting an unsigned request.
    params.hash = Merchant.hash(HashStringHelper().getHashString(HashCommand.PaymentHash, params).getValue("payment"))
    return PaymentPostParams(params, "CC").getPaymentPostParams().result
}

/** Records what the merchant is told; fallback is the answer to shouldHandleFallback. */
class RecordingOtpCallback(private val fallback: Boolean? = true) : OtpAssistCallback {
    val events = mutableListOf<String>()
    var acsRequest: PayUAcsRequest? = null

    override fun onPaymentInitiate(response: String) {
        events += "initiate"
    }

    override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) {
        events += "success"
    }

    override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) {
        events += "failure"
    }

    override fun onError(errorCode: String?, errorMessage: String?) {
        // The error code is part of the event text so tests can tell errors apart; a null code
        // reads "error null".
        events += "error $errorCode"
    }

    override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean? {
        acsRequest = payUAcsRequest
        return fallback
    }
}
