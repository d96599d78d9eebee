package com.payu.ui.viewmodel

/** A value that is to be acted on once, though LiveData may hand it out again. */
class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }
}
