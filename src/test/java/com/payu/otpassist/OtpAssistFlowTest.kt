/*
 * Drives OtpAssistActivity end to end under Robolectric against a local gateway from
 * Merchant.startGateway, with the card number picking each outcome. Each test goes through open(),
 * which puts a RecordingOtpCallback and a config into OtpAssistGlobals, builds the activity and
 * waits for the callback's first event. The tests then check the view model's LiveData, the
 * gateway's record of the transaction and the logged analytics. Waits poll the main looper until a
 * condition holds, and idleFor moves the main looper's clock forward so the screen's timers fire.
 */
package com.payu.otpassist

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.payu.otpassist.apis.SecureTxnStatusChecker
import com.payu.threeDS2.Merchant
import com.payu.threeDS2.awaitMain
import com.payu.threeDS2.loggedEvents
import gateway.StandInGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The OTP assist start against the stand-in gateway, as the merchant opens it. */
@RunWith(RobolectricTestRunner::class)
class OtpAssistFlowTest {
    private lateinit var gateway: StandInGateway
    private lateinit var callback: RecordingOtpCallback
    private lateinit var activity: OtpAssistActivity
    private lateinit var controller: ActivityController<OtpAssistActivity>
    private lateinit var txnId: String

    @Before
    fun setUp() {
        // A fresh gateway for each test.
        gateway = Merchant.startGateway()
    }

    @After
    fun tearDown() {
        // The status checker's timer is static, so it is cancelled here to stop a poll from one
        // test running into the next.
        SecureTxnStatusChecker.timer?.cancel()
    }

    /**
     * fallback is handed to the recording callback; acsTemplateIsLoadedOrRefused checks true,
     * false and null. Each call makes a new txnId, so several opens in one test get separate
     * gateway statuses. configure runs after the URL and post data are set, so it can override
     * them.
     */
    private fun open(card: String, fallback: Boolean? = true, configure: OtpAssistConfig.() -> Unit = {}): OtpAssistActivity {
        callback = RecordingOtpCallback(fallback)
        txnId = "otp" + System.nanoTime()
        OtpAssistGlobals.callback = callback
        OtpAssistGlobals.config = OtpAssistConfig().apply {
            paymentUrl = gateway.otpPaymentUrl()
            postData = otpPostData(card, txnId)
            configure()
        }
        controller = Robolectric.buildActivity(OtpAssistActivity::class.java).setup()
        activity = controller.get()
        // The first callback event marks the end of the payment start.
        awaitMain { callback.events.isNotEmpty() }
        return activity
    }

    private val viewModel get() = activity.viewModel
    /**
     * The OTP is the first six characters of the SMS the gateway recorded for the view model's
     * reference id.
     */
    private fun otp() = gateway.smsFor(viewModel.referenceId).take(6)
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The event count and error text are read before submitting, so the wait ends on either a new
     * callback event or a changed error message.
     */
    private fun submit(otp: String) {
        val before = callback.events.size
        val error = viewModel.otpErrorMessage.value
        viewModel.submitOtp(otp, false)
        awaitMain { callback.events.size > before || viewModel.otpErrorMessage.value != error }
    }

    @Test
    fun nativeOtpPaymentSucceeds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE)
        open("4012001037141112") { shouldVibrateAfterPaymentSuccess = true }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llOtp)!!.visibility)
        assertEquals("OTP sent by HDFC Bank", viewModel.pendingMessage.value)
        assertEquals(false, viewModel.otpEnabled.value)
        // After 15 seconds of looper time the resend title shows and OTP entry is enabled.
        idleFor(15)
        assertEquals("Resend OTP", viewModel.resendTitle.value)
        assertEquals(true, viewModel.otpEnabled.value)

        val otp = otp()
        submit(otp)
        assertEquals(listOf("initiate", "success"), callback.events)
        assertTrue(activity.isFinishing)
        assertEquals("success", gateway.otpStatus(txnId))
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertTrue(shadowOf(vibrator).isVibrating)
        val events = loggedEvents(activity).map { it.getString("value") }
        assertTrue(events.contains("otp_submit_manually_native_flow"))
        // Neither the card number nor the submitted OTP may appear in the logged analytics.
        assertFalse(loggedEvents(activity).toString().contains("4012001037141112"))
        assertFalse(loggedEvents(activity).toString().contains("otp=" + otp))
    }

    @Test
    fun wrongOtpsUseUpTheAttempts() {
        open("6521501037141110")
        // The wrong OTP is chosen so it never equals the real one; two more wrong submissions use
        // up the attempts and end in failure.
        submit("000000".takeIf { it != otp() } ?: "111111")
        assertEquals("Incorrect OTP, 2 attempts left", viewModel.otpErrorMessage.value)
        assertFalse(activity.isFinishing)
        submit("x1")
        submit("x2")
        assertEquals(listOf("initiate", "failure"), callback.events)
        assertEquals("failure", gateway.otpStatus(txnId))
    }

    @Test
    fun resendSendsANewOtp() {
        open("4012001037141112")
        idleFor(15)
        val toasts = mutableListOf<String>()
        viewModel.toastMessage.observeForever { toasts += it }
        // The stand-in allows two resends; the OTP of the last one is enterable too.
        for (left in 1 downTo 0) {
            viewModel.resendOtp()
            // Each resend adds one toast, so the count reaches 1 and then 2, while resendCount
            // falls to 1 and then 0.
            awaitMain { toasts.size == 2 - left }
            assertEquals("Otp sent successfully!", toasts.last())
            assertEquals(left, viewModel.resendCount)
            assertEquals(false, viewModel.otpEnabled.value)
            idleFor(15)
            assertEquals(true, viewModel.otpEnabled.value)
        }
        submit(otp())
        assertEquals("success", gateway.otpStatus(txnId))
    }

    @Test
    fun backCancelsOnTheOtpScreenAndTheIssuerPage() {
        // Back on the native OTP screen: no bank page, so the cancel carries no cookie.
        open("4012001037141112")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("initiate", "error 1004"), callback.events)
        awaitMain { gateway.otpStatus(txnId) == "cancelled" }

        // This card leads to the issuer page: the callback gets the ACS request and the bank
        // WebView shows, with the view model holding the same issuer URL.
        open("5123451037141112")
        val request = callback.acsRequest!!
        assertEquals(gateway.otpPaymentUrl() + "issuer", request.issuerUrl)
        assertTrue(request.issuerPostData!!.startsWith("MD=${viewModel.referenceId}&PaReq="))
        assertTrue(request.issuerPostData!!.endsWith("&TermUrl=https://merchant.example/success"))
        assertEquals(View.VISIBLE, activity.findViewById<WebView>(R.id.wvBankPage)!!.visibility)
        assertEquals(request.issuerUrl, viewModel.issuerUrl.value)

        // The cardholder leaves the bank page: a cookie the bank left goes with the cancel.
        CookieManager.getInstance().setCookie(gateway.otpPaymentUrl(), "payu_session=${viewModel.referenceId}")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("initiate", "error 1004"), callback.events)
        awaitMain { gateway.otpStatus(txnId) == "cancelled" }
    }

    @Test
    fun acsTemplateIsLoadedOrRefused() {
        // The ACS template HTML is loaded into the bank WebView as data when the fallback answer
        // is true; false and null both finish the activity.
        open("4573921037141112")
        val html = callback.acsRequest!!.acsTemplate!!
        assertTrue(html.contains("<form method=\"post\""))
        val webView = shadowOf(activity.findViewById<WebView>(R.id.wvBankPage))
        assertEquals(html, webView.lastLoadDataWithBaseURL.data)

        open("4573921037141112", fallback = false)
        assertTrue(activity.isFinishing)
        open("4573921037141112", fallback = null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notEnrolledCardFails() {
        open("4386281037141118")
        assertEquals(listOf("initiate", "failure"), callback.events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun secureWebviewPaymentIsPolledUntilFinal() {
        // With the secure WebView set, the ACS URL is opened in another activity rather than in
        // this screen.
        open("4012001037141112") { shouldShowSecureWebView = true }
        val acsUrl = gateway.otpPaymentUrl() + "acs/" + viewModel.referenceId
        assertEquals(acsUrl, shadowOf(activity).nextStartedActivity.data.toString())

        // The cardholder enters the OTP on the bank's page, in the browser.
        (URL(acsUrl).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("otp=${otp()}".toByteArray()) }
            assertEquals(200, responseCode)
        }
        // The longer wait covers the status polling until it sees the final result.
        awaitMain(15000) { callback.events.size == 2 }
        assertEquals(listOf("initiate", "success"), callback.events)
        val back = shadowOf(activity).nextStartedActivity
        assertTrue(back.getStringExtra("response")!!.contains("\"success\""))
        // Handing the response back through a new intent finishes the activity.
        controller.newIntent(Intent().putExtra("response", back.getStringExtra("response")))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paymentTimesOutAfterThreeMinutes() {
        open("4012001037141112")
        // 180 seconds without an OTP gives error 1006, and the gateway records the transaction as
        // cancelled.
        idleFor(180)
        assertEquals(listOf("initiate", "error 1006"), callback.events)
        awaitMain { gateway.otpStatus(txnId) == "cancelled" }
        assertTrue(activity.isFinishing)

        open("4012001037141112")
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network at the timeout the callback gets error 1001 and the gateway still
        // holds the transaction as pending.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        idleFor(180)
        assertEquals(listOf("initiate", "error 1001"), callback.events)
        assertEquals("pending", gateway.otpStatus(txnId))
    }
}
