/*
 * Hosts the OTP assist payment. onCreate builds an OtpAssistViewModel with analytics and hands it
 * this activity; on first creation it starts the payment with the post data from OtpAssistGlobals.
 * observeViewModel binds each of the view model's live values to a view, so the screen follows
 * what the view model publishes: the OTP form with its timer and progress, a loader, toasts, or
 * the bank's page in a WebView or Custom Tabs. Submit, resend and back go straight to view model
 * methods. onDestroy stops the animator and loader, and drops the activity reference when
 * finishing.
 */
package com.payu.otpassist

import android.animation.TimeAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.otpassist.widgets.LoaderDialog
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics

/**
 * The OTP assist start: pays with the post data that the merchant put in OtpAssistGlobals and
 * shows what OtpAssistViewModel publishes, the OTP screen or the bank's page.
 */
class OtpAssistActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any observer or click can reach it.
     */
    lateinit var viewModel: OtpAssistViewModel
    private var loader: LoaderDialog? = null
    /**
     * Feeds its frame ticks to the view model as a time listener, from the first otpValue until
     * timeoutReached or onDestroy ends it.
     */
    private val progressAnimator = TimeAnimator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_assist)
        val analytics = AnalyticsFactory(this).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        // The factory passes in the application and analytics the view model needs.
        // ViewModelProvider calls it only when this activity has no view model yet, so a recreated
        // activity gets the existing one.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = OtpAssistViewModel(application, analytics) as T
        }).get(OtpAssistViewModel::class.java)
        // The view model keeps this reference. It is replaced on each onCreate and cleared in
        // onDestroy only when finishing.
        viewModel.activity = this
        viewModel.bindCustomTabs(this)
        loader = LoaderDialog(this, null)
        // Back cancels the payment.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.cancelTransaction(true)
        })
        observeViewModel()
        // Null only on first creation. After recreation the kept view model already has the
        // payment under way, so it is not started twice.
        if (savedInstanceState == null) {
            loader?.show()
            // With no config or no post data, an empty string is sent.
            viewModel.startPayment(OtpAssistGlobals.config?.postData.orEmpty())
        }
    }

    private fun observeViewModel() {
        val otpLayout = view<View>(R.id.llOtp)
        val otpInput = view<EditText>(R.id.etOtp)
        val submit = view<Button>(R.id.btnSubmitOtp)
        val resend = view<Button>(R.id.btnResendOtp)
        val progress = view<ProgressBar>(R.id.pbOtpProgress)
        val bankPage = view<WebView>(R.id.wvBankPage)
        // JavaScript is turned on for the bank page, which is loaded below either by URL or from
        // an ACS template.
        bankPage.settings.javaScriptEnabled = true
        bankPage.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                loader?.dismiss()
            }
        }
        submit.setOnClickListener { viewModel.submitOtp(otpInput.text.toString(), false) }
        resend.setOnClickListener { viewModel.resendOtp() }
        progressAnimator.setTimeListener(viewModel)

        with(viewModel) {
            processingMessage.observe(this@OtpAssistActivity) { view<TextView>(R.id.tvProcessingMessage).text = it }
            pendingMessage.observe(this@OtpAssistActivity) { view<TextView>(R.id.tvPendingMessage).text = it }
            timerText.observe(this@OtpAssistActivity) { view<TextView>(R.id.tvTimer).text = it }
            processingText.observe(this@OtpAssistActivity) { submit.text = it }
            otpEnabled.observe(this@OtpAssistActivity) { otpInput.isEnabled = it }
            otpErrorMessage.observe(this@OtpAssistActivity) { view<TextView>(R.id.tvOtpError).text = it }
            resendTitle.observe(this@OtpAssistActivity) { resend.text = it }
            resendEnabled.observe(this@OtpAssistActivity) { resend.isEnabled = it }
            progressPercent.observe(this@OtpAssistActivity) { progress.progress = it }
            timeoutReached.observe(this@OtpAssistActivity) { if (it) progressAnimator.end() }
            // Every OTP value, the first included, hides the loader, shows the OTP layout and
            // starts the waiting timer and the progress animator.
            otpValue.observe(this@OtpAssistActivity) {
                loader?.dismiss()
                otpLayout.visibility = View.VISIBLE
                startWaitingTimer()
                progressAnimator.start()
            }
            // Only shows the loader. It is hidden by alertVisible false, by otpValue, by a
            // finished bank page or by onDestroy.
            loadingVisible.observe(this@OtpAssistActivity) { if (it) loader?.show() }
            alertVisible.observe(this@OtpAssistActivity) { if (!it) loader?.dismiss() }
            toastMessage.observe(this@OtpAssistActivity) { Toast.makeText(this@OtpAssistActivity, it, Toast.LENGTH_SHORT).show() }
            errorMessage.observe(this@OtpAssistActivity) { Toast.makeText(this@OtpAssistActivity, it, Toast.LENGTH_LONG).show() }
            issuerUrl.observe(this@OtpAssistActivity) { url ->
                bankPage.visibility = View.VISIBLE
                // The post data is read at the moment the URL arrives, so the view model must set
                // issuerPostData before issuerUrl. Missing data posts an empty body.
                bankPage.postUrl(url, issuerPostData.value.orEmpty().toByteArray())
            }
            acsTemplate.observe(this@OtpAssistActivity) { html ->
                bankPage.visibility = View.VISIBLE
                // With the payment URL as the base, relative links in the template resolve against
                // the gateway.
                bankPage.loadDataWithBaseURL(OtpAssistGlobals.config?.paymentUrl, html, "text/html", "UTF-8", null)
            }
            acsLoaded.observe(this@OtpAssistActivity) {
                // Opens the ACS URL in Custom Tabs, using the session bound in onCreate.
                CustomTabsIntent.Builder(customTabsSession).build().launchUrl(this@OtpAssistActivity, Uri.parse(acsUrl))
            }
            // false leaves the activity open.
            closeEvent.observe(this@OtpAssistActivity) { if (it) finish() }
        }
    }

    /**
     * Throws if the layout has no view with that id.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    /** The response of a secure webview payment brings this activity back: the flow ends. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent without a "response" extra is ignored.
        if (intent?.hasExtra("response") == true) viewModel.finishFlow()
    }

    override fun onDestroy() {
        // Ending the animator stops its ticks to the view model, and dismissing the loader keeps
        // the dialog from outliving the window.
        progressAnimator.end()
        loader?.dismiss()
        // On a configuration change the view model keeps the old reference until the new onCreate
        // replaces it.
        if (isFinishing) viewModel.activity = null
        super.onDestroy()
    }
}
