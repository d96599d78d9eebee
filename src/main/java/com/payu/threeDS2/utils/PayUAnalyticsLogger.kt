/*
 * Builds JSON analytics events and sends them through a lazily created PayUAnalytics instance. On
 * the first call with an activity, both log methods create the instance and remember the
 * application context. They then add the event key and value, plus the elapsed time for the timed
 * variant, to the common fields from buildEventData. Those fields include a timestamp, the
 * outermost com.payu class on the call stack, the session's transaction id and merchant key, and a
 * device summary.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.config.SdkSessionState
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

object PayUAnalyticsLogger {
    var analytics: PayUAnalytics? = null

    var appContext: Context? = null
    fun logEvent(activity: Activity?, eventKey: String, eventValue: String) {
        // A null activity drops the event without creating the analytics instance.
        activity ?: return
        // Only the application of the first Activity passed in is kept, so no Activity outlives
        // its screen in this static field.
        if (analytics == null) {
            this.appContext = activity.applicationContext
            val analyticsFactory = AnalyticsFactory(activity)
            analytics =
                analyticsFactory.getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }
        val eventItems = buildEventData(activity)
        eventItems.put("event_key", eventKey)
        eventItems.put("event_value", eventValue)
        analytics?.log(eventItems.toString())
    }
    fun logEventWithTime(activity: Activity?, eventKey: String, eventValue: String, time: Long) {
        activity ?: return
        if (analytics == null) {
            this.appContext = activity.applicationContext
            val analyticsFactory = AnalyticsFactory(activity)
            analytics =
                analyticsFactory.getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }
        val eventItems = buildEventData(activity)
        eventItems.put("event_key", eventKey)
        eventItems.put("event_value", eventValue)
        // The time is stored as a string; ChallengeStatusListener passes differences of
        // currentTimeMillis, so there it is in milliseconds.
        eventItems.put("sdkTime", time.toString())
        analytics?.log(eventItems.toString())
    }

    fun buildEventData(activity: Context): JSONObject {
        val eventItems = JSONObject()

        // The timestamp uses the device's default time zone and locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date()
        val dateTime = dateFormat.format(date)
        eventItems.put("ts", dateTime)
        eventItems.put("sdkIntegration", getCallerClassName())
        eventItems.put("SDK version", "1.0.14")
        // This holds the package name of the remembered context. Until a log call has set that
        // context, the value is null and org.json leaves the key out, as it does for a null txnid
        // or merchant_key.
        eventItems.put(
            "application_version", this.appContext?.applicationContext?.packageName
        )
        eventItems.put(
            "loggingSDK", "com.payu.threeDS2 1.0.14"
        )
        eventItems.put("txnid", SdkSessionState.transactionId)
        eventItems.put("merchant_key", SdkSessionState.merchantKey)

        val totalMemory = (activity.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager).run {
            val memoryInfo = ActivityManager.MemoryInfo()
            getMemoryInfo(memoryInfo)
            // Memory is converted to whole megabytes. With 1024 MB available out of 4096 MB, the
            // device string ends in 1024 * 100 / 4096 = 25, giving MANUFACTURER_MODEL_SDKINT_25%.
            memoryInfo.totalMem / 1048576L
        }
        // available memory as a percentage of total memory
        val deviceDetails =
            "${Build.MANUFACTURER}_${Build.MODEL}_${Build.VERSION.SDK_INT}_${(activity.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager).let {
                val memoryInfo = ActivityManager.MemoryInfo()
                it.getMemoryInfo(memoryInfo)
                memoryInfo.availMem / 1048576L
            } * 100 / totalMemory}%"
        eventItems.put("device_details", deviceDetails)
        return eventItems
    }

    fun getCallerClassName(): String? {
        var callerClassName: StackTraceElement? = null
        // stackTrace lists the innermost frame first, so keeping the last match returns the
        // outermost com.payu frame's class, or null when no frame matches.
        for (stackTraceElement in Thread.currentThread().stackTrace) {
            if (stackTraceElement.className.startsWith("com.payu")) {
                callerClassName = stackTraceElement
            }
        }
        return callerClassName?.className
    }
}
