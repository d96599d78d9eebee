/*
 * Passes fallback post data to the view model and clears loading; postValue lets this run on any
 * thread.
 */
package com.payu.threedsui.viewmodel

import com.payu.threedsbase.interfaces.listeners.FallbackPostDataListener

class FallbackDataForwarder(val viewModel: ThreeDsViewModel) : FallbackPostDataListener {
    override fun onFallbackPostDataGenerated(fallbackPostData: String?) {
        viewModel.loading.postValue(false)
        viewModel.fallbackPostData.postValue(fallbackPostData)
    }

}
