/*
 * Ten seconds after it starts, if a submit is still in progress, it swaps the processing message
 * for the delayed-confirmation string.
 */
package com.payu.otpassist.viewmodel

import android.os.CountDownTimer

import com.payu.otpassist.R

class PaymentConfirmationTimer(val viewModel: OtpAssistViewModel) :
        CountDownTimer(10000L, 1000L) {

    override fun onFinish() {
        if (viewModel.submitInProgress) {
            viewModel.processingMessage.value = viewModel.context
                .getString(R.string.payu_confirming_your_payment_with_delay)
        }
    }

    override fun onTick(millisUntilFinished: Long) {}

}
