/*
 * A TimerTask that reports a missing hash to the callback with code 1 on the main thread, unless
 * fired or cancelled is already set.
 */
package com.payu.threeDS2.utils

import android.os.Handler
import android.os.Looper
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class HashTimeoutTask(
    val fired: Ref.BooleanRef,
    val cancelled: Ref.BooleanRef,
    val callback: PayU3DS2Callback
) : TimerTask() {
    override fun run() {
        if (!fired.element && !cancelled.element) {
            Handler(Looper.getMainLooper()).post {
                reportHashTimeout(callback)
            }
        }
        // Marking fired on every run lets holders of the same Ref see that the timeout has passed.
        fired.element = true
    }

    companion object {

        private fun reportHashTimeout(callback: PayU3DS2Callback) {
            callback.onError(1, "Hash not received")
        }
    }
}
