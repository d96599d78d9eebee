package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.CardInputListener

/**
 * A custom [TextWatcher] for formatting card details and expiry dates.
 * It provides automated formatting for card numbers (grouping) and expiry date (MM/YY) in real-time.
 * It also handles Amex card formatting and notifies changes to a [CardInputListener].
 */
class CardTextWatcher(
    private var editText: EditText,
    private var groupSize: Int,
    private var separator: Char,
    private var listener: CardInputListener?
) : TextWatcher {

    private var previousLength: Int = 0
    private var beforeLength: Int = 0
    private var isAmex: Boolean = false
    /**
     * Amex numbers start with 34 or 37; this is matched against the digits with whitespace
     * removed.
     */
    private var amexRegex: String = "^3[47][\\d]+"

    /**
     * Inserts a forward slash into the expiry date if not already present to facilitate MM/YY grouping.
     *
     * @param s The [Editable] content of the EditText.
     */
    fun insertExpirySlash(s: Editable) {
        // Runs only when no slash is present, for example after the user deleted it.
        if (-1 == s.indexOf("/", startIndex = 0, ignoreCase = true)) {
            if (s.length > 2) {
                val monthValue = s.subSequence(0, 2).toString()
                if (isValidMonth(monthValue)) {
                    val newRawValue = addExpirySlash(s.toString())
                    // setText fires this watcher again, so callers must have removed it first, as
                    // afterTextChanged does.
                    editText.setText(newRawValue)
                    editText.setSelection(newRawValue.length)
                } else {
                    // An invalid month in the first two characters clears the whole field rather
                    // than keeping bad input.
                    editText.text.clear()
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // The length before the edit lets afterTextChanged tell a deletion from an insertion.
        beforeLength = s?.length ?: 0
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // All formatting happens in afterTextChanged.
    }

    /**
     * Main formatting entry point. Evaluates the [editable] content and applies appropriate formatting rules.
     *
     * @param editable The [Editable] content of the EditText.
     */
    override fun afterTextChanged(editable: Editable?) {
        if (editText.id == R.id.etExpiry) {
            // Detached while editing so that setText and replace below do not call this method
            // again.
            editText.removeTextChangedListener(this)
            // on deletion, restore the slash if it is missing
            if (beforeLength > 0 && beforeLength > editable!!.length) {
                insertExpirySlash(editable)
            } else if (editable!!.length == 5) {
                val monthValue = editable.subSequence(0, 2).toString()
                if (!isValidMonth(monthValue)) {
                    // With five characters, for example "13/25", an invalid month is cut off,
                    // leaving "/25".
                    editable.replace(0, 2, "")
                }
            } else if (editable.length == 3) {
                val monthValue = editable.subSequence(0, 2).toString()
                if (isValidMonth(monthValue)) {
                    // A third typed digit gets the slash put before it: "123" becomes "12/3".
                    val newRawValue = addExpirySlash(editable.toString())
                    editText.setText(newRawValue)
                    editText.setSelection(newRawValue.length)
                } else {
                    editText.text.clear()
                }
            } else if (editable.length < 3 && !isValidMonth(editable.toString())) {
                editText.text.clear()
            }
            listener?.onInputChanged(editText.text.toString(), editText.id)
            // Attached again only after every edit above, whatever branch ran.
            editText.addTextChangedListener(this)
        } else if (editable!!.isNotEmpty()) {
            // Char.MIN_VALUE as separator turns formatting off; the raw text is passed through
            // unchanged.
            if (separator != Char.MIN_VALUE) {
                val originalString = editable.toString()

                // Existing separators are stripped first so that each pass groups the digits from
                // scratch.
                val cardNumberWithoutSpaces = originalString.replace("\\s".toRegex(), "")
                // Detect Amex card numbers
                if (editText.id == R.id.et_add_card) isAmex = cardNumberWithoutSpaces.matches(
                    Regex(amexRegex)
                )
                val card = formatWithSeparators(cardNumberWithoutSpaces)

                var selectionStart = editText.selectionStart

                // Detached around setText to avoid calling this watcher again from inside itself.
                editText.removeTextChangedListener(this)
                editText.setText(card)
                val newLength = card.length
                if (selectionStart != newLength && newLength > 0) {
                    if (isAmex) {
                        // Positions 5 and 12 sit just after the Amex separators (4 digits + space,
                        // then 6 more + space), so the cursor steps over the separator in the
                        // direction the text changed.
                        if (selectionStart == 5 || selectionStart == 12) {
                            if (newLength > previousLength) {
                                selectionStart += 1
                            } else if (newLength < previousLength) {
                                selectionStart -= 1
                            }
                        } else if (selectionStart == 15) {
                            // At 15 the cursor is placed at the end of the text.
                            selectionStart = newLength
                        }
                    } else {
                        // Positions that are a multiple of groupSize (5, 10 and 15 when groupSize
                        // is 5) lie next to an inserted separator.
                        if (selectionStart > 0 && selectionStart % groupSize == 0) {
                            if (newLength > previousLength) {
                                selectionStart += 1
                            } else if (newLength < previousLength) {
                                selectionStart -= 1
                            }
                        }
                    }
                    // selectionStart comes from before setText; the checks above keep it inside
                    // the new text in the usual cases.
                    editText.setSelection(selectionStart)
                } else {
                    editText.setSelection(editText.text?.length ?: 0)
                }
                editText.addTextChangedListener(this)
                // Kept so the next edit can tell whether the formatted text grew or shrank.
                previousLength = newLength
                listener?.onInputChanged(card, editText.id)
            } else {
                listener?.onInputChanged(editable.toString(), editText.id)
            }
        } else {
            // An empty field resets the length so the next typed digit counts as growth.
            previousLength = 0
            listener?.onInputChanged(editable.toString(), editText.id)
        }
    }

    /**
     * Validates the provided [month] string to determine if it represents a valid expiration month.
     *
     * Rules:
     * - Must be a numeric format.
     * - If 1-digit, should be < 2 (e.g., 1 or 0). Note: This currently allows "00".
     * - If 2-digits, should be < 13 (e.g., 01, 02, ..., 12).
     *
     * @param month The month string (e.g., "01", "12").
     * @return true if valid, false otherwise.
     */
    fun isValidMonth(month: String): Boolean {
        if (Utils.isValidNumberFormat(month) && month.length == 1) {
            // A single digit must be 0 or 1 to be able to start a month from 01 to 12.
            return month.toInt() < 2
        }
        // Two digits must be below 13; "13" fails, while "12" and "00" pass.
        return Utils.isValidNumberFormat(month) && month.length == 2 && month.toInt() < 13
    }

    /**
     * Adds a forward slash as a separator after two characters (MM/YY).
     *
     * @param newRawvalue The numeral string without separators.
     * @return The formatted string with the expiry slash.
     */
    fun addExpirySlash(newRawvalue: String): String {
        var index = 0
        val finalvalue = StringBuilder()
        for (temp in newRawvalue) {
            // insert the slash before the third character
            if (index == 2) {
                // "1225" becomes "12/25"; input of two characters or fewer gets no slash.
                finalvalue.append("/")
            }
            finalvalue.append(temp)
            index++
        }
        return finalvalue.toString()
    }

    /**
     * Applies the configured [separator] to the card number based on the current format mode.
     *
     * @param text The raw alphanumeric card number string.
     * @return The formatted string with separators inserted.
     */
    fun formatWithSeparators(text: CharSequence): String {
        // An empty string or a lone separator gives an empty result.
        if (TextUtils.isEmpty(text) || text.toString().equals(separator.toString(), ignoreCase = true)) {
            return ""
        }
        val inputNumberLength = text.length
        val currentStringBuilder = StringBuilder()
        for (currentLength in 0 until inputNumberLength) {
            val updatedCurrentLength = currentLength + 1
            currentStringBuilder.append(text[currentLength])
            if (isAmex) {
                // Amex grouping is 4-6-5: "378282246310005" becomes "3782 822463 10005"; no
                // separator is added after the last character.
                if ((updatedCurrentLength == 4 || updatedCurrentLength == 10) && updatedCurrentLength != inputNumberLength) {
                    currentStringBuilder.append(separator)
                }
            } else {
                // A separator follows every groupSize - 1 characters; with groupSize 5 that gives
                // "4111 1111 1111 1111".
                if (updatedCurrentLength % (groupSize - 1) == 0 && updatedCurrentLength != inputNumberLength) {
                    currentStringBuilder.append(separator)
                }
            }
        }
        return currentStringBuilder.toString()
    }
}
