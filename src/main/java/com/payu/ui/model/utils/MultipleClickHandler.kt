package com.payu.ui.model.utils

import android.os.SystemClock

/** Lets one click through per interval, so that a double tap does not act twice. */
object MultipleClickHandler {
    /**
     * One shared timestamp: a click anywhere in the app blocks every other click for the interval.
     */
    private var lastClick = 0L

    fun isSafeOnClickListener(interval: Long = 1000L): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < interval) return false
        lastClick = now
        return true
    }
}
