/*
 * Checks a PaymentParams for a card or EMI payment and, if every check passes, joins its non-null
 * fields into a form-encoded post string. Checks run in a fixed order: mandatory fields, then
 * amount, then card number, CVV and expiry, or phone for a cardless EMI. The first failure is
 * returned as an ERROR PostData with its code, so a caller sees one problem at a time. Field order
 * in the post follows insertion into a LinkedHashMap.
 */
package com.payu.paymentparamhelper

import com.payu.paymentparamhelper.threeDS2Params.SDKInfo
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** Status SUCCESS with the form-encoded post string as result, or ERROR with a code and message. */
data class PostData(val status: String, val code: Int, val result: String)

/** Validates the payment params for a payment type ("CC" for cards, "EMI") and builds their post string. */
class PaymentPostParams(private val paymentParams: PaymentParams, private val paymentType: String) {

    fun getPaymentPostParams(): PostData {
        val emi = paymentType == "EMI"
        // Any other type, including lowercase "cc", is refused before any field is read.
        if (paymentType != "CC" && !emi) return error(INVALID_PAYMENT_TYPE, "Payment type $paymentType is not supported")
        val fields = with(paymentParams) {
            linkedMapOf(
                "key" to key, "txnid" to txnId, "amount" to amount, "productinfo" to productInfo,
                "firstname" to firstName, "email" to email, "surl" to surl, "furl" to furl, "hash" to hash
            ).apply { if (emi) put("bankcode", bankCode) }
        }
        // Empty strings count as missing, and the first missing field in insertion order is the
        // one reported.
        fields.entries.firstOrNull { it.value.isNullOrEmpty() }?.let {
            return error(MANDATORY_PARAM_MISSING, "Mandatory param ${it.key} is missing")
        }
        with(paymentParams) {
            // A non-numeric amount becomes 0.0 and so fails here.
            if ((amount.toDoubleOrNull() ?: 0.0) <= 0.0) return error(INVALID_AMOUNT, "Amount should be a number above 0")
            // An EMI payment may be cardless (paid against the phone), or give the card number
            // alone, which may be a Bajaj EMI card's.
            if (!emi || !cardNumber.isNullOrEmpty()) {
                if (!isValidCardNumber(cardNumber) && !(emi && isValidBajajCardNumber(cardNumber))) {
                    return error(INVALID_CARD_NUMBER, "Invalid card number")
                }
                // For cards the CVV is required; for EMI it is checked only when given.
                if ((!emi || cvv != null) && cvv?.matches(Regex("\\d{3,4}")) != true) return error(INVALID_CVV, "Invalid cvv")
                // For EMI the expiry is checked only when either part is given; a missing month
                // becomes 0 and falls outside 1..12.
                if ((!emi || expiryMonth != null || expiryYear != null) &&
                    ((expiryMonth?.toIntOrNull() ?: 0) !in 1..12 || expiryYear?.matches(Regex("\\d{4}")) != true)
                ) {
                    return error(INVALID_EXPIRY, "Invalid expiry date")
                }
            } else if (phone.isNullOrEmpty()) {
                return error(MANDATORY_PARAM_MISSING, "Mandatory param phone is missing")
            }
            // These go after the mandatory fields. For EMI, bankcode is already in the map, so its
            // value is replaced in place and keeps its position.
            fields += linkedMapOf(
                "pg" to paymentType, "bankcode" to (if (emi) bankCode else "CC"), "ccnum" to cardNumber, "ccname" to nameOnCard,
                "ccvv" to cvv, "ccexpmon" to expiryMonth, "ccexpyr" to expiryYear, "phone" to phone, "pan" to pan,
                "store_card" to userCredentials?.let { "1" }, "user_credentials" to userCredentials,
                "offer_key" to offerKey, "sdk_platform" to sdkPlatformData, "threeDSVersion" to threeDSVersion, "sdk_info" to sdkInfo?.let { toJson(it) }
            )
        }
        // Null values are dropped, so an unset optional field never appears; values are
        // URL-encoded but keys are not.
        val result = fields.filterValues { it != null }
            .map { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            .joinToString("&")
        return PostData("SUCCESS", 0, result)
    }

    private fun error(code: Int, message: String) = PostData("ERROR", code, message)

    private fun toJson(info: SDKInfo): String = JSONObject().apply {
        put("sdkEncData", info.sdkEncData)
        put("sdkAppID", info.sdkAppID)
        put("sdkReferenceNumber", info.sdkReferenceNumber)
        put("sdkTransID", info.sdkTransID)
        put("sdkMaxTimeout", info.sdkMaxTimeout)
        info.sdkEphemPubKey?.let {
            put("sdkEphemPubKey", JSONObject().put("crv", it.crv).put("kty", it.kty).put("x", it.x).put("y", it.y))
        }
        info.sdkDeviceRenderOptions?.let {
            put("sdkDeviceRenderOptions", JSONObject().put("sdkInterface", it.sdkInterface).put("sdkUiType", JSONArray(it.sdkUiType)))
        }
    }.toString()

    companion object {
        /** Luhn check over 12 to 19 digits. */
        fun isValidCardNumber(number: String?): Boolean {
            if (number == null || !number.matches(Regex("\\d{12,19}"))) return false
            // For 4111111111111111, the reversed digits put the 4 and seven 1s at odd indices,
            // which double to 8 + 14. The eight 1s at even indices add 8, giving 30, which is
            // divisible by 10, so the number is valid.
            val sum = number.reversed().mapIndexed { i, c ->
                val d = c - '0'
                // A doubled digit above 9 has 9 taken off, so 7 gives 14 and then 5.
                if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
            }.sum()
            return sum % 10 == 0
        }

        /** A Bajaj EMI card number: 16 digits starting with 203040. */
        fun isValidBajajCardNumber(number: String?): Boolean = number?.matches(Regex("203040\\d{10}")) == true

        // Codes returned in PostData.code; a success carries 0.
        const val MANDATORY_PARAM_MISSING = 5014
        const val INVALID_AMOUNT = 5015
        const val INVALID_CARD_NUMBER = 5016
        const val INVALID_CVV = 5017
        const val INVALID_EXPIRY = 5018
        const val INVALID_PAYMENT_TYPE = 5019
    }
}
