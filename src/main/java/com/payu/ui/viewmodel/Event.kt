package com.payu.ui.viewmodel

/** A one-off happening sent through LiveData, acted on once though LiveData may hand it out again. */
class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    /**
     * The first call returns the content and marks it handled. Every later call returns null.
     */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }
}
