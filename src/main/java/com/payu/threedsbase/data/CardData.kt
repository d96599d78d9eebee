package com.payu.threedsbase.data

import com.payu.threedsbase.enums.CardScheme

/** The card's scheme and the 3DS message version its bin info gave. */
class CardData(var cardScheme: CardScheme? = null, var threeDSVersion: String? = null)
