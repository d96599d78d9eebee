/*
 * Keeps one 3DS2 SDK service per process behind a singleton, configures it with the caller's UI
 * styling and fixed SDK parameters, and then builds the device-data request (PArq) for a card
 * payment. initialise must succeed first: it records the activity used for logging and, only on
 * success, the service that generatePArq dereferences with !!. generatePArq creates an SDK
 * transaction for VISA or MASTERCARD, keeps it in the shared transaction field, and flattens the
 * resulting PArq into a PArqResponse. Both methods report results as PayU3DS2Response, with status
 * 0 for success and 1 for failure, and log each outcome through PayUAnalyticsLogger.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2DeviceWarning
import com.payu.threedsbase.data.PayU3DS2Response
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.enums.DeviceSeverity
import com.wibmo.threeds2.sdk.ThreeDS2RequestorHelper
import com.wibmo.threeds2.sdk.ThreeDS2Service
import com.wibmo.threeds2.sdk.Transaction
import com.wibmo.threeds2.sdk.cfg.BottomSheetButtonCustomization
import com.wibmo.threeds2.sdk.cfg.BottomSheetLabelCustomization
import com.wibmo.threeds2.sdk.cfg.ButtonCustomization
import com.wibmo.threeds2.sdk.cfg.ConfigParameters
import com.wibmo.threeds2.sdk.cfg.FontFamilyCustomization
import com.wibmo.threeds2.sdk.cfg.LabelCustomization
import com.wibmo.threeds2.sdk.cfg.Severity
import com.wibmo.threeds2.sdk.cfg.TextBoxCustomization
import com.wibmo.threeds2.sdk.cfg.ToolbarCustomization
import com.wibmo.threeds2.sdk.cfg.UiCustomization
import com.wibmo.threeds2.sdk.error.InvalidInputException
import com.wibmo.threeds2.sdk.error.SDKAlreadyInitializedException
import com.wibmo.threeds2.sdk.error.SDKRuntimeException
import com.wibmo.threeds2.sdk.impl.WibmoThreeDS2ServiceImpl
import com.wibmo.threeds2.sdk.pojo.PArq
import java.util.Date

/**
 * Process-wide state: every caller shares the same service, transaction and activity, so a later
 * initialise or generatePArq call overwrites what an earlier one stored.
 */
object ThreeDS2Manager {
    /**
     * Non-null only after service.initialize returned without throwing. generatePArq uses !! on
     * it, so calling generatePArq before a successful initialise throws NullPointerException.
     */
    var threeDSService: ThreeDS2Service? = null
    /**
     * Reassigned on every generatePArq call that passes the null checks. It becomes null when the
     * scheme is neither VISA nor MASTERCARD, and the previous transaction is then lost.
     */
    var transaction: Transaction? = null
    /**
     * Set on every initialise call and passed to the loggers in generatePArq. If generatePArq runs
     * before any initialise, those loggers receive null.
     */
    private var activity: Activity? = null

    /**
     * Reports only whether a service is stored. It does not re-check the SDK, and a failed
     * initialise leaves it false.
     */
    fun isInitialised(): Boolean {
        return threeDSService != null
    }

    /**
     * Returns status 0 with the device warnings on success or reuse. It returns status 1 with a
     * message when the SDK throws one of the three caught exceptions; any other exception
     * propagates to the caller.
     */
    fun initialise(activity: Activity, config: PayU3DS2Config?): PayU3DS2Response {
        // Stored before the reuse check, so even a repeat call switches the logging activity to
        // the newest one.
        this.activity = activity
        // Reuse path: config is ignored here, so new UI customisation passed on a second call has
        // no effect until the service is cleared.
        if (threeDSService != null) {
            PayUAnalyticsLogger.logEvent(
                activity,
                "ThreeDS SDK",
                "Wibmo SDK already initialised, returned same instance"
            )
            // Maps warnings inline rather than through ThreeDsMapper, copying id and message and
            // translating the SDK severity.
            val list = mutableListOf<PayU3DS2DeviceWarning>()
            threeDSService!!.warnings.forEach {
                list.add(
                    PayU3DS2DeviceWarning(
                        id = it.id,
                        message = it.message,
                        severity = when (it.severity) {
                            // Exhaustive when over the SDK Severity enum, for example
                            // Severity.HIGH becomes DeviceSeverity.HIGH, so a new SDK severity
                            // value would stop this from compiling.
                            Severity.LOW -> DeviceSeverity.LOW
                            Severity.MEDIUM -> DeviceSeverity.MEDIUM
                            Severity.HIGH -> DeviceSeverity.HIGH
                        },
                    )
                )
            }
            // Status 0 with a null message signals success, and data carries the possibly empty
            // warning list.
            return PayU3DS2Response(
                status = 0,
                message = null,
                data = list
            )
        }
        // Everything below runs only for the first successful setup or after earlier failures.
        PayUAnalyticsLogger.logEvent(activity, "ThreeDS SDK", "ThreeDS SDK initialisation Started")
        // The service is stored only once initialize has succeeded, so after a failure
        // isInitialised() stays false and the next call tries to initialise again.
        val service = WibmoThreeDS2ServiceImpl()

        // Stays null unless config.uiCustomisation is present. The lambda below assigns it, so
        // initialize sees either null or a fully built object.
        var uiCustomization: UiCustomization? = null
        // config is required here: a null config throws NullPointerException before any service
        // is stored. With a non-null config but no uiCustomisation, null UI
        // customization is passed to initialize.
        config!!.uiCustomisation?.also { data ->
            uiCustomization = UiCustomization().also { uiCustomization ->
                val buttonCustomisation = data.buttonCustomisation
                // Each section follows the same rule: colours are copied only when
                // ColorValidator.isValid accepts them, numbers only when non-null, and text only
                // when non-empty. Anything skipped keeps whatever value the new SDK object already
                // holds.
                buttonCustomisation?.also { data ->
                    val buttonCustomization = ButtonCustomization().also {
                        // The !! is safe only because isValid returned true. This assumes isValid
                        // rejects null.
                        if (ColorValidator.isValid(buttonCustomisation.backgroundColor)) {
                            it.backgroundColor = buttonCustomisation.backgroundColor!!
                        }
                        buttonCustomisation.cornerRadius?.also { data ->
                            it.cornerRadius = data
                        }
                        // The caller's text case enum is converted to the SDK's text transform
                        // through ThreeDsMapper.toButtonTextCase.
                        buttonCustomisation.textCaseType?.also { textCaseType ->
                            it.textTransform =
                                ThreeDsMapper.toButtonTextCase(textCaseType)
                        }
                        buttonCustomisation.textFontSize?.also { data ->
                            it.textFontSize = data
                        }
                        if (ColorValidator.isValid(buttonCustomisation.textFontColor)) {
                            it.textColor = buttonCustomisation.textFontColor!!
                        }
                        if (ColorValidator.isValid(buttonCustomisation.resendTextFontColor)) {
                            it.resendTextColor = buttonCustomisation.resendTextFontColor!!
                        }
                    }
                    // Registered only for ButtonType.VERIFY, so other SDK button types get no
                    // styling from this section.
                    uiCustomization.setButtonCustomization(buttonCustomization, UiCustomization.ButtonType.VERIFY)
                }
                // Toolbar section: null toolbarCustomisation leaves
                // uiCustomization.toolbarCustomization unassigned.
                val toolbarCustomisation = data.toolbarCustomisation
                toolbarCustomisation?.also {
                    val toolbarCustomization = ToolbarCustomization().also {
                        if (ColorValidator.isValid(toolbarCustomisation.backgroundColor)) {
                            it.backgroundColor = toolbarCustomisation.backgroundColor!!
                        }
                        if (ColorValidator.isValid(toolbarCustomisation.textColor)) {
                            it.textColor = toolbarCustomisation.textColor!!
                        }
                        // isNullOrEmpty guards the !!, so an empty string "" is skipped just like
                        // null.
                        if (!toolbarCustomisation.buttonText.isNullOrEmpty()) {
                            it.buttonText = toolbarCustomisation.buttonText!!
                        }
                        // Font names pass through ThreeDsMapper.toFontType and the SDK receives
                        // the enum constant's name, not the caller's raw value.
                        toolbarCustomisation.textFontName?.also { data ->
                            it.textFontName = ThreeDsMapper.toFontType(data).name
                        }
                        toolbarCustomisation.textFontSize?.also { data ->
                            it.textFontSize = data
                        }
                        if (!toolbarCustomisation.headerText.isNullOrEmpty()) {
                            it.headerText = toolbarCustomisation.headerText!!
                        }
                    }
                    uiCustomization.toolbarCustomization = toolbarCustomization
                }
                // Label section: heading and body text get separate colour, font and size
                // settings, each applied independently.
                val labelCustomisation = data.labelCustomisation
                labelCustomisation?.also { data ->
                    val labelCustomization = LabelCustomization().also {
                        if (ColorValidator.isValid(labelCustomisation.headingTextColor)) {
                            it.headingTextColor = labelCustomisation.headingTextColor!!
                        }
                        labelCustomisation.headingTextFontName?.also { data ->
                            it.headingTextFontName = ThreeDsMapper.toFontType(data).name
                        }
                        labelCustomisation.headingTextFontSize?.also { data ->
                            it.headingTextFontSize = data
                        }
                        if (ColorValidator.isValid(labelCustomisation.textColor)) {
                            it.textColor = labelCustomisation.textColor!!
                        }
                        labelCustomisation.textFontName?.also { data ->
                            it.textFontName = ThreeDsMapper.toFontType(data).name
                        }
                        labelCustomisation.textFontSize?.also { data ->
                            it.textFontSize = data
                        }
                    }
                    uiCustomization.labelCustomization = labelCustomization
                }
                // Text box section: border colour, border width and corner radius are separate
                // settings, so a width can apply while an invalid colour is dropped.
                val textBoxCustomisation = data.textBoxCustomisation
                textBoxCustomisation?.also { data ->
                    val textBoxCustomization = TextBoxCustomization().also {
                        if (ColorValidator.isValid(textBoxCustomisation.textColor)) {
                            it.textColor = textBoxCustomisation.textColor!!
                        }
                        textBoxCustomisation.textFontName?.also { data ->
                            it.textFontName = ThreeDsMapper.toFontType(data).name
                        }
                        // Unlike the other colour assignments there is no !! here, so the target
                        // property must accept the nullable value directly.
                        if (ColorValidator.isValid(textBoxCustomisation.borderColor)) {
                            it.borderColor = textBoxCustomisation.borderColor
                        }
                        textBoxCustomisation.borderWidth?.also { data ->
                            it.borderWidth = data
                        }
                        textBoxCustomisation.cornerRadius?.also { data ->
                            it.cornerRadius = data
                        }
                        textBoxCustomisation.textFontSize?.also { data ->
                            it.textFontSize = data
                        }
                    }
                    uiCustomization.textBoxCustomization = textBoxCustomization
                }
                // One bottom sheet source object feeds two SDK objects: button styling below and
                // label sizes further down.
                val bottomSheetCustomisation =
                    data.bottomSheetCustomisation
                // The bottom sheet button takes its own corner radius, text case and resend
                // colour, independent of the VERIFY button section above.
                bottomSheetCustomisation?.also { data ->
                    val bottomSheetButtonCustomization = BottomSheetButtonCustomization().also {
                        if (ColorValidator.isValid(bottomSheetCustomisation.buttonBackgroundColor)) {
                            it.backgroundColor = bottomSheetCustomisation.buttonBackgroundColor
                        }
                        bottomSheetCustomisation.cornerRadius?.also { data ->
                            it.cornerRadius = data
                        }
                        if (ColorValidator.isValid(bottomSheetCustomisation.textFontColor)) {
                            it.textColor = bottomSheetCustomisation.textFontColor!!
                        }
                        bottomSheetCustomisation.textFontSize?.also { data ->
                            it.textFontSize = data
                        }
                        bottomSheetCustomisation.textCaseType?.also { textCaseType ->
                            it.textTransform =
                                ThreeDsMapper.toButtonTextCase(textCaseType)
                        }
                        if (ColorValidator.isValid(bottomSheetCustomisation.resendTextFontColor)) {
                            it.resendTextColor = bottomSheetCustomisation.resendTextFontColor!!
                        }
                    }
                    uiCustomization.bottomSheetButtonCustomization = bottomSheetButtonCustomization

                    // Only the two font sizes are copied for bottom sheet labels. Colours and
                    // fonts for them are not set here.
                    val bottomSheetLabelCustomization = BottomSheetLabelCustomization().also {
                        bottomSheetCustomisation.labelTextFontSize?.also { data ->
                            it.textFontSize = data
                        }
                        bottomSheetCustomisation.headingTextFontSize?.also { data ->
                            it.headingTextFontSize = data
                        }
                    }
                    uiCustomization.bottomSheetLabelCustomization = bottomSheetLabelCustomization
                }
                // Font family paths: headerFontFamily maps to headerFontFamilyPath and
                // subTextFontFamily maps to textFontFamilyPath, each only when non-empty.
                val fontFamilyCustomisation = data.fontFamilyCustomisation
                fontFamilyCustomisation?.also { data ->
                    val fontFamilyCustomization = FontFamilyCustomization().also {
                        if (!fontFamilyCustomisation.headerFontFamily.isNullOrEmpty()) {
                            it.headerFontFamilyPath =
                                fontFamilyCustomisation.headerFontFamily!!
                        }
                        if (!fontFamilyCustomisation.subTextFontFamily.isNullOrEmpty()) {
                            it.textFontFamilyPath = fontFamilyCustomisation.subTextFontFamily!!
                        }
                    }
                    uiCustomization.fontFamilyCustomization = fontFamilyCustomization
                }
                // Set whenever uiCustomisation is non-null, even if every section above was null.
                // The SDK then receives an otherwise empty UiCustomization with the DEFAULT theme.
                uiCustomization.themeType = UiCustomization.UICustomizationType.DEFAULT.name
            }
        }
        // Only the three SDK exceptions below are caught. Each maps to status 1 with null data,
        // and the catch order does not matter because each handler returns.
        try {
            // Config parameters are built right at the call, so SdkSessionState.transactionId is
            // read at this moment. The third argument is the fixed value "en_us".
            service.initialize(activity, buildConfigParameters(config), "en_us", uiCustomization)
            // Assigned only after initialize returns normally, which is what makes isInitialised
            // true and unlocks generatePArq.
            threeDSService = service
            PayUAnalyticsLogger.logEvent(
                activity,
                "ThreeDS SDK",
                "ThreeDS SDK successfully initialised"
            )
            // The fresh path converts warnings through ThreeDsMapper.toDeviceWarnings, while the
            // reuse path above maps them inline.
            val list = ThreeDsMapper.toDeviceWarnings(service.warnings)
            return PayU3DS2Response(
                status = 0,
                message = null,
                data = list
            )
        } catch (e: InvalidInputException) {
            // The SDK message is both logged and returned, so the caller sees the same text.
            PayUAnalyticsLogger.logEvent(
                activity,
                "ThreeDS SDK",
                "ThreeDS SDK initialisation failed ${e.message}"
            )
            return PayU3DS2Response(
                status = 1,
                message = e.message,
                data = null
            )
        } catch (e: SDKAlreadyInitializedException) {
            // The SDK message is logged, but the caller gets a fixed message instead.
            // threeDSService stays null here too.
            PayUAnalyticsLogger.logEvent(
                activity,
                "ThreeDS SDK",
                "SDK already initialised ${e.message}"
            )
            return PayU3DS2Response(
                status = 1,
                message = "SDK already initialised.",
                data = null
            )
        } catch (e: SDKRuntimeException) {
            // Runtime failures from the SDK surface as status 1 carrying the SDK's own message.
            PayUAnalyticsLogger.logEvent(
                activity,
                "ThreeDS SDK",
                "Wibmo initialization RunTimeException ${e.message}"
            )
            return PayU3DS2Response(
                status = 1,
                message = e.message,
                data = null
            )
        }
    }

    /**
     * Preconditions: initialise must have succeeded, and data needs a non-null cardScheme and
     * threeDSVersion. Each log records the milliseconds elapsed since entry.
     */
    fun generatePArq(data: CardData): PayU3DS2Response {
        // Used for elapsed time in every log below. For example, startTime 5000 with the log at
        // 5040 records 40 ms.
        val startTime = System.currentTimeMillis()
        // The null checks come before any service access, so missing card data returns status 1
        // even when the SDK is not initialised.
        if (data.cardScheme == null || data.threeDSVersion == null) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "ThreeDS SDK",
                "Card scheme or ThreeDS version cannot be null",
                System.currentTimeMillis() - startTime
            )
            // The transaction field is left unchanged on this early return.
            return PayU3DS2Response(
                status = 1,
                message = "Card scheme or ThreeDS version cannot be null",
                data = null
            )
        }

        // Copied into vals so that smart casts treat them as non-null in the createTransaction
        // calls.
        val mode = data.cardScheme
        val threeDSVersion = data.threeDSVersion
        transaction =
            when (mode) {
                // "m0001" and "v0001" are the same ids that buildConfigParameters registers with
                // addParam, pairing each scheme with its configured parameter.
                CardScheme.MASTERCARD -> threeDSService!!.createTransaction(
                    "m0001",
                    threeDSVersion
                )
                CardScheme.VISA -> threeDSService!!.createTransaction(
                    "v0001",
                    threeDSVersion
                )
                else -> null
            }
        // Reached for any scheme other than VISA or MASTERCARD. The logged text and the returned
        // message differ, and only the returned message names the supported schemes.
        if (transaction == null) {
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "ThreeDS SDK",
                "Error while creating transaction to generate device details, please try again.",
                System.currentTimeMillis() - startTime
            )
            // The transaction field is already null at this point, overwriting any earlier
            // transaction.
            return PayU3DS2Response(
                status = 1,
                message = "Scheme not recognised, please try with VISA or MASTERCARD.",
                data = null
            )
        }
        // Only SDKRuntimeException is caught. Other exceptions from makePArq or from reading its
        // fields propagate.
        try {
            // The PArq is built from the transaction's authentication request parameters and the
            // current time.
            val pArq: PArq = ThreeDS2RequestorHelper.makePArq(
                transaction?.authenticationRequestParameters,
                Date()
            )
            // The ephemeral public key object is flattened into four separate fields: crv, kty, x
            // and y.
            val pArqData = PArqResponse(
                sdkAppID = pArq.sdkAppID,
                sdkEncData = pArq.sdkEncData,
                sdkEphemPubKeyCrv = pArq.sdkEphemPubKey.crv,
                sdkEphemPubKeyKty = pArq.sdkEphemPubKey.kty,
                sdkEphemPubKeyX = pArq.sdkEphemPubKey.x,
                sdkEphemPubKeyY = pArq.sdkEphemPubKey.y,
                sdkTransID = pArq.sdkTransID,
                sdkReferenceNumber = pArq.sdkReferenceNumber
            )
            // The full PArqResponse, via its toString, is written to the analytics log along with
            // the elapsed time.
            PayUAnalyticsLogger.logEventWithTime(activity, "ThreeDS SDK", pArqData.toString(), System.currentTimeMillis() - startTime)
            // A success or failure event for device collection is also sent through
            // CleverTapLogger, alongside the analytics log.
            CleverTapLogger.logEvent(activity, "3DS_DEVICE_COLLECTION", "success")
            // On success, data holds the PArqResponse rather than a warning list.
            return PayU3DS2Response(
                status = 0,
                message = null,
                data = pArqData
            )
        } catch (e: SDKRuntimeException) {
            // The failure log includes the SDK message and elapsed time. The transaction created
            // above stays stored in the field.
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "ThreeDS SDK",
                "Exception occurred while generating pArq ${e.message}",
                System.currentTimeMillis() - startTime
            )
            // Mirrors the success event, so each call that reaches makePArq sends exactly one
            // device collection event.
            CleverTapLogger.logEvent(activity, "3DS_DEVICE_COLLECTION", "failure")
            // Status 1 with the SDK message and no data.
            return PayU3DS2Response(
                status = 1,
                message = e.message,
                data = null
            )
        }
    }

    /**
     * Builds the SDK parameters from fixed strings plus caller settings. It runs on every fresh
     * initialise attempt, including retries after a failure.
     */
    private fun buildConfigParameters(config: PayU3DS2Config): ConfigParameters {
        // A new object is created for each attempt, so nothing from a failed attempt carries over.
        val configParameters = ConfigParameters()
        // A fixed string compiled into the code. Changing it requires a new build.
        configParameters.licenseKey =
            "eyJ4NWMiOlsiTUlJRGVqQ0NBbUtnQXdJQkFnSUVYUURURkRBTkJna3Foa2lHOXcwQkFRc0ZBREJcL01Rc3dDUVlEVlFRR0V3SkpUakVTTUJBR0ExVUVDQXdKUzJGeWJtRjBZV3RoTVJJd0VBWURWUVFIREFsQ1pXNW5ZV3gxY25VeERqQU1CZ05WQkFvTUJYZHBZbTF2TVJRd0VnWURWUVFMREF0RmJtZHBibVZsY21sdVp6RWlNQ0FHQTFVRUF3d1pkMmxpYlc4dGMzUmhaMmx1WnkxelpHc3RiR2xqWlc1elpUQWVGdzB4T1RBMk1USXhNREkxTWpSYUZ3MHlOREEyTVRJeE1ESTFNalJhTUg4eEN6QUpCZ05WQkFZVEFrbE9NUkl3RUFZRFZRUUlEQWxMWVhKdVlYUmhhMkV4RWpBUUJnTlZCQWNNQ1VKbGJtZGhiSFZ5ZFRFT01Bd0dBMVVFQ2d3RmQybGliVzh4RkRBU0JnTlZCQXNNQzBWdVoybHVaV1Z5YVc1bk1TSXdJQVlEVlFRRERCbDNhV0p0YnkxemRHRm5hVzVuTFhOa2F5MXNhV05sYm5ObE1JSUJJakFOQmdrcWhraUc5dzBCQVFFRkFBT0NBUThBTUlJQkNnS0NBUUVBMW9KTDcxWlVGbUxkaFwvcTNiZnpheXBVUGcxRlpQQ1NkSHZ2cGJJNXJcL2JZXC84UFo5WE9DN00xV2FhcWxxQXM2a2FiMjdpTFZvZXhHSkt5alhVNmNlWjZTbzlqWkhCb2xGenptK3FDRm11U0h4UEVLUERPXC9pcWQxNWVpdEswQ1wvUlFNWmJya1ZwdkpWSzhpM2hVY2YrYkljbFZTdmdVVVp4bkhKVUxsUDNPQitQS2lcL3ZuMWtIWXpPRjBDTFJTZmZtXC8yWFZRaWhvbDF1M2tRRzl4UkFVd3dvMzVWQUtOSnJQZmprMjdSVTVPSUxVQ1hPSTA5SlNWZkIxRWh2VUw1VTFFeHF1aFRhbm1ITEdkMG5cLzNyZ04rTGo1RFNtYUhpNHd3dFFBRnJEZlhMNFZRTG1SalV3a01KTGtDa2dqbWgrU2l6cDFIYUFEMDFjcXNkTzc5Wm5FcndJREFRQUJNQTBHQ1NxR1NJYjNEUUVCQ3dVQUE0SUJBUUFRN1pVTTY5aW82NUlrbTRmT0U0blVxYWJ6SWQ5WG1qY1NsWDdReFl4aFl6RkpkdFJ2NFN3RUo2Z3pvR3lkYTZcL1lsN0lmQXVsTUxadTU0d0dZWG5Sd0oxcGVpK2Q3VWdDM250b3RQMHZXV21hTHhpMzFUVzg4ZEhBWTNYeHB3MDRhVjA3YXYyc0laOFptZFBDMDhoKzBBbzI4WkxFeXZLZ2RnUFVCbHNoRms0TU13ZUJhTEtTNHBxSWppdnFJZldjVlI2UkV1dUpsY2QxM2w1SHRyWnlwXC9XUGM2Q2pXa1RGQjBja01jWVB6UUQzZ2ZubFlDSnVvcjVOWlpCMDV3d2hIampSK0U2RzZZUmJVSU1ZZFZoTWFZNkc2RzBlZ2tZR3lld1RmcVwvWjdnczg2QnZ4Qk1xdHB6Q0VjYXJZeTVVZGkwYU1uRjQrV3FVallkZFJxXC9VSHEiXSwiYWxnIjoiUFMyNTYifQ.eyJpc3N1ZXIiOiAid3d3LndpYm1vLmNvbSIsImlzc3VlZFRvIjogIlBheSBVIiwiZGF0ZU9mSXNzdWUiOiAiMjAxOS0wNy0wOVQxMDoyMjoyMCswMDowMCIsImV4cGlyeURhdGUiOiAiMjAyMS0wOS0wN1QwMDowMDowMCswMDowMCJ9.tl9_8gktZR1o4TPAIM5MKtMIr11wJneLHL19e2gaoZ409pVaW9K0GfAgW9NLRRmZcDq29tQ3ZgSG4s1qAOCIfWfOw5kqO9Co2YCOx5o3nfetgcpGuj7IqS7UpE9ivfroEoTvxIRCfzuwkuAjQssgy8DW7e9AcSxEIqHCZCrQbFYhme-DKvUfGMQxFTTkam3zoOWweOWvHWTSVbdykEhCV9Hp8YVWik7AHmstU3vT11dG7jy1WNJE-nNdJThwVk5P-QgfIZAiLPkEZh3BbCgJjEarcr_yHKA6exJ4zElfLbUSJEu1lY4iYsq27pi-bhnpmDVqQvDgccG-b_Xb-fIZ8A"
        // Each addParam call pairs a fixed string with a scheme id. Here it is "v0001", which
        // generatePArq uses for VISA.
        configParameters.addParam(
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAst+HGfPPsX3p6HHEQ9YzourlQj16Nscmm13Cp7cZe4dZB2oWnJqZ7oh/pEoEoOAxBw1x4NFgXKTKdHAeu3VBNVw8SwMTdIC+X16VV+3VIyPbUvJXFp3QoR8WUwPB3F1Lb9SMFNS95boYDZKIOdPW0cP1dRi7pFugsBUZDCP/H3nFfBFHMCBoga+P3AHGj5y8RVpv0hS9jaIsYjX+i58B61OGCB7D0AiADNZJuFzw2+xpNkt6NJJF66FPO8qIh8xR2xGVDf7TtCbss/CugLRgSqKab9YRB8/TBTcy5bxj6O8HD6aL2zGLcMY9dCobXxCodLEtMjJdVL8N+iZrsI2gtwIDAQAB.RSA",
            "v0001"
        )
        // This one is paired with "m0001", which generatePArq uses for MASTERCARD.
        configParameters.addParam(
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxhfEFuMQfwKcHwSm1rbHmT82eKSCmgpf+8QZwuIBCofl62Y5XDli5eOQeo5+iToJKKgEroMLrIjvvXDSp5MHu0mDmTChD4hiy9s4cAkJokBObgU9HorCOsjSwqNuFovO3jXMp4lgeCTFsF5iAJTZBPN0Nyg2mVZ4kjyAc/4V5oaKEmCgA+Kbi0UNum9n2wN/UYpNiZktk+lr0XrCoOs7KKxGQ2upI7Lr3pO0unIput0IcGQCcehQM4UYvd31x5u8harrun7c6H3jmpPoqEy3DqojvxR05B7zlkqUdbYGu579pCMRijXMyyRfrWEip44pEzJLz1kNCUcvPV8G3ltP3QIDAQAB.RSA",
            "m0001"
        )
        // Taken from shared session state, so it must be set before initialise. A later change
        // does not reach the already initialised service.
        configParameters.txnID = SdkSessionState.transactionId
        // The caller's autoRead and autoSubmit flags are passed through unchanged.
        configParameters.autoReadEnabled = config.autoRead
        configParameters.autoSubmitEnable = config.autoSubmit
        // The loader flag and loader colour are passed together, and the colour is not checked
        // with ColorValidator here.
        configParameters.setCustomDialogLoader(
            config.showDefaultLoader,
            config.defaultProgressLoaderColor
        )
        // Returned to initialise, which hands it straight to service.initialize.
        return configParameters
    }
}
