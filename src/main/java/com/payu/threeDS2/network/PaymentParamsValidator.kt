/*
 * Checks authorize-payment parameters and returns an ErrorResponse whose code and message stay
 * unset when every check passes. Each failure is logged to analytics before it is recorded.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.data.ErrorResponse
import com.payu.threeDS2.utils.PayUAnalyticsLogger

class PaymentParamsValidator(val session: ThreeDS2ApiLayer) {

    fun validate(paymentParams: PaymentParams): ErrorResponse {
        val errorResponse = ErrorResponse()
        // A null or empty amount is not an error, but a non-empty one must parse as a Double: "5"
        // passes, while "5,00" gives 103.
        if (!paymentParams.amount.isNullOrEmpty()) {
            try {
                paymentParams.amount.toDouble()
            } catch (ex: NumberFormatException) {
                PayUAnalyticsLogger.logEvent(session.activity, "Authorize Payment API", "Authorize Payment Validation Amount should be a Double value example 5.00")
                errorResponse.errorCode = 103
                errorResponse.errorMessage = "Amount should be a Double value example 5.00"
            } catch (ex: NullPointerException) {
                PayUAnalyticsLogger.logEvent(session.activity, "Authorize Payment API", "Authorize Payment Validation Amount should be a Double value example 5.00")
                errorResponse.errorCode = 103
                errorResponse.errorMessage = "Amount should be a Double value example 5.00"
            }
        }
        // These checks run after the amount check and overwrite its 103, so a bad amount with an
        // empty key returns 102. At most one of 102 and 104 is set.
        if (paymentParams.key.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(session.activity, "Authorize Payment API", "Authorize Payment Validation Merchant key cannot be null or empty")
            errorResponse.errorCode = 102
            errorResponse.errorMessage = "Merchant key cannot be null or empty"
        } else if (paymentParams.txnId.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(session.activity, "Authorize Payment API", "Authorize Payment Validation Transaction id cannot be null or empty")
            errorResponse.errorCode = 104
            errorResponse.errorMessage = "Transaction id cannot be null or empty"
        }

        return errorResponse

    }
}
