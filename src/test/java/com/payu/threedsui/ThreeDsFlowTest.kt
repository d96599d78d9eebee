/*
 * Opens ThreeDsActivity through Robolectric after putting an API layer and a RecordingUiCallback
 * into SdkUiInitializer, as a merchant would, and follows each card number to its end: success,
 * failure, error, cancel or the 3DS1 bank page. setUp resets the shared core state and starts
 * Merchant's gateway, so every test begins from the same place. The card number passed to open
 * picks the path, and config flags such as fallback3DS1 and isAuthenticationOnly change how that
 * path ends. Challenge outcomes are driven by calling the transaction's challengeStatusReceiver
 * directly once the flow has set it.
 */
package com.payu.threedsui

import android.view.View
import android.webkit.WebView
import com.payu.threeDS2.Merchant
import com.payu.threeDS2.awaitMain
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.loggedEvents
import com.payu.threeDS2.reportsMemory
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threeDS2.resetCore
import com.payu.threeDS2.utils.ThreeDS2Manager
import com.payu.threedsui.webivew.PaymentResultHandler
import com.payu.threedsui.webivew.WebViewChromeClient
import com.wibmo.threeds2.sdk.event.CompletionEvent
import com.wibmo.threeds2.sdk.impl.WibmoThreeDS2ServiceImpl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

/** The 3DS2 UI start, opened as the merchant opens it, against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class ThreeDsFlowTest {
    private lateinit var callback: RecordingUiCallback
    private lateinit var activity: ThreeDsActivity

    @Before
    fun setUp() {
        resetCore()
        Merchant.startGateway()
    }

    private fun open(card: String, behindLicenceCheck: Boolean = false, config: PayU3DS2Config.() -> Unit = {}): ThreeDsActivity {
        // Only with this service assigned does the SDK get past initialisation; the tests that
        // leave it out see the licence refused.
        if (behindLicenceCheck) ThreeDS2Manager.threeDSService = WibmoThreeDS2ServiceImpl()
        // A fresh callback per open, so results hold only what the latest open produced.
        callback = RecordingUiCallback()
        SdkUiInitializer.callback = callback
        SdkUiInitializer.apiLayer = ThreeDS2ApiLayer(PayU3DS2Config().apply(config)).apply {
            setPaymentParams(Merchant.params(card))
        }
        val controller = Robolectric.buildActivity(ThreeDsActivity::class.java)
        // activity is set before setup() so the lifecycle run there happens on the instance the
        // tests read.
        activity = reportsMemory(controller.get())
        controller.setup()
        return activity
    }

    private fun awaitResult() = awaitMain { callback.results.isNotEmpty() }

    @Test
    fun refusedLicenceFallsBackToTheBankPage() {
        open("4012001037141112") { fallback3DS1 = true }
        awaitMain { activity.viewModel.fallbackPostData.value != null }
        // The post data is form encoded: split on &, the key taken before the first =, the value
        // URL-decoded.
        val post = activity.viewModel.fallbackPostData.value!!.split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // The hash must equal Merchant.hash of key, txnId, amount, productInfo, firstName and
        // email joined by pipes, with the remaining fields left empty.
        assertEquals(Merchant.hash(SdkUiInitializer.apiLayer.getPaymentParams().run {
            "$key|$txnId|$amount|$productInfo|$firstName|$email|||||||||||"
        }), post["hash"])
        // sdk_platform is a JSON array whose first entry is named ThreeDS; sdk_info is not sent at
        // all.
        assertEquals("ThreeDS", JSONArray(post["sdk_platform"]).getJSONObject(0).getString("name"))
        assertEquals(null, post["sdk_info"])
        assertEquals("2.2.0", post["threeDSVersion"])

        val webView = activity.findViewById<WebView>(R.id.wvFallback)!!
        assertEquals(View.VISIBLE, webView.visibility)
        // The page reports back through a PaymentResultHandler registered as a JavaScript
        // interface, with a WebViewChromeClient as its chrome client.
        assertTrue(shadowOf(webView).getJavascriptInterface("PayU") is PaymentResultHandler)
        assertTrue(shadowOf(webView).webChromeClient is WebViewChromeClient)
        // The activity stays open while the bank page is shown.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun refusedLicenceWithoutFallbackIsTheError() {
        open("4012001037141112")
        awaitResult()
        assertEquals(listOf("error 1 Invalid licence key: the 3DS SDK refused to initialise"), callback.results)
        // The refusal is also logged as an SDK Initialisation event before the activity finishes.
        assertTrue(loggedEvents(activity).any { it.getString("event_key") == "SDK Initialisation" })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun frictionlessPaymentIsAuthorized() {
        open("4012001037141112", behindLicenceCheck = true)
        awaitResult()
        assertEquals(listOf("success"), callback.results)
        assertEquals("E000", JSONObject(callback.response as String).getJSONObject("metaData").getString("statusCode"))
        // The manager is no longer initialised once the result is in.
        assertFalse(ThreeDS2Manager.isInitialised())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun challengeIsPassedByTheCardholder() {
        open("5123451037141112", behindLicenceCheck = true)
        // The challenge is ready once the transaction has a status receiver; the test then acts as
        // the cardholder.
        awaitMain { ThreeDS2Manager.transaction?.challengeStatusReceiver != null }
        assertEquals("3DS_STAND_IN_ACS", ThreeDS2Manager.transaction!!.challengeParameters.acsRefNumber)
        // Transaction status Y completes the challenge, which ends in success.
        ThreeDS2Manager.transaction!!.challengeStatusReceiver.completed(CompletionEvent("Y", null))
        awaitResult()
        assertEquals(listOf("success"), callback.results)

        // Same card with isAuthenticationOnly: the reported response is JSON whose status is
        // SUCCESS.
        open("5123451037141112", behindLicenceCheck = true) { isAuthenticationOnly = true }
        awaitMain { ThreeDS2Manager.transaction?.challengeStatusReceiver != null }
        ThreeDS2Manager.transaction!!.challengeStatusReceiver.completed(CompletionEvent("Y", null))
        awaitResult()
        assertEquals("SUCCESS", JSONObject(callback.response as String).getString("status"))
    }

    @Test
    fun challengeEndsInFailureOrCancel() {
        open("5123451037141112", behindLicenceCheck = true)
        awaitMain { ThreeDS2Manager.transaction?.challengeStatusReceiver != null }
        ThreeDS2Manager.transaction!!.challengeStatusReceiver.completed(CompletionEvent("N", null))
        // Checked without waiting, so the error has already been reported by the time completed
        // returns.
        assertEquals(listOf("error 1 Transaction failed"), callback.results)

        open("5123451037141112", behindLicenceCheck = true)
        awaitMain { ThreeDS2Manager.transaction?.challengeStatusReceiver != null }
        // A cancelled challenge is reported as cancel, not as an error, and finishes the activity.
        ThreeDS2Manager.transaction!!.challengeStatusReceiver.cancelled(CompletionEvent(null, "Cancelled"))
        assertEquals(listOf("cancel"), callback.results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declinedAuthenticationFailsTheTransaction() {
        open("4573921037141112", behindLicenceCheck = true)
        awaitResult()
        // This card is declined at authentication without any challenge and ends as a failed
        // transaction.
        assertEquals(listOf("error 1 Transaction failed"), callback.results)
    }

    @Test
    fun binInfoDecidesBetween3ds2AndFallback() {
        // With fallback3DS1 this card goes to the bank page; without it the same card ends in
        // error 106.
        open("4386281037141118") { fallback3DS1 = true }
        awaitMain { activity.viewModel.fallbackPostData.value != null }

        open("4386281037141118")
        awaitResult()
        assertEquals(listOf("error 106 Card is not supported on 3DS2.0 flow"), callback.results)

        // An unknown bin with fallback sets fallbackAllowed; without fallback it ends in error 1,
        // Invalid bin.
        open("9999991037141112") { fallback3DS1 = true }
        awaitMain { activity.viewModel.fallbackAllowed.value == true }
        open("9999991037141112")
        awaitResult()
        assertEquals(listOf("error 1 Invalid bin"), callback.results)
    }
}
