package com.payu.otpassist.viewmodel

import android.os.CountDownTimer
import android.util.Log

import com.payu.otpassist.R

/**
 * Counts down 15 seconds; ticks are ignored, so only the finish has an effect.
 */
class ResendTimer(val viewModel: OtpAssistViewModel) : CountDownTimer(15000L, 1000L) {

    override fun onFinish() {
        Log.v("okhttp", "Enable it")
        // The OTP is re-enabled at zero resends left too, as the resend branch acts there and the
        // OTP just sent must be enterable; the resend title is always shown.
        if (viewModel.resendCount >= 0) {
            viewModel.otpEnabled.value = true
        }
        viewModel.resendTitle.value = viewModel.context.getString(R.string.payu_otp_resend_otp)
    }

    override fun onTick(millisUntilFinished: Long) {}

}
