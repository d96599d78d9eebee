package com.payu.threeDS2.utils

/** Accepts the colours the 3DS SDK can take: "#RRGGBB" or "#AARRGGBB". */
object ColorValidator {
    /**
     * Matches the whole string. "#FFF" or a colour without "#" fails, while "#80FF0000" passes.
     * Null is invalid.
     */
    private val colorPattern = Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")

    fun isValid(color: String?): Boolean = color != null && colorPattern.matches(color)
}
