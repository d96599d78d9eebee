/*
 * Sends named events to CleverTap through the analytics library. It creates the ClevertapAnalytics
 * instance on the first call that has a context and reuses it afterwards. Each event is a map with
 * a name, an identity and a type. It also carries a nested data map of device details, plus
 * whatever transaction id and merchant key SdkSessionState holds at that moment.
 */
package com.payu.threeDS2.utils

import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.threeDS2.config.SdkSessionState

object  CleverTapLogger {

    var clevertapAnalytics: ClevertapAnalytics? = null


    fun logEvent(context: Context?, eventName : String, statusValue : String) {
        // A null context drops the event, and if no instance exists yet, none is created either.
        context ?: return
        if (clevertapAnalytics == null) {
            val analyticsConfig = AnalyticsConfig()
            analyticsConfig.setInitiatorIdentifier("com.payu.threeDS2")
            analyticsConfig.setCtAccountId("YOUR_CLEVERTAP_ACCOUNT_ID")
            analyticsConfig.setCtPassCode("YOUR_CLEVERTAP_PASSCODE")
            val analyticsFactory = AnalyticsFactory(context, analyticsConfig)
            clevertapAnalytics = analyticsFactory.getAnalyticsClass(AnalyticsType.CLEVERTAP) as ClevertapAnalytics
        }
        val parentMap = HashMap<String, Any>()
        val eventValueMap = HashMap<String, String>()
        val transactionId = SdkSessionState.transactionId
        val merchantKey = SdkSessionState.merchantKey
        parentMap["evtName"] = eventName
        // A value that is not set yet adds nothing to the identity, e.g. no transaction id and
        // "m1" give "m1".
        parentMap["identity"] = transactionId.orEmpty() + merchantKey.orEmpty()
        parentMap["type"] = "event"
        // An empty status is left out of the data map; null session values likewise leave their
        // keys out rather than storing empty text.
        if (statusValue.isNotEmpty()) {
            eventValueMap["status"] = statusValue
        }
        if (merchantKey != null) {
            eventValueMap["Merchant Identifier"] = merchantKey
        }
        eventValueMap["Device"] = "Android"
        eventValueMap["Device name"] = Build.MANUFACTURER + " " + Build.MODEL
        eventValueMap["Device version"] = Build.VERSION.RELEASE
        eventValueMap["SDK version"] = "1.0.14"
        if (transactionId != null) {
            eventValueMap["Transaction identifier"] = transactionId
        }
        parentMap["evtData"] = eventValueMap
        clevertapAnalytics?.log(parentMap)
    }

}
