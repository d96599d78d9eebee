/*
 * Shows or hides the offer banner from EmiViewModel.offerVisible and forwards the change-offer
 * button to an OnChangeOfferListener. bindViews must run before observeOffer emits, or visibility
 * updates fall on null views.
 */
package com.payu.ui.view.fragments.handlers

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.PaymentViewModel

internal class OfferHandler(val onChangeOfferListener: OnChangeOfferListener, viewModel: PaymentViewModel) {
    var offerTitleTextView: TextView? = null
    var offerTextView: TextView? = null
    var changeOfferOptionLayout: RelativeLayout? = null
    var changeOfferButton: TextView? = null

    fun bindViews(view: View) {
        offerTitleTextView = view.findViewById(R.id.tvOfferTitle)
        offerTextView = view.findViewById(R.id.tvOfferDetails)
        changeOfferOptionLayout = view.findViewById(R.id.changeOfferOption)
        changeOfferButton = view.findViewById(R.id.changeOfferButton)
        // The click is forwarded straight to the listener; the handler keeps no state of its own
        // for it.
        changeOfferButton?.setOnClickListener {
            onChangeClick(it)
        }
    }

    private fun onChangeClick(view: View) {
        onChangeOfferListener.onChangeOffer()
    }

    /**
     * Title and description are read from InternalConfig each time the banner becomes visible, so
     * a later show picks up the current offer. A null offer info leaves both texts empty, and
     * hiding leaves the old text in place.
     */
    fun updateOfferVisibility(visible: Boolean) {
        if (visible) {
            changeOfferOptionLayout?.visibility = View.VISIBLE
            offerTitleTextView?.text = InternalConfig.getOfferInfo()?.title
            offerTextView?.text = InternalConfig.getOfferInfo()?.description
        } else {
            changeOfferOptionLayout?.visibility = View.GONE
        }
    }

    /**
     * Only offerVisible is observed here, for as long as the owner's views live.
     */
    fun observeOffer(
        emiViewModel: EmiViewModel, paymentOptionList: java.util.ArrayList<PaymentOption>, viewOwner: LifecycleOwner
    ) {
        emiViewModel.offerVisible.observe(
            viewOwner
        ) { updateOfferVisibility(it) }
    }

    /**
     * Implemented by the host to react when the user asks to change the offer.
     */
    interface OnChangeOfferListener {
        fun onChangeOffer()
    }
}
