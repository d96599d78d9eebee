package com.payu.base

import android.content.Context
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardOption
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.calculateEmi.CalculateEmiRequest

/** What the checkout screens ask of the payment side: EMI amounts, images, and the payment itself. */
abstract class BaseApiLayer(val config: CheckoutConfig, val payUPaymentParams: PayUPaymentParams) {

    /**
     * Answers through the listener, with each option's EMI amounts filled in.
     */
    abstract fun calculateEmiApi(calculateEmiRequest: CalculateEmiRequest, listener: OnCalculateEmiListener)

    /**
     * Answers through the listener. ImageParam carries the drawable to use when the option has no
     * image of its own.
     */
    abstract fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener)

    /** Pays the order in EMI: the card (null for cardless EMI), the plan and the customer's details. */
    abstract fun pay(context: Context, card: CardOption?, emiOption: EMIOption, mobile: String?, pan: String?)
}
