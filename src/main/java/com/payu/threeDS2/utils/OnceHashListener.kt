package com.payu.threeDS2.utils

import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import java.util.Timer
import kotlin.jvm.internal.Ref

class OnceHashListener(
    val timedOut: Ref.BooleanRef,
    val listener: PayUHashGeneratedListener,
    val finished: Ref.BooleanRef,
    val timer: Timer
) : PayUHashGeneratedListener {
    override fun onHashGenerated(result: HashMap<String, String>) {
        // The hash is back, in time or late: the timeout's timer and its thread are done with.
        timer.cancel()
        // A result arriving after the timeout has fired is dropped, but finished is still marked so
        // the timeout side can see the hash came back.
        if (!timedOut.element) {
            listener.onHashGenerated(result)
        }
        finished.element = true
    }
}
