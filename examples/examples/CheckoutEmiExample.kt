/*
 * Runs a card EMI checkout end to end under Robolectric. The order and its SHA-512 hash go into a
 * CheckoutApiLayer installed on SdkUiInitializer. CheckoutEmiActivity is then driven by typing
 * into its fields, choosing a tenure in its bottom sheet and pressing Pay. The activity that Pay
 * starts is built from the recorded intent, and the OTP the gateway printed is read back from
 * captured output and submitted. The api layer must be set before the activity is built, and each
 * click is followed by an idle of the main looper, so posted work has run before the next step
 * reads the screen.
 */
package examples

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.CheckoutResultListener
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentState
import com.payu.otpassist.OtpAssistActivity
import com.payu.otpassist.OtpAssistGlobals
import com.payu.ui.CheckoutApiLayer
import com.payu.ui.CheckoutEmiActivity
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import gateway.StandInGateway
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A merchant's card EMI checkout against the stand-in gateway: the customer types a card, picks a
 * tenure and pays; the payment goes on to the OTP assist start, where the SMS's OTP is entered.
 *
 *     mvn -B test -Dtest=CheckoutEmiExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutEmiExample {
    private val key = "exampleKey"
    private val salt = "exampleSalt"

    @Test
    fun payInEmi() = keepingPrinted { printed ->
        val gateway = StandInGateway.start().apply { addMerchant(key, salt) }

        // The merchant's part: the order with its hash, the EMI plans, and a listener.
        val order = PayUPaymentParams().apply {
            key = this@CheckoutEmiExample.key
            transactionId = "order-" + System.currentTimeMillis()
            amount = "24000.00"
            productInfo = "laptop"
            firstName = "Meera"
            email = "meera@example.com"
            phone = "9876501234"
            surl = "https://merchant.example/success"
            furl = "https://merchant.example/failure"
        }
        // The six order fields are joined by pipes, then eleven more pipes put ten empty fields
        // between the email and the salt. sha512 hashes the string exactly as given, so the salt
        // must be appended here.
        order.hash = sha512(listOf(order.key, order.transactionId, order.amount, order.productInfo, order.firstName, order.email)
            .joinToString("|") + "|".repeat(11) + salt)
        // Stays null until one of the listener's three methods runs; the final waitFor polls it.
        var outcome: String? = null
        // Installed statically before the activity is built, so the screen finds the api layer
        // when it starts. The payment URL comes from the running gateway.
        SdkUiInitializer.apiLayer = CheckoutApiLayer(CheckoutConfig().apply { paymentUrl = gateway.otpPaymentUrl() }, order,
            object : CheckoutResultListener {
                override fun onPaymentSuccess(response: Any?) {
                    outcome = "success: $response"
                }

                override fun onPaymentFailure(response: Any?) {
                    outcome = "failure: $response"
                }

                override fun onError(errorCode: String?, errorMessage: String?) {
                    outcome = "error $errorCode: $errorMessage"
                }
            })
        // Both plans need at least 5000.0, below the order's 24000.00. The second plan, nine
        // months, is the tenure picked below.
        val plans = arrayListOf(
            EMIOption("HDFC Bank", "HDFC3", 3, 13.0, minAmount = 5000.0),
            EMIOption("HDFC Bank", "HDFC9", 9, 15.0, processingFee = 299.0, minAmount = 5000.0)
        )
        val app = RuntimeEnvironment.getApplication()
        // The intent carries the plans and the CardTenureEligibility form, which asks for card
        // number, expiry and CVV. setup takes the activity through create, start and resume.
        val checkout = Robolectric.buildActivity(CheckoutEmiActivity::class.java, Intent(app, CheckoutEmiActivity::class.java)
            .putParcelableArrayListExtra("emiList", plans).putExtra("paymentState", PaymentState.CardTenureEligibility)).setup().get()

        // The customer: card, expiry, CVV, the 9-month tenure, pay.
        fun type(id: Int, text: String) = checkout.findViewById<EditText>(id)!!.let { field -> text.forEach { field.text.append(it) } }
        // The helper appends one character at a time, so any text watcher on the field runs once
        // per character, as with real typing.
        type(R.id.et_add_card, "4012001037141112")
        type(R.id.etExpiry, "0829")
        type(R.id.etCvv, "456")
        checkout.findViewById<View>(R.id.rlEmiInstallment)!!.performClick()
        // The click's posted work, which shows the tenure sheet, runs only when the main looper is
        // idled.
        idle()
        val sheet = checkout.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().last()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvEmiTenures)!!
        // Builds a row of view type 0 and binds adapter position 1, the second tenure, instead of
        // scrolling the list. The row's own click listener is then clicked.
        val row = list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, 1) }.itemView as TextView
        println("tenure: " + row.text)
        row.performClick()
        sheet.dismiss()
        // Lets the selection and the dismissal settle before the chosen installment is read back.
        idle()
        println("screen: " + checkout.findViewById<TextView>(R.id.tvSelectInstallment)!!.text)
        checkout.findViewById<Button>(R.id.btnPay)!!.performClick()
        idle()

        // Pay starts another activity, and Robolectric records its intent. By this point
        // OtpAssistGlobals.config must already hold the post data that the next screen sends.
        val next = shadowOf(app).nextStartedActivity
        println("payment handed to: ${next.component!!.shortClassName} with ${OtpAssistGlobals.config!!.postData!!.length} chars of post data")
        // Built from the recorded intent; its onCreate starts the payment with the config's post
        // data.
        val otpScreen = Robolectric.buildActivity(OtpAssistActivity::class.java, next).setup().get()
        waitFor { otpScreen.findViewById<View>(com.payu.otpassist.R.id.llOtp)!!.visibility == View.VISIBLE }
        // The gateway prints the OTP as an SMS line. keepingPrinted captured that output, and the
        // first six-digit match is taken.
        val otp = Regex("SMS: (\\d{6}) is the OTP").find(printed.toString())!!.groupValues[1]
        otpScreen.findViewById<EditText>(com.payu.otpassist.R.id.etOtp)!!.setText(otp)
        otpScreen.findViewById<Button>(com.payu.otpassist.R.id.btnSubmitOtp)!!.performClick()
        waitFor { outcome != null }
        println("merchant listener: $outcome")
    }

    /**
     * Runs only the main-looper tasks already due; the clock is not advanced.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

}
