package com.payu.base.listeners

import com.payu.base.models.ImageDetails
import com.payu.base.models.PaymentOption

/** Takes the image of a payment option. */
interface OnFetchImageListener {
    fun onImageGenerated(imageDetails: ImageDetails)
}

/** Takes the EMI options of a calculation, each with its amounts filled in. */
interface OnCalculateEmiListener {
    /**
     * EMI options in the list come back with emiAmount, interestCharged and totalPayable set.
     */
    fun onEmiCalculated(emiOptions: ArrayList<PaymentOption>)
}

/** The merchant's side of a checkout payment. */
interface CheckoutResultListener {
    /**
     * response may be null.
     */
    fun onPaymentSuccess(response: Any?)
    fun onPaymentFailure(response: Any?)
    fun onError(errorCode: String?, errorMessage: String?)
}
