/*
 * Drives the EMI tenure picker views from PaymentViewModel state and sends user focus and clicks
 * back to it. The host assigns the view fields and the viewModel field, then calls observeLiveData
 * so each LiveData updates text, visibility, enabled flags or styling. Focus changes go out
 * through emiFocus and come back through its observer as stroke and text colours. A click records
 * the tenure layout before asking the view model to open the selection. The disabled observers and
 * the offer-list observer all end in applyDisabledStyle, which owns the alpha and hint-colour
 * styling.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.PaymentViewModel

/**
 * The activity is used only in applyDisabledStyle, to check that it is still alive and as the
 * source of the placeholder string and hint colour.
 */
internal class EmiHandler(val activity: FragmentActivity) :
    View.OnClickListener,
    View.OnFocusChangeListener {

    /**
     * Every view reference is nullable and assigned from outside, and all updates go through safe
     * calls, so a view that was never set is skipped rather than failing.
     */
    var arrowTextView: TextView? = null
    var selectionTextView: TextView? = null
    var selectedTenureContainerLayout: RelativeLayout? = null
    var tenureSelectionLayout: RelativeLayout? = null
    var selectTenureTextView: TextView? = null
    var secondaryTenureTextView: TextView? = null
    var secondaryLabelTextView: TextView? = null
    var errorMessage: TextView? = null
    /**
     * Read only by onFocusChange and onClick, while observeLiveData takes its own view model
     * argument, so this field must be assigned separately or focus and clicks reach nothing.
     */
    var viewModel: PaymentViewModel? = null

    /**
     * Each observer casts viewContext to LifecycleOwner, so it must be one, such as the
     * FragmentActivity, or a ClassCastException is thrown; a null view model registers nothing.
     */
    fun observeLiveData(viewModel: PaymentViewModel?, viewContext: Context) {
        viewModel?.apply {
            disableEmiFields?.observe(viewContext as LifecycleOwner) { setFieldsDisabled(it) }
            emiFocus?.observe(viewContext as LifecycleOwner) { updateFocusColors(viewContext, it) }
            arrowText?.observe(viewContext as LifecycleOwner) { setArrowText(it) }
            selectionText?.observe(viewContext as LifecycleOwner) { setSelectionText(it) }
            ignoredText?.observe(viewContext as LifecycleOwner) { ignoreText(it) }
            offerList?.observe(viewContext as LifecycleOwner) { resetStyle(it) }
            arrowVisible?.observe(viewContext as LifecycleOwner) { setArrowVisibility(it) }
            selectionText?.observe(viewContext as LifecycleOwner) { setSelectionLabel(it) }
            arrowText?.observe(viewContext as LifecycleOwner) { setArrowLabel(it) }
            disableEmiFields?.observe(viewContext as LifecycleOwner) { setFieldsDisabledChange(it) }
            secondaryVisible?.observe(viewContext as LifecycleOwner) { setSecondaryVisibility(it) }
            errorMessage?.observe(viewContext as LifecycleOwner) { setErrorText(it) }
        }
    }

    /**
     * Toggles the enabled flag of the three tenure views and then applies the matching dimmed or
     * full style.
     */
    fun setFieldsDisabled(isDisabled: Boolean) {
        selectTenureTextView?.isEnabled = !isDisabled
        selectionTextView?.isEnabled = !isDisabled
        selectedTenureContainerLayout?.isEnabled = !isDisabled
        applyDisabledStyle(isDisabled)
    }

    /**
     * When focused, the stroke gets the configured primary colour with the SDK colour resource
     * also passed, both texts switch to the dark text colour, and focus moves to the tenure
     * selection layout. When unfocused, only the stroke is reset through ViewUtils with no colour
     * given, and the text colours stay as they were.
     */
    fun updateFocusColors(context: Context, isFocused: Boolean) {
        when {
            isFocused -> {
                ViewUtils.updateStrokeColor(
                    context,
                    selectedTenureContainerLayout,
                    SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                selectTenureTextView?.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.payu_color_0d1b2e
                    )
                )
                selectionTextView?.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.payu_color_0d1b2e
                    )
                )
                tenureSelectionLayout?.requestFocus()
            }

            else -> {
                ViewUtils.updateStrokeColor(context, selectedTenureContainerLayout)
            }
        }
    }

    /**
     * Any emission of the offer list, null included, restores the enabled style.
     */
    fun resetStyle(list: java.util.ArrayList<*>?) {
        applyDisabledStyle(false)
    }

    /**
     * Null hides the error view and leaves its old text in it; any other value, even an empty
     * string, is shown.
     */
    fun setErrorText(errorText: String?) {
        if (errorText != null) {
            this.errorMessage?.text = errorText
            errorMessage?.visibility = View.VISIBLE
        } else errorMessage?.visibility = View.GONE
    }

    fun setArrowText(arrowText: String?) {
        this.arrowTextView?.text = arrowText
    }

    fun setSelectionText(selectionText: String?) {
        this.selectionTextView?.text = selectionText
    }

    // The text is not used; nothing is updated for it.
    fun ignoreText(ignoredText: String?) {
    }

    fun setSelectionLabel(label: String?) {
        selectionTextView?.text = label
    }

    fun setArrowLabel(label: String?) {
        arrowTextView?.text = label
    }

    fun setSecondaryVisibility(visible: Boolean) {
        secondaryLabelTextView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setArrowVisibility(visible: Boolean) {
        arrowTextView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setFieldsDisabledChange(isDisabled: Boolean) {
        selectionTextView?.isEnabled = !isDisabled
        selectTenureTextView?.isEnabled = !isDisabled
        selectedTenureContainerLayout?.isEnabled = !isDisabled
        applyDisabledStyle(isDisabled)
    }

    /**
     * Disabled: the secondary text, container and selection text drop to half opacity, the
     * container background is swapped and the arrow is hidden. Enabled: full opacity returns, but
     * the background and arrow are left as they are, so the arrow reappears only through
     * arrowVisible.
     */
    private fun applyDisabledStyle(isDisabled: Boolean) {
        when (isDisabled) {
            true -> {
                secondaryTenureTextView?.alpha = 0.5f
                selectedTenureContainerLayout?.alpha = 0.5f
                selectionTextView?.alpha = 0.5f
                selectedTenureContainerLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                arrowTextView?.visibility = View.GONE
            }

            else -> {
                secondaryTenureTextView?.alpha = 1.0f
                selectedTenureContainerLayout?.alpha = 1.0f
                selectionTextView?.alpha = 1.0f
                when {
                    // Resources are read only while the activity is alive. The selection text is
                    // greyed only if it still contains the placeholder prompt, so a chosen tenure
                    // keeps its colour.
                    !activity.isFinishing && !activity.isDestroyed -> {
                        if (selectionTextView?.text?.contains(activity.getString(R.string.payu_select_installment)) == true) {
                            selectionTextView?.setTextColor(
                                ContextCompat.getColor(
                                    activity, R.color.color_8f9dbd
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes focus to emiFocus; the observer registered in observeLiveData turns it into
     * updateFocusColors.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel?.emiFocus?.value = hasFocus
    }

    /**
     * Focus moves to the container first, and the tenure layout resource is set before
     * openTenureSelection is called.
     */
    override fun onClick(v: View?) {
        selectedTenureContainerLayout?.requestFocus()
        viewModel?.emiLayoutRes?.value = R.layout.layout_emi_tenure
        viewModel?.openTenureSelection()
    }
}
