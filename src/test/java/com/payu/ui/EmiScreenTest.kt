/*
 * Opens CheckoutEmiActivity through openCheckout for each PaymentState and drives its
 * EmiTenureFragment as a customer would: typing into fields one character at a time, choosing a
 * tenure from the bottom sheet, switching offers and the save-card switch, and pressing Pay.
 * Assertions read the views and the fragment's PaymentViewModelImpl, as well as the
 * activity-scoped ActivityViewModel where eligibility and the no-cost toggle live. The paying test
 * starts Merchant's gateway, follows the started OtpAssistActivity with the gateway's SMS, and
 * checks the post data and what the merchant's listener hears. InternalConfig.offerInfo and
 * MultipleClickHandler are static, so tests set or reset them explicitly.
 */
package com.payu.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentState
import com.payu.otpassist.OtpAssistActivity
import com.payu.otpassist.OtpAssistGlobals
import com.payu.otpassist.utils.ResponseParser
import com.payu.threeDS2.Merchant
import com.payu.threeDS2.awaitMain
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.EmiTenureFragment
import com.payu.ui.viewmodel.ActivityViewModel
import com.payu.ui.viewmodel.PaymentViewModelImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The EMI screen as CheckoutEmiActivity shows it, typed into as a customer types. */
@RunWith(RobolectricTestRunner::class)
class EmiScreenTest {
    private lateinit var activity: CheckoutEmiActivity
    private lateinit var listener: RecordingCheckoutListener

    @Before
    fun setUp() {
        // MultipleClickHandler keeps lastClick in a static field; zeroing it by reflection means
        // the first click of a test is not measured against a click from an earlier test.
        MultipleClickHandler::class.java.getDeclaredField("lastClick").apply { isAccessible = true }.setLong(MultipleClickHandler, 0)
    }

    private fun open(
        state: PaymentState,
        amount: String = "6000.00",
        paymentUrl: String = "http://127.0.0.1:9/",
        offer: OfferInfo? = null,
        order: com.payu.base.models.PayUPaymentParams.() -> Unit = {}
    ) {
        listener = RecordingCheckoutListener()
        // A new listener per open, so listener.events holds only what this screen produced.
        activity = openCheckout(state, amount, listener, paymentUrl, offer, order).get()
    }

    /**
     * single() fails the test if the activity holds no EmiTenureFragment or more than one.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<EmiTenureFragment>().single()
    /**
     * With the fragment as owner, the provider returns the instance already stored for it, so
     * changes made here reach the view model the form observes.
     */
    private val viewModel get() = ViewModelProvider(fragment).get(PaymentViewModelImpl::class.java)
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Stroke colour of the field's background drawable, which the checks below compare with the
     * error colour or the primary colour.
     */
    private fun stroke(id: Int) = shadowOf(view<View>(id).background as GradientDrawable).strokeColor
    private fun color(id: Int) = activity.getColor(id)

    /** Types the text one character at a time, at the end, as a keyboard does. */
    private fun type(id: Int, text: String) {
        val field = view<EditText>(id)
        field.requestFocus()
        // Appending per character lets the watchers reformat after each digit; idle then runs what
        // they posted.
        text.forEach { field.text.append(it) }
        idle()
    }

    private fun chooseTenure(code: String) {
        view<View>(R.id.rlEmiInstallment).performClick()
        idle()
        // The sheet the click just opened is the last one added.
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().last()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvEmiTenures)!!
        val adapter = list.adapter!!
        // Position of the wanted plan in the view model's list; indexOfFirst gives -1 if the code
        // is absent.
        val position = viewModel.getPaymentModes().indexOfFirst { (it as com.payu.base.models.EMIOption).bankCode == code }
        val holder = adapter.createViewHolder(list, 0)
        // The click goes to a holder created and bound by hand for that position.
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
        // Dismissed explicitly, then idle lets the fragment manager remove it.
        sheet.dismiss()
        idle()
    }

    private fun fillCard() {
        type(R.id.et_add_card, "4012001037141112")
        // 1230 is read as month 12 and year 2030 in the post checked later.
        type(R.id.etExpiry, "1230")
        type(R.id.etCvv, "123")
    }

    @Test
    fun eachStateShowsItsFields() {
        // The card, expiry, mobile and PAN fields, in that order, matching each boolean list
        // below.
        val fields = listOf(R.id.et_add_card, R.id.etExpiry, R.id.etMobileNumber, R.id.etPanNumber)
        val expected = mapOf(
            PaymentState.CardTenureEligibility to listOf(true, true, false, false),
            PaymentState.CardnumMobileTenureEligibility to listOf(true, false, true, false),
            PaymentState.CardMobileTenureEligibility to listOf(true, true, true, false),
            PaymentState.MobilePanTenureEligibility to listOf(false, false, true, true),
            PaymentState.CardnumTenureEligibility to listOf(true, false, false, false)
        )
        for ((state, present) in expected) {
            open(state)
            // The state name is the assertion message, so a failure shows which state's set of
            // fields differs.
            assertEquals(state.name, present, fields.map { activity.findViewById<View>(it) != null })
            // In every state the tenure row takes clicks.
            assertTrue(view<View>(R.id.rlEmiInstallment).hasOnClickListeners())
        }
        // After the loop the last state opened is CardnumTenureEligibility: the card field exists
        // but is hidden, and the separate bajaj card field is shown.
        assertEquals(View.VISIBLE, view<View>(R.id.et_bajaj_card_no).visibility)
        assertEquals(View.GONE, view<View>(R.id.et_add_card).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.tv_si_summary_title_layout).visibility)
    }

    @Test
    fun cardNumberIsGroupedCheckedAndDisabled() {
        open(PaymentState.CardTenureEligibility)
        type(R.id.et_add_card, "37828224631000")
        val card = view<EditText>(R.id.et_add_card)
        // AMEX is grouped 4-6-4, and the cursor stays at the end after each space is put in.
        assertEquals("3782 822463 1000", card.text.toString())
        assertEquals(card.text.length, card.selectionStart)
        // The 15th digit makes 378282246310006, which fails the check, so the error shows and the
        // border turns the error colour.
        type(R.id.et_add_card, "6")
        assertEquals(com.payu.base.models.CardScheme.AMEX, viewModel.cardScheme.value)
        // The issuer image stays the placeholder.
        assertEquals(R.drawable.payu_cards_placeholder, shadowOf(view<ImageView>(R.id.iv_issuer_image).drawable).createdFromResId)
        assertEquals("Invalid card number", view<TextView>(R.id.tvOfferText).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvOfferText).visibility)
        assertEquals(color(R.color.payu_color_de350b), stroke(R.id.rlCardNumber))

        card.setText("")
        type(R.id.et_add_card, "4012001037141112")
        // A valid 16-digit Visa is grouped 4-4-4-4, clears the error and moves focus to expiry.
        assertEquals("4012 0010 3714 1112", card.text.toString())
        assertEquals(View.GONE, view<View>(R.id.tvOfferText).visibility)
        assertTrue(view<EditText>(R.id.etExpiry).hasFocus())
        assertEquals(color(R.color.one_payu_colorPrimary), stroke(R.id.rlExpiry))
        // Changing the last digit to 3 makes the number fail the check again.
        card.text.replace(card.length() - 1, card.length(), "3")
        idle()
        assertEquals("Invalid card number", view<TextView>(R.id.tvOfferText).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvOfferText).visibility)

        // Setting disableCardNumber from the view model clears the field, disables it and dims it
        // to half alpha.
        viewModel.disableCardNumber.value = true
        assertEquals("", card.text.toString())
        assertFalse(card.isEnabled)
        assertEquals(0.5f, card.alpha)
    }

    @Test
    fun bajajCardIsValidatedWithoutSpaces() {
        open(PaymentState.CardnumTenureEligibility)
        type(R.id.et_bajaj_card_no, "203040001234567")
        // Fifteen digits are not enough; the 16th makes the number valid, checked with the spaces
        // removed.
        assertFalse(viewModel.cardFieldStatus)
        type(R.id.et_bajaj_card_no, "8")
        assertEquals("2030 4000 1234 5678", view<EditText>(R.id.et_bajaj_card_no).text.toString())
        assertTrue(viewModel.cardFieldStatus)
    }

    @Test
    fun expiryAndCvvRules() {
        open(PaymentState.CardTenureEligibility)
        type(R.id.et_add_card, "4012001037141112")
        val expiry = view<EditText>(R.id.etExpiry)
        type(R.id.etExpiry, "123")
        // The slash is put in after the month's two digits.
        assertEquals("12/3", expiry.text.toString())
        // Deleting the slash is undone: the text still reads 12/3.
        expiry.text.delete(2, 3)
        idle()
        assertEquals("12/3", expiry.text.toString())
        expiry.setText("")
        // 01/20 is refused; the error text is set at once, and the check below runs after focus
        // moves to CVV.
        type(R.id.etExpiry, "0120")
        assertEquals("Invalid expiry date", view<TextView>(R.id.tvErrorExpiry).text.toString())
        view<View>(R.id.etCvv).requestFocus()
        assertEquals(View.VISIBLE, view<View>(R.id.tvErrorExpiry).visibility)
        assertEquals(color(R.color.payu_color_de350b), stroke(R.id.rlExpiry))
        expiry.setText("")
        type(R.id.etExpiry, "1")
        type(R.id.etExpiry, "3")
        // Typing 1 and then 3 leaves the field empty.
        assertEquals("", expiry.text.toString())

        // Four CVV digits on a Visa card are refused.
        type(R.id.etCvv, "1234")
        assertEquals("Invalid CVV", view<TextView>(R.id.tvErrorCvv).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvErrorCvv).visibility)

        view<View>(R.id.ivToolTipExpiry).performClick()
        // Each tooltip opens a popup window; the latest one holds the text or the image.
        val tip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals("The expiry date is on the front of your card, as MM/YY", (tip.contentView as TextView).text.toString())
        view<View>(R.id.ivToolTipCvv).performClick()
        assertEquals(R.drawable.payu_cvv_card, shadowOf((shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ImageView).drawable).createdFromResId)
    }

    @Test
    fun mobileEligibilityDecidesTheForm() {
        open(PaymentState.MobilePanTenureEligibility)
        // The progress dialog holds a ProgressBar and is already closed once opening has finished.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.findViewById<View>(android.R.id.content).let { it as ViewGroup }.getChildAt(0) is ProgressBar)
        assertFalse(progress.isShowing)
        // The mobile field opens already filled.
        assertEquals("9876543210", view<EditText>(R.id.etMobileNumber).text.toString())
        assertEquals("Mobile number", view<TextView>(R.id.tvMobileNumberLabel).text.toString())
        assertEquals(View.GONE, view<View>(R.id.pbMobileNumber).visibility)
        assertEquals(View.GONE, view<View>(R.id.layoutVerifyError).visibility)
        // At 6000 this number has two plans.
        assertEquals(2, viewModel.emiList.value!!.size)

        // At 1000 no plan is found: the verify error shows and the activity's eligible flag is
        // false.
        open(PaymentState.CardnumMobileTenureEligibility, amount = "1000.00")
        assertEquals(View.VISIBLE, view<View>(R.id.layoutVerifyError).visibility)
        assertEquals("No EMI plan is available to this mobile number for this amount", view<TextView>(R.id.tvVerifyError).text.toString())
        assertEquals(false, ViewModelProvider(activity).get(ActivityViewModel::class.java).eligible.value)

        // An invalid number is reported when focus leaves the field; the label stays unchanged.
        view<EditText>(R.id.etMobileNumber).setText("12345")
        view<View>(R.id.et_add_card).requestFocus()
        assertEquals("Enter a valid 10-digit mobile number", view<TextView>(R.id.tvMobileNumberError).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvMobileNumberError).visibility)
        assertEquals("Mobile number", view<TextView>(R.id.tvMobileNumberLabel).text.toString())
    }

    @Test
    fun panIsValidatedAsTypedAndOnFocusChange() {
        open(PaymentState.MobilePanTenureEligibility)
        // Nine characters, then focus leaves: the PAN is incomplete and marked invalid.
        type(R.id.etPanNumber, "ABCDE1234")
        view<View>(R.id.etMobileNumber).requestFocus()
        assertEquals("Invalid PAN number", view<TextView>(R.id.tvErrorPan).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvErrorPan).visibility)
        assertEquals(color(R.color.payu_color_de350b), stroke(R.id.rlPanNumber))
        // The tenth character completes ABCDE1234F and clears the error while typing.
        type(R.id.etPanNumber, "F")
        assertEquals(View.GONE, view<View>(R.id.tvErrorPan).visibility)
        assertTrue(viewModel.isPanValid)
        // This form needs no card, so a valid PAN and a tenure are enough to enable Pay.
        chooseTenure("EMI3")
        assertTrue(view<Button>(R.id.btnPay).isEnabled)
    }

    @Test
    fun tenureChoiceFillsTheSummaries() {
        open(PaymentState.CardTenureEligibility)
        // The form's view made again, as on a return from the back stack: a tap opens one sheet.
        val form = fragment
        activity.supportFragmentManager.run {
            beginTransaction().detach(form).commitNow()
            beginTransaction().attach(form).commitNow()
        }
        chooseTenure("EMI6")
        // No sheet remains after chooseTenure dismissed one, so the tap opened exactly one.
        assertTrue(activity.supportFragmentManager.fragments.none { it is RoundedCornerBottomSheet })
        // 6 x 1041.23 = 6247.38, plus the 199.00 processing fee, gives the 6446.38 total shown
        // below.
        assertEquals("6 months, Rs 1041.23 a month", view<TextView>(R.id.tvSelectInstallment).text.toString())
        assertEquals("14.0% p.a. interest", view<TextView>(R.id.tvEmiInterest).text.toString())
        val summaries = listOf(R.id.emiSummary, R.id.emiSummaryProcessingFee).map { view<ViewGroup>(it) }
        assertEquals(listOf("EMI Rs 1041.23 x 6 months, total Rs 6446.38", "Processing fee Rs 199.00"),
            summaries.map { it.findViewById<TextView>(R.id.tv_emi_summary_title)!!.text.toString() })
        assertEquals("HDFC EMI", view<TextView>(R.id.tvFooterEmiName).text.toString())
        assertEquals(R.drawable.payu_emi, shadowOf(view<ImageView>(R.id.ivEmiIcon).drawable).createdFromResId)
        // A tenure alone is not enough on this form; Pay waits for card, expiry and CVV.
        assertFalse(view<Button>(R.id.btnPay).isEnabled)
        fillCard()
        assertTrue(view<Button>(R.id.btnPay).isEnabled)
    }

    @Test
    fun offersChangeTheAmounts() {
        open(PaymentState.CardTenureEligibility)
        chooseTenure("EMI3")
        val activityViewModel = ViewModelProvider(activity).get(ActivityViewModel::class.java)

        InternalConfig.offerInfo = OfferInfo("NOCOST3", "No cost EMI", "Interest waived by HDFC", "INSTANT", isNoCostEmi = true)
        // The no-cost offer takes effect when the activity's toggle is set: 6000 / 3 = 2000.00 a
        // month.
        activityViewModel.noCostEmiToggled.value = true
        assertEquals("3 months, Rs 2000.00 a month", view<TextView>(R.id.tvSelectInstallment).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvNoCostEmi).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.changeOfferOption).visibility)
        assertEquals("No cost EMI", view<TextView>(R.id.tvOfferTitle).text.toString())

        // Change clears InternalConfig.offerInfo itself, so the offer is gone for every reader and
        // the plan goes back to 2040.13.
        view<View>(R.id.changeOfferButton).performClick()
        idle()
        assertNull(InternalConfig.offerInfo)
        assertEquals(View.GONE, view<View>(R.id.changeOfferOption).visibility)
        assertEquals("3 months, Rs 2040.13 a month", view<TextView>(R.id.tvSelectInstallment).text.toString())

        InternalConfig.offerInfo = OfferInfo("CB100", "Cashback", "Rs 100 back", "CASHBACK", discount = 100.0)
        // After offerInfo is replaced, updateOfferDetails is called to refresh the screen.
        viewModel.updateOfferDetails()
        assertEquals("Rs 100.00 cashback on this payment", view<TextView>(R.id.tvEmiCashBackText).text.toString())
        // A cashback offer shows its amount but no Change option.
        assertEquals(View.GONE, view<View>(R.id.changeOfferOption).visibility)

        // An instant offer hides the summaries until a tenure is chosen again.
        InternalConfig.offerInfo = OfferInfo("INST5", "5% off", "Instant discount", "INSTANT")
        viewModel.updateOfferDetails()
        // The summaries stay hidden until the next tenure choice.
        assertEquals(View.GONE, view<View>(R.id.emiSummary).visibility)
        chooseTenure("EMI6")
        assertEquals(View.VISIBLE, view<View>(R.id.changeOfferOption).visibility)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.emiSummary, R.id.emiSummaryProcessingFee).map { view<View>(it).visibility })

        // Another offer in place of the one shown: the offer line names it.
        InternalConfig.offerInfo = OfferInfo("INST10", "10% off", "Instant discount", "INSTANT")
        viewModel.updateOfferDetails()
        // The offer line follows the replacement.
        assertEquals("10% off", view<TextView>(R.id.tvOfferTitle).text.toString())
    }

    @Test
    fun saveCardSwitchAndNudge() {
        // The order carries a user credential, which the post sends back as user_credentials.
        open(PaymentState.CardTenureEligibility) { userCredential = "merchant:asha" }
        // The switch stays hidden until the card is filled and a tenure chosen.
        assertEquals(View.GONE, view<View>(R.id.rlSwitchSaveCard).visibility)
        fillCard()
        chooseTenure("EMI3")
        assertEquals(View.VISIBLE, view<View>(R.id.rlSwitchSaveCard).visibility)
        view<CheckBox>(R.id.switchSaveCard).isChecked = true
        idle()
        assertTrue(viewModel.cardOption!!.shouldSaveCard)
        // Turning the switch on also shows a snackbar.
        assertEquals("This card will be saved for faster payments", snackbarText(activity))
        view<CheckBox>(R.id.switchSaveCard).isChecked = false
        assertFalse(viewModel.cardOption!!.shouldSaveCard)

        // Paying with the switch off brings up a save-card nudge sheet.
        view<View>(R.id.btnPay).performClick()
        idle()
        val nudge = activity.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().last().requireView()
        assertEquals("Save card and pay", nudge.findViewById<Button>(R.id.btnSaveCardNudgePayNow)!!.text.toString())
        // Its button turns saving on before paying, so the post asks to store the card.
        nudge.findViewById<View>(R.id.btnSaveCardNudgePayNow)!!.performClick()
        idle()
        assertTrue(viewModel.cardOption!!.shouldSaveCard)
        val post = ResponseParser.parseQueryMap(OtpAssistGlobals.config!!.postData!!)
        assertEquals("1" to "merchant:asha", post["store_card"] to post["user_credentials"])
    }

    @Test
    fun payOnEachFormEndsInTheMerchantsResult() {
        // The gateway's otpPaymentUrl is posted to, and smsFor returns the message it sent for a
        // reference id.
        val gateway = Merchant.startGateway()
        /** Pays on the form as filled; the post, and the SMS that the gateway sent. */
        fun pay(state: PaymentState, amount: String = "6000.00", offer: OfferInfo? = null, fill: () -> Unit): Pair<Map<String, String>, String> {
            open(state, amount, gateway.otpPaymentUrl(), offer)
            fill()
            chooseTenure("EMI6")
            view<View>(R.id.btnPay).performClick()
            // Two clicks in a row start only one OtpAssistActivity, as the null check below shows.
            view<View>(R.id.btnPay).performClick()
            idle()
            // The transparent overlay is shown once Pay is pressed.
            assertEquals(View.VISIBLE, view<View>(R.id.transparentView).visibility)
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(OtpAssistActivity::class.java.name, started.component!!.className)
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            // The post handed to the OTP screen, parsed into a map of fields.
            val post = ResponseParser.parseQueryMap(OtpAssistGlobals.config!!.postData!!)

            // The OTP screen is built from the intent the form started.
            val otpScreen = Robolectric.buildActivity(OtpAssistActivity::class.java, started).setup().get()
            awaitMain { otpScreen.findViewById<View>(com.payu.otpassist.R.id.llOtp)!!.visibility == View.VISIBLE }
            val sms = gateway.smsFor(otpScreen.viewModel.referenceId)
            // The first six characters of the SMS are submitted as the OTP.
            otpScreen.viewModel.submitOtp(sms.take(6), false)
            awaitMain { listener.events.isNotEmpty() }
            // Each form must end in exactly one success event for the merchant.
            assertEquals(state.name, listOf("success"), listener.events)
            return post to sms
        }
        val posts = listOf(
            pay(PaymentState.CardTenureEligibility, fill = ::fillCard),
            pay(PaymentState.CardnumMobileTenureEligibility) { type(R.id.et_add_card, "4012001037141112") },
            pay(PaymentState.CardMobileTenureEligibility, fill = ::fillCard),
            pay(PaymentState.MobilePanTenureEligibility) { type(R.id.etPanNumber, "ABCDE1234F") },
            pay(PaymentState.CardnumTenureEligibility) { type(R.id.et_bajaj_card_no, "2030400012345678") }
        ).map { it.first }
        // Card form: pg EMI, bank code of the chosen EMI6 plan, 1230 split into 12 and 2030, the
        // phone still sent, and no offer_key without an offer.
        assertEquals(listOf("EMI", "EMI6", "4012001037141112", "12", "2030", "9876543210", null),
            listOf("pg", "bankcode", "ccnum", "ccexpmon", "ccexpyr", "phone", "offer_key").map { posts[0][it] })
        // Mobile and PAN form: no card number, but the phone and the PAN.
        assertEquals(listOf(null, "9876543210", "ABCDE1234F"), listOf("ccnum", "phone", "pan").map { posts[3][it] })
        // Bajaj card form: the number without spaces, and no CVV or expiry.
        assertEquals(listOf("2030400012345678", null, null), listOf("ccnum", "ccvv", "ccexpmon").map { posts[4][it] })

        // The instant offer goes with the order's amount; the gateway charges the amount less its discount.
        val offer = OfferInfo("ICICI750", "Rs 750 off with ICICI", null, "INSTANT", discount = 750.0)
        val (offerPost, offerSms) = pay(PaymentState.CardTenureEligibility, "18500.00", offer, ::fillCard)
        // The post keeps the full 18500.00 together with the offer key.
        assertEquals("18500.00" to "ICICI750", offerPost["amount"] to offerPost["offer_key"])
        // 18500.00 - 750.00 = 17750.00 is what both the SMS and the success response show.
        assertTrue(offerSms, offerSms.contains("payment of Rs 17750.00 "))
        assertEquals("17750.00", JSONObject(listener.successResponse as String).getJSONObject("result").getJSONObject("transaction").getString("amount"))
        // Removed with "Change", the offer goes no further: the full amount is charged.
        val (plainPost, plainSms) = pay(PaymentState.CardTenureEligibility, "18500.00", offer) {
            fillCard()
            view<View>(R.id.changeOfferButton).performClick()
            // Two seconds of main-looper time let any work that Change posted with a delay run
            // before Pay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        assertNull(plainPost["offer_key"])
        assertTrue(plainSms, plainSms.contains("payment of Rs 18500.00 "))

        // Tapping the overlay hides it again.
        view<View>(R.id.transparentView).performClick()
        idle()
        assertEquals(View.GONE, view<View>(R.id.transparentView).visibility)
        // Runs anything still queued within two seconds before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun snackbarText(activity: Activity): String? {
        // Depth-first search of the view tree for the Material snackbar text view; the first match
        // wins.
        fun find(view: View): TextView? = when {
            view.id == com.google.android.material.R.id.snackbar_text -> view as TextView
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // idle first, so a snackbar posted by the last change is already attached.
        idle()
        return find(activity.window.decorView)?.text?.toString()
    }
}
