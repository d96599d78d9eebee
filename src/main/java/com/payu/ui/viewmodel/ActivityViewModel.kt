package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.InternalConfig

/** The checkout activity's state: the applied offer and whether the customer is eligible. */
class ActivityViewModel(application: Application) : EmiViewModel(application) {
    val offerApplied = MutableLiveData<Boolean>()
    val refreshEmiEvent = MutableLiveData<Event<Boolean>>()
    val noCostEmiToggled = MutableLiveData<Boolean>()
    val eligible = MutableLiveData<Boolean>()

    /**
     * Shows the offer that applies to the amount, or hides it. offerApplied is posted only when it
     * changes, so an amount change does not hide the EMI summaries of a chosen tenure again.
     */
    fun updateOffer(amount: Double?, isOfferApplied: Boolean) {
        // A null, zero or negative amount hides the offer even when it is flagged applied. For
        // example, an amount of 0.0 gives false.
        val applied = isOfferApplied && amount != null && amount > 0
        if (offerApplied.value != applied) offerApplied.value = applied
        // Unlike offerApplied, offerVisible is posted on every call.
        offerVisible.value = applied
    }

    /** Drops the offers; the EMI amounts are calculated again without them. */
    fun removeOffer() {
        // These are process-wide, so every screen that reads them later sees no offer.
        InternalConfig.offerInfo = null
        InternalConfig.emiOfferInfo = null
        offerApplied.value = false
        offerVisible.value = false
        // This is wrapped in Event so that a value re-delivered after the view is recreated is
        // acted on only once.
        refreshEmiEvent.value = Event(true)
    }

    fun updateEligibility(isEligible: Boolean) {
        eligible.value = isEligible
    }
}
