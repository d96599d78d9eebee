package com.payu.ui.view.fragments

/** Takes the text of an input field as CardTextWatcher formats it, with the field's view id. */
interface CardInputListener {
    /**
     * fieldId tells one shared listener which field the text came from.
     */
    fun onInputChanged(text: String, fieldId: Int)
}
