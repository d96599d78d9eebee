/*
 * Binds the mobile number field to PaymentViewModel. bindViews pre-fills the field from the
 * payment params and attaches a CardTextWatcher that reports edits back through onInputChanged. It
 * also focuses the field and shows the keyboard. Focus changes and edits push the number to the
 * view model, and observeLiveData reflects its progress and error LiveData on screen. bindViews
 * must run before the observers fire, or the updates find null views and do nothing.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.CardInputListener
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.PaymentViewModelImpl

internal class MobileNumberHandler(val viewModel: PaymentViewModel) :
    CardInputListener,
    View.OnFocusChangeListener {

    var errorTextView: TextView? = null
    var progressBar: ProgressBar? = null
    var mobileNumberEditText: EditText? = null
    var cardTextWatcher: CardTextWatcher? = null

    fun bindViews(root: View) {
        errorTextView = root.findViewById(R.id.tvMobileNumberError)
        progressBar = root.findViewById(R.id.pbMobileNumber)
        mobileNumberEditText = root.findViewById(R.id.etMobileNumber)
        mobileNumberEditText?.setText(SdkUiInitializer.getApiLayer()?.payUPaymentParams?.phone)
        // The watcher gets this handler as its CardInputListener, so its callbacks land in
        // onInputChanged.
        cardTextWatcher = mobileNumberEditText?.let { CardTextWatcher(it, 6, '\u0000', this) }
        mobileNumberEditText?.addTextChangedListener(cardTextWatcher)
        mobileNumberEditText?.onFocusChangeListener = this
        mobileNumberEditText?.requestFocus()
        // Sends the pre-filled number with focus true, because focus was just requested.
        mobileNumberEditText?.text?.toString()?.let {
            viewModel.updateMobileNumber(true, it)
        }
        mobileNumberEditText?.let { ViewUtils.showSoftKeyboard(it) }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel.updateMobileNumber(hasFocus, mobileNumberEditText?.getText().toString())
    }

    fun observeLiveData(context: Context) {
        // The cast smart-casts context for the observers below and throws if it is not a
        // LifecycleOwner.
        context as LifecycleOwner
        viewModel.mobileProgressVisible.observe(context) {
            setProgressVisibility(
                it
            )
        }
        viewModel.mobileErrorText.observe(context) { setErrorText(it) }
    }

    fun setProgressVisibility(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Null hides the error, but an empty string still makes the view visible, unlike
     * VerifyErrorHandler.
     */
    fun setErrorText(text: String?) {
        this.errorTextView?.text = text
        errorTextView?.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * Only a PaymentViewModelImpl is updated, and any other PaymentViewModel ignores the edit. The
     * number is stored before onMobileNumberUpdated is called with it.
     */
    override fun onInputChanged(mobileNumber: String, fieldId: Int) {
        (viewModel as? PaymentViewModelImpl)?.apply {
            this.mobileNumber = mobileNumber
            onMobileNumberUpdated(mobileNumber)
        }
    }
}
