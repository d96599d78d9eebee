package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** The EMI state that outlives one screen: whether an offer is shown. */
open class EmiViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is null until first set. ActivityViewModel sets it on every offer update and removal.
     */
    val offerVisible = MutableLiveData<Boolean>()
}
