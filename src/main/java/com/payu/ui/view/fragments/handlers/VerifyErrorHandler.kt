/*
 * Shows the view model's verifyError text in a container and hides the container when there is no
 * error. bindViews must run first so the observer has views to update.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.viewmodel.PaymentViewModel

internal class VerifyErrorHandler(val viewModel: PaymentViewModel) {
    var verificationError: TextView? = null
    var verificationErrorContainer: LinearLayout? = null

    fun bindViews(view: View) {
        verificationError = view.findViewById(R.id.tvVerifyError)
        verificationErrorContainer = view.findViewById(R.id.layoutVerifyError)
    }

    fun observeError(viewContext: Context) {
        viewModel.verifyError.observe(viewContext as LifecycleOwner) { updateErrorVisibility(it) }
    }

    fun updateErrorVisibility(errorText: String?) {
        // Null and empty both hide the container, and the old text stays in the hidden view.
        if (errorText.isNullOrEmpty()) {
            verificationErrorContainer?.visibility = View.GONE
        } else {
            verificationErrorContainer?.visibility = View.VISIBLE
            verificationError?.text = errorText
        }
    }
}
