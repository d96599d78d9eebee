package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Makes the EMI form's view model for the fragment's arguments (emiList, paymentState). */
class PaymentViewModelFactory(private val application: Application, private val args: HashMap<String, Any?>) :
    ViewModelProvider.Factory {
    /**
     * Every modelClass gets a PaymentViewModelImpl. The unchecked cast only holds when that class
     * or one of its supertypes is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PaymentViewModelImpl(application, args) as T
}
