/*
 * Tests OtpAssistViewModel on its own, with no activity, against a local HttpServer that replies
 * with whatever answer holds and records each request body. Each test sets answer, starts a
 * payment through pay() and waits for the RecordingOtpCallback's first event. It then checks the
 * request sent, the callback's events, the view model's LiveData and the logged analytics. Timer
 * behaviour is checked by idling the main looper for set durations.
 */
package com.payu.otpassist

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.otpassist.viewmodel.PaymentConfirmationTimer
import com.payu.otpassist.widgets.LoaderDialog
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.Merchant
import com.payu.threeDS2.awaitMain
import com.payu.threeDS2.loggedEvents
import com.payu.threeDS2.testActivity
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration

/** The view model's rules for what the gateway answers, its timers and its analytics. */
@RunWith(RobolectricTestRunner::class)
class OtpAssistRulesTest {
    private lateinit var server: HttpServer
    private var answer = ""
    private val requests = mutableListOf<String>()
    private lateinit var callback: RecordingOtpCallback
    private lateinit var viewModel: OtpAssistViewModel
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and the config's paymentUrl is built from the
        // port it got.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            synchronized(requests) { requests += exchange.requestBody.readAllBytes().decodeToString() }
            exchange.sendResponseHeaders(200, answer.length.toLong())
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
        callback = RecordingOtpCallback()
        OtpAssistGlobals.callback = callback
        OtpAssistGlobals.config = OtpAssistConfig().apply { paymentUrl = "http://127.0.0.1:${server.address.port}/" }
        viewModel = OtpAssistViewModel(app, PayUAnalytics(app))
    }

    @After
    fun tearDown() = server.stop(0)

    private fun pay(request: String = otpPostData("4012001037141112")) {
        viewModel.startPayment(request)
        awaitMain { callback.events.isNotEmpty() }
    }

    @Test
    fun requestCarriesTheFlowAndThisSdksPlatform() {
        answer = """{"status":{"result":"success"},"payment":{}}"""
        pay(otpPostData("4012001037141112") + "&sdk_platform=" + "[{\"name\":\"merchant_app\"}]")
        assertEquals(listOf("initiate", "success"), callback.events)
        // The form body is split on & and =, and each value is URL-decoded into a map.
        val sent = requests.single().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals("4", sent["txn_s2s_flow"])
        val platforms = JSONArray(sent["sdk_platform"])
        assertEquals("merchant_app", platforms.getJSONObject(0).getString("name"))
        // The merchant's sdk_platform entry stays first and the view model adds its otp_assist
        // entry after it.
        assertEquals("otp_assist", platforms.getJSONObject(1).getString("name"))
        // The device analytics and the first event carry the same txnid as the request, with the
        // merchant key.
        val device = loggedEvents(app, "payu_device_analytics").single()
        assertEquals(Merchant.KEY, device.getString("merchant_key"))
        assertEquals(sent["txnid"], device.getString("txnid"))
        val event = loggedEvents(app).first()
        assertEquals(sent["txnid"] to Merchant.KEY, event.getString("txnid") to event.getString("merchant_key"))
    }

    @Test
    fun gatewayTimeoutIsRetriedOnceThen1003() {
        answer = """{"Gateway timeout, please verify with your server.":true}"""
        pay()
        assertEquals(listOf("error 1003"), callback.events)
        // The gateway-timeout answer leads to a second identical request, then error 1003 and a
        // closeEvent.
        assertEquals(2, requests.size)
        assertEquals(requests[0], requests[1])
        assertEquals(true, viewModel.closeEvent.value)

        // The local gateway gives the same error for this card.
        val gateway = Merchant.startGateway()
        callback = RecordingOtpCallback().also { OtpAssistGlobals.callback = it }
        OtpAssistGlobals.config = OtpAssistConfig().apply { paymentUrl = gateway.otpPaymentUrl() }
        viewModel = OtpAssistViewModel(app, PayUAnalytics(app))
        pay(otpPostData("4111111111111111"))
        assertEquals(listOf("error 1003"), callback.events)
    }

    @Test
    fun noNetworkNoUrlAndFailedCalls() {
        // With no paymentUrl the callback gets error 1001.
        OtpAssistGlobals.config = OtpAssistConfig()
        pay()
        assertEquals(listOf("error 1001"), callback.events)

        OtpAssistGlobals.callback = callback
        OtpAssistGlobals.config = OtpAssistConfig().apply { paymentUrl = "http://127.0.0.1:${server.address.port}/" }
        // A stopped server makes the call fail, giving error 1002.
        server.stop(0)
        callback.events.clear()
        pay()
        assertEquals(listOf("error 1002"), callback.events)

        callback.events.clear()
        OtpAssistGlobals.callback = callback
        // With no active network the start gives error 1001, and a later OTP submit only shows the
        // no-internet toast.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        pay()
        assertEquals(listOf("error 1001"), callback.events)
        viewModel.submitOtp("123456", false)
        assertEquals("No internet connection", viewModel.toastMessage.value)
    }

    @Test
    fun secureWebviewNeedsAValidAcsUrl() {
        // With the secure WebView on, an acsTemplate that is not a URL ends in error 1004 after
        // initiate.
        answer = """{"status":{"referenceId":"r1","result":"pending","enrollment":"Enrolled"},"payment":{},"acs":{"acsTemplate":"not a url"}}"""
        OtpAssistGlobals.config!!.shouldShowSecureWebView = true
        pay()
        awaitMain { callback.events.size == 2 }
        assertEquals(listOf("initiate", "error 1004"), callback.events)
    }

    @Test
    fun timersAndProgress() {
        val idle = shadowOf(Looper.getMainLooper())
        // With a submit in progress, 10 seconds of the confirmation timer post the
        // still-confirming message.
        viewModel.submitInProgress = true
        PaymentConfirmationTimer(viewModel).start()
        idle.idleFor(Duration.ofSeconds(10))
        assertEquals("Still confirming your payment with your bank, please wait", viewModel.processingMessage.value)

        // With a 5000 ms waiting time, one second in the countdown reads 4 s; five more seconds
        // enable resend and set the button text to Submit OTP.
        OtpAssistGlobals.config!!.waitingTime = 5000L
        viewModel.startWaitingTimer()
        idle.idleFor(Duration.ofSeconds(1))
        assertEquals("Enter the OTP yourself, or resend it in 4 s", viewModel.timerText.value)
        idle.idleFor(Duration.ofSeconds(5))
        assertEquals(true, viewModel.resendEnabled.value)
        assertEquals("Submit OTP", viewModel.processingText.value)

        // 400 calls with 16 leave progressPercent at 9975 and no timeout; the 401st call sets
        // timeoutReached.
        repeat(400) { viewModel.onTimeUpdate(null, 0, 16) }
        assertEquals(9975, viewModel.progressPercent.value)
        assertEquals(null, viewModel.timeoutReached.value)
        viewModel.onTimeUpdate(null, 0, 16)
        assertEquals(true, viewModel.timeoutReached.value)

        // The loader dialog's image must be an animated vector drawable.
        val loader = LoaderDialog(testActivity(), null)
        assertTrue(loader.loaderImage!!.drawable is AnimatedVectorDrawableCompat)
    }
}
