/*
 * Declares the LiveData an EMI form's views observe and the input handlers a concrete model must
 * supply, grouped by card number, expiry and CVV, tenure choice, and the mobile and PAN checks.
 * Views pass typed text and focus changes through the abstract handlers, and the implementation
 * answers by setting these fields rather than by returning values. No field is given a value here,
 * so each stays unset until a handler or the subclass sets it.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.ui.model.models.ToolTipModel

/** The EMI form's state, which its field handlers show, and the input they hand back. */
abstract class PaymentViewModel(application: Application) : AndroidViewModel(application) {
    val cardNumberLabel = MutableLiveData<String>()
    val cardNumberError = MutableLiveData<String?>()
    val cardScheme = MutableLiveData<CardScheme?>()
    val disableCardNumber = MutableLiveData<Boolean>()
    val isCardNumberFocused = MutableLiveData<Boolean>()
    val cardNumberCompleted = MutableLiveData<Boolean>()
    /**
     * null means no tenure is chosen; PaymentViewModelImpl keeps pay disabled while it is null and
     * matches the choice against every new EMI calculation.
     */
    val selectedEmiOption = MutableLiveData<EMIOption?>()
    val cardOfferText = MutableLiveData<String?>()

    val expiryError = MutableLiveData<String?>()
    val cvvError = MutableLiveData<String?>()
    val disableExpiryCvv = MutableLiveData<Boolean>()
    val focusCvv = MutableLiveData<Boolean>()
    val hideCvvKeyboard = MutableLiveData<Boolean>()
    val isCvvFocused = MutableLiveData<Boolean>()
    val isExpiryFocused = MutableLiveData<Boolean>()
    val expiryToolTip = MutableLiveData<ToolTipModel?>()
    val cvvToolTip = MutableLiveData<ToolTipModel?>()
    val hideToolTip = MutableLiveData<Boolean>()

    /** true disables the tenure field. */
    val disableEmiFields = MutableLiveData<Boolean>()
    val emiFocus = MutableLiveData<Boolean>()
    val arrowText = MutableLiveData<String?>()
    val arrowVisible = MutableLiveData<Boolean>()
    val selectionText = MutableLiveData<String?>()
    val ignoredText = MutableLiveData<String?>()
    val secondaryVisible = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String?>()
    /**
     * Holds a list of any element type; PaymentViewModelImpl posts the calculated payment options
     * to it.
     */
    val offerList = MutableLiveData<ArrayList<*>>()
    val emiLayoutRes = MutableLiveData<Int>()

    val mobileProgressVisible = MutableLiveData<Boolean>()
    val mobileErrorText = MutableLiveData<String?>()
    /** true disables the PAN field. */
    val disablePanInput = MutableLiveData<Boolean>()
    val panErrorText = MutableLiveData<String?>()
    val panStrokeColor = MutableLiveData<Int>()
    val verifyError = MutableLiveData<String?>()

    /**
     * Each handler gets the field's current text or focus state and reports back only through the
     * fields above.
     */
    abstract fun onCardNumberChanged(cardNumber: String)
    abstract fun onCardNumberFocusChanged(hasFocus: Boolean)
    abstract fun onExpiryChanged(expiry: String)
    abstract fun onCvvChanged(cvv: String)
    abstract fun updateExpiryFocus(hasFocus: Boolean)
    abstract fun updateCvvFocus(hasFocus: Boolean)
    abstract fun onExpiryToolTipClicked()
    abstract fun onCvvToolTipClicked()
    abstract fun openTenureSelection()
    abstract fun updateMobileNumber(hasFocus: Boolean, mobileNumber: String)
}
