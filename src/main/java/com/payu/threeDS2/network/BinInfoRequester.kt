/*
 * Looks up card BIN details in three stages. First, requestBinInfo validates the BIN and merchant
 * key, schedules a HashTimeoutTask for 10000 ms and asks the merchant's callback to generate a
 * hash. Next, BinInfoHashListener turns the hash into a POST to postservice.php. Finally,
 * BinInfoResponseListener parses the JSON reply into a BinInfoResponse or an error code and
 * message. Two BooleanRefs and the Timer are shared between HashTimeoutTask and OnceHashListener,
 * the wrapper handed to generateHash.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.data.ErrorResponse
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.payu.threeDS2.utils.HashGenerator
import com.payu.threeDS2.utils.HashTimeoutTask
import com.payu.threeDS2.utils.OnceHashListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger

import io.ktor.http.HttpMethod

import java.util.Timer

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class BinInfoRequester(val session: ThreeDS2ApiLayer) {

    fun requestBinInfo(binDetails: Any, payU3DS2Callback: PayU3DS2Callback) {
        val paymentParams = PaymentParams()
        // Throws ClassCastException unless binDetails is a CardBinInfoRequest.
        paymentParams.cardBin = (binDetails as CardBinInfoRequest).cardDetails
        paymentParams.key = SdkSessionState.merchantKey

        val error = ErrorResponse()
        // Only the first failing check is recorded, so an empty BIN gives 101 even when the key is
        // also empty.
        when {
            paymentParams.cardBin.isNullOrEmpty() -> {

                PayUAnalyticsLogger.logEvent(session.activity, "Bin Info API", "Bin Info Validation Card details cannot be null or empty")
                error.errorCode = 101
                error.errorMessage = "Card details cannot be null or empty"
            }

            paymentParams.key.isNullOrEmpty() -> {
                PayUAnalyticsLogger.logEvent(session.activity, "Bin Info API", "Bin Info Validation Merchant key cannot be null or empty")
                error.errorCode = 102
                error.errorMessage = "Merchant key cannot be null or empty"
            }
        }


        // Each branch sets both fields together, so a null in either means validation passed.
        if (error.errorCode != null && error.errorMessage != null) {
            payU3DS2Callback.onError(error.errorCode!!, error.errorMessage!!)
        } else {

            val hashCallback = BinInfoHashListener(payU3DS2Callback, this, paymentParams)

            val hashString = HashStringHelper().getHashString(paymentParams.key, HashCommand.BinInfoHash)

            // One instance of each mutable flag goes to both the timeout task and the wrapped
            // listener, so both read and write the same values.
            val isTimedOut = Ref.BooleanRef()
            val isHashListenerInvoked = Ref.BooleanRef()

            val timer = Timer()
            // Fires once after 10000 ms, and the same Timer is also passed to OnceHashListener.
            timer.schedule(HashTimeoutTask(isTimedOut, isHashListenerInvoked, payU3DS2Callback), 10000)

            // The merchant's generateHash receives the OnceHashListener wrapper, not
            // BinInfoHashListener directly.
            payU3DS2Callback.generateHash(hashString, OnceHashListener(isTimedOut, hashCallback, isHashListenerInvoked, timer))
        }

    }

    class BinInfoHashListener(val callback: PayU3DS2Callback, val requester: BinInfoRequester,
                              val paymentParams: PaymentParams) : PayUHashGeneratedListener {

        override fun onHashGenerated(hashMap: HashMap<String, String>) {
            val hashCommand = HashCommand.BinInfoHash
            val hash = hashMap[hashCommand.hashName]

            // A missing or empty hash gives error 105, with no request and no analytics event.
            if (hash.isNullOrEmpty()) {
                callback.onError(105, "Hash cannot be null")
                return
            }

            val requestBody = HashGenerator.generateHash(hashCommand.hashName, hash, paymentParams)

            val request = HttpRequest()

            request.url = if (requester.session.config.isProduction) {
                "https://info.payu.in/merchant/postservice.php?form=2"
            } else {
                "https://apitest.payu.in/merchant/postservice.php?form=2"
            }

            val body = requestBody.toString()
            request.body = body

            ApiClient().send(HttpMethod.Post, request, BinInfoResponseListener(requester, callback))

        }


        class BinInfoResponseListener(val requester: BinInfoRequester,
                                      val callback: PayU3DS2Callback) : ApiResultListener {

            override fun onSuccess(apiResponse: Any, timeTaken: Long) {
                val response = JSONObject(apiResponse.toString())

                // getInt throws JSONException if status is missing or not numeric, and only status
                // 1 counts as success.
                val status = response.getInt("status")

                val errorMessage = "Something went wrong, please try again"

                if (status == 1) {
                    // A status-1 reply without data fails with code 1 and the generic message.
                    // With data, bins_data and its getString fields must exist or parsing throws.
                    // The opt fields default to an empty string or 0 when absent.
                    val binInfoResponse: BinInfoResponse? = if (response.has("data")) {
                        val data = response.getJSONObject("data")
                        val infoObj = data.getJSONObject("bins_data")
                        val bin = BinInfoResponse()
                        bin.also {
                            it.cardType = infoObj.getString("card_type")
                            it.domestic = infoObj.getString("is_domestic")
                            it.atmPinCard = infoObj.optString("is_atmpin_card")
                            it.issuingBank = infoObj.getString("issuing_bank")
                            it.bin = infoObj.getString("bin")
                            it.category = infoObj.getString("category")
                            it.otpOnTheFly = infoObj.optInt("is_otp_on_the_fly")
                            it.siSupported = infoObj.optInt("is_si_supported")
                            it.messageVersion = infoObj.optString("messageVersion")
                        }
                    } else {
                        null
                    }
                    if (binInfoResponse != null) {
                        PayUAnalyticsLogger.logEventWithTime(requester.session.activity, "Bin Info API", "", timeTaken)
                        callback.onSuccess(binInfoResponse)
                    } else {
                        PayUAnalyticsLogger.logEventWithTime(requester.session.activity, "Bin Info API", errorMessage, timeTaken)
                        callback.onError(1, errorMessage)
                    }
                } else {
                    // The server's msg is used when it is present and non-empty, and the generic
                    // message otherwise. The code is 1 in both cases.
                    val msg = if (response.optString("msg").isNullOrEmpty()) {
                        errorMessage
                    } else {
                        response.optString("msg")
                    }
                    PayUAnalyticsLogger.logEventWithTime(requester.session.activity, "Bin Info API", "Error $msg", timeTaken)
                    callback.onError(1, msg)

                }
            }

            /**
             * Transport errors keep their own code and message.
             */
            override fun onError(errorCode: Int, errorMessage: String, timeTaken: Long) {
                PayUAnalyticsLogger.logEventWithTime(requester.session.activity, "Bin Info API", "Error $errorMessage", timeTaken)
                callback.onError(errorCode, errorMessage)
            }
        }
    }
}
