/*
 * Builds a Robolectric test fixture for the EMI checkout screen. RecordingCheckoutListener logs
 * the merchant callbacks in the order they arrive, so a test can assert the result. openCheckout
 * first resets the global offer settings. It then builds the order: defaults, then the caller's
 * overrides, then a hash over the final fields. It stores the resulting api layer in
 * SdkUiInitializer and only then launches CheckoutEmiActivity, with emiPlans() and the given
 * payment state in its intent.
 */
package com.payu.ui

import android.content.Intent
import com.payu.base.listeners.CheckoutResultListener
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentState
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.Merchant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Records what the merchant hears of a checkout payment. */
class RecordingCheckoutListener : CheckoutResultListener {
    /**
     * Holds one entry per callback, in arrival order; an error entry carries its code and message
     * so a test can match both.
     */
    val events = mutableListOf<String>()
    /**
     * Only a success keeps its response; a failure is logged as the bare word.
     */
    var successResponse: Any? = null
    override fun onPaymentSuccess(response: Any?) {
        events += "success"
        successResponse = response
    }

    override fun onPaymentFailure(response: Any?) {
        events += "failure"
    }

    override fun onError(errorCode: String?, errorMessage: String?) {
        events += "error $errorCode $errorMessage"
    }
}

/** Plans of a bank from Rs 3,000: 3 months at 12 %, 6 months at 14 % with a fee; 12 months from Rs 10,000. */
fun emiPlans() = arrayListOf(
    EMIOption("HDFC", "EMI3", 3, 12.0, minAmount = 3000.0),
    EMIOption("HDFC", "EMI6", 6, 14.0, processingFee = 199.0, minAmount = 3000.0),
    EMIOption("HDFC", "EMI12", 12, 15.0, minAmount = 10000.0)
)

/** Hands the checkout an order of the amount, with the offer applied, then opens the start in the state. */
fun openCheckout(
    state: PaymentState,
    amount: String = "6000.00",
    listener: RecordingCheckoutListener = RecordingCheckoutListener(),
    paymentUrl: String = "http://127.0.0.1:9/",
    offer: OfferInfo? = null,
    order: PayUPaymentParams.() -> Unit = {}
): ActivityController<CheckoutEmiActivity> {
    // Both offer fields are global and shared across tests, so every call overwrites them, and an
    // earlier test's offer cannot leak into this one.
    InternalConfig.offerInfo = offer
    InternalConfig.emiOfferInfo = null
    val params = PayUPaymentParams().apply {
        key = Merchant.KEY
        // nanoTime gives each call its own transaction id.
        transactionId = "emi" + System.nanoTime()
        // The default 6000.00 meets the 3,000 minimum of EMI3 and EMI6 but is below the 10,000
        // minimum of EMI12.
        this.amount = amount
        productInfo = "phone"
        firstName = "Asha"
        email = "asha@example.com"
        phone = "9876543210"
        surl = "https://merchant.example/success"
        furl = "https://merchant.example/failure"
        // The caller's block runs last, so it can override any default above; the hash is computed
        // afterwards, so it covers the overridden values.
        order()
    }
    // The hash string is built from key, txnId, amount, productInfo, firstName and email of the
    // final params.
    params.hash = Merchant.hash(HashStringHelper().getHashString(HashCommand.PaymentHash, PaymentParams().apply {
        key = params.key
        txnId = params.transactionId
        this.amount = params.amount
        productInfo = params.productInfo
        firstName = params.firstName
        email = params.email
    }).getValue("payment"))
    SdkUiInitializer.apiLayer = CheckoutApiLayer(CheckoutConfig().apply { this.paymentUrl = paymentUrl }, params, listener)
    val intent = Intent(RuntimeEnvironment.getApplication(), CheckoutEmiActivity::class.java)
        .putParcelableArrayListExtra("emiList", emiPlans())
        .putExtra("paymentState", state)
    // setup() drives the activity through create, start, postCreate, resume and visible before
    // returning the controller.
    return Robolectric.buildActivity(CheckoutEmiActivity::class.java, intent).setup()
}
