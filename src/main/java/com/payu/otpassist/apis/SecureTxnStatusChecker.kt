package com.payu.otpassist.apis

import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import okhttp3.Headers
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer

/**
 * Checks the status of a secure webview payment, whose OTP the bank's page takes, at the
 * checkSecureTxnStatus path below the configured payment URL. A final status (success or failure)
 * stops the polling, reaches the merchant's callback and brings the view model's activity back.
 */
object SecureTxnStatusChecker : PayUAsyncTaskResponse {
    var viewModel: OtpAssistViewModel? = null
    var merchantKey: String? = null
    var requestBody: String? = null
    var timer: Timer? = null
    private val networkHandler = PayUNetworkHandler()

    fun checkStatus(body: String?) {
        // Without a config or payment URL, no request is made.
        val paymentUrl = OtpAssistGlobals.config?.paymentUrl ?: return
        val networkData = PayUNetworkData()
        // For a payment URL ending in "/", this gives ".../checkSecureTxnStatus?key=exampleKey".
        networkData.url = paymentUrl + "checkSecureTxnStatus?key=" + merchantKey
        networkData.request = body
        networkData.type = "check_secure_txn_status"
        networkHandler.executeApi(networkData, this)
    }

    override fun onPayUAsyncTaskResponse(type: String, response: String, headers: Headers?, responseCode: Int) {
        // Takes the status of the first entry of transaction_details, as in
        // {"transaction_details":{"order-1":{"status":"success"}}}.
        val status = try {
            JSONObject(response).getJSONObject("transaction_details").let { details ->
                details.getJSONObject(details.keys().next()).getString("status")
            }
        } catch (_: JSONException) {
            // A malformed response is ignored, and the next poll tries again.
            return
        } catch (_: NoSuchElementException) {
            // An empty transaction_details makes keys().next() throw; that is ignored too.
            return
        }
        // Any status other than success or failure leaves the polling running.
        if (status != "success" && status != "failure") return
        // Cancelling before the callback keeps later polls from firing again.
        timer?.cancel()
        timer = null
        if (status == "success") {
            OtpAssistGlobals.callback?.onPaymentSuccess(null, response)
        } else {
            OtpAssistGlobals.callback?.onPaymentFailure(null, response)
        }
        viewModel?.postResponse(response)
    }
}
