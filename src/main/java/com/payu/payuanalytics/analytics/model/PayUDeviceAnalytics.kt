package com.payu.payuanalytics.analytics.model

import android.content.Context

/** The channel of the device details of a payment. */
class PayUDeviceAnalytics(context: Context) : PayUAnalytics(context, "payu_device_analytics")
