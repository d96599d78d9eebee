package com.payu.threeDS2.utils

import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import kotlin.jvm.internal.Ref

class OnceHashListener(
    val delivered: Ref.BooleanRef,
    val listener: PayUHashGeneratedListener,
    val finished: Ref.BooleanRef
) : PayUHashGeneratedListener {
    override fun onHashGenerated(result: HashMap<String, String>) {
        // A result arriving after delivered is set is dropped, but finished is still marked so the
        // timeout side can see the hash came back.
        if (!delivered.element) {
            listener.onHashGenerated(result)
        }
        finished.element = true
    }
}
