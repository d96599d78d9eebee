/*
 * Drives PaymentResultHandler directly with the JSON strings a bank page would pass in, and checks
 * what reaches the recorded UI callback, when it arrives and how the activity ends. The handler
 * reports only after the configured merchantResponseTimeout of 3000 ms, so the tests move the main
 * looper's clock with idleFor to look before and after that point. The last two tests check
 * WebViewChromeClient's answers to pop-ups and unload prompts, and ThreeDsProgressDialog's logo
 * and back handling.
 */
package com.payu.threedsui

import android.app.Activity
import android.os.Looper
import android.webkit.JsResult
import android.widget.Toast
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.appcompat.widget.AppCompatImageView
import com.payu.threeDS2.apiLayer
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.testActivity
import com.payu.threedsui.utils.ThreeDsProgressDialog
import com.payu.threedsui.webivew.PaymentResultHandler
import com.payu.threedsui.webivew.WebViewChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What the 3DS1 bank page reports through the JavaScript interface, and the page's chrome. */
@RunWith(RobolectricTestRunner::class)
class FallbackPageTest {
    private lateinit var activity: Activity
    private lateinit var callback: RecordingUiCallback
    private lateinit var handler: PaymentResultHandler

    @Before
    fun setUp() {
        activity = testActivity()
        callback = RecordingUiCallback()
        SdkUiInitializer.callback = callback
        // The 3000 ms timeout here is the point the tests step around: 2500 ms falls before it and
        // 3500 ms after it.
        SdkUiInitializer.apiLayer = apiLayer(activity, PayU3DS2Config().apply { merchantResponseTimeout = 3000L })
        handler = PaymentResultHandler(activity)
    }

    /**
     * Moves the main looper's clock forward, running every task posted with a delay that falls
     * inside the step.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun successIsReportedAfterTheMerchantResponseTimeout() {
        // This earlier failure report is kept and later sent as payUResponse beside the merchant's
        // success.
        handler.onPayuFailure("""{"status":"failure"}""")
        handler.onSuccess("""{"status":"success"}""")
        idleFor(2500)
        // At 2500 ms the delayed report has not run yet, so the callback has heard nothing.
        assertEquals(emptyList<String>(), callback.events)
        idleFor(1000)
        assertEquals(listOf("success"), callback.events)
        assertEquals(mapOf("merchantResponse" to """{"status":"success"}""", "payUResponse" to """{"status":"failure"}"""), callback.response)
        // Once the report is sent, the activity is finished.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failuresAreReportedWithBothResponses() {
        handler.onFailure("""{"status":"failure"}""")
        idleFor(3500)
        assertEquals(listOf("failure"), callback.events)

        // A second handler on a new activity; the callback is the same object, so
        // callback.response now holds this handler's report.
        val payuFailure = PaymentResultHandler(testActivity().also { activity = it })
        payuFailure.onPayuFailure("""{"error":"EX087"}""")
        idleFor(3500)
        // With only onPayuFailure called, merchantResponse stays null in the map.
        assertEquals(mapOf("merchantResponse" to null, "payUResponse" to """{"error":"EX087"}"""), callback.response)
    }

    @Test
    fun cancelFinishesAtOnce() {
        handler.onCancel()
        // Cancel does not wait for the timeout: one idle pass is enough, and the merchant callback
        // is never called.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("User cancelled it, please verify with your server.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), callback.events)
    }

    @Test
    fun noPopupsAndBeforeUnloadIsConfirmed() {
        val client = WebViewChromeClient()
        // false: no new window is created for a pop-up.
        assertFalse(client.onCreateWindow(null, false, true, null))
        var confirmed = false
        // confirmed is set from the result the client hands back, so it ends true only on a
        // positive answer.
        val result = JsResult { confirmed = it.result }
        assertTrue(client.onJsBeforeUnload(null, "https://bank.example", "Leave?", result))
        assertTrue(confirmed)
    }

    @Test
    fun progressDialogLoopsTheLogoAndBackDismissesIt() {
        val dialog = ThreeDsProgressDialog(activity)
        dialog.show()
        val logo = dialog.findViewById<AppCompatImageView>(R.id.payu_progress_loader)!!
        assertTrue(logo.drawable is AnimatedVectorDrawableCompat)
        // Back dismisses the dialog.
        dialog.onBackPressed()
        assertFalse(dialog.isShowing)
    }
}
