/*
 * Provides helpers that build form-style parameter strings for HashGenerator and map types between
 * the 3DS SDK and the PayU ones. The enum mappings use when without else, so each covers every
 * constant of its source enum. A new constant must get a branch before the code compiles.
 */
package com.payu.threeDS2.utils

import com.payu.threedsbase.data.PayU3DS2DeviceWarning
import com.payu.threedsbase.enums.DeviceSeverity
import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName
import com.wibmo.threeds2.sdk.cfg.Severity
import com.wibmo.threeds2.sdk.cfg.UiCustomization
import com.wibmo.threeds2.sdk.cfg.Warning

object ThreeDsMapper {
    fun formatParam(k: String, v: String): String {
        // Each pair ends in an ampersand, e.g. formatParam("a", "1") gives a=1&, so
        // trimTrailingAmpersand is needed after the last pair.
        return "$k=$v&"
    }

    fun trimTrailingAmpersand(str: String): String {
        // An empty string has no trailing '&' and is returned as it is.
        return if (str.endsWith('&')) {
            str.substring(0, str.length - 1)
        } else {
            str
        }
    }

    fun toDeviceWarnings(warnings: List<Warning>): List<PayU3DS2DeviceWarning> {
        return warnings.map {
            PayU3DS2DeviceWarning(
                id = it.getID(),
                message = it.getMessage(),
                severity = when (it.getSeverity()) {
                    Severity.LOW -> DeviceSeverity.LOW
                    Severity.MEDIUM -> DeviceSeverity.MEDIUM
                    Severity.HIGH -> DeviceSeverity.HIGH
                }
            )
        }
    }

    fun toFontType(fontName: FontName): UiCustomization.FontType {
        return when (fontName) {
            FontName.ROBOTO_MEDIUM -> UiCustomization.FontType.ROBOTO_MEDIUM
            FontName.ROBOTO_REGULAR -> UiCustomization.FontType.ROBOTO_REGULAR
        }
    }

    /**
     * The result is the name string of the SDK enum constant, such as UPPER_CASE, not the constant
     * itself.
     */
    fun toButtonTextCase(type: ButtonTextCaseType) = when (type) {
        ButtonTextCaseType.LOWER_CASE -> {
            UiCustomization.ButtonTextTransformType.LOWER_CASE.name
        }
        ButtonTextCaseType.UPPER_CASE -> {
            UiCustomization.ButtonTextTransformType.UPPER_CASE.name
        }
    }
}
