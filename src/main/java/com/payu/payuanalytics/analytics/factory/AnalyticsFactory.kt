/*
 * Creates the analytics channel object for a type, after recording the app's Application so that
 * getApplication() works afterwards. The result is typed Any, so callers cast it to PayUAnalytics,
 * PayUDeviceAnalytics or ClevertapAnalytics according to the type they asked for.
 */
package com.payu.payuanalytics.analytics.factory

import android.app.Application
import android.content.Context
import com.payu.payuanalytics.analytics.manager.setApplication
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

/** Hands out the analytics channel of each type for an app. */
class AnalyticsFactory(private val context: Context, private val config: AnalyticsConfig = AnalyticsConfig()) {

    init {
        setApplication(context.applicationContext as Application)
    }

    /**
     * Each call makes a new object, so asking for the same type twice gives two channels that
     * write the same file.
     */
    fun getAnalyticsClass(type: AnalyticsType): Any = when (type) {
        AnalyticsType.PAYU_ANALYTICS -> PayUAnalytics(context)
        AnalyticsType.PAYU_DEVICE_ANALYTICS -> PayUDeviceAnalytics(context)
        AnalyticsType.CLEVERTAP -> ClevertapAnalytics(context, config)
    }
}
