package com.payu.paymentparamhelper

/**
 * Builds what the merchant must hash, keyed by hash name. The merchant appends its salt to the
 * string and hands back the lowercase hex SHA-512 of the whole under the same name.
 */
class HashStringHelper {

    /** Bin info: "key|command|var1|", var1 being the "1" that the request sends. */
    fun getHashString(key: String?, command: HashCommand): HashMap<String, String> =
        hashMapOf(command.hashName to "$key|${command.hashName}|1|")

    /**
     * Payment: "key|txnid|amount|productinfo|firstname|email|" followed by five empty user fields and five
     * reserved ones. Authorization: "key|command|txnid|amount|".
     */
    fun getHashString(command: HashCommand, paymentParams: PaymentParams): HashMap<String, String> {
        val hashString = with(paymentParams) {
            // Every command other than PaymentHash takes the authorization form. In that form, a
            // null key, txnId or amount is written as the text "null".
            when (command) {
                // Null fields become empty. Eleven pipes follow email: one closes email, and ten
                // close the user and reserved fields. This leaves a trailing "|" for the salt, as
                // in "K|T|10.00|P|F|E" followed by 11 pipes.
                HashCommand.PaymentHash ->
                    listOf(key, txnId, amount, productInfo, firstName, email).joinToString("|") { it ?: "" } +
                            "|".repeat(11)
                else -> "$key|${command.hashName}|$txnId|$amount|"
            }
        }
        // A single entry, keyed by the name the merchant's hash comes back under.
        return hashMapOf(command.hashName to hashString)
    }

    /** Authentication data: "command|txnid|referenceId|timestamp|", the timestamp being the Date header. */
    fun getHashString(transactionId: String?, referenceId: Any?, timestamp: String, command: HashCommand): HashMap<String, String> =
        hashMapOf(command.hashName to "${command.hashName}|$transactionId|$referenceId|$timestamp|")
}
