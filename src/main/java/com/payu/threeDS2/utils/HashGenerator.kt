/*
 * Builds the form-style request body for the two hash commands it knows, joining key=value pairs
 * with ThreeDsMapper.formatParam and trimming the last ampersand. Any other command yields null.
 * Values are appended as given, without URL encoding.
 */
package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams

object HashGenerator {

    fun generateHash(command: String, hash: String, paymentParams: PaymentParams): String? {
        if (command == HashCommand.BinInfoHash.hashName) {
            val request = StringBuilder()
            request.append(ThreeDsMapper.formatParam("key", paymentParams.getKey()))
            request.append(ThreeDsMapper.formatParam("hash", hash))
            request.append(ThreeDsMapper.formatParam("command", command))
            request.append(ThreeDsMapper.formatParam("var1", "1"))

            // The card bin is preferred, and a null or empty bin falls back to the card token.
            // Example: key k, hash h, command c and bin 512345 give
            // key=k&hash=h&command=c&var1=1&var2=512345&var7=2.2.0.
            if (!paymentParams.getCardBin().isNullOrEmpty()) {
                request.append(ThreeDsMapper.formatParam("var2", paymentParams.getCardBin()))
            } else {
                request.append(ThreeDsMapper.formatParam("var2", paymentParams.getCardToken()))
            }

            request.append(ThreeDsMapper.formatParam("var7", "2.2.0"))


            // var5 is added only when SI params are present.
            if (paymentParams.getSiParams() != null) {
                request.append(ThreeDsMapper.formatParam("var5", "1"))
            }

            return ThreeDsMapper.trimTrailingAmpersand(request.toString())
        } else if (command == HashCommand.AuthorizePaymentHash.hashName) {
            val request = StringBuilder()
            request.append(ThreeDsMapper.formatParam("key", paymentParams.getKey()))
            request.append(ThreeDsMapper.formatParam("txnid", paymentParams.getTxnId()))
            request.append(ThreeDsMapper.formatParam("amount", paymentParams.getAmount()))
            request.append(ThreeDsMapper.formatParam("hash", hash))

            request.append(ThreeDsMapper.formatParam("authentication_info", "[]"))

            return ThreeDsMapper.trimTrailingAmpersand(request.toString())
        }
        return null
    }
}
