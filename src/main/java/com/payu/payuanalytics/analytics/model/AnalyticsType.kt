/*
 * Selects which channel AnalyticsFactory builds: general, device details, or CleverTap.
 */
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    PAYU_ANALYTICS, PAYU_DEVICE_ANALYTICS, CLEVERTAP
}
