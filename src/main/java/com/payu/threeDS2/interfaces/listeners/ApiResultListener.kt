package com.payu.threeDS2.interfaces.listeners

/**
 * Results of one API call; the time taken is passed through for the analytics logs.
 */
interface ApiResultListener {

    fun onSuccess(apiResponse: Any, timeTaken: Long)

    fun onError(errorCode: Int, errorMessage: String, timeTaken: Long)
}
