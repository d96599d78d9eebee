package com.payu.threedsbase.enums

/** The API layer call whose answer the 3DS flow waits for. */
enum class APICommand {
    /**
     * ThreeDsActivity runs BinInfo first; ChallengeFlow only follows a challenge result.
     */
    BinInfo, InitiatePayment, ChallengeFlow, AuthorizePayment, AuthenticatePayment
}
