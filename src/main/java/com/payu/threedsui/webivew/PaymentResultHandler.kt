package com.payu.threedsui.webivew

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.payu.threedsui.SdkUiInitializer

/**
 * Handles the JavaScript callbacks from the PayU SDK WebView.
 *
 * These methods are invoked from the web page's JavaScript context when the payment
 * flow completes, fails, or is cancelled.
 *
 * @param activity the host activity that owns the WebView
 */
class PaymentResultHandler(
    private val activity: Activity
) {

    private var merchantResponse: String? = null
    private var success = false
    private var payuResponse: String? = null
    private var timer: CountDownTimer? = null

    /**
     * Starts a countdown timer for the merchant response timeout taken from the SDK config.
     * When the timer finishes, it cancels itself and reports the result.
     */
    fun startResponseTimer() {
        val responseTimeout = SdkUiInitializer.apiLayer.config.merchantResponseTimeout
        // Fires once after merchantResponseTimeout milliseconds; the one-second tick interval only
        // drives onTick, which does nothing.
        timer = object : CountDownTimer(responseTimeout, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // The activity may have finished during the countdown, so the check is skipped
                // rather than posting work to a dead activity.
                if (activity.isFinishing || activity.isDestroyed) return
                activity.runOnUiThread {
                    // Checked again because the activity can start finishing between posting this
                    // block and its running on the UI thread.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        cancelTimerAndReport()
                    }
                }
            }
        }
        timer?.start()
    }

    /**
     * Cancels the timer and reports the final result to [SdkUiInitializer.callback].
     * Here we are dispatching the events back to App from SDK.
     */
    fun cancelTimerAndReport() {
        // Cancelling first means a timer that is still pending cannot report a second time after
        // this direct call.
        timer?.cancel()
        if (activity.isFinishing || activity.isDestroyed) return
        // Callers include the timer and the JavaScript bridge thread, so reporting and finish()
        // are moved onto the UI thread.
        activity.runOnUiThread {
            reportResultAndFinish()
        }
    }

    /**
     * Called when the payment completes successfully and the merchant callback returns.
     * Stores the [merchantResponse], marks the transaction as successful and starts the
     * response timer, which will report to the callback's onPaymentSuccess.
     * @param merchantResponse JSON response from the merchant`s callback
     */
    @JavascriptInterface
    fun onSuccess(merchantResponse: String) {
        // The response is reported only when the timer ends, so the page has until
        // merchantResponseTimeout to finish its own handling.
        this.merchantResponse = merchantResponse
        this.success = true
        startResponseTimer()
    }

    /**
     * Called when the payment fails and the merchant callback returns an error.
     * Stores the [merchantResponse] and starts the response timer,
     * which will report to the callback's onPaymentFailure.
     * @param merchantResponse JSON response from the merchant`s callback
     */
    @JavascriptInterface
    fun onFailure(merchantResponse: String?) {
        // success is left as it is, so the result follows whatever an earlier callback set; it
        // starts as false.
        this.merchantResponse = merchantResponse
        startResponseTimer()
    }

    /**
     * Called when PayU reports a failure.
     * Stores the [payuResponse], marks the transaction as failed and starts the response timer. */
    @JavascriptInterface
    fun onPayuFailure(payuResponse: String) {
        this.success = false
        // Stored next to any merchantResponse so that both values reach the same callback map.
        this.payuResponse = payuResponse
        startResponseTimer()
    }


    /**
     * Called when the user cancels the payment flow.
     * Immediately finishes the activity with [Activity.RESULT_CANCELED].
     */
    @JavascriptInterface
    fun onCancel(reason: String) {
        // JavaScript interface methods run off the UI thread, so finishing the activity is posted
        // to it.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread {
            finishAsCancelled()
        }
    }

    /**
     * Convenience overload for cancellation without a reason parameter.
     */
    @JavascriptInterface
    fun onCancel() {
        // The reason is not used, so an empty string here behaves the same as any other value.
        onCancel("")
    }

    /**
     * Finishes the activity with [Activity.RESULT_CANCELED] and shows a cancellation toast.
     */
    private fun finishAsCancelled() {
        if (activity.isFinishing || activity.isDestroyed) return
        val resultIntent = Intent()
        Toast.makeText(activity, "User cancelled it, please verify with your server.", Toast.LENGTH_SHORT).show()
        // An empty Intent is returned: a cancel carries no payment data to the caller.
        activity.setResult(Activity.RESULT_CANCELED, resultIntent)
        activity.finish()
    }

    /**
     * Called after the response timer finishes. Reports the final result to
     * [com.payu.threedsui.SdkUiInitializer.callback]
     * - onPaymentSuccess if [success] is true
     * - onPaymentFailure if [success] is false
     * Then finishes the activity.
     */
    private fun reportResultAndFinish() {
        if (activity.isFinishing || activity.isDestroyed) return
        // Exactly one of the two callbacks is invoked.
        if (success) {
            SdkUiInitializer.callback.onPaymentSuccess(
                mapOf(
                    "merchantResponse" to merchantResponse,
                    "payUResponse" to payuResponse
                )
            )
        } else {
            SdkUiInitializer.callback.onPaymentFailure(
                mapOf(
                    "merchantResponse" to merchantResponse,
                    "payUResponse" to payuResponse
                )
            )
        }
        activity.finish()
    }
}
