/*
 * Turns the merchant's payment hash into the payment API call and maps its JSON reply onto the
 * 3DS2 callback. onHashGenerated writes the hash into the payment params, builds the form post
 * data, picks the production or test endpoint and sends it through ApiClient with a
 * PaymentApiCallback. That callback either copies the postToBank authentication fields into a
 * PArsResponse and stores the reference id in SdkSessionState, or logs an analytics event and
 * reports an error. The shared PaymentFlowState supplies the config, the activity for logging and
 * the auth_only value.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod
import org.json.JSONObject

class PaymentHashHandler(
    val callback: PayU3DS2Callback,
    val flowState: PaymentFlowState,
    val paymentParams: Any?
) : PayUHashGeneratedListener {

    override fun onHashGenerated(map: HashMap<String, String?>) {
        // A missing or empty hash stops here with code 105 and no request is sent.
        val hash = map[HashCommand.PaymentHash.hashName]
        if (hash.isNullOrEmpty()) {
            callback.onError(105, "Hash cannot be null")
            return
        }
        // paymentParams must be a PaymentParams; the hash is written into that same object, so the
        // caller's params now carry it.
        val params = (paymentParams as PaymentParams).apply {
            this.hash = hash
        }
        val postData = PaymentPostParams(params, "CC").getPaymentPostParams()
        // An ERROR status, in any letter case, forwards the builder's code and result text as the
        // error instead of sending.
        if (postData.status.equals("ERROR", true)) {
            callback.onError(postData.code, postData.result)
        } else {
            val request = HttpRequest().apply {
                url = if (flowState.apiLayer.config.isProduction) {
                    "https://secure.payment-gateway.example/_payment"
                } else {
                    "https://test.payment-gateway.example/_payment"
                }
                // flowType starts at "1" in each new PaymentFlowState and becomes "2" only in
                // authentication-only mode, so the body ends with auth_only=1 or auth_only=2
                // before the termUrl.
                if (SdkSessionState.isAuthenticationOnly) {
                    flowState.flowType = "2"
                }
                body = postData.result +
                        "&txn_s2s_flow=4&auth_only=" +
                        flowState.flowType +
                        "&termUrl=https://acs-simulator.example/termUrl/DecoupledResponse"
            }
            ApiClient().send(HttpMethod.Post, request, PaymentApiCallback(flowState, callback))
        }
    }

    class PaymentApiCallback(
        val flowState: PaymentFlowState,
        val callback: PayU3DS2Callback
    ) : ApiResultListener {
        override fun onSuccess(data: Any, timeTaken: Long) {
            // onSuccess is reached only after ApiClient has checked that the body is a JSON object
            // with status 200, so each JSONObject call here parses that same text again.
            val postToBank = JSONObject(data.toString())
                .optJSONObject("result")?.optJSONObject("postToBank")
            if (postToBank == null) {
                val error = JSONObject(data.toString()).optString("error")
                // With no postToBank and no error field, the metaData message is reported if
                // metaData exists, otherwise a generic message, both as code 1.
                if (error.isNullOrEmpty()) {
                    val metaData = JSONObject(data.toString()).optJSONObject("metaData")
                    if (metaData != null) {
                        PayUAnalyticsLogger.logEventWithTime(
                            flowState.apiLayer.activity, "_Payment API",
                            "Error " + metaData.optString("message"), timeTaken
                        )
                        callback.onError(1, metaData.optString("message"))
                    } else {
                        PayUAnalyticsLogger.logEventWithTime(
                            flowState.apiLayer.activity, "_Payment API",
                            "Error " + "Something went wrong, please try again", timeTaken
                        )
                        callback.onError(1, "Something went wrong, please try again")
                    }
                } else {
                    PayUAnalyticsLogger.logEventWithTime(
                        flowState.apiLayer.activity, "_Payment API",
                        "Error " + "Please check hash", timeTaken
                    )
                    // Error value EX087 maps to 108; any other error value reports the reply's
                    // top-level message as code 1.
                    if (error == "EX087") {
                        callback.onError(108, "Please check hash")
                    } else {
                        PayUAnalyticsLogger.logEventWithTime(
                            flowState.apiLayer.activity, "_Payment API",
                            "Error " + JSONObject(data.toString()).optString("message"), timeTaken
                        )
                        callback.onError(
                            1,
                            JSONObject(data.toString()).optString("message")
                        )
                    }
                }
            } else {
                // authenticatePayment later reads this referenceId to build its hash string;
                // optString gives an empty string for any absent field here.
                SdkSessionState.referenceId = postToBank.optString("referenceId")
                val response = PArsResponse()
                response.setCavv(postToBank.optString("cavv"))
                response.setEci(postToBank.optString("eci"))
                response.setThreeDSTransID(postToBank.optString("threeDSTransID"))
                response.setThreeDSTransStatus(postToBank.optString("threeDSTransStatus"))
                response.setThreeDSVersion(postToBank.optString("threeDSVersion"))
                response.setThreeDSTransStatusReason(postToBank.optString("threeDSTransStatusReason"))
                response.setThreeDSServerTransID(postToBank.optString("threeDSServerTransID"))
                response.setAcsSignedContent(postToBank.optString("acsSignedContent"))
                response.setAcsReferenceNumber(postToBank.optString("acsReferenceNumber"))
                response.setAcsTransID(postToBank.optString("acsTransID"))
                callback.onSuccess(response)
            }
        }

        /**
         * Transport and status errors from ApiClient, with codes 1, 500 or 504, are logged and
         * passed on unchanged.
         */
        override fun onError(errorCode: Int, description: String, timeTaken: Long) {
            PayUAnalyticsLogger.logEventWithTime(
                flowState.apiLayer.activity,
                "_Payment API",
                "Error $description", timeTaken
            )
            callback.onError(errorCode, description)
        }
    }
}
