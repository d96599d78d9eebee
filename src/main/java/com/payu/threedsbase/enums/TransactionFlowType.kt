package com.payu.threedsbase.enums

/** The 3DS transaction status that picks the flow after the payment request. */
enum class TransactionFlowType(val value: String) {
    /**
     * Match incoming status strings against value, not the constant name.
     */
    Frictionless("Y"), Challenge("C")
}
