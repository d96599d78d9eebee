package com.payu.threedsui.uiCustomisation.enums

enum class FontName {
    /**
     * A null font name keeps the 3DS SDK's default face.
     */
    ROBOTO_MEDIUM, ROBOTO_REGULAR
}
