package com.payu.otpassist.network

import okhttp3.Headers

/** Takes a network answer on the main thread; responseCode 0 means the call failed. */
interface PayUAsyncTaskResponse {
    /**
     * type is the one set on the call's PayUNetworkData. headers is null whenever responseCode is
     * 0.
     */
    fun onPayUAsyncTaskResponse(type: String, response: String, headers: Headers?, responseCode: Int)
}
