/*
 * Implements the checkout's API calls locally on top of BaseApiLayer. EMI amounts are computed in
 * the app from each plan's rate and the matched offer, and an option's image is its own default
 * drawable. pay builds EMI post data from the order, the chosen plan and the card, then puts that
 * data and the config's payment URL into OtpAssistGlobals before OtpAssistActivity starts. The
 * callback placed there relays success, failure and errors to the constructor's
 * CheckoutResultListener. InternalConfig.offerInfo is global state that feeds both the EMI math
 * and the offer key sent with the payment.
 */
package com.payu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.payu.base.BaseApiLayer
import com.payu.base.listeners.CheckoutResultListener
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardOption
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.otpassist.OtpAssistActivity
import com.payu.otpassist.OtpAssistCallback
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import kotlin.math.pow
import kotlin.math.round

/**
 * The checkout's API layer: EMI amounts by the EMI formula, the placeholder image of an option (no
 * image service can be had), and the payment, handed to the OTP assist start; the merchant's
 * listener hears its result.
 */
class CheckoutApiLayer(
    config: CheckoutConfig,
    payUPaymentParams: PayUPaymentParams,
    private val listener: CheckoutResultListener
) : BaseApiLayer(config, payUPaymentParams) {

    /**
     * Each plan the order reaches (at least its minAmount) gets emi = P·r·(1+r)^n / ((1+r)^n − 1) with
     * r the monthly rate; an instant discount among the offers lowers P, a no-cost EMI offer waives
     * the interest (emi = P / n).
     */
    override fun calculateEmiApi(calculateEmiRequest: CalculateEmiRequest, listener: OnCalculateEmiListener) {
        // The one configured offer counts only when the request lists its key; a null offerKeys
        // list means no offer applies.
        val offer = InternalConfig.offerInfo?.takeIf { calculateEmiRequest.offerKeys?.contains(it.offerKey) == true }
        // Only an instant discount lowers the principal, while a no-cost or cashback offer leaves
        // it as it is. For example, amount 10000 with a discount of 500 gives a principal of 9500.
        val discount = offer?.takeIf { !it.isNoCostEmi && it.offerType != "CASHBACK" }?.discount ?: 0.0
        val principal = calculateEmiRequest.amount - discount
        val options = ArrayList<PaymentOption>()
        // Options that are not EMIOption are dropped, and a plan is skipped when its minAmount is
        // above the discounted principal, so a discount can push a plan out.
        calculateEmiRequest.paymentMode.orEmpty().filterIsInstance<EMIOption>().filter { principal >= it.minAmount }.forEach {
            options += (it.clone() as EMIOption).apply {
                // Turns the yearly percent into a monthly fraction, so 12 becomes 0.01.
                val rate = interestRate / 12 / 100
                isNoCostEmi = offer?.isNoCostEmi == true
                // For example, P 10000, r 0.01 and n 12 give (1.01)^12 ≈ 1.126825, so emi =
                // 10000·0.01·1.126825/0.126825 ≈ 888.49. A zero rate would make the divisor zero,
                // so zero-rate and no-cost plans use P/n, which is 833.33 here.
                emiAmount = cents(if (rate == 0.0 || isNoCostEmi) principal / months else principal * rate * (1 + rate).pow(months) / ((1 + rate).pow(months) - 1))
                // Interest is what the instalments pay above the principal: 888.49·12 − 10000 =
                // 661.88.
                interestCharged = cents(emiAmount * months - principal)
                // The processing fee is added to the total but not to the interest, giving
                // 10661.88 plus the fee.
                totalPayable = cents(emiAmount * months + processingFee)
            }
        }
        listener.onEmiCalculated(options)
    }

    /**
     * Rounds to two decimals; kotlin.math.round sends exact halves to the even neighbour, and
     * 888.4879 becomes 888.49.
     */
    private fun cents(value: Double) = round(value * 100) / 100

    override fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener) {
        // No fetch is made: the listener gets the caller's default drawable at once.
        listener.onImageGenerated(ImageDetails(imageParam.defaultDrawable))
    }

    /** Builds the EMI payment's post data and opens the OTP assist start with it. */
    override fun pay(context: Context, card: CardOption?, emiOption: EMIOption, mobile: String?, pan: String?) {
        val order = payUPaymentParams
        val params = PaymentParams().apply {
            key = order.key
            txnId = order.transactionId
            amount = order.amount
            productInfo = order.productInfo
            firstName = order.firstName
            email = order.email
            surl = order.surl
            furl = order.furl
            hash = order.hash
            bankCode = emiOption.bankCode
            // A mobile number typed in the form takes precedence over the order's phone.
            phone = mobile ?: order.phone
            this.pan = pan
            offerKey = InternalConfig.offerInfo?.offerKey
            // Card fields are added only when a card number was entered; otherwise the EMI post
            // goes without card details.
            card?.takeIf { it.cardNumber.isNotEmpty() }?.let {
                cardNumber = it.cardNumber
                cvv = it.cvv.ifEmpty { null }
                // An expiry of "MM/YY" gives month "MM" and year "20YY". With no slash, the whole
                // text becomes the month and the year is null.
                expiryMonth = it.expiry.substringBefore("/").ifEmpty { null }
                expiryYear = it.expiry.substringAfter("/", "").takeIf { year -> year.isNotEmpty() }?.let { year -> "20$year" }
                // The order's user credential is sent only when the user asked to save the card.
                if (it.shouldSaveCard) userCredentials = order.userCredential
            }
        }
        val postData = PaymentPostParams(params, "EMI").getPaymentPostParams()
        // An error from building the post data stops here, so OTP assist never opens and the
        // listener gets the error code as a string.
        if (postData.status == "ERROR") {
            listener.onError(postData.code.toString(), postData.result)
            return
        }
        // The config and the callback travel in globals rather than in the intent, so both are set
        // before startActivity.
        OtpAssistGlobals.config = OtpAssistConfig().apply {
            paymentUrl = config.paymentUrl
            this.postData = postData.result
        }
        OtpAssistGlobals.callback = object : OtpAssistCallback {
            // The initiation event is ignored, and of each outcome only payUResponse is passed on
            // while merchantResponse is dropped.
            override fun onPaymentInitiate(response: String) = Unit
            override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) = listener.onPaymentSuccess(payUResponse)
            override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) = listener.onPaymentFailure(payUResponse)
            override fun onError(errorCode: String?, errorMessage: String?) = listener.onError(errorCode, errorMessage)
            // Returns true for every request.
            override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean = true
        }
        val intent = Intent(context, OtpAssistActivity::class.java)
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; without that flag Android throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
