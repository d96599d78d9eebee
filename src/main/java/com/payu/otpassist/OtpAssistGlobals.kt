package com.payu.otpassist

import com.payu.otpassist.models.PayUAcsRequest

/** The payment in progress, handed in by the merchant before it opens OtpAssistActivity. */
object OtpAssistGlobals {
    /**
     * Read in OtpAssistActivity.onCreate, so it must be set before the activity starts.
     */
    var config: OtpAssistConfig? = null
    /**
     * When this is null, the calls to it are skipped.
     */
    var callback: OtpAssistCallback? = null
}

/** The merchant's settings for one payment. */
class OtpAssistConfig {
    /** The gateway's payment URL, ending in "/"; the flow's other calls go to paths below it. */
    var paymentUrl: String? = null
    /** The payment's form-encoded post data, hash included. */
    var postData: String? = null
    /** Lets the bank's own page take the OTP in Custom Tabs instead of the native screen. */
    var shouldShowSecureWebView: Boolean = false
    var shouldVibrateAfterPaymentSuccess: Boolean = false
    /** How long, in milliseconds, the OTP screen waits before it offers a resend. */
    var waitingTime: Long? = null
}

/** What the merchant is told of the payment. */
interface OtpAssistCallback {
    fun onPaymentInitiate(response: String)
    fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?)
    fun onPaymentFailure(merchantResponse: String?, payUResponse: String?)
    fun onError(errorCode: String?, errorMessage: String?)

    /** true loads the bank page in the app; false or null ends the flow. */
    fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean?
}
