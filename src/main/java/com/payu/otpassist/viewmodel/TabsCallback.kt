/*
 * Receives Custom Tabs callbacks for the session opened by OtpAssistViewModel and copies them onto
 * it: a flag when the page is opened in the browser, and the latest navigation event code.
 */
package com.payu.otpassist.viewmodel

import android.os.Bundle

import androidx.browser.customtabs.CustomTabsCallback

class TabsCallback (private val viewModel : OtpAssistViewModel) : CustomTabsCallback() {

    override fun extraCallback(callbackName: String, args: Bundle?) {
        super.extraCallback(callbackName, args)
        if (callbackName == "onOpenInBrowser") {
            viewModel.openedInBrowser = true
        }
    }

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        viewModel.navigationEvent = navigationEvent
    }
}
