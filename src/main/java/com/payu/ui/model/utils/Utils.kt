package com.payu.ui.model.utils

import com.payu.base.models.CardScheme
import com.payu.paymentparamhelper.PaymentPostParams

/** The rules of the form's fields. */
object Utils {

    /**
     * Empty text fails; isDigit accepts any Unicode digit, not just 0–9.
     */
    fun isValidNumberFormat(text: String): Boolean = text.isNotEmpty() && text.all { it.isDigit() }

    fun isValidBajajcardNumber(number: String): Boolean = PaymentPostParams.isValidBajajCardNumber(number)

    /** Five letters, four digits, one letter. */
    fun isValidPanNumber(pan: String): Boolean = pan.matches(Regex("[A-Z]{5}[0-9]{4}[A-Z]"))

    /** Ten digits starting with 6 to 9. */
    fun isValidMobileNumber(mobile: String): Boolean = mobile.matches(Regex("[6-9]\\d{9}"))

    /** The digits a card number of the scheme has: Amex 15, Maestro 12 to 19, the others 16. */
    fun cardLengths(scheme: CardScheme?): IntRange = when (scheme) {
        CardScheme.AMEX -> 15..15
        // Maestro's lengths vary, so any length from 12 to 19 passes.
        CardScheme.MAESTRO -> 12..19
        else -> 16..16
    }

    /** The length for the scheme and the Luhn check digit. */
    fun isValidCardNumber(number: String, scheme: CardScheme?): Boolean {
        // A null scheme fails before any other check.
        return scheme != null && number.length in cardLengths(scheme) && PaymentPostParams.isValidCardNumber(number)
    }

    /**
     * Amex takes four digits, every other scheme three.
     */
    fun cvvLength(scheme: CardScheme?): Int = if (scheme == CardScheme.AMEX) 4 else 3
}
