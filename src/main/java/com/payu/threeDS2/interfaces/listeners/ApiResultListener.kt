package com.payu.threeDS2.interfaces.listeners

/**
 * Results of one API call; the timestamp is passed through for the analytics logs.
 */
interface ApiResultListener {

    fun onSuccess(apiResponse: Any, timestamp: Long)

    fun onError(errorCode: Int, errorMessage: String, timestamp: Long)
}
