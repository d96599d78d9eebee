/*
 * When the countdown ends with no submit in progress, it ends the OTP flow with an error. If the
 * device is online, it first asks the server to cancel the transaction through executeApi, with
 * the view model as second argument, and then reports code 1006. If offline, it reports only 1001.
 * The caller sets the duration, and ticks do nothing.
 */
package com.payu.otpassist.viewmodel

import android.os.CountDownTimer

import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.ConnectivityHelper

class TimeoutTimer(val viewModel: OtpAssistViewModel, millisInFuture: Long) : CountDownTimer(millisInFuture, 1000L) {

    override fun onFinish() {
        // A submit in progress cancels the timeout's effect entirely, so nothing is reported.
        if (!viewModel.submitInProgress) {
            if (ConnectivityHelper.isNetworkConnected(viewModel.context)) {
                // Cancel the pending transaction on the server once the OTP page has timed out
                if (viewModel.referenceId != null && OtpAssistGlobals.config?.paymentUrl != null) {
                    val networkHandler = PayUNetworkHandler()
                    val networkData = PayUNetworkData()
                    // paymentUrl is joined directly to the path, so it must already end where the
                    // path can follow.
                    networkData.url = (OtpAssistGlobals.config?.paymentUrl).toString() + "payuAuth?enableRetry=1&mihpayid=" + viewModel.referenceId + "&status=6"
                    networkData.type = "cancelTransaction"
                    viewModel.logRequest(networkData.url, networkData.request,
                        networkData.requestType)
                    networkHandler.executeApi(networkData, viewModel)
                }
            } else {
                // Offline, "No Internet" is the one error reported and the flow ends here.
                viewModel.reportError("1001", "No Internet", "cancelTransaction")
                viewModel.finishFlow()
                return
            }
            // Reached whenever the device is online, even when a missing referenceId or paymentUrl
            // skipped the cancel request.
            viewModel.reportError("1006", "Bank page timed out, please verify with your server.", "showWaitOtpTimerTransactionValidity")

            viewModel.finishFlow()
        }
    }

    override fun onTick(millisUntilFinished: Long) {}

}
