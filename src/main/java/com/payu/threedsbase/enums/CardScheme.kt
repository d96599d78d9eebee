/*
 * Card schemes that ThreeDsActivity matches by exact name against the bin info's cardType.
 */
package com.payu.threedsbase.enums

enum class CardScheme {
    VISA, MASTERCARD, AMEX, RUPAY
}
