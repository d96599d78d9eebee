package com.payu.threeDS2.config

import com.payu.threedsui.uiCustomisation.UiCustomisation

/** The merchant's settings for 3DS2 payments. */
class PayU3DS2Config {
    /** Picks the production hosts instead of the test ones. */
    var isProduction: Boolean = false
    /** Lets a card that cannot go through 3DS2 be paid through the 3DS1 bank page instead. */
    var fallback3DS1: Boolean = false
    /** Authenticates the payment without authorizing it. */
    var isAuthenticationOnly: Boolean = false
    var autoRead: Boolean = false
    var autoSubmit: Boolean = false
    var showDefaultLoader: Boolean = true
    var defaultProgressLoaderColor: String? = null
    var uiCustomisation: UiCustomisation? = null
    /** How long, in milliseconds, the 3DS1 page has to hand over its result. */
    var merchantResponseTimeout: Long = 5000L
}
