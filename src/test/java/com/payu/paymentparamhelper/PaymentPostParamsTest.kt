/*
 * Checks PaymentPostParams under Robolectric. The post helper starts from the shared merchant card
 * params with a fixed non-empty hash, applies one change per test, and builds the post data for a
 * payment type. Each test then reads the status, numeric code and result text. Valid input yields
 * a URL-encoded form body. Invalid input yields status ERROR, with a separate code for each kind
 * of fault the assertions cover.
 */
package com.payu.paymentparamhelper

import com.payu.threeDS2.Merchant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder

/** Which payment params PaymentPostParams refuses, and what it posts for the others. */
@RunWith(RobolectricTestRunner::class)
class PaymentPostParamsTest {
    /**
     * The hash is set before change runs, so a test can still blank it. The type defaults to CC.
     */
    private fun post(type: String = "CC", change: PaymentParams.() -> Unit = {}) =
        PaymentPostParams(Merchant.params().apply { hash = "abc" }.apply(change), type).getPaymentPostParams()

    @Test
    fun validCardPaymentIsFormEncoded() {
        val data = post { firstName = "Asha R&D"; sdkPlatformData = """[{"name":"app"}]""" }
        assertEquals("SUCCESS", data.status)
        // Splits on '&' before decoding only the values, so an encoded '&' inside a value, as in
        // the first name, comes through intact.
        val fields = data.result.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals("Asha R&D", fields["firstname"])
        assertEquals("CC" to "4012001037141112", fields["pg"] to fields["ccnum"])
        assertEquals("""[{"name":"app"}]""", fields["sdk_platform"])
        // sdk_info is expected to be absent from the body when the params carry no SDK info.
        assertEquals(null, fields["sdk_info"])
    }

    @Test
    fun invalidParamsAreErrorsWithTheirCodes() {
        // Reduces a result to status, code and text so one assertion can compare all three.
        fun error(type: String = "CC", change: PaymentParams.() -> Unit) = post(type, change).let { Triple(it.status, it.code, it.result) }
        assertEquals(Triple("ERROR", 5014, "Mandatory param email is missing"), error { email = null })
        assertEquals(5014, error { hash = "" }.second)
        assertEquals(5015, error { amount = "ten" }.second)
        // A number differing from the valid card only in its last digit, and a four-digit number,
        // are both refused with 5016.
        assertEquals(5016, error { cardNumber = "4012001037141113" }.second)
        assertEquals(5016, error { cardNumber = "4012" }.second)
        assertEquals(5017, error { cvv = "12" }.second)
        assertEquals(5018, error { expiryMonth = "13" }.second)
        assertEquals(5018, error { expiryYear = "30" }.second)
        // Unchanged card params posted under NB are refused with 5019.
        assertEquals(5019, error("NB") {}.second)
    }

    @Test
    fun emiMayCarryABajajNumberAloneOrNoCardWithAPhone() {
        fun emi(change: PaymentParams.() -> Unit) = post("EMI") {
            // The card-only fields are cleared first and change runs last, so a test can set one
            // of them again, as the cvv case does.
            bankCode = "EMI6"; cvv = null; expiryMonth = null; expiryYear = null; change()
        }
        assertEquals("SUCCESS", emi { cardNumber = "2030400012345678" }.status)
        // The same number that EMI accepts is refused when posted as CC.
        assertEquals(5016, post { cardNumber = "2030400012345678" }.code)
        assertEquals("SUCCESS", emi { cardNumber = null; phone = "9876543210" }.status)
        // With no card number, phone becomes the mandatory field.
        assertEquals("Mandatory param phone is missing", emi { cardNumber = null }.result)
        assertEquals(5017, emi { cvv = "1" }.code)
    }
}
