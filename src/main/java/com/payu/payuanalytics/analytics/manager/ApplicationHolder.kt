package com.payu.payuanalytics.analytics.manager

import android.app.Application

/**
 * Shared across the process. Each new AnalyticsFactory overwrites it.
 */
private var application: Application? = null

internal fun setApplication(app: Application) {
    application = app
}

/** The application whose analytics factory was made last; it must have been made before. */
fun getApplication(): Application = application ?: error("No analytics factory has been made yet")
