/*
 * Receives the challenge outcome from the 3DS SDK, logs each step with its elapsed time and
 * forwards the result to the PayU3DS2BaseCallback. The startTime holder is shared with whoever
 * created the listener. Elapsed times are computed from it, and an OTP submission resets it, so
 * later outcomes are measured from that moment. Success goes to onSuccess with the transaction
 * status, and every failure path goes to onError with a numeric code and a message.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.wibmo.threeds2.sdk.ChallengeStatusReceiver
import com.wibmo.threeds2.sdk.event.ACSPageEvents
import com.wibmo.threeds2.sdk.event.CompletionEvent
import com.wibmo.threeds2.sdk.event.ProtocolErrorEvent
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent
import kotlin.jvm.internal.Ref

class ChallengeStatusListener(
    val activity: Activity,
    val startTime: Ref.LongRef,
    val callback: PayU3DS2BaseCallback
) :
    ChallengeStatusReceiver {

    override fun acsPageActionTaken(acsPageEvents: ACSPageEvents) {
        // The render time is logged only once the ACS page has loaded and the activity is still
        // alive; on a destroyed or finishing activity only the CleverTap event below is sent.
        if (acsPageEvents == ACSPageEvents.THREEDS_ACS_LOADED && !activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "threeds_ch_render_time",
                acsPageEvents.name,
                System.currentTimeMillis() - startTime.element
            )
        } else if (acsPageEvents == ACSPageEvents.OTP_AUTO_SUBMIT || acsPageEvents == ACSPageEvents.SUBMIT_OTP) {
            // Restarting the clock here makes the completion, cancel and error logs report time
            // since the OTP was submitted rather than since the challenge began.
            startTime.element = System.currentTimeMillis()
        }
        // Every page event reaches CleverTap, whatever its type or the activity's state.
        CleverTapLogger.logEvent(activity, acsPageEvents.name, "")
    }

    override fun cancelled(completionEvent: CompletionEvent) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ${completionEvent.getError()}",
                System.currentTimeMillis() - startTime.element
            )
        }
        // The callback fires even when the activity is gone; only the analytics log is skipped in
        // that case.
        callback.onError(5, completionEvent.getError())
    }

    override fun completed(completionEvent: CompletionEvent) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ${completionEvent.getTransactionStatus()}",
                System.currentTimeMillis() - startTime.element
            )
        }
        callback.onSuccess(completionEvent.getTransactionStatus())
    }

    override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) {
        // The current transaction, if any, is closed before reporting. Unlike the completion
        // handlers, the log below is written without checking the activity's state.
        ThreeDS2Manager.transaction?.close()
        // A null error message or an empty description both fall back to a fixed message, so the
        // callback always gets non-null text with code 4.
        if (protocolErrorEvent.getErrorMessage() != null && !protocolErrorEvent.getErrorMessage().getErrorDescription()
                .isNullOrEmpty()
        ) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ${protocolErrorEvent.getErrorMessage().getErrorDescription()}",
                System.currentTimeMillis() - startTime.element
            )
            callback.onError(4, protocolErrorEvent.getErrorMessage().getErrorDescription())
        } else {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Protocol error is null ",
                System.currentTimeMillis() - startTime.element
            )
            callback.onError(4, "Something went wrong, please try again")
        }
    }

    override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) {
        // Runtime errors do not close the transaction; a null or empty message is replaced by the
        // same fixed text used for protocol errors.
        if (!runtimeErrorEvent.getErrorMessage().isNullOrEmpty()) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ${runtimeErrorEvent.getErrorMessage()}",
                System.currentTimeMillis() - startTime.element
            )
            callback.onError(4, runtimeErrorEvent.getErrorMessage())
        } else {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Run time error is null",
                System.currentTimeMillis() - startTime.element
            )
            callback.onError(4, "Something went wrong, please try again")
        }
    }

    override fun timedout() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response Time out",
                System.currentTimeMillis() - startTime.element
            )
        }
        callback.onError(3, "Time out")
    }
}
