/*
 * Converts between form-encoded strings and maps, and turns the gateway's initiate, submit and
 * resend JSON answers into the OTP model classes. Through the private text extension, an absent or
 * JSON-null text field becomes null instead of throwing. Only input that is not a JSON object, or
 * an acsRequired or attemptsLeft that cannot be read as a boolean or int, throws.
 */
package com.payu.otpassist.utils

import com.payu.otpassist.models.OtpAcs
import com.payu.otpassist.models.OtpAcsForm
import com.payu.otpassist.models.OtpActionResponse
import com.payu.otpassist.models.OtpActionResult
import com.payu.otpassist.models.OtpPayment
import com.payu.otpassist.models.OtpResponseData
import com.payu.otpassist.models.OtpStatus
import com.payu.otpassist.models.OtpTransaction
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder

/** Reads form-encoded requests and the gateway's JSON answers; a malformed answer throws JSONException. */
object ResponseParser {

    /**
     * Pairs without '=' are skipped, and only the first '=' splits, so "a=b=c" gives a to "b=c". A
     * repeated key keeps its last value in its first-seen position.
     */
    fun parseQueryMap(query: String): HashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        query.split("&").filter { it.contains("=") }.forEach {
            map[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        return map
    }

    /**
     * URLEncoder turns a space into '+' and '&' into %26; parseQueryMap reverses this.
     */
    fun buildQueryString(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

    /** Drops the surrounding blanks and the escaped slashes a JSON encoder may leave in a URL. */
    fun sanitizeUrl(url: String): String = url.trim().replace("\\/", "/")

    fun parseInitiateResponse(response: String): OtpResponseData {
        val json = JSONObject(response)
        val status = json.optJSONObject("status")?.let {
            OtpStatus(it.text("referenceId"), it.text("result"), it.text("enrollment"))
        }
        val payment = json.optJSONObject("payment")?.let {
            OtpPayment(it.text("title"), it.text("subtitle"), if (it.has("acsRequired")) it.getBoolean("acsRequired") else null)
        }
        val acs = json.optJSONObject("acs")?.let { acs ->
            val form = acs.optJSONObject("form")?.let { OtpAcsForm(it.text("md"), it.text("paReq"), it.text("termUrl")) }
            OtpAcs(acs.text("submitOtpUrl"), acs.text("resendOtpUrl"), acs.text("issuerUrl"), acs.text("acsTemplate"), form)
        }
        return OtpResponseData(status, payment, acs)
    }

    fun parseSubmitResponse(response: String): OtpActionResponse = parseActionResponse(response)

    fun parseResendResponse(response: String): OtpActionResponse = parseActionResponse(response)

    private fun parseActionResponse(response: String): OtpActionResponse {
        // An answer without a result object yields an OtpActionResponse with a null result instead
        // of an error.
        val result = JSONObject(response).optJSONObject("result") ?: return OtpActionResponse(null)
        val transaction = result.optJSONObject("transaction")?.let {
            OtpTransaction(it.text("status"), if (it.has("attemptsLeft")) it.getInt("attemptsLeft") else null)
        }
        return OtpActionResponse(OtpActionResult(transaction, result.text("message")))
    }

    /**
     * getString gives the text of a number or boolean too, so 5 becomes "5".
     */
    private fun JSONObject.text(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null
}
