/*
 * Drives the 3DS2 payment as a chain of LiveData observers on ThreeDsViewModel. A fresh start runs
 * BinInfo, and the bin result starts the 3DS flow. The arqResult updates the payment params and
 * runs InitiatePayment, the payment answer opens the challenge, and the authorization or
 * authentication flag runs the last command. On fallback the merchant is asked for a payment hash
 * through a listener built on the API layer and the view model, and post data that reaches
 * fallbackPostData is posted in a WebView. While the activity lives, the global callback is
 * wrapped, and onDestroy restores it.
 */
package com.payu.threedsui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.ChallengeParameter
import com.payu.threedsbase.enums.APICommand
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsui.utils.ThreeDsProgressDialog
import com.payu.threedsui.viewmodel.FallbackDataForwarder
import com.payu.threedsui.viewmodel.ThreeDsViewModel
import com.payu.threedsui.webivew.PaymentResultHandler
import com.payu.threedsui.webivew.WebViewChromeClient

/**
 * The 3DS2 UI start: runs the payment that the merchant put in SdkUiInitializer through
 * ThreeDsViewModel (bin info, device details, payment, challenge, authorization or
 * authentication), or through the bank's 3DS1 page when the flow falls back; it finishes once
 * the merchant's callback has the result.
 */
class ThreeDsActivity : AppCompatActivity() {

    lateinit var viewModel: ThreeDsViewModel
    private var progressDialog: ThreeDsProgressDialog? = null
    private lateinit var merchantCallback: ThreeDsUiCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_three_ds)
        // ViewModelProvider returns the same view model after a configuration change, so its
        // LiveData results survive a rotation.
        viewModel = ViewModelProvider(this).get(ThreeDsViewModel::class.java)
        progressDialog = ThreeDsProgressDialog(this)
        val apiLayer = SdkUiInitializer.apiLayer
        apiLayer.setContext(this)
        // This runs before any command starts, so whichever result reaches
        // SdkUiInitializer.callback first also finishes this activity.
        finishOnResult()
        observeViewModel(apiLayer)
        // Only a fresh start runs BinInfo. After a recreation the retained view model still holds
        // its state, and running BinInfo again would begin the flow a second time.
        if (savedInstanceState == null) viewModel.executeCommand(APICommand.BinInfo)
    }

    /** The results go on to the merchant's callback; this activity finishes once one has. */
    private fun finishOnResult() {
        val merchant = SdkUiInitializer.callback
        // The unwrapped callback is kept here so that onDestroy can put it back.
        merchantCallback = merchant
        // Kotlin delegation passes generateHash through unchanged; only the four result methods
        // are overridden, and each calls finish() after the merchant's method returns.
        SdkUiInitializer.callback = object : ThreeDsUiCallback by merchant {
            override fun onPaymentSuccess(response: Any?) = merchant.onPaymentSuccess(response).also { finish() }
            override fun onPaymentFailure(response: Any?) = merchant.onPaymentFailure(response).also { finish() }
            override fun onPaymentCancel(isTxnInitiated: Boolean) = merchant.onPaymentCancel(isTxnInitiated).also { finish() }
            override fun onError(errorCode: Int, errorMessage: String?) = merchant.onError(errorCode, errorMessage).also { finish() }
        }
    }

    private fun observeViewModel(apiLayer: ThreeDS2ApiLayer) {
        with(viewModel) {
            loading.observe(this@ThreeDsActivity) { if (it) progressDialog?.show() else progressDialog?.dismiss() }
            binInfoResult.observe(this@ThreeDsActivity) { info ->
                val scheme = CardScheme.values().firstOrNull { it.name == info.cardType }
                startThreeDsFlow(this@ThreeDsActivity, CardData(scheme, info.messageVersion))
            }
            arqResult.observe(this@ThreeDsActivity) {
                apiLayer.updatePaymentParamsWithSDKInfo(it)
                executeCommand(APICommand.InitiatePayment)
            }
            arsResult.observe(this@ThreeDsActivity) {
                // ChallengeFlow is marked as the current command before the view model is handed
                // to initiateChallenge as its callback.
                currentCommand = APICommand.ChallengeFlow
                val parameter = ChallengeParameter(it.acsReferenceNumber, it.acsSignedContent, it.acsTransID, it.threeDSServerTransID)
                apiLayer.initiateChallenge(this@ThreeDsActivity, parameter, this)
            }
            authorizationDone.observe(this@ThreeDsActivity) { if (it) executeCommand(APICommand.AuthorizePayment) }
            authenticationOnly.observe(this@ThreeDsActivity) { if (it) executeCommand(APICommand.AuthenticatePayment) }
            fallbackAllowed.observe(this@ThreeDsActivity) {
                if (it) {
                    // Shows the progress dialog, through the loading observer above, while the
                    // merchant computes the hash.
                    loading.value = true
                    val listener = ThreeDS2ApiLayer.FallbackHashListener(HashCommand.PaymentHash, apiLayer, FallbackDataForwarder(this))
                    val hashData = HashStringHelper().getHashString(HashCommand.PaymentHash, apiLayer.getPaymentParams())
                    SdkUiInitializer.callback.generateHash(hashData, listener)
                }
            }
            fallbackPostData.observe(this@ThreeDsActivity) { postFallback(apiLayer, it) }
        }
    }

    /** The bank's 3DS1 page, whose result comes back through PaymentResultHandler. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun postFallback(apiLayer: ThreeDS2ApiLayer, postData: String) {
        val webView = findViewById<WebView>(R.id.wvFallback)!!
        webView.visibility = View.VISIBLE
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = WebViewChromeClient()
        webView.addJavascriptInterface(PaymentResultHandler(this), "PayU")
        // The config's isProduction flag picks the live or the test payment endpoint.
        val paymentUrl = if (apiLayer.config.isProduction) {
            "https://secure.payment-gateway.example/_payment"
        } else {
            "https://test.payment-gateway.example/_payment"
        }
        // postUrl sends postData as the POST body, and toByteArray encodes it as UTF-8.
        webView.postUrl(paymentUrl, postData.toByteArray())
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        // Restoring the merchant's own callback means the global object no longer holds the
        // wrapper, which keeps a reference to this activity for finish(), once the activity is
        // gone.
        SdkUiInitializer.callback = merchantCallback
        super.onDestroy()
    }
}
