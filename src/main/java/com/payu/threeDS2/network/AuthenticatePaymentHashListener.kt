/*
 * Turns a generated authenticate-payment hash into a signed GET to the AuthData endpoint and
 * passes the result to the PayU3DS2Callback. onHashGenerated sends the merchant key, the hash and
 * the stored timestamp as headers, with referenceId as a query parameter. It then hands the reply
 * to the nested AuthenticatePaymentListener, which logs each outcome with its duration before
 * calling onError or onSuccess.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger

import io.ktor.http.HttpMethod

import org.json.JSONObject

class AuthenticatePaymentHashListener(val callback: PayU3DS2Callback, val timestampHolder: RequestTimestamp,
                                      val referenceId: Any) : PayUHashGeneratedListener {

    override fun onHashGenerated(hashMap: HashMap<String, String>) {
        val hash = hashMap[HashCommand.AuthenticatePaymentHash.hashName]

        // A missing or empty hash ends here with code 105, and no request is sent.
        if (hash.isNullOrEmpty()) {
            callback.onError(105, "Hash cannot be null")
            return
        }

        val request = HttpRequest()
        val headerMap = hashMapOf<String, String>()
        val queryParamMap = hashMapOf<String, Any>()

        headerMap["key"] = SdkSessionState.merchantKey

        headerMap["hash"] = hash
        // The Date header uses the time fixed when timestampHolder was created, not the send time.
        headerMap["Date"] = timestampHolder.timestamp
        // Throws ClassCastException if referenceId is not a String.
        queryParamMap["referenceId"] = referenceId as String
        request.queryParams = queryParamMap
        request.headers = headerMap


        request.url = if (timestampHolder.session.config.isProduction) {
            "https://secure.payu.in/decoupled/AuthData"
        } else {
            "https://test.payu.in/decoupled/AuthData"
        }

        ApiClient().send(HttpMethod.Get, request, AuthenticatePaymentListener(timestampHolder, callback))

    }

    class AuthenticatePaymentListener(val timestampHolder: RequestTimestamp,
                                      val callback: PayU3DS2Callback) : ApiResultListener {
        override fun onSuccess(apiResponse: Any, timeTaken: Long) {
            val result = JSONObject(apiResponse as String)
            // A body with status FAILURE becomes error code 1 with the server's errorMessage. Any
            // other status counts as success, and the raw string is passed on unchanged.
            if (result.getString("status") == "FAILURE") {
                PayUAnalyticsLogger.logEventWithTime(timestampHolder.session.activity, "Authenticate Payment API", result.getString("errorMessage"), timeTaken)
                callback.onError(1, result.getString("errorMessage"))
            } else {
                PayUAnalyticsLogger.logEventWithTime(timestampHolder.session.activity, "Authenticate Payment API", "", timeTaken)
                callback.onSuccess(apiResponse)
            }
        }

        override fun onError(errorCode: Int, errorMessage: String, timeTaken: Long) {
            PayUAnalyticsLogger.logEventWithTime(timestampHolder.session.activity, "Authenticate Payment API", "Error " + errorMessage, timeTaken)
            callback.onError(errorCode, errorMessage)
        }

    }

}
