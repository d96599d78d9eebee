package com.payu.threedsbase.data

/** What the ACS sent back for a challenge, taken from the payment's PArsResponse. */
data class ChallengeParameter(
    var acsRefNumber: String? = null,
    var acsSignedContent: String? = null,
    var acsTransactionID: String? = null,
    var threeDSServerTransactionID: String? = null
)
