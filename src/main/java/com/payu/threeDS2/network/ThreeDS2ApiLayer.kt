/*
 * Implements the SDK's API layer on top of BaseApiLayer: it keeps the config and the current
 * activity, seeds SdkSessionState from the payment params and hands device data, challenge and BIN
 * lookups to ThreeDS2Manager and helper classes. The three payment steps, initiate, authorize and
 * authenticate, share one pattern: build a hash string, schedule a HashTimeoutTask for 10 seconds,
 * and ask the caller to generate the hash through a OnceHashListener that shares the timeout flags
 * and the timer. A successful initiatePayment reply stores the reference id that
 * authenticatePayment hashes, so initiation has to succeed first. getBankJS stores a downloaded
 * script, and FallbackHashListener rebuilds post data for the fallback path.
 */
package com.payu.threeDS2.network

import android.app.Activity
import android.content.Context
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.utils.ChallengeStatusListener
import com.payu.threeDS2.utils.CleverTapLogger
import com.payu.threeDS2.utils.HashTimeoutTask
import com.payu.threeDS2.utils.OnceHashListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threeDS2.utils.SdkInfoBuilder
import com.payu.threeDS2.utils.ThreeDS2Manager
import com.payu.threedsbase.data.BaseApiLayer
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.ChallengeParameter
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2Response
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.interfaces.listeners.FallbackPostDataListener
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.wibmo.threeds2.sdk.cfg.ChallengeParameters
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Timer
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

class ThreeDS2ApiLayer(payU3DS2Config: PayU3DS2Config) : BaseApiLayer(payU3DS2Config) {

    /**
     * Assigned in init from the constructor argument, so the overridden property is set before any
     * method reads it.
     */
    override lateinit var config: PayU3DS2Config
    /**
     * Set only by setContext; while null, getBankJS writes no file and the loggers receive null.
     */
    var activity: Activity? = null


    init {
        this.config = payU3DS2Config
    }

    /** The payment params also start the session: its transaction id, merchant key and mode. */
    override fun setPaymentParams(paymentParams: PaymentParams) {
        super.setPaymentParams(paymentParams)
        SdkSessionState.transactionId = paymentParams.txnId
        SdkSessionState.merchantKey = paymentParams.key
        // Authentication-only mode is copied from config here, so it takes effect only once
        // payment params are set; PaymentHashHandler reads it to choose auth_only=2.
        SdkSessionState.isAuthenticationOnly = config.isAuthenticationOnly
    }

    override fun setContext(activity: Activity) {
        this.activity = activity
    }

    override fun logData(methodName: String, message: String) {
        PayUAnalyticsLogger.logEvent(activity, methodName, message)
    }

    override fun initialise3DSService(activity: Activity): PayU3DS2Response =
        ThreeDS2Manager.initialise(activity, config)


    override fun extractDeviceDetails(cardData: CardData): PayU3DS2Response {
        return ThreeDS2Manager.generatePArq(cardData)
    }

    override fun updatePaymentParamsWithSDKInfo(pArqResponse: PArqResponse) {
        SdkInfoBuilder().populateSdkInfo(pArqResponse, getPaymentParams())
    }

    override fun authenticatePayment(callback: PayU3DS2Callback) {
        // Timestamp is needed by both the hash helper and the final API call
        val requestTimeStamp = RequestTimestamp(this)

        // Written by PaymentApiCallback when a payment reply holds postToBank, so it reflects the
        // latest successful initiatePayment.
        val referenceId = SdkSessionState.referenceId
        val hashListener = AuthenticatePaymentHashListener(
            callback,
            requestTimeStamp,
            referenceId
        )

        val hashString = HashStringHelper().getHashString(
            SdkSessionState.transactionId,
            referenceId,
            requestTimeStamp.timestamp,
            HashCommand.AuthenticatePaymentHash
        )

        // The two flags and the timer are shared by HashTimeoutTask and OnceHashListener, so the
        // scheduled task and the hash reply see the same state.
        val isTimedOut = Ref.BooleanRef()
        val isHashListenerInvoked = Ref.BooleanRef()

        // Timer.schedule with a delay runs the task once, 10000 ms after this call, on the timer's
        // own thread.
        val timer = Timer()
        timer.schedule(
            HashTimeoutTask(isTimedOut, isHashListenerInvoked, callback),
            10000L
        )

        // generateHash is called after the timer starts, so the 10 seconds include the merchant's
        // own hash generation.
        callback.generateHash(
            hashString,
            OnceHashListener(isTimedOut, hashListener, isHashListenerInvoked, timer)
        )
    }

    override fun authorizePayment(callback: PayU3DS2Callback) {
        val validator = PaymentParamsValidator(this)
        val parameters = getPaymentParams()

        val validationResponse = validator.validate(parameters)

        // A non-null errorCode ends the call before any hash is requested or any timer is started.
        if (validationResponse.errorCode != null) {
            callback.onError(validationResponse.errorCode!!, validationResponse.errorMessage)
            return
        }

        // The validator and the validated params travel with the listener, which receives the hash
        // later.
        val hashListener = AuthorizePaymentHashListener(
            callback,
            validator,
            parameters
        )

        val hashString = HashStringHelper().getHashString(
            HashCommand.AuthorizePaymentHash,
            parameters
        )

        val isTimedOut = Ref.BooleanRef()
        val isHashListenerInvoked = Ref.BooleanRef()

        val timer = Timer()
        timer.schedule(
            HashTimeoutTask(isTimedOut, isHashListenerInvoked, callback),
            10000L
        )

        callback.generateHash(
            hashString,
            OnceHashListener(isTimedOut, hashListener, isHashListenerInvoked, timer)
        )
    }


    override fun initiatePayment(callback: PayU3DS2Callback) {
        // A fresh flow state per call resets flowType to "1", so an earlier auth-only switch does
        // not carry over to this payment.
        val flowState = PaymentFlowState(this)
        val paymentParams = getPaymentParams()

        val hashListener = PaymentHashHandler(callback, flowState, paymentParams)

        val hashString = HashStringHelper().getHashString(
            HashCommand.PaymentHash,
            paymentParams
        )

        val isTimedOut = Ref.BooleanRef()
        val isHashListenerInvoked = Ref.BooleanRef()

        val timer = Timer()
        timer.schedule(
            HashTimeoutTask(isTimedOut, isHashListenerInvoked, callback),
            10000L
        )

        callback.generateHash(
            hashString,
            OnceHashListener(isTimedOut, hashListener, isHashListenerInvoked, timer)
        )
    }

    override fun isAuthenticationOnly(): Boolean {
        return SdkSessionState.isAuthenticationOnly
    }

    override fun clean() {
        // With both references dropped, initiateChallenge fails with code 2 until a new
        // transaction is created.
        ThreeDS2Manager.threeDSService = null
        ThreeDS2Manager.transaction = null
    }

    // Downloads the gzipped script and stores it unpacked in the private file "initialize"
    override fun getBankJS(jsUrl: String) {
        // If opening or configuring the connection throws, conn is set to null and the download
        // below is skipped.
        var conn: HttpsURLConnection? = null
        try {
            conn = (URL(jsUrl).openConnection()) as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.sslSocketFactory = TlsSocketFactory()
            conn.setRequestProperty("Accept-Charset", "UTF-8")
        } catch (e: Exception) {
            conn = null
        }


        try {
            // Only a 200 reply is read, and only while an activity is set; the body is gunzipped
            // in 1024-byte chunks into the private file "initialize", replacing any earlier copy.
            // IO failures are ignored; the streams are closed and the connection let go either way.
            if (conn != null && conn.responseCode == 200) {
                val responseStream = (conn.inputStream)
                activity?.let { context ->
                    try {
                        GZIPInputStream(responseStream).use { gzipStream ->
                            val byteArray = ByteArray(1024)
                            val outputstream: FileOutputStream =
                                context.openFileOutput("initialize", Context.MODE_PRIVATE)
                            outputstream.use {
                                var len = 0
                                // read returns -1 at end of stream, which ends the loop; otherwise
                                // len bytes are written, so a 2500-byte script is written as 1024,
                                // 1024 and 452.
                                while (gzipStream.read(byteArray)
                                        .also { len = it } > 0
                                ) outputstream.write(byteArray, 0, len)
                            }
                        }
                    } catch (e: IOException) {
                    }
                }
            }

        } catch (e: Exception) {
        } finally {
            // Runs on every path, and does nothing when conn is null.
            conn?.disconnect()
        }
    }

    override fun isFallbackAllowed(): Boolean {
        return config.fallback3DS1
    }

    override fun initiateChallenge(
        context: Activity,
        parameter: ChallengeParameter,
        callback: PayU3DS2BaseCallback,
    ) {
        // A transaction must exist before a challenge can start; without one the error is logged
        // and reported as code 2.
        if (ThreeDS2Manager.transaction == null) {
            PayUAnalyticsLogger.logEvent(
                context,
                "ThreeDS SDK",
                "Error while creating transaction to generate device details, please try again."
            )
            callback.onError(2, "Error while creating transaction to generate device details, please try again.")
            return
        }

        // Copies the four ACS fields from the SDK's ChallengeParameter into the
        // ChallengeParameters object that doChallenge takes.
        val challengeParameters = ChallengeParameters()
        challengeParameters.acsRefNumber = parameter.acsRefNumber
        challengeParameters.acsSignedContent = parameter.acsSignedContent
        challengeParameters.acsTransactionID = parameter.acsTransactionID
        challengeParameters.set3DSServerTransactionID(parameter.threeDSServerTransactionID)

        PayUAnalyticsLogger.logEvent(
            context,
            "Challenge Flow",
            "Challenge Flow Initiated " + parameter
        )
        CleverTapLogger.logEvent(context, "THREEDS_ACS_INITIATED", "")

        // Recorded just before doChallenge and handed to ChallengeStatusListener in a LongRef
        // along with the context and callback.
        val startTime = Ref.LongRef()
        startTime.element = System.currentTimeMillis()
        ThreeDS2Manager.transaction?.doChallenge(
            context,
            challengeParameters,
            (ChallengeStatusListener(context, startTime, callback)),
            5
        )

    }

    override fun fetchBinInfo(
        cardBinInfoRequest: CardBinInfoRequest,
        callback: PayU3DS2Callback
    ) {
        // A new BinInfoRequester is made for each lookup and given this layer.
        BinInfoRequester(this).requestBinInfo(cardBinInfoRequest, callback)
    }

    /**
     * Builds the post data for the fallback path once the merchant returns the hash for the given
     * command, updating the shared payment params in place.
     */
    class FallbackHashListener(
        private val hashCommand: HashCommand,
        private val apiLayer: ThreeDS2ApiLayer,
        private val listener: FallbackPostDataListener
    ) : PayUHashGeneratedListener {

        override fun onHashGenerated(map: HashMap<String, String?>) {

            // The value is stored as found, so an absent entry leaves the params hash null.
            val hash = map[hashCommand.hashName]
            apiLayer.getPaymentParams().hash = hash
            // sdkInfo is cleared so the fallback post data carries none.
            apiLayer.getPaymentParams().sdkInfo = null
            apiLayer.getPaymentParams().apply {
                // Starts empty so that, if the stored string fails to parse, "[]" is written back.
                var sdkPlatformInfoArray: JSONArray? = JSONArray()
                val sdkPlatformData = linkedMapOf(
                    "platform" to "android",
                    "name" to "ThreeDS",
                    "version" to "1.0.14"
                )

                try {
                    // The stored JSON array is extended, not replaced: with no prior data the
                    // result is [{"platform":"android","name":"ThreeDS","version":"1.0.14"}], and
                    // each further call appends one more such object.
                    sdkPlatformInfoArray =
                        if (this.sdkPlatformData == null) JSONArray() else JSONArray(this.sdkPlatformData)
                    val jsonObjSDKPlatformInfo = JSONObject()

                    // Here sdkPlatformData is the local map, which shadows the params property
                    // inside apply.
                    for ((key, value) in sdkPlatformData) {
                        jsonObjSDKPlatformInfo.put(key, value)
                    }

                    sdkPlatformInfoArray.put(jsonObjSDKPlatformInfo)
                } catch (_: JSONException) {

                }
                this.sdkPlatformData = sdkPlatformInfoArray?.toString()
            }

            val paymentPostParams =
                PaymentPostParams(apiLayer.getPaymentParams(), "CC")
                    .getPaymentPostParams()
            listener.onFallbackPostDataGenerated(paymentPostParams.result)
        }
    }
}
