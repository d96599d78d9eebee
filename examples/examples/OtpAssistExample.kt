/*
 * Drives OtpAssistActivity directly. The payment params are hashed with the salt, turned into card
 * post data and placed with a callback in OtpAssistGlobals. This must happen before the activity
 * is built, because onCreate reads those globals. The test then waits for the OTP screen and
 * submits a wrong OTP to see the error line. Finally it submits the OTP the gateway printed and
 * waits for the callback to set the outcome.
 */
package examples

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.payu.otpassist.OtpAssistActivity
import com.payu.otpassist.OtpAssistCallback
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.R
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import gateway.StandInGateway
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A merchant's OTP assist payment against the stand-in gateway: the merchant hands in its config
 * and callback and opens the start; the cardholder types a wrong OTP, then the one the SMS brought.
 *
 *     mvn -B test -Dtest=OtpAssistExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class OtpAssistExample {
    private val key = "exampleKey"
    private val salt = "exampleSalt"

    @Test
    fun payWithOtp() = keepingPrinted { printed ->
        val gateway = StandInGateway.start().apply { addMerchant(key, salt) }

        // The merchant's part: the payment, its hash with the merchant's salt, config and callback.
        val params = PaymentParams().apply {
            key = this@OtpAssistExample.key
            txnId = "order-" + System.currentTimeMillis()
            amount = "499.00"
            productInfo = "headphones"
            firstName = "Asha"
            email = "asha@example.com"
            surl = "https://merchant.example/success"
            furl = "https://merchant.example/failure"
            cardNumber = "4012001037141112"
            nameOnCard = "Asha Rao"
            cvv = "123"
            expiryMonth = "12"
            expiryYear = "2030"
        }
        // Takes the helper's hash string for the payment, stored under the key "payment", and
        // appends the salt before hashing.
        params.hash = sha512(HashStringHelper().getHashString(HashCommand.PaymentHash, params).getValue("payment") + salt)
        var outcome: String? = null
        OtpAssistGlobals.config = OtpAssistConfig().apply {
            paymentUrl = gateway.otpPaymentUrl()
            // The params as form-encoded post data for mode "CC". The activity sends this string
            // unchanged to startPayment.
            postData = PaymentPostParams(params, "CC").getPaymentPostParams().result
        }
        OtpAssistGlobals.callback = object : OtpAssistCallback {
            override fun onPaymentInitiate(response: String) = println("merchant: payment initiated")
            override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) {
                outcome = "success: $payUResponse"
            }

            override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) {
                outcome = "failure: $payUResponse"
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                outcome = "error $errorCode: $errorMessage"
            }

            // true tells the flow to load the bank page in the app if the payment falls back.
            override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean = true
        }

        // No intent is needed: the activity reads everything it uses from OtpAssistGlobals.
        val activity = Robolectric.buildActivity(OtpAssistActivity::class.java).setup().get()
        val otpField = activity.findViewById<EditText>(R.id.etOtp)!!
        val submit = activity.findViewById<Button>(R.id.btnSubmitOtp)!!
        val error = activity.findViewById<TextView>(R.id.tvOtpError)!!
        // The OTP layout turns visible only when the view model publishes otpValue.
        waitFor { activity.findViewById<View>(R.id.llOtp)!!.visibility == View.VISIBLE }
        println("screen: " + activity.findViewById<TextView>(R.id.tvPendingMessage)!!.text)

        val otp = Regex("SMS: (\\d{6}) is the OTP").find(printed.toString())!!.groupValues[1]
        // Picks an OTP certain to differ from the real one: 000000, unless the real OTP is 000000,
        // in which case 111111.
        otpField.setText(if (otp == "000000") "111111" else "000000")
        submit.performClick()
        // The rejected OTP is seen as text appearing in the error line.
        waitFor { error.text.isNotEmpty() }
        println("screen: " + error.text)

        otpField.setText(otp)
        submit.performClick()
        // The correct OTP lets the payment finish; any of the callback's three result methods ends
        // this wait.
        waitFor { outcome != null }
        println("merchant callback: $outcome")
    }
}
