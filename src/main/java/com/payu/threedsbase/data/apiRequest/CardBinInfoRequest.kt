package com.payu.threedsbase.data.apiRequest

/** The card number (or its first digits) whose bin info is asked for. */
class CardBinInfoRequest(var cardDetails: String?)
