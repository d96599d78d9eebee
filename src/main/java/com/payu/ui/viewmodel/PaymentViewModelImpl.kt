/*
 * Runs the EMI form for one PaymentState. Each field handler validates its input, posts errors and
 * focus moves to the inherited LiveData, and then recomputes whether pay is enabled. Creation
 * posts a calculation request with the EMI options from the arguments, the chosen offer keys and
 * the order amount; the answer comes back through onEmiCalculated. That answer also settles a
 * pending mobile eligibility check and checks the chosen tenure against the new amounts. Pay is
 * enabled only when the fields the state needs are valid and a tenure is chosen, and makePayment
 * then passes card, tenure, mobile and PAN to the API layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnCalculateEmiListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.Utils
import java.util.Calendar
import java.util.Locale

/**
 * The EMI form of one PaymentState: validates each field as it is typed, asks the API layer for
 * the EMI amounts of the order (the mobile forms' eligibility check), keeps the chosen tenure, and
 * enables pay once every field of the state is valid and a tenure is chosen.
 */
class PaymentViewModelImpl(application: Application, args: Map<String, Any?>) :
    PaymentViewModel(application), OnCalculateEmiListener {

    /**
     * A missing or wrongly typed paymentState becomes null, and updatePayButton never treats null
     * as payable.
     */
    private val paymentState = args["paymentState"] as? PaymentState
    /**
     * Entries of emiList that are not PaymentOption are dropped, and a missing list gives an empty
     * one.
     */
    private val emiOptions = ArrayList((args["emiList"] as? List<*>).orEmpty().filterIsInstance<PaymentOption>())
    /**
     * Read again on each access; a missing layer or params, or text such as "abc", gives 0.0,
     * while "1500.50" gives 1500.5.
     */
    private val amount get() = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0

    val siSummaryText = MutableLiveData<String>()
    val statusEvent = MutableLiveData<Boolean>()
    val isPayButtonEnabled = MutableLiveData<Boolean>()
    val emiIconDetails = MutableLiveData<ImageDetails>()
    val emiName = MutableLiveData<String>()
    val emiList = MutableLiveData<ArrayList<PaymentOption?>>()
    val bottomSheetLayoutId = MutableLiveData<Int>()
    val cancelAutomaticSave = MutableLiveData<Boolean>()
    val showProgress = MutableLiveData<Boolean>()
    val emiSummaryText = MutableLiveData<String?>()
    val processingFeeText = MutableLiveData<String?>()
    val totalAmount = MutableLiveData<Double>()
    val emiCalculationRequest = MutableLiveData<CalculateEmiRequest>()
    val reloadEmiEvent = MutableLiveData<Boolean>()
    val eligibilityEvent = MutableLiveData<Boolean>()
    val proceedPaymentEvent = MutableLiveData<Boolean>()
    val tenureRevisitEvent = MutableLiveData<Boolean>()
    val disableTouch = MutableLiveData<Boolean>()
    val hideKeyboard = MutableLiveData<Boolean>()
    val showSaveCardSwitch = MutableLiveData<Boolean>()
    val saveCardNudgeVisible = MutableLiveData<Boolean>()
    val transparentViewClicked = MutableLiveData<Boolean>()
    val panFocus = MutableLiveData<Boolean>()

    var cardOption: CardOption? = CardOption()
    /**
     * Set from outside; in CardnumTenureEligibility it replaces isCardValid in cardFieldStatus and
     * updatePayButton.
     */
    var isBajajCardNumberValid = false
    var mobileNumber = ""
    var panNumber = ""
    var isPanValid = false
    /**
     * Offer keys sent with every calculation request; toggleNoCostEmi(false) swaps in an empty
     * list.
     */
    var selectedOfferKeys = ArrayList<String>()
    var emiCalculated = false

    /**
     * Each field's last validation result; updatePayButton combines them per state.
     */
    private var isCardValid = false
    private var isExpiryValid = false
    private var isCvvValid = false
    private var isEligible = false
    /**
     * The number the last eligibility check started for; checkEligibility returns early on a
     * repeat of it, and onMobileNumberUpdated clears it when the number turns invalid.
     */
    private var eligibilityMobile: String? = null

    /** Whether the card field of the state holds a valid number. */
    val cardFieldStatus get() = if (paymentState == PaymentState.CardnumTenureEligibility) isBajajCardNumberValid else isCardValid
    val panInputState get() = isPanValid

    /**
     * refreshEmiDetails runs last, after the offer key is added, so the first calculation request
     * already carries the applied offer.
     */
    init {
        val bajaj = paymentState == PaymentState.CardnumTenureEligibility
        cardNumberLabel.value = text(if (bajaj) R.string.payu_bajaj_card_number else R.string.payu_card_number)
        if (bajaj) siSummaryText.value = text(R.string.payu_si_summary)
        selectionText.value = text(R.string.payu_select_installment)
        emiLayoutRes.value = R.layout.layout_emi_tenure
        disableEmiFields.value = false
        disablePanInput.value = false
        isPayButtonEnabled.value = false
        emiList.value = ArrayList(emiOptions)
        // An applied offer's key is preselected unless the offer is a no-cost EMI one.
        InternalConfig.offerInfo?.takeIf { !it.isNoCostEmi }?.offerKey?.let { selectedOfferKeys.add(it) }
        totalAmount.value = amount
        refreshEmiDetails()
    }

    private fun text(@StringRes id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /**
     * Two decimals with a dot whatever the device locale, e.g. 1234.5 gives "1234.50".
     */
    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    override fun onCardNumberChanged(cardNumber: String) {
        // Spaces from the formatted field are stripped, so "1234 5678" becomes "12345678" before
        // the scheme and validity are worked out.
        val digits = cardNumber.replace(" ", "")
        val scheme = CardScheme.of(digits)
        if (cardScheme.value != scheme) cardScheme.value = scheme
        cardOption?.cardNumber = digits
        val wasValid = isCardValid
        isCardValid = Utils.isValidCardNumber(digits, scheme)
        // The number counts as fully typed once it reaches the last value of Utils.cardLengths for
        // the scheme; only then does an invalid number show an error while typing.
        val complete = digits.length >= Utils.cardLengths(scheme).last
        // The error and the offer share one line: a valid number clears the error before its
        // offer shows, an invalid one hides the offer before its error shows.
        if (isCardValid) cardNumberError.value = null
        // cardNumberCompleted and the offer text change only when validity flips, so more digits
        // typed into a valid number leave them as they are.
        if (isCardValid != wasValid) {
            cardNumberCompleted.value = isCardValid
            cardOfferText.value = if (isCardValid) InternalConfig.offerInfo?.title else null
        }
        if (!isCardValid) cardNumberError.value = if (complete) text(R.string.payu_invalid_card_number) else null
        updateFieldStatus(cardFieldStatus)
    }

    override fun onCardNumberFocusChanged(hasFocus: Boolean) {
        isCardNumberFocused.value = hasFocus
        // Leaving a non-empty invalid number shows the error even before it is fully typed.
        if (!hasFocus && cardOption?.cardNumber?.isNotEmpty() == true && !isCardValid) {
            cardNumberError.value = text(R.string.payu_invalid_card_number)
        }
    }

    override fun onExpiryChanged(expiry: String) {
        cardOption?.expiry = expiry
        hideToolTip.value = true
        isExpiryValid = isValidExpiry(expiry)
        // The error shows only once all five characters of MM/YY are typed and the date fails;
        // shorter input clears it. A valid expiry moves focus to the CVV.
        expiryError.value = if (expiry.length == 5 && !isExpiryValid) text(R.string.payu_invalid_expiry) else null
        if (isExpiryValid) focusCvv.value = true
        updatePayButton()
    }

    /** "MM/YY" of this month or later. */
    private fun isValidExpiry(expiry: String): Boolean {
        val match = Regex("(\\d{2})/(\\d{2})").matchEntire(expiry) ?: return false
        val month = match.groupValues[1].toInt()
        val year = 2000 + match.groupValues[2].toInt()
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so month > MONTH still accepts the current month: in April
        // MONTH is 3, so "04" of this year gives 4 > 3 and passes while "03" fails. Two-digit
        // years are read as 2000 plus YY.
        return month in 1..12 && (year > thisYear || year == thisYear && month > now.get(Calendar.MONTH))
    }

    override fun onCvvChanged(cvv: String) {
        cardOption?.cvv = cvv
        hideToolTip.value = true
        val length = Utils.cvvLength(cardScheme.value)
        // Valid only at exactly the scheme's CVV length and in number format; a longer entry shows
        // an error at once, a shorter one only when the field loses focus.
        isCvvValid = cvv.length == length && Utils.isValidNumberFormat(cvv)
        cvvError.value = if (cvv.length > length) text(R.string.payu_invalid_cvv) else null
        if (isCvvValid) hideCvvKeyboard.value = true
        updatePayButton()
    }

    override fun updateExpiryFocus(hasFocus: Boolean) {
        isExpiryFocused.value = hasFocus
        if (!hasFocus && cardOption?.expiry?.isNotEmpty() == true && !isExpiryValid) expiryError.value = text(R.string.payu_invalid_expiry)
    }

    override fun updateCvvFocus(hasFocus: Boolean) {
        isCvvFocused.value = hasFocus
        if (!hasFocus && cardOption?.cvv?.isNotEmpty() == true && !isCvvValid) cvvError.value = text(R.string.payu_invalid_cvv)
    }

    override fun onExpiryToolTipClicked() {
        expiryToolTip.value = ToolTipModel(text = text(R.string.payu_expiry_tooltip))
    }

    override fun onCvvToolTipClicked() {
        cvvToolTip.value = ToolTipModel(image = R.drawable.payu_cvv_card)
    }

    override fun openTenureSelection() {
        // The keyboard is hidden before the tenure layout is posted as the sheet to open.
        hideKeyboard.value = true
        bottomSheetLayoutId.value = emiLayoutRes.value
    }

    override fun updateMobileNumber(hasFocus: Boolean, mobileNumber: String) {
        this.mobileNumber = mobileNumber
        val valid = Utils.isValidMobileNumber(mobileNumber)
        // The error waits until the field has lost focus, but a valid number starts an eligibility
        // check whatever the focus.
        mobileErrorText.value = if (!hasFocus && mobileNumber.isNotEmpty() && !valid) text(R.string.payu_invalid_mobile_number) else null
        if (valid) checkEligibility(mobileNumber)
    }

    fun onMobileNumberUpdated(mobileNumber: String) {
        // An invalid number drops eligibility and the checked number, so entering the same valid
        // number again asks afresh.
        if (!Utils.isValidMobileNumber(mobileNumber)) {
            isEligible = false
            eligibilityMobile = null
            verifyError.value = null
            updatePayButton()
        } else {
            checkEligibility(mobileNumber)
        }
    }

    /** The mobile forms' eligibility: an EMI plan is there for the order, found by calculating the amounts. */
    private fun checkEligibility(mobileNumber: String) {
        // The same number is not asked twice. The progress flag marks the next calculation answer
        // as an eligibility result for onEmiCalculated, and isEligible stays false until then.
        if (eligibilityMobile == mobileNumber) return
        eligibilityMobile = mobileNumber
        isEligible = false
        mobileProgressVisible.value = true
        refreshEmiDetails()
    }

    fun updateFieldStatus(cardValid: Boolean) {
        // The save-card switch shows only in the two states that take a full card, with a valid
        // card and a user credential in the payment params.
        val fullCard = paymentState == PaymentState.CardTenureEligibility || paymentState == PaymentState.CardMobileTenureEligibility
        showSaveCardSwitch.value = cardValid && fullCard && SdkUiInitializer.apiLayer?.payUPaymentParams?.userCredential != null
        updatePayButton()
    }

    fun updatePanState(panValid: Boolean) {
        disablePanInput.value = false
        isPanValid = panValid
        updatePayButton()
    }

    private fun updatePayButton() {
        // Each state needs its own fields; MobilePanTenureEligibility, for example, needs only
        // eligibility and a valid PAN and no card.
        val fieldsValid = when (paymentState) {
            PaymentState.CardTenureEligibility -> isCardValid && isExpiryValid && isCvvValid
            PaymentState.CardnumMobileTenureEligibility -> isCardValid && isEligible
            PaymentState.CardMobileTenureEligibility -> isCardValid && isExpiryValid && isCvvValid && isEligible
            PaymentState.MobilePanTenureEligibility -> isEligible && isPanValid
            PaymentState.CardnumTenureEligibility -> isBajajCardNumberValid
            null -> false
        }
        isPayButtonEnabled.value = fieldsValid && selectedEmiOption.value != null
    }

    fun getPaymentModes(): ArrayList<PaymentOption> = ArrayList(emiOptions)

    /** Asks for the EMI amounts of the order with the offers chosen; the fragment hands the request on. */
    fun refreshEmiDetails() {
        emiCalculated = false
        emiCalculationRequest.value = CalculateEmiRequest(getPaymentModes(), selectedOfferKeys, amount)
    }

    override fun onEmiCalculated(emiOptions: ArrayList<PaymentOption>) {
        showProgress.value = false
        emiCalculated = true
        emiList.value = ArrayList(emiOptions)
        offerList.value = emiOptions
        // Only an answer that arrives while the mobile progress flag is set settles eligibility:
        // an empty option list means not eligible, shows the error and posts eligibilityEvent.
        if (mobileProgressVisible.value == true) {
            mobileProgressVisible.value = false
            isEligible = emiOptions.isNotEmpty()
            verifyError.value = if (isEligible) null else text(R.string.payu_not_eligible)
            if (!isEligible) eligibilityEvent.value = true
        }
        // The chosen tenure is looked up in the new answer by bank code and months. If it is gone,
        // the choice and its texts are cleared; if its EMI amount changed, it is selected again
        // with the new figures. Both cases post tenureRevisitEvent.
        selectedEmiOption.value?.let { selected ->
            val updated = emiOptions.filterIsInstance<EMIOption>()
                .firstOrNull { it.bankCode == selected.bankCode && it.months == selected.months }
            if (updated == null) {
                selectedEmiOption.value = null
                selectionText.value = text(R.string.payu_select_installment)
                emiSummaryText.value = null
                processingFeeText.value = null
                tenureRevisitEvent.value = true
            } else if (updated.emiAmount != selected.emiAmount) {
                onTenureSelected(updated)
                tenureRevisitEvent.value = true
            }
        }
        updateOfferDetails()
        updatePayButton()
    }

    /** The tenure the customer picked in the tenure list. */
    fun onTenureSelected(option: EMIOption) {
        selectedEmiOption.value = option
        selectionText.value = text(R.string.payu_emi_selection, option.months, money(option.emiAmount))
        // Interest-bearing tenures show their rate on the arrow; no-cost ones hide the arrow and
        // show the secondary view.
        arrowText.value = if (option.isNoCostEmi) null else text(R.string.payu_emi_interest, option.interestRate.toString())
        arrowVisible.value = !option.isNoCostEmi
        secondaryVisible.value = option.isNoCostEmi
        emiSummaryText.value = text(R.string.payu_emi_summary, money(option.emiAmount), option.months, money(option.totalPayable))
        processingFeeText.value = if (option.processingFee > 0) text(R.string.payu_processing_fee, money(option.processingFee)) else null
        emiName.value = text(R.string.payu_emi_name, option.bankName)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option, false, R.drawable.payu_emi), object : OnFetchImageListener {
            override fun onImageGenerated(imageDetails: ImageDetails) {
                emiIconDetails.value = imageDetails
            }
        })
        InternalConfig.interestCharged = option.interestCharged
        // From here the total shown is the tenure's payable amount rather than the order amount.
        totalAmount.value = option.totalPayable
        updatePayButton()
    }

    /** The cashback of the offer, the offer on the card, and the amount the offer applies to. */
    fun updateOfferDetails() {
        val offer = InternalConfig.offerInfo
        // Only a CASHBACK offer fills this line, e.g. a discount of 50.0 shows as "50.00";
        // otherwise it is cleared.
        errorMessage.value = if (offer?.offerType == "CASHBACK") text(R.string.payu_cashback, money(offer.discount)) else null
        if (isCardValid) cardOfferText.value = offer?.title
        // Falls back to the order amount while no tenure is chosen.
        totalAmount.value = selectedEmiOption.value?.totalPayable ?: amount
    }

    /** No-cost EMI on or off, without an offer of its own: the amounts are calculated again. */
    fun toggleNoCostEmi(enabled: Boolean) {
        // Turning it off drops every chosen offer key, including one preselected in init; turning
        // it on keeps the keys and only recalculates.
        if (!enabled) selectedOfferKeys = ArrayList()
        refreshEmiDetails()
    }

    fun savedCardHelp() {
        saveCardNudgeVisible.value = false
        bottomSheetLayoutId.value = R.layout.save_card_nudge_bottomsheet
    }

    fun onSaveCardNudgeInvisible() {
        saveCardNudgeVisible.value = false
        cancelAutomaticSave.value = true
    }

    /** Blocks the form while the payment is handed on. */
    fun proceedWithCardPayment() {
        disableTouch.value = true
        proceedPaymentEvent.value = true
    }

    fun makePayment() {
        // Nothing is paid without a chosen tenure. The card is left out in
        // MobilePanTenureEligibility, and an empty mobile or PAN is passed as null.
        val option = selectedEmiOption.value ?: return
        val card = cardOption?.takeIf { paymentState != PaymentState.MobilePanTenureEligibility }
        SdkUiInitializer.apiLayer?.pay(getApplication(), card, option, mobileNumber.ifEmpty { null }, panNumber.ifEmpty { null })
    }
}
