package com.payu.payuanalytics.analytics.model

import android.content.Context
import java.io.File

/**
 * An analytics channel. No analytics server can be had here, so each event is kept, in order, as
 * one line of the file named fileName in the app's files folder, where it can be read back.
 */
open class PayUAnalytics(context: Context, fileName: String = "payu_analytics") {

    private val file = File(context.applicationContext.filesDir, fileName)

    fun log(event: String) {
        // Locked on the class rather than the instance, so separate objects writing the same file
        // never interleave lines.
        synchronized(PayUAnalytics::class.java) {
            // Newlines become spaces so each event stays on one line.
            file.appendText(event.replace("\n", " ") + "\n")
        }
    }
}
