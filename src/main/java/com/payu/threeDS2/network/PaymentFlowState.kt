package com.payu.threeDS2.network

/** Mutable state carried through the payment flow (flowType changes in auth-only mode). */
class PaymentFlowState(val apiLayer: ThreeDS2ApiLayer) {
    /**
     * "1" is the default; PaymentHashHandler sets "2" for auth-only sessions.
     */
    var flowType: String = "1"
}
