package com.payu.threedsbase.data

/** A validation error; both fields stay null when there is none. */
class ErrorResponse {
    var errorCode: Int? = null
    var errorMessage: String? = null
}
