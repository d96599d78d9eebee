/*
 * Shows the expiry and CVV fields and keeps them in step with the payment view model. Text from
 * the grouping watchers reaches the view model through onInputChanged, and focus reaches it
 * through onFocusChange; both are routed by view id. The view model's LiveData then drives errors,
 * focus strokes, the loading state, moves of focus, keyboard hiding and tooltips. Focus passes
 * from field to field: a completed card number moves focus to expiry, focusCvv moves it to CVV,
 * and hideCvvKeyboard ends entry. A tooltip icon click only notifies the view model, and the
 * tooltip appears when the view model emits a model for it.
 */
package com.payu.ui.view.fragments.handlers

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.CardInputListener
import com.payu.ui.viewmodel.PaymentViewModel

@Suppress("UNCHECKED_CAST")
internal class ExpiryCvvHandler constructor(private val viewModel: PaymentViewModel) : CardInputListener, View.OnFocusChangeListener {

    private var expiryInput: EditText? = null
    private var cvvInput: EditText? = null
    private var expiryWatcher: CardTextWatcher? = null
    private var cvvWatcher: CardTextWatcher? = null
    private var cvvLayout: RelativeLayout? = null
    private var expiryLayout: RelativeLayout? = null
    private var cvvErrorText: TextView? = null
    private var expiryErrorText: TextView? = null
    private var cvvLabel: TextView? = null
    private var expiryLabel: TextView? = null
    private var expiryToolTipIcon: ImageView? = null
    private var cvvToolTipIcon: ImageView? = null
    private val expiryGroupSize = 3
    private val expirySeparator = '/'

    /**
     * Must run before observeViewModel, since the observers write to these views through null-safe
     * calls.
     */
    fun bindViews(view: View) {
        expiryInput = view.findViewById(R.id.etExpiry)
        cvvInput = view.findViewById(R.id.etCvv)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvLabel = view.findViewById(R.id.tvCvv)
        expiryLabel = view.findViewById(R.id.tvExpiry)
        expiryToolTipIcon = view.findViewById(R.id.ivToolTipExpiry)
        cvvToolTipIcon = view.findViewById(R.id.ivToolTipCvv)

        cvvInput?.let {
            cvvWatcher = CardTextWatcher(it, 6, Char(0), this) // No separator for CVV
        }
        expiryInput?.let {
            // Expiry is grouped with '/' using expiryGroupSize as the watcher's group size.
            expiryWatcher = CardTextWatcher(it, expiryGroupSize, expirySeparator, this)
        }

        expiryInput?.addTextChangedListener(expiryWatcher)
        cvvInput?.addTextChangedListener(cvvWatcher)
        // One listener serves both fields; its callback tells them apart by the view's id.
        expiryInput?.onFocusChangeListener = this
        cvvInput?.onFocusChangeListener = this

        // Set click listeners for tooltips
        expiryToolTipIcon?.setOnClickListener { onExpiryToolTipClick(it) }
        cvvToolTipIcon?.setOnClickListener { onCvvToolTipClick(it) }
    }

    /**
     * The activity must also be a LifecycleOwner, or the cast throws. cardNumberCompleted is
     * observed here to move focus to expiry.
     */
    fun observeViewModel(activity: Activity) {
        (activity as LifecycleOwner).apply {
            viewModel.cvvError.observe(this) { showCvvError(activity, it) }
            viewModel.expiryError.observe(this) { showExpiryError(activity, it) }
            viewModel.disableExpiryCvv.observe(this) { applyLoadingState(it) }
            viewModel.focusCvv.observe(this) { requestCvvFocus(it) }
            viewModel.hideCvvKeyboard.observe(this) { hideKeyboardAndClearFocus(it) }
            viewModel.isCvvFocused.observe(this) { updateCvvStroke(activity, it) }
            viewModel.isExpiryFocused.observe(this) { updateExpiryStroke(activity, it) }
            viewModel.cardNumberCompleted.observe(this) { requestExpiryFocus(it) }
            viewModel.expiryToolTip.observe(this) { showExpiryToolTip(activity, it) }
            viewModel.cvvToolTip.observe(this) { showCvvToolTip(activity, it) }
            viewModel.hideToolTip.observe(this) { hideToolTips(it) }
        }
    }

    override fun onInputChanged(text: String, fieldId: Int) {
        when (fieldId) {
            R.id.etExpiry -> viewModel.onExpiryChanged(text)
            R.id.etCvv -> viewModel.onCvvChanged(text)
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Only the field that fired changes its focus flag, so each keeps its own stroke and error.
        when (v?.id) {
            R.id.etExpiry -> viewModel.updateExpiryFocus(hasFocus)
            R.id.etCvv -> viewModel.updateCvvFocus(hasFocus)
        }
    }

    /**
     * A null error puts back the default stroke even while the field is focused; an error sets the
     * error colour and shows its text.
     */
    private fun showCvvError(activity: Activity, error: String?) {
        if (error == null) {
            ViewUtils.updateStrokeColor(activity, cvvLayout)
            cvvErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(activity, cvvLayout, R.color.payu_color_de350b)
            cvvErrorText?.visibility = View.VISIBLE
            cvvErrorText?.text = error
        }
    }

    private fun showExpiryError(activity: Activity, error: String?) {
        if (error == null) {
            ViewUtils.updateStrokeColor(activity, expiryLayout)
            expiryErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(activity, expiryLayout, R.color.payu_color_de350b)
            expiryErrorText?.visibility = View.VISIBLE
            expiryErrorText?.text = error
        }
    }

    /**
     * While loading, both fields are disabled, their backgrounds are reset and the fields and
     * labels dimmed. The text is kept, and the tooltip icons stay at full alpha and clickable.
     */
    private fun applyLoadingState(displayLoader: Boolean) {
        cvvInput?.isEnabled = !displayLoader
        expiryInput?.isEnabled = !displayLoader
        if (displayLoader) {
            cvvLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            expiryLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            cvvInput?.alpha = 0.5f
            expiryInput?.alpha = 0.5f
            cvvLabel?.alpha = 0.5f
            expiryLabel?.alpha = 0.5f
        } else {
            cvvInput?.alpha = 1.0f
            expiryInput?.alpha = 1.0f
            cvvLabel?.alpha = 1.0f
            expiryLabel?.alpha = 1.0f
        }
    }

    /**
     * Gaining focus uses the configured primary colour and hides the error text; losing focus sets
     * the default stroke.
     */
    private fun updateCvvStroke(activity: Activity, isFocused: Boolean) {
        if (isFocused) {
            val primaryColor = SdkUiInitializer.getApiLayer()?.config?.primaryColor
            ViewUtils.updateStrokeColor(activity, cvvLayout, primaryColor, R.color.one_payu_colorPrimary)
            cvvErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(activity, cvvLayout)
        }
    }

    private fun updateExpiryStroke(activity: Activity, isFocused: Boolean) {
        if (isFocused) {
            val primaryColor = SdkUiInitializer.getApiLayer()?.config?.primaryColor
            ViewUtils.updateStrokeColor(activity, expiryLayout, primaryColor, R.color.one_payu_colorPrimary)
            expiryErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(activity, expiryLayout)
        }
    }

    /**
     * False does nothing and never clears focus. Focus that moves onto the field fires
     * onFocusChange, which updates the view model's expiry focus flag.
     */
    private fun requestExpiryFocus(shouldRequestFocus: Boolean) {
        if (shouldRequestFocus) expiryInput?.requestFocus()
    }

    private fun requestCvvFocus(shouldRequestFocus: Boolean) {
        if (shouldRequestFocus) cvvInput?.requestFocus()
    }

    /**
     * The keyboard is hidden first, and clearing focus then fires onFocusChange with false for the
     * CVV field.
     */
    private fun hideKeyboardAndClearFocus(shouldHide: Boolean) {
        if (shouldHide) {
            cvvInput?.let { ViewUtils.hideSoftKeyboard(it) }
            cvvInput?.clearFocus()
        }
    }

    // Tooltip methods
    private fun showExpiryToolTip(activity: Activity, toolTipModel: ToolTipModel?) {
        // A null model shows nothing. Expiry uses a text tooltip and CVV an image tooltip, each
        // anchored on its own icon.
        toolTipModel?.let {
            ViewUtils.showTextToolTip(activity, expiryToolTipIcon, null, it)
        }
    }

    private fun showCvvToolTip(activity: Activity, toolTipModel: ToolTipModel?) {
        toolTipModel?.let {
            ViewUtils.showImageToolTip(activity, cvvToolTipIcon, null, it)
        }
    }

    /**
     * Nothing is shown here; the tooltip appears only once the view model emits expiryToolTip.
     */
    private fun onExpiryToolTipClick(view: View) {
        viewModel.onExpiryToolTipClicked()
    }

    private fun onCvvToolTipClick(view: View) {
        viewModel.onCvvToolTipClicked()
    }

    /**
     * False is ignored, and hideToolTip takes no anchor, so the call is not tied to either icon.
     */
    private fun hideToolTips(hideToolTip: Boolean) {
        if (hideToolTip) {
            ViewUtils.hideToolTip()
        }
    }
}
