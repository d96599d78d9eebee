package com.payu.threedsbase.data

/** The outcome of a 3DS SDK step: status 0 with its data, or 1 with a message. */
data class PayU3DS2Response(val status: Int, val message: String?, val data: Any?)
