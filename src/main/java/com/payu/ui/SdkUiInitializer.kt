package com.payu.ui

import com.payu.base.BaseApiLayer

/** What the merchant hands in before it opens CheckoutEmiActivity: the API layer with its config and order. */
object SdkUiInitializer {
    @JvmField
    var apiLayer: BaseApiLayer? = null

    fun getApiLayer(): BaseApiLayer? = apiLayer
}
