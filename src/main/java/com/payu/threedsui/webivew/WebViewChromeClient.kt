package com.payu.threedsui.webivew

import android.os.Message
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Custom [WebChromeClient] for the PayU SDK WebView.
 *
 * Handles two browser-level behaviours:
 * 1. Auto-confirms JavaScript `beforeunload` dialogs so the WebView does not
 *    block on unsaved-changes prompts.
 * 2. Prevents popup windows by returning false from [onCreateWindow].
 */
class WebViewChromeClient : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Returning false creates no new window, so pages cannot open popups outside this WebView.
        return false
    }

    override fun onJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Confirming and returning true marks the prompt as handled, so navigation goes on without
        // any dialog shown.
        result?.confirm()
        return true
    }
}
