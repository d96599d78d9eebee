package com.payu.ui.viewmodel

/** A one-off happening sent through LiveData, with what it carries. */
class Event<out T>(val content: T)
