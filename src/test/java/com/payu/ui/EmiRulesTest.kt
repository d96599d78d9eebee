/*
 * Checks the input validators in Utils and CardScheme.of, the EMI plans that
 * CheckoutApiLayer.calculateEmiApi builds for an amount and optional offer keys, and the EMI post
 * that PaymentPostParams builds. InternalConfig.offerInfo is shared state read by the calculation,
 * so the EMI test sets it before each case and clears it at the end. The post test starts from
 * Merchant.params() with hash "h" and bank code EMI3, then changes one field at a time.
 */
package com.payu.ui

import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.models.CardScheme
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.Merchant
import com.payu.ui.model.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The field rules and the EMI arithmetic the screen rests on. */
@RunWith(RobolectricTestRunner::class)
class EmiRulesTest {

    @Test
    fun fieldRules() {
        // The scheme comes from the leading digits; a lone 9 matches none and gives null.
        assertEquals(listOf(CardScheme.VISA, CardScheme.MASTERCARD, CardScheme.AMEX, CardScheme.RUPAY, null),
            listOf("4012", "5123", "3782", "6521", "9").map { CardScheme.of(it) })
        assertTrue(Utils.isValidCardNumber("378282246310005", CardScheme.AMEX))
        // A valid Visa number fails when checked as AMEX, and the same number with its last digit
        // changed fails as Visa.
        assertFalse(Utils.isValidCardNumber("4012001037141112", CardScheme.AMEX))
        assertFalse(Utils.isValidCardNumber("4012001037141113", CardScheme.VISA))
        assertTrue(Utils.isValidPanNumber("ABCDE1234F"))
        // A PAN must be upper case: the same letters in lower case are refused.
        assertFalse(Utils.isValidPanNumber("abcde1234f"))
        assertTrue(Utils.isValidBajajcardNumber("2030400012345678"))
        // The same digits with a leading 4 in place of 2 are refused.
        assertFalse(Utils.isValidBajajcardNumber("4030400012345678"))
        // A 10-digit number starting with 5 is refused.
        assertFalse(Utils.isValidMobileNumber("5876543210"))
        assertEquals(4, Utils.cvvLength(CardScheme.AMEX))
    }

    private fun calculate(amount: Double, offerKeys: ArrayList<String>? = null): List<EMIOption> {
        var result = emptyList<EMIOption>()
        CheckoutApiLayer(CheckoutConfig(), PayUPaymentParams(), RecordingCheckoutListener())
            .calculateEmiApi(CalculateEmiRequest(ArrayList<PaymentOption>(emiPlans()), offerKeys, amount), object : OnCalculateEmiListener {
                override fun onEmiCalculated(emiOptions: ArrayList<PaymentOption>) {
                    // Each option is cast to EMIOption; any other PaymentOption type here would
                    // throw.
                    result = emiOptions.map { it as EMIOption }
                }
            })
        // Read as soon as calculateEmiApi returns, so only a listener call made before then is
        // seen.
        return result
    }

    @Test
    fun emiFormulaOffersAndMinimumAmounts() {
        InternalConfig.offerInfo = null
        // At 12000 all three plans are offered, in tenure order.
        assertEquals(listOf("EMI3", "EMI6", "EMI12"), calculate(12000.0).map { it.bankCode })
        val plan = calculate(6000.0).single { it.months == 3 }
        // 6000 over 3 months: 2040.13 x 3 = 6120.39 payable, and 6120.39 - 6000 = 120.39 interest.
        assertEquals(listOf(2040.13, 120.39, 6120.39), listOf(plan.emiAmount, plan.interestCharged, plan.totalPayable))

        InternalConfig.offerInfo = OfferInfo("OFF500", "Rs 500 off", null, "INSTANT", discount = 500.0)
        // The 500 offer counts only when its key is passed: 6000 - 500 = 5500 gives 1870.12, which
        // is 2040.13 x 5500 / 6000; without the key the same config gives 2040.13.
        assertEquals(1870.12, calculate(6000.0, arrayListOf("OFF500")).first().emiAmount, 0.0)
        assertEquals(2040.13, calculate(6000.0).first().emiAmount, 0.0)
        // 3200 less the 500 discount leaves 2700, for which no plan is returned.
        assertEquals(emptyList<String>(), calculate(3200.0, arrayListOf("OFF500")).map { it.bankCode })

        InternalConfig.offerInfo = OfferInfo("NOCOST", "No cost", null, "INSTANT", isNoCostEmi = true)
        val noCost = calculate(6000.0, arrayListOf("NOCOST")).first()
        // No-cost EMI: 6000 / 3 = 2000 a month, with no interest.
        assertEquals(2000.0 to 0.0, noCost.emiAmount to noCost.interestCharged)
        assertTrue(noCost.isNoCostEmi)
        InternalConfig.offerInfo = null
    }

    @Test
    fun emiPostDataNeedsACardOrAPhone() {
        // pg is EMI for every post; change alters one field of the base params before the post is
        // built.
        fun post(change: com.payu.paymentparamhelper.PaymentParams.() -> Unit) =
            PaymentPostParams(Merchant.params().apply { hash = "h"; bankCode = "EMI3"; change() }, "EMI").getPaymentPostParams()
        // A card post with no CVV or expiry still succeeds.
        assertEquals("SUCCESS", post { cvv = null; expiryMonth = null; expiryYear = null }.status)
        // With no card the phone becomes mandatory, reported as code 5014.
        assertEquals(5014 to "Mandatory param phone is missing", post { cardNumber = null }.let { it.code to it.result })
        assertEquals("SUCCESS", post { cardNumber = null; phone = "9876543210" }.status)
        // The bank code is mandatory too, with the same code 5014.
        assertEquals(5014 to "Mandatory param bankcode is missing", post { bankCode = null }.let { it.code to it.result })
        // A one-digit CVV is rejected with 5017.
        assertEquals(5017, post { cvv = "1" }.code)
    }
}
