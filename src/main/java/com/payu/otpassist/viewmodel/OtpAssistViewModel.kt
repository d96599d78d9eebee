/*
 * Drives one OTP card payment from the first request to a final result and exposes each UI state
 * as LiveData for a screen to observe. startPayment posts the request. onPayUAsyncTaskResponse
 * routes each reply by its type tag to a handler. The handler for the first reply picks one of
 * three paths: the native OTP flow, an ACS or issuer web fallback, or a secure web view whose
 * status is polled through SecureTxnStatusChecker. The reference id, submit URL, flow type and
 * timers are shared state: the initiate handler sets them, and submitOtp, resendOtp,
 * cancelTransaction and logEvent read them. finishFlow is the closing step: it stops the timers
 * and the network handler and clears OtpAssistGlobals.callback and config, so later calls through
 * the global callback do nothing.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.animation.TimeAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.R
import com.payu.otpassist.apis.SecureTxnStatusChecker
import com.payu.otpassist.apis.StatusPollTask
import com.payu.otpassist.models.OtpResponseData
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.ConnectivityHelper
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.utils.ResponseParser
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Timer

import kotlin.math.min

import okhttp3.Headers

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Gets network results as PayUAsyncTaskResponse and advances the progress bar as
 * TimeAnimator.TimeListener.
 */
class OtpAssistViewModel(application: Application, private val analytics: PayUAnalytics) :
    AndroidViewModel(application), PayUAsyncTaskResponse, TimeAnimator.TimeListener {

    private val application : Application = application
    val context: Context get() = application
    private var txnId : String? = null
    private var merchantKey : String? = null
    var referenceId : String? = null
    /**
     * Kept so a gateway timeout can resend the same request, and so the ACS-template fallback can
     * pass it on as issuer post data.
     */
    private var lastRequest: String = ""
    /**
     * True from the moment the initiate request is sent until its reply arrives.
     */
    private var paymentInitiating: Boolean = false
    /**
     * True between sending an OTP and handling the "submit_otp" reply.
     */
    var submitInProgress: Boolean = false
    private var submitOtpUrl : String? = null
    /**
     * Set by handleAcsTemplate from the sanitized template. The Custom Tabs connection reads it
     * when it connects, to prefetch the page.
     */
    var acsUrl : String = ""
    /**
     * Overwritten with attemptsLeft from each resend reply.
     */
    var resendCount : Int = 1
    private var parsedResponse : OtpResponseData? = null
    private var waitingTimer : CountDownTimer? = null
    private var confirmingTimer : CountDownTimer? = null
    private var paymentTimeoutTimer : CountDownTimer? = null
    private var autoReadTimer : CountDownTimer? = null
    private var customTabsClient: CustomTabsClient? = null
    var customTabsSession: CustomTabsSession? = null
    var openedInBrowser : Boolean = false
    var activity : Activity? = null
    private var responseText : String = ""
    private var manualSubmit: Boolean = true
    /**
     * Advanced by progressStep on each animator frame until it reaches progressMax: 10000 / 25 =
     * 400 frames, whatever the frame timing.
     */
    private var progressValue: Int = 0
    var navigationEvent: Int = -1
    private val progressStep: Int = 25
    private val progressMax: Int = 10000
    /**
     * 180000 ms, used for the TimeoutTimer that the native OTP flow starts.
     */
    private val timeoutMillis = 180000
    /**
     * Empty until a flow is chosen; once set, logEvent appends it to every event value.
     */
    private var flowType: String = ""
    /**
     * Limits the retry of the initiate call after a gateway timeout to one.
     */
    private var retryCount: Int = 0

    val timerText: MutableLiveData<String> = MutableLiveData()
    val progressPercent: MutableLiveData<Int> = MutableLiveData()
    val timeoutReached: MutableLiveData<Boolean> = MutableLiveData()
    val resendTitle: MutableLiveData<String> = MutableLiveData()
    val timeListenerLive: MutableLiveData<TimeAnimator.TimeListener> = MutableLiveData()
    val alertVisible: MutableLiveData<Boolean> = MutableLiveData()
    val otpInputEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val failureShown: MutableLiveData<Boolean> = MutableLiveData()
    val retryEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val successShown: MutableLiveData<Boolean> = MutableLiveData()
    val resendEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val acsLoaded: MutableLiveData<Boolean> = MutableLiveData()
    val cancelEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val bannerVisible: MutableLiveData<Boolean> = MutableLiveData()
    val dialogVisible: MutableLiveData<Boolean> = MutableLiveData()
    val progressVisible: MutableLiveData<Boolean> = MutableLiveData()

    val toastMessage: MutableLiveData<String> = MutableLiveData()
    val processingMessage: MutableLiveData<String> = MutableLiveData()
    val processingText: MutableLiveData<String> = MutableLiveData()
    val closeEvent: MutableLiveData<Boolean> = MutableLiveData()
    val issuerUrl: MutableLiveData<String> = MutableLiveData()
    val issuerPostData: MutableLiveData<String> = MutableLiveData()
    val acsTemplate: MutableLiveData<String> = MutableLiveData()
    val validationError: MutableLiveData<String> = MutableLiveData()
    val retryMessage: MutableLiveData<String> = MutableLiveData()
    val pendingText: MutableLiveData<String> = MutableLiveData()
    val pendingMessage : MutableLiveData<String> = MutableLiveData()
    val loadingVisible: MutableLiveData<Boolean> = MutableLiveData()
    val showOtpScreenEvent: MutableLiveData<Boolean> = MutableLiveData()

    val logo : MutableLiveData<Drawable> = MutableLiveData()
    val errorMessage : MutableLiveData<String> = MutableLiveData()
    val otpValue: MutableLiveData<String> = MutableLiveData()
    val otpEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val otpErrorMessage: MutableLiveData<String> = MutableLiveData()

    /**
     * Shared by the initiate, submit and resend calls, so the cancel() in finishFlow reaches them.
     * cancelTransaction builds its own handler for the paytxn call instead.
     */
    private val networkHandler = PayUNetworkHandler()
    private val chromePackage = "com.android.chrome"

    /**
     * On connect it warms up the browser, opens a session reporting to TabsCallback and hints
     * acsUrl as the likely next page, using whatever acsUrl holds at that moment.
     */
    private val serviceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            customTabsClient = client
            client.warmup(0)
            customTabsSession = customTabsClient?.newSession(TabsCallback(this@OtpAssistViewModel))
            customTabsSession?.mayLaunchUrl(Uri.parse(acsUrl), null, null)
        }

        // Clearing the client lets bindCustomTabs bind again, since it returns early while
        // customTabsClient is non-null.
        override fun onServiceDisconnected(name: ComponentName) {
            customTabsClient = null
            customTabsSession = null
        }
    }

    /**
     * Expects the request as a URL query string. The reply comes back through
     * onPayUAsyncTaskResponse with the type "initiate_payment_response".
     */
    fun startPayment(request: String) {
        if (!ConnectivityHelper.isNetworkConnected(application)) {
            reportError("1001", "No Internet", "startPayment")
            return
        }
        val paymentUrl = OtpAssistGlobals.config?.paymentUrl
        if (paymentUrl == null) {
            reportError("1001", "No Internet", "startPayment")
            return
        }
        paymentInitiating = true
        lastRequest = request

        val params = ResponseParser.parseQueryMap(request)
        // Both keys must be present, or the analytics ids stay null and no device record is sent.
        if (params.containsKey("key") && params.containsKey("txnid")) {
            merchantKey = params["key"].toString()
            txnId = params["txnid"].toString()

            // Device details go to the device analytics channel
            val contextRef = WeakReference<Context>(application)
            val deviceDetails = JSONObject()
            try {
                deviceDetails.put("txnid", params["txnid"].toString())
                deviceDetails.put("merchant_key", params["key"].toString())
                deviceDetails.put("os_version", "" + Build.VERSION.SDK_INT)
                deviceDetails.put("device_manufacturer", Build.MANUFACTURER)
                deviceDetails.put("device_model", Build.MODEL)
                deviceDetails.put("otp_assist_sdk_version", "1.4.0")
                deviceDetails.put("package_name", contextRef.get()!!.packageName)
                val deviceAnalytics = AnalyticsFactory(contextRef.get()!!.applicationContext)
                    .getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS) as PayUDeviceAnalytics
                deviceAnalytics.log(deviceDetails.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // For example, "key=k&txnid=t" becomes "key=k&txnid=t&txn_s2s_flow=4".
        var updatedRequest = "$request&txn_s2s_flow=4"

        if (OtpAssistGlobals.config?.shouldShowSecureWebView == true) {
            flowType = "secure_webview_flow"
            // The JSON value is appended as raw text, without URL encoding.
            updatedRequest = "$updatedRequest&additional_param={\"seamless_sdk\":\"0\"}"
        }
        processingMessage.value = application.getString(R.string.payu_processing_your_payment)

        val networkData = PayUNetworkData()
        // Re-parsed from updatedRequest so the parameters added above are in the map that gets
        // rebuilt.
        val requestParams: HashMap<String, String> = ResponseParser.parseQueryMap(updatedRequest)

        // Append this SDK's entry to the sdk_platform list of the request
        val requestBody =
            try {
                // With no sdk_platform the array starts empty and ends with only this SDK's entry;
                // an existing array of one entry ends with two. If the value is not a JSON array,
                // the JSONException path sends the request without the new entry.
                val sdkValue : String? = if (requestParams.containsKey("sdk_platform")) {
                    requestParams["sdk_platform"]
                } else {
                    ""
                }
                val sdkArray = if (!TextUtils.isEmpty(sdkValue)) {
                    JSONArray(sdkValue)
                } else {
                    JSONArray()
                }
                val platformObj = JSONObject()
                platformObj.put("platform", "android")
                platformObj.put("name", "otp_assist")
                platformObj.put("version", "1.4.0")
                sdkArray.put(platformObj)
                requestParams["sdk_platform"] = sdkArray.toString()
                ResponseParser.buildQueryString(requestParams)
            } catch (_: JSONException) {
                ResponseParser.buildQueryString(requestParams)
            }

        networkData.request = requestBody
        networkData.setType("initiate_payment_response")
        networkData.url = paymentUrl
        logRequest(networkData.url, networkData.request, networkData.requestType)
        networkHandler.executeApi(networkData, this)

        // Set after the request is dispatched; SecureTxnStatusChecker reaches this instance
        // through the static field.
        SecureTxnStatusChecker.viewModel = this
    }

    override fun onPayUAsyncTaskResponse(type : String, response : String, headers: Headers?, responseCode: Int) {
        logEvent("api", "Response: $response")
        when (type) {
            "initiate_payment_response" -> {
                paymentInitiating = false
                // A response code of 0 is treated as a network timeout, and the flow ends.
                if (responseCode==0) {
                    reportError("1002", "Network timeout, please verify with your server.", "checkInitiateResponse")
                    finishFlow()
                    return
                }
                var isTimeout = false
                try {
                    val json = JSONObject(response)
                    // A body that is not a JSON object, or an object that has this message text as
                    // a key, counts as a gateway timeout.
                    isTimeout = json.has("Gateway timeout, please verify with your server.")
                } catch (e: JSONException) {
                    isTimeout = true
                }
                if (isTimeout) {
                    // A gateway timeout is retried once with the same request
                    if (retryCount == 0) {
                        retryCount++
                        if (lastRequest.isNotEmpty()) startPayment(lastRequest)
                    } else {
                        reportError("1003", "Gateway timeout, please verify with your server.", "checkInitiateResponse")
                        finishFlow()
                    }
                } else {
                    handleInitiateResponse(response)
                }
            }
            "submit_otp" -> {
                submitInProgress = false
                if (responseCode==0) {
                    reportError("1002", "Network timeout, please verify with your server.", "checkSubmitOtpResponse")
                    finishFlow()
                    return
                }
                var isTimeout = false
                try {
                    val json = JSONObject(response)
                    isTimeout = json.has("Gateway timeout, please verify with your server.")
                } catch (e: JSONException) {
                    isTimeout = true
                }
                if (isTimeout) {
                    reportError("1003", "Gateway timeout, please verify with your server.", "checkSubmitOtpResponse")
                    finishFlow()
                } else {
                    try {
                        if (manualSubmit) {
                            logEvent("otp_assist_event", Constants.OTP_SUBMIT_MANUALLY)
                        } else {
                            logEvent("otp_assist_event", Constants.OTP_SUBMIT_AUTO)
                        }
                        handleSubmitOtpResponse(response)
                    } catch (_: JSONException) {
                        reportError("1000", "Something went wong.", "checkSubmitOtpResponse")
                    }
                }
                submitInProgress = false
                // The confirming timer stops after every submit reply, including a failure that
                // leaves attempts for another OTP.
                confirmingTimer?.cancel()
            }
            "resend_otp" -> {
                logEvent("otp_assist_event", Constants.OTP_RESEND)
                try {
                    // When attemptsLeft is missing from the reply, resendCount and the timers stay
                    // as they were.
                    val resendResult = ResponseParser.parseResendResponse(response).result
                    val resendDetails = resendResult?.transaction
                    val attemptsLeft = resendDetails?.attemptsLeft
                    if (attemptsLeft != null) {
                        resendCount = attemptsLeft
                        otpEnabled.value = false
                        if (resendCount >= 0) {
                            otpEnabled.value = false
                            // Restarts the resend countdown, with OTP entry disabled until it
                            // runs.
                            autoReadTimer = ResendTimer(this).start()
                            toastMessage.value = "Otp sent successfully!"
                        }
                    }
                } catch (_: JSONException) {
                    reportError("1000", "Something went wong.", "handleResendOtpResponse")
                }
            }
        }
    }

    /**
     * onPaymentInitiate always gets the raw response first. With secure web view on, the status is
     * not checked. Otherwise a "success" result ends in success, and an enrollment other than
     * "Enrolled" or "pending" ends in failure. Among the rest, acsRequired false with no submit
     * URL goes to the web fallback and all others take the native flow. For example, result
     * "pending", enrollment "Enrolled" and acsRequired true give the native flow.
     */
    private fun handleInitiateResponse(response: String) {
        try {
            OtpAssistGlobals.callback?.onPaymentInitiate(response)
            parsedResponse = ResponseParser.parseInitiateResponse(response)
            if (OtpAssistGlobals.config?.shouldShowSecureWebView == true) {
                handleAcsTemplate(parsedResponse)
                referenceId = parsedResponse?.status?.referenceId
            } else if (parsedResponse?.status != null && parsedResponse?.payment != null) {
                val result = parsedResponse?.status?.result
                if ("success".equals(result, ignoreCase = true)) {
                    OtpAssistGlobals.callback?.onPaymentSuccess(null, response)
                    vibrateOnSuccess()
                    finishFlow()
                } else {
                    val enrollment = parsedResponse?.status?.enrollment
                    // Case-sensitive, so "enrolled" in lower case counts as not enrolled.
                    if ("Enrolled" != enrollment && "pending" != enrollment) {
                        OtpAssistGlobals.callback?.onPaymentFailure(null, response)
                        finishFlow()
                    } else {
                        if (parsedResponse?.payment?.title != null && parsedResponse?.payment?.subtitle != null) {
                            pendingMessage.value = "${parsedResponse?.payment?.title} ${parsedResponse?.payment?.subtitle}"
                        }
                        // acsRequired true or null, or any non-empty submitOtpUrl, leads to the
                        // native flow instead.
                        if (parsedResponse?.payment?.acsRequired == false &&
                            (parsedResponse?.acs?.submitOtpUrl == null || parsedResponse?.acs?.submitOtpUrl!!.isEmpty())) {
                            handleAcsRedirect()
                        } else {
                            flowType = Constants.NATIVE_FLOW
                            logEvent("otp_assist_event", Constants.PAYMENT_OPTION + "_" + Constants.NATIVE_FLOW)
                            // otpValue gets the whole raw response string.
                            otpValue.value = response
                            otpEnabled.value = false
                            autoReadTimer = ResendTimer(this).start()
                            setProcessingText(application.getString(R.string.payu_auto_reading_otp))
                            submitOtpUrl = parsedResponse?.acs?.submitOtpUrl
                            referenceId = parsedResponse?.status?.referenceId
                            // The native flow alone gets the 180000 ms payment timeout.
                            paymentTimeoutTimer = TimeoutTimer(this, timeoutMillis.toLong()).start()
                        }
                    }
                }
            } else {
                errorMessage.value = "Something went wrong , please verify with your server."
                finishFlow()
            }
        } catch (_: JSONException) {
            errorMessage.value = "Something went wrong , please verify with your server."
            finishFlow()
        }
    }

    /**
     * With an empty issuerUrl the base64 ACS template is used; otherwise a form post to the issuer
     * is built. On either path the merchant callback decides through shouldHandleFallback: true
     * publishes the data for the screen, while false or no callback ends the flow.
     */
    private fun handleAcsRedirect() {
        val issuerUrlValue = parsedResponse?.acs?.issuerUrl
        if (issuerUrlValue.isNullOrEmpty()) {
            val acsTemplateValue = parsedResponse?.acs?.acsTemplate
            if (!acsTemplateValue.isNullOrEmpty()) {
                flowType = Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE
                logEvent("otp_assist_event", Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE)
                loadingVisible.value = true

                var decodedAcsTemplate: String? = null
                try {
                    // Invalid base64 leaves decodedAcsTemplate null, and null is what the callback
                    // and acsTemplate then get.
                    decodedAcsTemplate = String(Base64.decode(parsedResponse?.acs?.acsTemplate, Base64.DEFAULT))
                } catch (_: IllegalArgumentException) {
                }

                val acsRequest = PayUAcsRequest()
                acsRequest.acsTemplate = decodedAcsTemplate
                acsRequest.issuerPostData = lastRequest
                val handleFallback = OtpAssistGlobals.callback?.shouldHandleFallback(acsRequest)
                // A null answer means no callback is registered.
                if (handleFallback != null) {
                    logEvent("otp_assist_event", Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + handleFallback)
                    if (handleFallback) {
                        acsTemplate.value = decodedAcsTemplate
                        val refId = parsedResponse?.status?.referenceId
                        if (!refId.isNullOrEmpty()) referenceId = refId
                    } else {
                        finishFlow()
                    }
                } else {
                    finishFlow()
                }
            }
        } else {
            loadingVisible.value = true
            // For example, md "a", paReq "b" and termUrl "c" give "MD=a&PaReq=b&TermUrl=c"; the
            // values are inserted as they are, without encoding.
            val postData = "MD=" + parsedResponse?.acs?.form?.md + "&PaReq=" + parsedResponse?.acs?.form?.paReq + "&TermUrl=" + parsedResponse?.acs?.form?.termUrl
            flowType = Constants.WEB_FLOW_THROUGH_ISSUER_URL
            logEvent("otp_assist_event", Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ISSUER_URL)

            val acsRequest = PayUAcsRequest()
            acsRequest.issuerUrl = issuerUrlValue
            acsRequest.issuerPostData = postData
            val handleFallback = OtpAssistGlobals.callback?.shouldHandleFallback(acsRequest)
            if (handleFallback != null) {
                logEvent("otp_assist_event", Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + handleFallback)
                if (handleFallback) {
                    issuerPostData.value = postData
                    issuerUrl.value = issuerUrlValue
                    val refId = parsedResponse?.status?.referenceId
                    if (!refId.isNullOrEmpty()) referenceId = refId
                } else {
                    finishFlow()
                }
            } else {
                finishFlow()
            }
        }
    }

    /**
     * Here the ACS template is treated as a URL. If it is valid, the status is checked once at
     * once and then every 10 seconds; otherwise the merchant gets error 1004.
     */
    private fun handleAcsTemplate(response: OtpResponseData?) {
        loadingVisible.value = true
        acsUrl = ResponseParser.sanitizeUrl(response?.acs?.acsTemplate ?: "")
        if (URLUtil.isValidUrl(acsUrl)) {
            val type = "check_secure_txn_status"
            var body: String? = null
            if (type == "check_secure_txn_status") {
                val postData = OtpAssistGlobals.config?.postData ?: ""
                val entries = ResponseParser.parseQueryMap(postData)
                // The merchant key and txnid come from the config's postData, not from the request
                // sent by startPayment.
                SecureTxnStatusChecker.merchantKey = if (entries.containsKey("key")) entries["key"].toString() else ""
                val txnId = if (entries.containsKey("txnid")) entries["txnid"].toString() else ""
                // For example, txnid "t1" gives {"txnId":["t1"]}.
                body = "{\"txnId\":[\"$txnId\"]}"
            }
            SecureTxnStatusChecker.requestBody = body
            SecureTxnStatusChecker.checkStatus(body)
            acsLoaded.value = true
            // Poll the transaction status every 10 seconds
            val timer = Timer()
            // finishFlow does not cancel this Timer; it is reachable only through
            // SecureTxnStatusChecker.timer.
            SecureTxnStatusChecker.timer = timer
            timer.scheduleAtFixedRate(StatusPollTask(), 10000L, 10000L)
        } else {
            OtpAssistGlobals.callback?.onError("1004", "Acs Template url is null or empty, please verify.")
        }
    }

    fun showOtpScreen() {
        showOtpScreenEvent.value = true
    }

    /**
     * manualSubmit keeps whether the user typed the OTP, which picks the OTP_SUBMIT_MANUALLY or
     * OTP_SUBMIT_AUTO event. Nothing is sent while submitOtpUrl is empty.
     */
    fun submitOtp(otp: String, auto: Boolean) {
        manualSubmit = !auto
        if (ConnectivityHelper.isNetworkConnected(application)) {
            if (!submitOtpUrl.isNullOrEmpty()) {
                submitInProgress = true
                // Started before the request is sent, and cancelled when the "submit_otp" reply is
                // handled or when finishFlow runs.
                confirmingTimer = PaymentConfirmationTimer(this).start()
                processingMessage.value = application.getString(R.string.payu_confirming_your_payment)
                // For example, referenceId "R1" and otp "123456" give "referenceId=R1&otp=123456";
                // the OTP is not URL-encoded.
                val otpRequest = "referenceId=$referenceId&otp=$otp"
                val networkData = PayUNetworkData()
                networkData.request = otpRequest
                networkData.url = submitOtpUrl
                networkData.setType("submit_otp")
                logRequest(networkData.url, networkData.request, networkData.requestType)
                networkHandler.executeApi(networkData, this)
            }
        } else {
            // Offline, the user gets only a toast and the flow stays open for another try.
            toastMessage.value = application.getString(R.string.payu_otp_no_network)
        }
    }

    /** Asks the bank for a new OTP; its answer is handled as "resend_otp". */
    fun resendOtp() {
        val resendOtpUrl = parsedResponse?.acs?.resendOtpUrl
        // Without a resend URL from the initiate reply, nothing is sent and no message is shown.
        if (resendOtpUrl.isNullOrEmpty()) return
        val networkData = PayUNetworkData()
        networkData.request = "referenceId=$referenceId"
        networkData.url = resendOtpUrl
        networkData.setType("resend_otp")
        logRequest(networkData.url, networkData.request, networkData.requestType)
        networkHandler.executeApi(networkData, this)
    }

    /**
     * "failed" in any case with attemptsLeft above 0 shows the error and keeps the flow open for
     * another OTP. "failed" with attemptsLeft 0 or null reports failure and finishes. An exact
     * "success" reports success. For example, "Failed" with 2 attempts left stays open, and with 0
     * it calls onPaymentFailure.
     */
    private fun handleSubmitOtpResponse(response: String) {
        try {
            val submitResponse = ResponseParser.parseSubmitResponse(response)
            val result = submitResponse.result
            val transaction = result?.transaction
            if (transaction != null && !transaction.status.isNullOrEmpty()) {
                val statusValue = transaction.status
                if (statusValue?.lowercase() == "failed") {
                    otpInputEnabled.value = false
                    failureShown.value = true
                    hideLoading()
                    setProcessingText(application.getString(R.string.payu_submit_otp))
                    if (transaction.attemptsLeft != null && transaction.attemptsLeft!! > 0) {
                        if (!result?.message.isNullOrEmpty()) {
                            otpErrorMessage.value = result?.message
                        }
                    } else {
                        logEvent("trxn_status_otp_assist_sdk", "failure")
                        OtpAssistGlobals.callback?.onPaymentFailure(null, response)
                        finishFlow()
                    }
                } else if (transaction.status == "success") {
                    logEvent("trxn_status_otp_assist_sdk", "success")
                    OtpAssistGlobals.callback?.onPaymentSuccess(null, response)
                    vibrateOnSuccess()
                    finishFlow()
                }
            }
        } catch (_: JSONException) {
            reportError("1000", "Something went wong.", "handleSubmitOtpResponse")
        }
    }

    /**
     * Online, with a reference id and a payment URL, it posts to paymentUrl + referenceId +
     * "/paytxn" and sends along the WebView cookies for the payment URL. Then, online or not, the
     * flow ends. Offline always reports 1001, whatever showError is.
     */
    fun cancelTransaction(showError: Boolean) {
        if (ConnectivityHelper.isNetworkConnected(application)) {
            if (!referenceId.isNullOrEmpty()) {
                val paymentUrl = OtpAssistGlobals.config?.paymentUrl
                if (paymentUrl != null) {
                    val networkHandler = PayUNetworkHandler()
                    val networkData = PayUNetworkData()
                    // No separator is added, so the slash before the reference id comes only from
                    // paymentUrl itself.
                    networkData.url = OtpAssistGlobals.config?.paymentUrl + referenceId + "/paytxn"
                    networkData.setType("paytxn")
                    var cookies = ""
                    try {
                        val cookieManager = CookieManager.getInstance()
                        val cookieList = cookieManager.getCookie(OtpAssistGlobals.config?.paymentUrl)
                        if (cookieList != null) {
                            // For example, "a=1; b=2" splits into "a=1" and " b=2" and is rebuilt
                            // as "a=1; b=2;", and the trailing ';' is then dropped. The limit of 2
                            // keeps any '=' inside a value.
                            val cookieInfoList: Array<String> = cookieList.split(";".toRegex()).toTypedArray()
                            for (cookie in cookieInfoList) {
                                val cookieKeyValue: Array<String> = cookie.split("=".toRegex(), 2).toTypedArray()
                                cookies += "${cookieKeyValue[0]}=${cookieKeyValue[1]};"
                            }
                        }
                        if (cookies.isNotEmpty()) {
                            cookies = cookies.substring(0, cookies.length - 1)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    networkData.cookiesList = cookies
                    logRequest(networkData.url, networkData.request, networkData.requestType)
                    networkHandler.executeApi(networkData, this)
                }
            }
            if (showError) {
                reportError("1004", "User cancelled it, please verify with your server.", "cancelTransactionPayTxn")
            }
            // Runs as soon as the paytxn request is dispatched, not when its reply comes; the type
            // "paytxn" matches no branch in onPayUAsyncTaskResponse.
            finishFlow()
        } else {
            reportError("1001", "No Internet", "cancelTransactionPayTxn")
            finishFlow()
        }
    }

    /**
     * Stops and nulls all four CountDownTimers, posts closeEvent and cancels the shared network
     * handler. It then clears the globals, so code that reads the config, such as
     * vibrateOnSuccess, has to run before it.
     */
    fun finishFlow() {
        paymentTimeoutTimer?.cancel()
        waitingTimer?.cancel()
        autoReadTimer?.cancel()
        confirmingTimer?.cancel()
        waitingTimer = null
        paymentTimeoutTimer = null
        autoReadTimer = null
        confirmingTimer = null
        closeEvent.value = true

        networkHandler.cancel()
        OtpAssistGlobals.callback = null
        OtpAssistGlobals.config = null
    }

    /**
     * For example, value "x" with flowType "f" is logged as "x_f", URL-encoded. txnid and
     * merchant_key are left out while still null, since JSONObject.put with a null value removes
     * the key. If building the JSON fails, "{}" is sent.
     */
    fun logEvent(eventId: String, value: String) {
        var value = value
        if (!TextUtils.isEmpty(flowType)) {
            value = "${value}_$flowType"
        }
        val eventData: String = try {
            val eventJson = JSONObject()
            eventJson.put("txnid", txnId)
            eventJson.put("merchant_key", merchantKey)
            eventJson.put(Constants.EVENT_KEY, eventId)
            eventJson.put(Constants.VALUE, URLEncoder.encode(value, "UTF-8"))
            eventJson.put("package_name", application.packageName)
            val timestamp: String = try {
                // Formatted in the device's default locale and time zone.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            eventJson.put(Constants.TIMESTAMP, timestamp)
            var versionName: String? = ""
            try {
                versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            eventJson.put(Constants.VERSION_CODE, versionName)
            eventJson.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
        analytics.log(eventData)
    }

    fun setProcessingText(text: String) {
        processingText.value = text
    }

    /**
     * Posts to the main looper, so it can be called from a background thread such as a timer or
     * the network callback.
     */
    fun postResponse(response: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { deliverResponse(this@OtpAssistViewModel, response) }
    }

    @SuppressLint("MissingPermission")
    fun vibrateOnSuccess() {
        // Vibrates for 500 ms only when a config exists, its flag is true and the VIBRATE
        // permission is granted.
        if (!(OtpAssistGlobals.config == null || OtpAssistGlobals.config?.shouldVibrateAfterPaymentSuccess != true)) {
            val hasVibratePermission = ContextCompat.checkSelfPermission(application, Manifest.permission.VIBRATE) ==
                        PackageManager.PERMISSION_GRANTED
            if (hasVibratePermission) {
                val vibrator = application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(500L)
                }
            }
        }
    }

    /**
     * Analytics gets "code|source", for example "1001|startPayment", plus the flow suffix; only
     * the callback gets the message.
     */
    fun reportError(code: String?, message: String?, source: String?) {
        logEvent("otp_assist_event", "$code|$source")
        OtpAssistGlobals.callback?.onError(code, message)
    }

    fun hideLoading() {
        alertVisible.value = false
    }

    /**
     * Does nothing when there is no config or no waitingTime. Each second it shows the whole
     * seconds left, rounded down, and at the end it enables resend.
     */
    fun startWaitingTimer() {
        val waitingDuration = OtpAssistGlobals.config?.waitingTime ?: return
        waitingTimer = object : CountDownTimer(waitingDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timerText.value = application.getString(R.string.payu_tap_to_enter_otp, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                resendEnabled.value = true
                setProcessingText(application.getString(R.string.payu_submit_otp))
            }
        }.start()
    }

    /**
     * Each frame publishes the current value first and then adds 25, capped at 10000. Once at the
     * cap, every further frame sets timeoutReached to true again.
     */
    override fun onTimeUpdate(animation: TimeAnimator?, totalTime: Long, deltaTime: Long) {
        progressPercent.value = progressValue
        if (progressValue >= progressMax) {
            timeoutReached.value = true
        } else {
            progressValue = min(progressMax, progressValue + progressStep)
        }
    }

    fun logRequest(url : String, request : String, method : String) {
        // The request body carries card data and OTPs, so it is not sent to analytics
        logEvent("api", "Request URL: $url Request Method: $method")
    }

    /**
     * For example, "4111111111111111" gives "****1111"; a missing number or one shorter than 4
     * digits gives "****".
     */
    fun maskCardNumber(params: HashMap<String, String>): String {
        var maskedNumber = "****"
        if (params.containsKey("ccnum")) {
            val cardNumber = params["ccnum"]
            if (cardNumber != null && cardNumber.length >= 4) {
                val lastFour = cardNumber.takeLast(4)
                maskedNumber = "****$lastFour"
            }
        }
        return maskedNumber
    }

    /**
     * Binds once, and only when the Chrome package can provide the Custom Tabs service; the
     * connection then fills in customTabsClient and customTabsSession.
     */
    fun bindCustomTabs(context: Context) {
        if (customTabsClient != null)
        return
        if (CustomTabsClient.getPackageName(context, listOf(chromePackage)) == null)
        return
        CustomTabsClient.bindCustomTabsService(context, chromePackage, serviceConnection)
    }

    companion object {
        /**
         * Stores the response and, when an activity is set, starts that same activity class with
         * CLEAR_TOP and SINGLE_TOP. An existing instance then receives the "response" extra as a
         * new intent; with no activity, the response is only stored.
         */
        fun deliverResponse(viewModel: OtpAssistViewModel, response: String) {
            viewModel.responseText = response
            if (viewModel.activity != null) {
                val intent = Intent(viewModel.activity, viewModel.activity!!.javaClass)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("response", response)
                viewModel.activity?.startActivity(intent)
            }
        }
    }
}
