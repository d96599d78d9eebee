package com.payu.threedsui.uiCustomisation.enums

enum class ButtonTextCaseType {
    /**
     * A null textCaseType keeps the case the SDK gives.
     */
    LOWER_CASE, UPPER_CASE
}
