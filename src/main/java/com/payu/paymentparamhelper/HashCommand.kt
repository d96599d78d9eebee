package com.payu.paymentparamhelper

/** The hashes the merchant is asked for; hashName keys the hash string and the hash. */
enum class HashCommand(val hashName: String) {
    /**
     * hashName is also the command written into the bin info and authorization hash strings.
     */
    BinInfoHash("getBinInfo"),
    PaymentHash("payment"),
    AuthorizePaymentHash("authorizePayment"),
    AuthenticatePaymentHash("authenticatePayment")
}
