/*
 * Shows the card-number field and keeps it in step with the payment view model. bindViews looks up
 * the views and attaches grouping text watchers, and those watchers report text back through
 * onInputChanged. It also sends focus changes to the view model, while observeViewModel draws the
 * label, stroke colour, scheme icon, offer or error line and disabled state from the view model's
 * LiveData. Call bindViews before observeViewModel, since every observer writes to views that
 * would otherwise still be null and silently skipped. offerText is shared by the error and offer
 * messages, so whichever emits last is shown.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.CardInputListener
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.PaymentViewModelImpl

/**
 * Registers itself as the listener for both watchers, and as the focus listener of the main card
 * field only.
 */
@Suppress("UNCHECKED_CAST")
internal class CardNumberHandler constructor(private val viewModel: PaymentViewModel) : CardInputListener, View.OnFocusChangeListener {

    private var cardNumberLabel: TextView? = null
    private var cardNumberInput: MonitoringEditText? = null
    private var bajajCardNumberInput: EditText? = null
    private var cardNumberLayout: RelativeLayout? = null
    private var issuerImage: ImageView? = null
    private var offerText: TextView? = null
    private var cardNumberWatcher: CardTextWatcher? = null
    private var bajajCardNumberWatcher: CardTextWatcher? = null
    private var cameraImage: ImageView? = null
    /**
     * Holds the EMI option last emitted by the view model and is read when the scheme icon is
     * fetched, so it stays null until selectedEmiOption has emitted.
     */
    private var paymentOption: PaymentOption? = null
    /**
     * Passed to both card watchers as the group size, with the first character of separator (a
     * space) as the separator.
     */
    private val groupSize = 5
    private val separator = " "

    /**
     * Every view is looked up whatever the flag; when it is true only the alternate field is
     * shown, and otherwise the layout's own visibility stands.
     */
    fun bindViews(view: View, isBajaj: Boolean = false) {
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        cardNumberInput = view.findViewById(R.id.et_add_card)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        offerText = view.findViewById(R.id.tvOfferText)
        cameraImage = view.findViewById(R.id.iv_camera_image)
        bajajCardNumberInput = view.findViewById(R.id.et_bajaj_card_no)
        if (isBajaj) {
            bajajCardNumberInput?.visibility = View.VISIBLE
            cardNumberInput?.visibility = View.GONE
            issuerImage?.visibility = View.GONE
        }
        // A watcher is built only for a field the layout actually contains, so a missing field
        // simply has no watcher.
        cardNumberInput?.let {
            cardNumberWatcher = CardTextWatcher(it, groupSize, separator[0], this)
        }
        bajajCardNumberInput?.let {
            bajajCardNumberWatcher = CardTextWatcher(it, groupSize, separator[0], this)
        }
        cardNumberInput?.addTextChangedListener(cardNumberWatcher)
        bajajCardNumberInput?.addTextChangedListener(bajajCardNumberWatcher)
        // This runs before the focus listener is attached below, so focusAndShowKeyboard reports
        // the main field's initial focus to the view model itself.
        focusAndShowKeyboard(cardNumberInput)
        focusAndShowKeyboard(bajajCardNumberInput)
        cardNumberInput?.onFocusChangeListener = this
    }

    /**
     * The context must be a LifecycleOwner or the cast throws, and each call adds another set of
     * observers tied to that lifecycle.
     */
    fun observeViewModel(context: Context) {
        (context as LifecycleOwner).apply {
            viewModel.cardNumberLabel.observe(this) { setCardNumberLabel(it) }
            viewModel.cardNumberError.observe(this) { updateCardError(context, it) }
            viewModel.cardScheme.observe(this) { showCardSchemeIcon(it) }
            viewModel.disableCardNumber.observe(this) { applyDisabledState(it) }
            viewModel.isCardNumberFocused.observe(this) { updateCardStroke(context, it) }
            viewModel.cardNumberCompleted.observe(this) { applyDefaultBorder(it) }
            viewModel.selectedEmiOption.observe(this) { setPaymentOption(it) }
            viewModel.cardOfferText.observe(this) { showCardOffer(context, it) }
        }
    }

    private fun setCardNumberLabel(label: String?) {
        cardNumberLabel?.text = label
    }

    /**
     * A null error restores the stroke: the primary colour if the field is focused, the default
     * stroke otherwise. It also hides offerText, so an offer on screen disappears too.
     */
    private fun updateCardError(context: Context, error: String?) {
        if (error == null) {
            if (cardNumberInput?.hasFocus() == true) {
                val primaryColor = SdkUiInitializer.getApiLayer()?.config?.primaryColor
                ViewUtils.updateStrokeColor(
                    context,
                    cardNumberLayout,
                    primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(context, cardNumberLayout)
            }
            offerText?.visibility = View.GONE
        } else {
            // Stroke color for error state
            ViewUtils.updateStrokeColor(context, cardNumberLayout, R.color.payu_color_de350b)
            offerText?.text = error
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_de350b))
        }
    }

    /**
     * A null or empty offer hides the line. Otherwise resetting the background replaces whatever
     * stroke the layout had, and the offer is shown in the offer colour.
     */
    private fun showCardOffer(context: Context, offer: String?) {
        if (offer?.isNotEmpty() == true) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.text = offer
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_36b37e))
        } else {
            offerText?.visibility = View.GONE
        }
    }

    /**
     * Only the nullness of the scheme matters: the fetch is keyed by the stored paymentOption, not
     * the scheme. The icon is set later in the callback, and if no API layer exists the previous
     * image stays.
     */
    private fun showCardSchemeIcon(scheme: CardScheme?) {
        if (scheme != null) {
            val imageParam = ImageParam(
                paymentOption,
                true,
                R.drawable.payu_cards_placeholder
            )
            SdkUiInitializer.getApiLayer()
                ?.getImageForPaymentOption(imageParam, object : OnFetchImageListener {
                    override fun onImageGenerated(imageDetails: ImageDetails) {
                        ImageViewUtils.setImage(issuerImage, imageDetails)
                    }
                })
        } else {
            issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
        }
    }

    /**
     * Disabling also clears the text, which runs the attached text watcher, and hides the offer
     * line. Re-enabling restores only the alpha and the enabled flag. The alternate field is never
     * touched.
     */
    private fun applyDisabledState(isDisabled: Boolean) {
        cardNumberInput?.isEnabled = !isDisabled
        cameraImage?.isEnabled = !isDisabled
        val alpha = if (isDisabled) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.visibility = View.GONE
            cardNumberInput?.setText(null)
            0.5f
        } else {
            1.0f
        }
        cardNumberInput?.alpha = alpha
        issuerImage?.alpha = alpha
        cardNumberLabel?.alpha = alpha
        cameraImage?.alpha = alpha
    }

    private fun updateCardStroke(context: Context, isFocused: Boolean) {
        if (isFocused) {
            val primaryColor = SdkUiInitializer.getApiLayer()?.config?.primaryColor
            ViewUtils.updateStrokeColor(
                context,
                cardNumberLayout,
                primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(context, cardNumberLayout)
        }
    }

    /**
     * False leaves the background as it is; only true resets it.
     */
    private fun applyDefaultBorder(shouldReset: Boolean) {
        if (shouldReset) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
        }
    }

    private fun setPaymentOption(option: EMIOption?) {
        paymentOption = option
    }

    /**
     * The main field's text goes to the view model as typed, separators included. The alternate
     * field is handled here: its path needs the concrete PaymentViewModelImpl, and any other
     * implementation fails the cast. For example "1234 5678" is stored as "12345678" and then
     * validated.
     */
    override fun onInputChanged(text: String, fieldId: Int) {
        when (fieldId) {
            R.id.et_add_card -> viewModel.onCardNumberChanged(text)
            R.id.et_bajaj_card_no -> {
                (viewModel as PaymentViewModelImpl).let {
                    // Any earlier error is cleared before validating, so the result depends on the
                    // new text alone.
                    it.cardNumberError.value = null
                    // Whitespace, including the watcher's spacing, is stripped before validation,
                    // so formatted and raw input validate alike; an empty number is always
                    // invalid. The digits are kept as the card number the payment carries.
                    it.isBajajCardNumberValid = text.replace("\\s".toRegex(), "").let { cleanText ->
                        it.cardOption?.cardNumber = cleanText
                        cleanText.isNotEmpty() && Utils.isValidBajajcardNumber(cleanText)
                    }
                    // Runs after the validity flag is set, so the field status is recomputed with
                    // the new result.
                    it.updateFieldStatus(it.cardFieldStatus)
                }
            }
        }
    }

    private fun focusAndShowKeyboard(editText: View?) {
        editText?.requestFocus()
        if (editText?.id == R.id.et_add_card) viewModel.onCardNumberFocusChanged(true)
        editText?.let { ViewUtils.showSoftKeyboard(it) }
    }

    /**
     * Attached only to the main card field, so the view is not checked.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel.onCardNumberFocusChanged(hasFocus)
    }
}
