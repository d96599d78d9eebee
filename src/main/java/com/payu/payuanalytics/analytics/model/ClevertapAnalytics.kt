package com.payu.payuanalytics.analytics.model

import android.content.Context
import org.json.JSONObject

/** The CleverTap channel: each event map is kept as JSON, tagged with the config's initiator. */
class ClevertapAnalytics(context: Context, private val config: AnalyticsConfig) {

    private val channel = PayUAnalytics(context, "clevertap_analytics")

    fun log(event: HashMap<String, Any>) {
        // A null initiatorIdentifier drops the key, and any "initiator" already in the event is
        // overwritten.
        channel.log(JSONObject(event).put("initiator", config.initiatorIdentifier).toString())
    }
}
