package com.payu.base.models

import androidx.annotation.DrawableRes

/** The forms of the EMI screen: which of card number, expiry and CVV, mobile and PAN it asks for. */
enum class PaymentState {
    CardTenureEligibility,
    CardnumMobileTenureEligibility,
    CardMobileTenureEligibility,
    MobilePanTenureEligibility,
    CardnumTenureEligibility
}

/** Card schemes, told apart by the first digits of the number. */
enum class CardScheme {
    VISA, MASTERCARD, AMEX, RUPAY, MAESTRO;

    companion object {
        /**
         * The order of checks matters. RUPAY's "60", "65" and "508" would otherwise fall under
         * MAESTRO's "6[0-9]" and "50", and MASTERCARD's "5[1-5]" comes before MAESTRO's "5[6-9]".
         * So "6011" gives RUPAY, "6200" MAESTRO, "5081" RUPAY and "5012" MAESTRO. An empty or
         * unmatched number gives null.
         */
        fun of(number: String): CardScheme? = when {
            number.matches(Regex("^3[47].*")) -> AMEX
            number.matches(Regex("^(60|65|81|82|508).*")) -> RUPAY
            number.matches(Regex("^(5[1-5]|2[2-7]).*")) -> MASTERCARD
            number.matches(Regex("^(50|5[6-9]|6[0-9]).*")) -> MAESTRO
            number.startsWith("4") -> VISA
            else -> null
        }
    }
}

/** An image to show: a drawable resource of the app. */
class ImageDetails(@DrawableRes val drawable: Int)

/** Which option's image is asked for, and the drawable to show when there is none. */
class ImageParam(val paymentOption: PaymentOption?, val isCardScheme: Boolean, @DrawableRes val defaultDrawable: Int)

/** The merchant's look for the screens. */
class CheckoutConfig {
    /** "#RRGGBB" or "#AARRGGBB"; focused fields take it as their stroke. */
    var primaryColor: String? = null
    /** The gateway's payment URL, where the OTP assist start takes the payment. */
    var paymentUrl: String? = null
}

/** The merchant's order; hash is the payment hash computed with its salt. */
class PayUPaymentParams {
    var key: String? = null
    var transactionId: String? = null
    /**
     * A decimal string such as "24000.00". It enters the hash string as written, so "24000" and
     * "24000.00" give different hashes.
     */
    var amount: String? = null
    var productInfo: String? = null
    var firstName: String? = null
    var email: String? = null
    var phone: String? = null
    var surl: String? = null
    var furl: String? = null
    var hash: String? = null
    /** The customer's id with the merchant: a card can be saved only for a known customer. */
    var userCredential: String? = null
}

/** An offer: an instant discount, a cashback, or no-cost EMI (the bank's interest waived). */
class OfferInfo(
    val offerKey: String?,
    val title: String?,
    val description: String?,
    val offerType: String?,
    val isNoCostEmi: Boolean = false,
    val discount: Double = 0.0
)

/** What the checkout knows of the offers and the interest of the chosen EMI. */
object InternalConfig {
    @JvmField
    var offerInfo: OfferInfo? = null
    var emiOfferInfo: OfferInfo? = null
    var interestCharged: Double? = null

    fun getOfferInfo(): OfferInfo? = offerInfo
}
