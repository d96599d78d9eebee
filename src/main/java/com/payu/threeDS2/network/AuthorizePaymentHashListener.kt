/*
 * Turns a generated authorize-payment hash into a POST to AuthorizeTransaction.php.
 * HashGenerator.generateHash builds the body from the payment params and the hash, and the
 * validator's session config picks the production or test host. The nested
 * AuthorizePaymentListener logs the call with its duration and forwards the raw response or error
 * to the PayU3DS2Callback unchanged.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.HashGenerator
import com.payu.threeDS2.utils.PayUAnalyticsLogger

import io.ktor.http.HttpMethod

class AuthorizePaymentHashListener(val callback: PayU3DS2Callback,
                                   val validator: PaymentParamsValidator, val paymentParams: Any?)
    : PayUHashGeneratedListener {

    override fun onHashGenerated(hashMap: HashMap<String, String>) {
        val hashCommand = HashCommand.AuthorizePaymentHash
        val hash = hashMap[hashCommand.hashName]

        // A missing or empty hash gives error 105, and no request is sent.
        if (hash.isNullOrEmpty()) {
            callback.onError(105, "Hash cannot be null")
            return
        }

        // paymentParams is declared Any?, but it must be a PaymentParams or this cast throws.
        val requestBody = HashGenerator.generateHash(hashCommand.hashName, hash, paymentParams as PaymentParams)

        val request = HttpRequest()

        request.url = if (validator.session.config.isProduction) {
            "https://secure.payu.in/AuthorizeTransaction.php"
        } else {
            "https://test.payu.in/AuthorizeTransaction.php"
        }

        val body = requestBody.toString()
        request.body = body

        ApiClient().send(HttpMethod.Post, request, AuthorizePaymentListener(validator, callback))

    }

    class AuthorizePaymentListener(val validator: PaymentParamsValidator,
                                   val callback: PayU3DS2Callback) : ApiResultListener {

        /**
         * The response body is not inspected, so a failure reported inside a successful HTTP reply
         * still reaches onSuccess.
         */
        override fun onSuccess(apiResponse: Any, timeTaken: Long) {
            PayUAnalyticsLogger.logEventWithTime(validator.session.activity, "Authorize Payment API", "", timeTaken)
            callback.onSuccess(apiResponse)
        }

        override fun onError(errorCode: Int, errorMessage: String, timeTaken: Long) {
            PayUAnalyticsLogger.logEventWithTime(validator.session.activity, "Authorize Payment API", "Error " + errorMessage, timeTaken)
            callback.onError(errorCode, errorMessage)
        }
    }
}
