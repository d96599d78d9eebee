/*
 * Holds the string keys and values that OTP analytics events are built from: the event fields, the
 * flow taken, and how the OTP was submitted or resent.
 */
package com.payu.otpassist.utils

/** Analytics event values and keys of the OTP flow. */
object Constants {
    /**
     * Field names of an event record.
     */
    const val EVENT_KEY = "event_key"
    const val VALUE = "value"
    const val TIMESTAMP = "ts"
    const val VERSION_CODE = "app_version"
    const val PAYMENT_OPTION = "payment_option"
    const val NATIVE_FLOW = "native_flow"
    const val WEB_FLOW_THROUGH_ACS_TEMPLATE = "web_flow_acs_template"
    const val WEB_FLOW_THROUGH_ISSUER_URL = "web_flow_issuer_url"
    const val OTP_SUBMIT_MANUALLY = "otp_submit_manually"
    const val OTP_SUBMIT_AUTO = "otp_submit_auto"
    const val OTP_RESEND = "otp_resend"
    const val OTP_ASSIST_SHOULD_HANDLE_FALLBACK = "should_handle_fallback"
}
