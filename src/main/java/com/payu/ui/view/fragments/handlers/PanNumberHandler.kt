/*
 * Keeps the PAN input and PaymentViewModel in step in both directions. Edits from the
 * CardTextWatcher and focus changes write the PAN, its validity, focus, error text and stroke
 * colour into the view model. Those writes happen only when the view model is a
 * PaymentViewModelImpl. observeLiveData feeds disablePanInput, panErrorText and panStrokeColor
 * back to the views, so validation results reach the screen only through those observers.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.payuanalytics.analytics.manager.getApplication
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.CardInputListener
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.PaymentViewModelImpl

/**
 * Validates the PAN field and reflects the view model's disabled, error and stroke-colour state. A
 * null view model turns every call into a no-op.
 */
internal class PanNumberHandler(val viewModel: PaymentViewModel?) :
    CardInputListener,
    View.OnFocusChangeListener {

    var panLayout: RelativeLayout? = null
    var panInputLabel: TextView? = null
    var panEditText: EditText? = null
    var panErrorText: TextView? = null
    var cardTextWatcher: CardTextWatcher? = null

    /**
     * viewContext must be a LifecycleOwner, because each observer casts it.
     */
    fun observeLiveData(viewContext: Context) {
        viewModel?.disablePanInput?.observe(viewContext as LifecycleOwner) {
            setInputDisabled(
                it
            )
        }
        viewModel?.panErrorText?.observe(viewContext as LifecycleOwner) {
            setErrorMessage(
                it
            )
        }
        viewModel?.panStrokeColor?.observe(viewContext as LifecycleOwner) {
            updateStrokeColor(
                viewContext, it
            )
        }
    }

    /**
     * Validity is recomputed from the stored panNumber on every focus change, and an empty PAN
     * counts as invalid. Gaining focus clears any error and sets the primary stroke. Losing focus
     * sets the neutral stroke when the PAN is valid, or the invalid-PAN message and the error
     * stroke otherwise. Example: leaving an empty field sets isPanValid false, so the message and
     * the error stroke appear.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        val viewModel = viewModel as? PaymentViewModelImpl ?: return
        viewModel.panFocus.value = hasFocus
        viewModel.isPanValid = viewModel.panNumber.isNotEmpty() && Utils.isValidPanNumber(
            viewModel.panNumber
        )
        when (hasFocus) {
            true -> {
                viewModel.panErrorText.value = null
                viewModel.panStrokeColor.value = R.color.one_payu_colorPrimary
            }

            else -> {
                when {
                    viewModel.isPanValid -> viewModel.panStrokeColor.value =
                        R.color.payu_color_338f9dbd

                    else -> {
                        viewModel.panErrorText.value = getApplication().applicationContext.getString(R.string.payu_invalid_pan_number)
                        viewModel.panStrokeColor.value = R.color.payu_color_de350b
                    }
                }
            }
        }
    }

    /**
     * Enabling restores full opacity but does not put back the background that was swapped in when
     * the input was disabled.
     */
    fun setInputDisabled(disabled: Boolean) {
        panEditText?.isEnabled = !disabled
        when (disabled) {
            true -> {
                panLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                panEditText?.alpha = 0.5f
                panInputLabel?.alpha = 0.5f
            }

            else -> {
                panEditText?.alpha = 1.0f
                panInputLabel?.alpha = 1.0f
            }
        }
    }

    /**
     * While the field has focus the passed colour is ignored and the configured primary colour is
     * used. An error colour emitted during typing therefore shows only after focus leaves and a
     * new colour is emitted.
     */
    fun updateStrokeColor(viewContext: Context?, strokeColor: Int) {
        when {
            panEditText?.hasFocus() == true -> ViewUtils.updateStrokeColor(
                viewContext,
                panLayout,
                SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )

            else -> ViewUtils.updateStrokeColor(viewContext, panLayout, strokeColor)
        }
    }

    /**
     * Null hides the error view and keeps its old text; any other value is shown, an empty one
     * included.
     */
    fun setErrorMessage(errorMessage: String?) {
        when {
            errorMessage == null -> panErrorText?.visibility = View.GONE
            else -> {
                panErrorText?.visibility = View.VISIBLE
                panErrorText?.text = errorMessage
            }
        }
    }

    /**
     * Uses the same validity rule as onFocusChange: a PAN that is empty or fails
     * Utils.isValidPanNumber is invalid. updatePanState receives the view model's current
     * panInputState after the PAN and its validity are stored.
     */
    override fun onInputChanged(panNumber: String, fieldId: Int) {
        (viewModel as? PaymentViewModelImpl)?.apply {
            this.panNumber = panNumber
            isPanValid = panNumber.isNotEmpty() && Utils.isValidPanNumber(panNumber)
            updatePanState(this.panInputState)
        }
    }
}
