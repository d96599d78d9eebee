package com.payu.base.models.calculateEmi

import com.payu.base.models.PaymentOption

/** The EMI options to calculate for an amount, with the offers that apply. */
class CalculateEmiRequest(
    val paymentMode: ArrayList<PaymentOption>?,
    val offerKeys: ArrayList<String>?,
    val amount: Double
)
