/*
 * Collects the card, mobile or PAN details needed to check EMI tenure eligibility, choosing one of
 * five layouts from the PaymentState argument and returning no view for any other state. onCreate
 * must read the arguments first, because onCreateView passes them to the PaymentViewModelImpl
 * factory and then binds handler objects and this fragment's views to the chosen layout. Control
 * then runs through LiveData: observers on the payment and activity view models update the UI,
 * show or dismiss a RoundedCornerBottomSheet, and trigger EMI calculation or payment. Offer state
 * is shared through InternalConfig's global fields, which several observers read and clear.
 */
package com.payu.ui.view.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.handlers.CardNumberHandler
import com.payu.ui.view.fragments.handlers.EmiHandler
import com.payu.ui.view.fragments.handlers.ExpiryCvvHandler
import com.payu.ui.view.fragments.handlers.MobileNumberHandler
import com.payu.ui.view.fragments.handlers.OfferHandler
import com.payu.ui.view.fragments.handlers.PanNumberHandler
import com.payu.ui.view.fragments.handlers.VerifyErrorHandler
import com.payu.ui.viewmodel.ActivityViewModel
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.PaymentViewModelFactory
import com.payu.ui.viewmodel.PaymentViewModelImpl

/**
 * Acts as the click listener, the offer-change listener, the bottom-sheet listener and the
 * save-card checkbox listener, so each callback below dispatches on the view's id.
 */
class EmiTenureFragment : Fragment(), View.OnClickListener, OfferHandler.OnChangeOfferListener,
    RoundedCornerBottomSheet.OnBottomSheetListener, CompoundButton.OnCheckedChangeListener {

    // Views
    private var emiSummaryLayout: RelativeLayout? = null
    private var emiSummaryProcessingFeeLayout: RelativeLayout? = null
    private var emiSummaryTitle: TextView? = null
    private var emiSummaryProcessingFeeTitle: TextView? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var changeOfferLayout: RelativeLayout? = null
    private var changeOfferButton: TextView? = null
    private var summaryTitle: TextView? = null
    private var summaryTitleLayout: RelativeLayout? = null
    private var emiIcon: ImageView? = null
    private var footerEmiName: TextView? = null
    private var payButton: Button? = null
    private var transparentView: View? = null
    private var addCardScrollView: NestedScrollView? = null
    private var activityScrollView: NestedScrollView? = null
    private var addCardLayout: LinearLayout? = null
    /**
     * Holds the global-layout listener created while touch is disabled, so it can be removed again
     * when touch is re-enabled.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var switchSaveCardLayout: RelativeLayout? = null
    private var savedCardNudgeIcon: ImageView? = null
    private var saveCardNudgePayButton: Button? = null
    private var continueWithoutSavingText: TextView? = null
    private var saveCardSwitch: CheckBox? = null
    /**
     * Mirrors saveCardNudgeVisible and is read both when the nudge sheet is set up and when its
     * pay button is clicked.
     */
    private var nudgeVisible = false

    /**
     * Starts as the argument list, becomes null if the argument is missing, and is replaced with
     * cloned options whenever the view model's emiList emits.
     */
    private var emiOptions: ArrayList<PaymentOption>? = ArrayList()
    private var tenuresAdapter: EmiTenuresAdapter? = null
    private var viewModel: PaymentViewModelImpl? = null
    private var activityViewModel: ActivityViewModel? = null
    /**
     * Holds only the most recently shown sheet; every dismiss path acts on this reference.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null
    private var cardNumHandler: CardNumberHandler? = null
    private var expiryCvvHandler: ExpiryCvvHandler? = null
    private var emiSummaryHandler: EmiHandler? = null
    private var mobileHandler: MobileNumberHandler? = null
    private var verifyErrorHandler: VerifyErrorHandler? = null
    private var panInputHandler: PanNumberHandler? = null
    private var offerHandler: OfferHandler? = null
    /**
     * Decides which layout onCreateView inflates; null or an unlisted state yields no view.
     */
    private var paymentState: PaymentState? = null

    /**
     * Runs before onCreateView, which reads the fields set here to build the view model factory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emiSummaryHandler = EmiHandler(requireActivity())
        arguments?.apply {
            emiOptions = getParcelableArrayList("emiList")
            // The safe cast leaves paymentState null when the argument is absent or has another
            // type.
            paymentState = get("paymentState") as? PaymentState
        }
    }

    /**
     * Builds the view model, inflates the layout for the current state and binds every handler to
     * it, then registers all observers. The observers are registered even when no layout is
     * inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ViewModel and ViewModelFactory initialised
        activityViewModel =
            activity?.let { ViewModelProvider(it).get(ActivityViewModel::class.java) } ?: throw Exception("Invalid Activity")

        val bundleArgs: HashMap<String, Any?> = HashMap()
        bundleArgs["emiList"] = emiOptions
        bundleArgs["paymentState"] = paymentState
        // Passes the two arguments under the same keys they were read from, so the factory sees
        // the same list and state.
        val factory = PaymentViewModelFactory(requireActivity().application, bundleArgs)
        // Scoped to this fragment, so each EmiTenureFragment instance gets its own
        // PaymentViewModelImpl.
        viewModel = ViewModelProvider(this, factory).get(PaymentViewModelImpl::class.java)

        // The layout view will be inflated on demand based on PaymentState
        val v: View? = when (paymentState) {
            PaymentState.CardTenureEligibility -> {
                val card = inflater.inflate(R.layout.fragment_card_tenure, container, false)
                cardNumHandler = viewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(card)
                expiryCvvHandler = viewModel?.let { ExpiryCvvHandler(it) }
                expiryCvvHandler?.bindViews(card)
                card
            }
            PaymentState.CardnumMobileTenureEligibility -> {
                val cardAndMobile = inflater.inflate(R.layout.fragment_cardnum_mobile_tenure, container, false)
                cardNumHandler = viewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(cardAndMobile)
                mobileHandler = viewModel?.let { MobileNumberHandler(it) }
                mobileHandler?.bindViews(cardAndMobile)
                verifyErrorHandler = viewModel?.let { VerifyErrorHandler(it) }
                verifyErrorHandler?.bindViews(cardAndMobile)
                // The error observer needs a Context, so it is wired after bindViews has found the
                // error views.
                verifyErrorHandler?.observeError(requireContext())
                cardAndMobile
            }
            PaymentState.CardMobileTenureEligibility -> {
                val cardMobile = inflater.inflate(R.layout.fragment_card_mobile_tenure, container, false)
                cardNumHandler = viewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(cardMobile)
                verifyErrorHandler = viewModel?.let { VerifyErrorHandler(it) }
                verifyErrorHandler?.bindViews(cardMobile)
                verifyErrorHandler?.observeError(requireContext())
                mobileHandler = viewModel?.let { MobileNumberHandler(it) }
                mobileHandler?.bindViews(cardMobile)
                expiryCvvHandler = viewModel?.let { ExpiryCvvHandler(it) }
                expiryCvvHandler?.bindViews(cardMobile)
                cardMobile
            }
            PaymentState.MobilePanTenureEligibility -> {
                val mobilePan = inflater.inflate(R.layout.fragment_mobile_pan_tenure, container, false)
                verifyErrorHandler = viewModel?.let { VerifyErrorHandler(it) }
                verifyErrorHandler?.bindViews(mobilePan)
                verifyErrorHandler?.observeError(requireContext())
                mobileHandler = viewModel?.let { MobileNumberHandler(it) }
                mobileHandler?.bindViews(mobilePan)
                // Unlike the other handlers, PanNumberHandler is built even when viewModel is
                // null, and its views are assigned by hand rather than through bindViews.
                panInputHandler = PanNumberHandler(viewModel).apply {
                    panEditText = mobilePan.findViewById(R.id.etPanNumber)
                    panLayout = mobilePan.findViewById(R.id.rlPanNumber)
                    panInputLabel = mobilePan.findViewById(R.id.tvPanNumberLabel)
                    // The watcher is assigned before addTextChangedListener so the listener gets a
                    // real watcher; if etPanNumber is missing, both steps are skipped.
                    panEditText?.let { cardTextWatcher = CardTextWatcher(it, 6, '\u0000', this) }
                    panEditText?.addTextChangedListener(cardTextWatcher)
                    panEditText?.onFocusChangeListener = this
                    panErrorText = mobilePan.findViewById(R.id.tvErrorPan)
                }
                mobilePan
            }
            PaymentState.CardnumTenureEligibility -> {
                val cardSi = inflater.inflate(R.layout.fragment_cardnum_tenure, container, false)
                cardNumHandler = viewModel?.let { CardNumberHandler(it) }
                cardNumHandler?.bindViews(cardSi, true)
                cardSi
            }
            else -> {
                null
            }
        }
        // Created for every state, but it is bound to views only when a layout was inflated.
        offerHandler = viewModel?.let { OfferHandler(this, it) }
        if (v != null) {
            offerHandler?.bindViews(v)
            // The EMI tenure handler's views are looked up by id, and any id missing from the
            // chosen layout leaves that field null.
            emiSummaryHandler?.apply {
                secondaryTenureTextView = v.findViewById(R.id.tvTotalAmountDisplay)
                tenureSelectionLayout = v.findViewById(R.id.rlEmiTenuresLayout)
                selectedTenureContainerLayout = v.findViewById(R.id.rlEmiInstallment)
                arrowTextView = v.findViewById(R.id.tvEmiInterest)
                selectionTextView = v.findViewById(R.id.tvSelectInstallment)
                selectTenureTextView = v.findViewById(R.id.tvSelectEmiInstallment)
                secondaryLabelTextView = v.findViewById(R.id.tvNoCostEmi)
                errorMessage = v.findViewById(R.id.tvEmiCashBackText)
                // Gives the handler the fragment's own view model instance, so tenure selections
                // and this fragment observe the same LiveData.
                this.viewModel = this@EmiTenureFragment.viewModel
                // The handler itself receives clicks and focus changes on the selected-tenure row.
                selectedTenureContainerLayout?.setOnClickListener(this)
                selectedTenureContainerLayout?.onFocusChangeListener = this
            }
            summaryTitleLayout = v.findViewById(R.id.tv_si_summary_title_layout)
            summaryTitle = v.findViewById(R.id.tv_si_summary_title)
            emiIcon = v.findViewById(R.id.ivEmiIcon)
            footerEmiName = v.findViewById(R.id.tvFooterEmiName)
            emiSummaryLayout = v.findViewById(R.id.emiSummary)
            emiSummaryProcessingFeeLayout = v.findViewById(R.id.emiSummaryProcessingFee)
            changeOfferLayout = v.findViewById(R.id.changeOfferOption)
            changeOfferButton = v.findViewById(R.id.changeOfferButton)
            // Both summary layouts use the same inner id, so each lookup is scoped to its own
            // parent layout to get two distinct TextViews.
            emiSummaryTitle = emiSummaryLayout?.findViewById(R.id.tv_emi_summary_title)
            emiSummaryProcessingFeeTitle = emiSummaryProcessingFeeLayout?.findViewById(R.id.tv_emi_summary_title)
            offerDetails = v.findViewById(R.id.tvOfferDetails)
            offerTitle = v.findViewById(R.id.tvOfferTitle)
            payButton = v.findViewById(R.id.btnPay)
            transparentView = v.findViewById(R.id.transparentView)
            addCardScrollView = v.findViewById(R.id.scrollViewAddCard)
            // Taken from the activity rather than the fragment view, so disabling touch also
            // freezes the activity's outer scroll view.
            activityScrollView = activity?.findViewById(R.id.scrollViewActivity)
            addCardLayout = v.findViewById(R.id.llAddCard)
            saveCardSwitch = v.findViewById(R.id.switchSaveCard)
            payButton?.setOnClickListener(this)
            changeOfferButton?.setOnClickListener(this)
            transparentView?.setOnClickListener(this)
            savedCardNudgeIcon = v.findViewById(R.id.ivSavedCardNudge)
            switchSaveCardLayout = v.findViewById(R.id.rlSwitchSaveCard)
            savedCardNudgeIcon?.setOnClickListener(this)
            saveCardSwitch?.setOnCheckedChangeListener(this)
        }

        // Registered after all views are bound, so the observers find their target views when
        // LiveData delivers its current values.
        observeViewModel()
        expiryCvvHandler?.observeViewModel(requireActivity())
        viewModel?.apply {
            cardNumHandler?.observeViewModel(requireContext())
            emiSummaryHandler?.observeLiveData(this, requireContext())
        }
        mobileHandler?.observeLiveData(requireContext())
        panInputHandler?.observeLiveData(requireContext())
        activityViewModel?.apply {
            // Offer observation needs the EMI list; if the argument was missing and no emiList
            // emission has arrived yet, no offer observer is attached.
            emiOptions?.run {
                offerHandler?.observeOffer(this@apply, this, viewLifecycleOwner)
            }
        }
        return v
    }

    /**
     * Called by the bottom sheet with its inflated content. Both setups run for every sheet
     * layout; views the layout lacks come back null, so only the matching setup has an effect.
     */
    override fun getInflatedView(content: View, bottomSheet: RoundedCornerBottomSheet) {
        setupEmiTenuresList(content)
        setupSaveCardNudge(content)
    }

    /**
     * Function to set up tenures list in bottom sheet
     *
     * @param content The inflate view of bottom sheet layout
     */
    private fun setupEmiTenuresList(content: View) {
        // A null or empty option list leaves the tenure sheet without a close handler or adapter.
        if (emiOptions.isNullOrEmpty()) return
        val rvEmiTenures: RecyclerView? = content.findViewById(R.id.rvEmiTenures)
        val ivCloseIcon: ImageView? = content.findViewById(R.id.ivCloseIcon)
        ivCloseIcon?.setOnClickListener { bottomSheet?.dismiss() }
        rvEmiTenures?.layoutManager = LinearLayoutManager(context)
        // The adapter is created once and refilled with setList on later showings, so it always
        // holds the latest cloned list from copyEmiOptions.
        if (tenuresAdapter == null) {
            tenuresAdapter = EmiTenuresAdapter(context, emiOptions, viewModel)
        } else {
            tenuresAdapter?.setList(emiOptions)
        }
        rvEmiTenures?.adapter = tenuresAdapter
    }

    /**
     * Function to initialize nudge dialog
     *
     * @param content The inflate view of bottom sheet layout
     */
    private fun setupSaveCardNudge(content: View) {
        saveCardNudgePayButton = content.findViewById(R.id.btnSaveCardNudgePayNow)
        continueWithoutSavingText = content.findViewById(R.id.tvContinueWithoutSaving)
        // In back mode, the button only hides the nudge and the continue-without-saving link is
        // hidden; otherwise both the save-and-pay and continue paths lead to
        // proceedWithCardPayment.
        if (nudgeVisible) {
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_back)
            continueWithoutSavingText?.visibility = View.GONE
            saveCardNudgePayButton?.setOnClickListener {
                viewModel?.onSaveCardNudgeInvisible()
            }
        } else {
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_save_card_and_pay)
            saveCardNudgePayButton?.setOnClickListener {
                // Unless the nudge is in back mode, the card gets saved
                viewModel?.apply {
                    // nudgeVisible is read again at click time, because it can change after the
                    // sheet was set up.
                    if (!nudgeVisible) {
                        cardOption?.shouldSaveCard = true
                    }
                    // Setting this to true fires both dismiss observers, which close the sheet
                    // before payment proceeds.
                    cancelAutomaticSave.value = true
                }
                viewModel?.proceedWithCardPayment()
            }
            continueWithoutSavingText?.setOnClickListener {
                viewModel?.onSaveCardNudgeInvisible()
                viewModel?.proceedWithCardPayment()
            }
        }
    }


    /**
     * Function to change offer visibility once an offer has been selected
     *
     * @param isEnabled Boolean representing change offer layout visibility
     */
    private fun updateOfferView(isEnabled: Boolean) {
        // Enabling clears the EMI-specific offer and shows the general offer's title and
        // description in place of both EMI summary blocks. Disabling hides only the change-offer
        // row; the summaries reappear when their own LiveData emits a title.
        if (isEnabled) {
            InternalConfig.emiOfferInfo = null
            changeOfferLayout?.visibility = View.VISIBLE
            offerTitle?.text = InternalConfig.offerInfo?.title
            offerDetails?.text = InternalConfig.offerInfo?.description
            emiSummaryLayout?.visibility = View.GONE
            emiSummaryProcessingFeeLayout?.visibility = View.GONE
        } else {
            changeOfferLayout?.visibility = View.GONE
        }
    }

    /**
     * Subscribes the fragment to
     * changes in view-model live data
     */
    private fun observeViewModel() {
        // Every observer is tied to viewLifecycleOwner, so each is removed when the view is
        // destroyed and added again on the next onCreateView.
        viewModel?.siSummaryText?.observe(viewLifecycleOwner, ::showSummaryTitle)
        // The handler ignores the value, so this observer only keeps statusEvent observed while
        // the view exists.
        viewModel?.statusEvent?.observe(viewLifecycleOwner, ::onBooleanNoOp)
        viewModel?.isPayButtonEnabled?.observe(viewLifecycleOwner, ::updatePayButtonState)
        viewModel?.emiIconDetails?.observe(viewLifecycleOwner, { details -> ImageViewUtils.setImage(emiIcon, details) })
        viewModel?.emiName?.observe(viewLifecycleOwner, { emiName -> footerEmiName?.text = emiName })
        viewModel?.emiList?.observe(viewLifecycleOwner, ::copyEmiOptions)
        viewModel?.bottomSheetLayoutId?.observe(viewLifecycleOwner, ::showEmiBottomSheet)
        viewModel?.cancelAutomaticSave?.observe(viewLifecycleOwner, ::dismissSheetOnChange)
        viewModel?.cancelAutomaticSave?.observe(viewLifecycleOwner, ::dismissSheetOnFlow)
        viewModel?.showProgress?.observe(viewLifecycleOwner, ::toggleProgressDialog)
        viewModel?.emiSummaryText?.observe(viewLifecycleOwner, ::updateEmiSummaryTitle)
        viewModel?.processingFeeText?.observe(viewLifecycleOwner, ::updateProcessingFeeTitle)
        activityViewModel?.offerApplied?.observe(viewLifecycleOwner, ::updateOfferView)
        viewModel?.totalAmount?.observe(viewLifecycleOwner, ::updateAmountAndOffer)
        viewModel?.emiCalculationRequest?.observe(viewLifecycleOwner, ::requestEmiCalculation)
        viewModel?.reloadEmiEvent?.observe(viewLifecycleOwner, ::reloadEmiCalculation)
        viewModel?.eligibilityEvent?.observe(viewLifecycleOwner, ::updateEligibility)
        viewModel?.proceedPaymentEvent?.observe(viewLifecycleOwner, ::onPaymentEvent)
        activityViewModel?.refreshEmiEvent?.observe(viewLifecycleOwner, ::onEventReceived)
        viewModel?.tenureRevisitEvent?.apply { observe(viewLifecycleOwner, ::showTenureRevisitMessage) }
        viewModel?.disableTouch?.apply { observe(viewLifecycleOwner, ::handleTouchListeners) }
        activityViewModel?.noCostEmiToggled?.observe(viewLifecycleOwner, ::handleNoCostEmiToggle)
        viewModel?.hideKeyboard?.apply { observe(viewLifecycleOwner, ::hideKeyboardOnEvent) }
        viewModel?.showSaveCardSwitch?.apply { observe(viewLifecycleOwner, ::toggleSaveCardSwitch) }
        viewModel?.saveCardNudgeVisible?.apply { observe(viewLifecycleOwner, ::setSaveCardNudgeVisible) }

    }

    /**
     * Example: offerInfo of type CASHBACK with no emiOfferInfo passes false, while any other offer
     * type passes true.
     */
    private fun updateAmountAndOffer(amount: Double?) {
        var isOfferApplied = false
        activityViewModel?.apply {
            // isOfferApplied becomes true when a non-CASHBACK offer is set or an EMI offer exists.
            // A CASHBACK offer with no EMI offer leaves it false.
            if ((InternalConfig.offerInfo?.offerType != "CASHBACK" && InternalConfig.offerInfo != null) ||
                InternalConfig.emiOfferInfo != null
            ) {
                isOfferApplied = true
            }

            updateOffer(amount, isOfferApplied = isOfferApplied)
        }
    }

    /**
     * Replaces the field with a new list built from each element's clone(), so later changes
     * through the adapter act on the clones. Any element that is null or not an EMIOption makes
     * the cast throw.
     */
    private fun copyEmiOptions(emiOptions: ArrayList<PaymentOption?>?) {
        this.emiOptions = ArrayList()
        emiOptions?.forEach {
            this.emiOptions?.add((it as EMIOption).clone() as EMIOption)
        }
        // Each new option list clears the interest value stored in InternalConfig.
        InternalConfig.interestCharged = null
    }

    /**
     * Skips showing a dialog when the host activity is finishing or destroyed.
     */
    private fun showEmiBottomSheet(layoutId: Int) {
        if (requireActivity().isFinishing || requireActivity().isDestroyed) {
            return
        }

        bottomSheet = RoundedCornerBottomSheet.newInstance(layoutId)
        bottomSheet?.apply {
            show(this@EmiTenureFragment.requireActivity().supportFragmentManager, tag)
            // The listener is what routes getInflatedView and handleBottomSheetClose back to this
            // fragment.
            setListener(this@EmiTenureFragment)
        }
    }

    /**
     * Shows the progress dialog first, then calls the API with the view model as the second
     * argument. The progress is turned off only when showProgress is set false again.
     */
    private fun requestEmiCalculation(calculateEmiRequest: CalculateEmiRequest) {
        viewModel?.apply {
            showProgress.value = true
            SdkUiInitializer.apiLayer?.calculateEmiApi(calculateEmiRequest, this)
        }
    }

    /**
     * Only a true value hides the keyboard; false is ignored.
     */
    private fun hideKeyboardOnEvent(event: Boolean) {
        if (event) ViewUtils.hideSoftKeyboard(activity)
    }

    /**
     * Internal function to store the save card nudge state
     * used by the nudge click handlers
     */
    private fun setSaveCardNudgeVisible(saveCardNudgeVisible: Boolean) {
        nudgeVisible = saveCardNudgeVisible
    }

    /**
     * Internal function to update the enabled state of pay button on screen
     *
     * @param isEnabled Status of the payment button
     */
    private fun updatePayButtonState(isEnabled: Boolean) {
        if (isEnabled) {
            ViewUtils.enableView(payButton)
        } else {
            ViewUtils.disableView(payButton)
        }
    }

    /**
     * Function to handle button clicks
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {
        // Dispatches on the clicked view's id; an unknown id or a null view does nothing.
        when (v?.id) {
            R.id.btnPay -> {
                // Repeated taps that MultipleClickHandler rejects are dropped, so a double tap
                // does not start two payments.
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    ViewUtils.hideSoftKeyboard(requireActivity())
                    // The switch state is copied into cardOption before the branch, so a visible
                    // but unchecked switch has already set shouldSaveCard to false.
                    saveCardSwitch?.apply {
                        viewModel?.cardOption?.shouldSaveCard = isChecked
                    }
                    // Example: switch row visible and unchecked leads to savedCardHelp instead of
                    // paying; a hidden row, or a checked switch, goes straight to
                    // proceedWithCardPayment.
                    if (switchSaveCardLayout?.visibility == View.VISIBLE && saveCardSwitch?.isChecked == false) {
                        viewModel?.savedCardHelp()
                    } else {
                        viewModel?.proceedWithCardPayment()
                    }
                }
            }
            R.id.changeOfferButton -> {
                // This uses a different argument from the pay button's check.
                if (MultipleClickHandler.isSafeOnClickListener(2000)) {
                    activityViewModel?.removeOffer()
                }
            }
            R.id.transparentView -> {
                viewModel?.apply {
                    // Clearing disableTouch runs handleTouchListeners(false), which hides this
                    // overlay and restores scrolling.
                    disableTouch.value = false
                    transparentViewClicked.value = true
                }
            }
            R.id.ivSavedCardNudge -> {
                viewModel?.apply {
                    // Order matters: saveCardNudgeVisible is set before the layout id, so
                    // nudgeVisible is already true when the sheet shows and builds itself in back
                    // mode.
                    hideKeyboard.value = true
                    saveCardNudgeVisible.value = true
                    bottomSheetLayoutId.value = R.layout.save_card_nudge_bottomsheet
                }
            }
        }
    }

    /**
     * Function to show the emi summary title,
     * or hide the summary when there is no title
     */
    private fun updateEmiSummaryTitle(title: String?) {
        // Only null hides the block; an empty string still shows it with an empty title.
        if (title != null) {
            emiSummaryLayout?.visibility = View.VISIBLE
            emiSummaryTitle?.text = title
        } else {
            emiSummaryLayout?.visibility = View.GONE
        }
    }

    /**
     * Function to show the processing fee title,
     * or hide the processing fee summary when there is no title
     */
    private fun updateProcessingFeeTitle(title: String?) {
        if (title != null) {
            emiSummaryProcessingFeeLayout?.visibility = View.VISIBLE
            emiSummaryProcessingFeeTitle?.text = title
        } else {
            emiSummaryProcessingFeeLayout?.visibility = View.GONE
        }
    }

    /**
     * Internal function that closes the bottom sheet
     * when the observed value is true
     */
    private fun dismissSheetOnChange(status: Boolean) {
        if (status) bottomSheet?.dismiss()
    }

    /**
     * Implementing RoundedCornerBottomSheet.OnBottomSheetListener
     * interface to close the BottomSheet
     */
    override fun handleBottomSheetClose() {
        bottomSheet?.dismiss()
    }

    /**
     * Function to keep card section title visible.
     *
     * @param title Title of card section
     */
    private fun showSummaryTitle(title: String?) {
        // This never hides the title row; a null or empty title leaves it as it was.
        if (!title.isNullOrEmpty()) {
            summaryTitleLayout?.visibility = View.VISIBLE
            summaryTitle?.text = title
        }
    }


    /**
     * Function to show/hide progress bar
     *
     * @param loading Boolean to toggle on/off progress dialog
     */
    private fun toggleProgressDialog(loading: Boolean) {
        if (loading) {
            ViewUtils.showProgressDialog(context)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * Internal function that closes the bottom sheet
     * when the observed value is true
     */
    private fun dismissSheetOnFlow(status: Boolean) {
        // Registered on the same cancelAutomaticSave LiveData as dismissSheetOnChange, so a true
        // value dismisses the sheet from both observers.
        if (status) bottomSheet?.dismiss()
    }

    private fun onBooleanNoOp(status: Boolean) {
        noOp()
    }

    private fun noOp() {}

    /**
     * Any emission refreshes the EMI details, whether the value is true or false.
     */
    private fun reloadEmiCalculation(status: Boolean) {
        viewModel?.refreshEmiDetails()
    }

    private fun updateEligibility(status: Boolean) {
        // The emitted value is ignored, and the activity view model is always told false.
        activityViewModel?.updateEligibility(false)
    }

    private fun onPaymentEvent(status: Boolean) {
        // Every emission starts a payment, whatever the boolean value.
        viewModel?.makePayment()
    }

    /**
     * The refresh runs only when getContentIfNotHandled returns content, so a null event or an
     * already-handled one does nothing.
     */
    private fun onEventReceived(event: Event<Boolean>?) {
        event?.getContentIfNotHandled()?.run {
            viewModel?.refreshEmiDetails()
        }
    }

    private fun showTenureRevisitMessage(status: Boolean) {
        val msg = requireContext().resources.getString(R.string.payu_tenure_revisit_message)
        ViewUtils.showSnackBar(msg, R.drawable.payu_emi, requireActivity())
    }

    /**
     * True puts up the transparent overlay and swallows scrolling; false undoes each of those
     * steps, including removing the stored layout listener.
     */
    private fun handleTouchListeners(disableTouch: Boolean) {
        if (disableTouch) attachLayoutListener() else {
            ViewUtils.removeViewTreeListener(layoutListener, addCardLayout)
            transparentView?.visibility = View.GONE
            addCardScrollView?.setOnTouchListener(null)
            activityScrollView?.setOnTouchListener(null)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachLayoutListener() {
        // The returned listener is stored so the false branch of handleTouchListeners can detach
        // it.
        layoutListener = ViewUtils.attachViewTreeListener(
            addCardLayout,
            transparentView
        )

        transparentView?.visibility = View.VISIBLE

        // Returning true consumes every touch, so neither scroll view scrolls while touch is
        // disabled.
        addCardScrollView?.setOnTouchListener { v, event ->
            consumeTouchOnAddCard(v, event)
        }

        activityScrollView?.setOnTouchListener { v, event ->
            consumeTouchOnActivity(v, event)
        }
    }

    private fun consumeTouchOnAddCard(v: View?, event: MotionEvent?): Boolean = true

    private fun consumeTouchOnActivity(v: View?, event: MotionEvent?): Boolean = true

    /**
     * Same effect as the change-offer button, but without the repeated-click check.
     */
    override fun onChangeOffer() {
        activityViewModel?.removeOffer()
    }

    /**
     * Turning the toggle on with a no-cost EMI offer recalculates EMI with that offer's key; on
     * without such an offer, it simply toggles. Turning it off clears the global offer first. The
     * offer details are refreshed in every case.
     */
    private fun handleNoCostEmiToggle(status: Boolean) {
        if (status) {
            if(InternalConfig.offerInfo != null && InternalConfig.offerInfo!!.isNoCostEmi){
                val offerKey:ArrayList<String> = ArrayList()
                InternalConfig.offerInfo?.offerKey?.let { key -> offerKey.add(key) }
                // Example: an amount of "1000.50" gives 1000.5, while a missing or unparsable
                // amount gives 0.0.
                val net_amount: Double = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
                // If getPaymentModes returns null, no request is built and only updateOfferDetails
                // runs.
                val calculateEmiRequest = viewModel?.getPaymentModes()?.let {
                    CalculateEmiRequest(
                        paymentMode = it,
                        offerKeys = offerKey,
                        amount = net_amount
                    )
                }
                calculateEmiRequest?.run {
                    viewModel?.apply {
                        selectedOfferKeys = ArrayList()
                        // Copies only the non-null request keys into a fresh list, replacing any
                        // earlier selection.
                        offerKeys?.forEach { key -> key?.let { selectedOfferKeys.add(it) } }
                        emiCalculated = false
                        // Setting this value reaches the requestEmiCalculation observer, which
                        // shows progress and calls the API; emiCalculated was reset first to mark
                        // the result as pending.
                        emiCalculationRequest.value = this@run
                    }
                }
            }else{
                viewModel?.toggleNoCostEmi(status)
            }

        } else {
            InternalConfig.offerInfo = null
            viewModel?.toggleNoCostEmi(status)
        }

        viewModel?.updateOfferDetails()
    }

    /**
     * Only the row's visibility changes; the switch keeps its checked state, which the pay click
     * still reads.
     */
    private fun toggleSaveCardSwitch(showSaveCardSwitch: Boolean) {
        if (showSaveCardSwitch) {
            switchSaveCardLayout?.visibility = View.VISIBLE
        } else {
            switchSaveCardLayout?.visibility = View.GONE
        }

    }

    /**
     * Each change shows a snackbar matching the new state and writes that state to cardOption
     * straight away.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchSaveCard -> {
                if (!isChecked) {
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_this_card_will_not_be_saved),
                        R.drawable.payu_cards_placeholder,
                        activity
                    )
                } else {
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_this_card_will_be_saved),
                        R.drawable.payu_cards_placeholder,
                        activity
                    )
                }

                // Keeps cardOption in step with the switch between pay clicks; the pay click
                // copies it again anyway.
                viewModel?.cardOption?.shouldSaveCard = isChecked

            }
        }
    }

    companion object
}
