/*
 * Tests the native 3DS2 steps of ThreeDS2ApiLayer under Robolectric: initialising the SDK service,
 * extracting device details for a card scheme, and running the challenge. The service and the
 * current transaction live in ThreeDS2Manager's singletons, so setUp resets them. Tests that need
 * a working service install one through behindLicenceCheck before anything else.
 * extractDeviceDetails creates the transaction that initiateChallenge needs, and clean removes it.
 * The challenge outcome reaches the callback through the transaction's status receiver.
 */
package com.payu.threeDS2

import android.app.Activity
import android.util.Base64
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threeDS2.utils.ThreeDS2Manager
import com.payu.threeDS2.utils.ThreeDsMapper
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.ChallengeParameter
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2DeviceWarning
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.enums.DeviceSeverity
import com.payu.threedsui.uiCustomisation.ButtonCustomisation
import com.payu.threedsui.uiCustomisation.LabelCustomisation
import com.payu.threedsui.uiCustomisation.TextBoxCustomisation
import com.payu.threedsui.uiCustomisation.ToolbarCustomisation
import com.payu.threedsui.uiCustomisation.UiCustomisation
import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName
import com.wibmo.threeds2.sdk.event.CompletionEvent
import com.wibmo.threeds2.sdk.event.ErrorMessage
import com.wibmo.threeds2.sdk.event.ProtocolErrorEvent
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent
import com.wibmo.threeds2.sdk.impl.WibmoThreeDS2ServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native 3DS2 steps: initialise, device details and the challenge. */
@RunWith(RobolectricTestRunner::class)
class ThreeDS2ServiceTest {
    private lateinit var activity: Activity
    private lateinit var api: ThreeDS2ApiLayer

    @Before
    fun setUp() {
        resetCore()
        activity = testActivity()
        api = apiLayer(activity)
    }

    /** Stands behind the licence check, as only a test may: hands the manager a service itself. */
    private fun behindLicenceCheck() {
        // With a service already in the manager, initialise3DSService reports status 0, and the
        // later steps in the test depend on that.
        ThreeDS2Manager.threeDSService = WibmoThreeDS2ServiceImpl()
        assertEquals(0, api.initialise3DSService(activity).status)
    }

    @Test
    fun initialiseIsRefusedForAsLongAsTheLicenceIs() {
        val config = PayU3DS2Config().apply {
            uiCustomisation = UiCustomisation().apply {
                buttonCustomisation = ButtonCustomisation().apply {
                    backgroundColor = "#FF5722"
                    textFontColor = "white"
                    textCaseType = ButtonTextCaseType.UPPER_CASE
                }
                toolbarCustomisation = ToolbarCustomisation().apply {
                    textColor = "#CC000000"
                    backgroundColor = "#12345"
                    textFontName = FontName.ROBOTO_MEDIUM
                }
                labelCustomisation = LabelCustomisation().apply { headingTextFontName = FontName.ROBOTO_REGULAR }
                textBoxCustomisation = TextBoxCustomisation().apply { borderColor = "blue" }
            }
        }
        // A fresh layer with no service preset, so initialisation goes through the SDK and its
        // licence check.
        val customised = ThreeDS2ApiLayer(config)

        // The SDK checks every colour, font and text case it is handed before the licence: only
        // valid colours may reach it, and names must be its own.
        val first = customised.initialise3DSService(activity)
        // A refusal is status 1 with no data and a message naming the licence.
        assertEquals(1, first.status)
        assertEquals("Invalid licence key: the 3DS SDK refused to initialise", first.message)
        assertNull(first.data)

        // A second attempt is refused again instead of reusing the first outcome. Each attempt
        // logs its own failure event, hence two.
        val second = customised.initialise3DSService(activity)
        assertEquals(1, second.status)
        assertFalse(ThreeDS2Manager.isInitialised())
        val failures = loggedEvents(activity).filter { it.getString("event_value").startsWith("ThreeDS SDK initialisation failed") }
        assertEquals(2, failures.size)
    }

    @Test
    fun mapperNamesTheSdkEnumsAndWarnings() {
        // toFontType returns an SDK enum whose name matches the font name; toButtonTextCase
        // returns the case name as a string.
        assertEquals("ROBOTO_MEDIUM", ThreeDsMapper.toFontType(FontName.ROBOTO_MEDIUM).name)
        assertEquals("LOWER_CASE", ThreeDsMapper.toButtonTextCase(ButtonTextCaseType.LOWER_CASE))
        // formatParam gives name=value followed by '&', which trimTrailingAmpersand removes; an
        // empty string passes through unchanged.
        assertEquals("a=1&b=2", ThreeDsMapper.trimTrailingAmpersand(ThreeDsMapper.formatParam("a", "1") + ThreeDsMapper.formatParam("b", "2")))
        assertEquals("", ThreeDsMapper.trimTrailingAmpersand(""))
        ThreeDS2Manager.threeDSService = WibmoThreeDS2ServiceImpl()
        // Here data holds the device warnings. Under Robolectric the SDK reports exactly one
        // warning, SW02, with HIGH severity.
        val warnings = api.initialise3DSService(activity).data as List<*>
        assertEquals(PayU3DS2DeviceWarning("SW02", "An emulator is being used to run the App.", DeviceSeverity.HIGH), warnings.single())
    }

    @Test
    fun deviceDetailsComeFromTheTransactionOfTheCardScheme() {
        behindLicenceCheck()
        // VISA with 2.2.0 gives status 0 and a PArqResponse built from the new transaction's
        // authentication parameters.
        val visa = api.extractDeviceDetails(CardData(CardScheme.VISA, "2.2.0"))
        assertEquals(0, visa.status)
        val arq = visa.data as PArqResponse
        val parameters = ThreeDS2Manager.transaction!!.authenticationRequestParameters
        assertEquals(parameters.sdkTransactionID, arq.getSdkTransID())
        assertEquals(parameters.sdkAppID, arq.getSdkAppID())
        assertEquals(parameters.deviceData, arq.getSdkEncData())
        assertEquals("P-256", arq.getCrv())
        assertEquals("EC", arq.getKty())
        // The y coordinate is URL-safe Base64 of 32 bytes, the coordinate size of a P-256 key.
        assertEquals(32, Base64.decode(arq.getY(), Base64.URL_SAFE).size)

        val mastercard = api.extractDeviceDetails(CardData(CardScheme.MASTERCARD, "2.1.0")).data as PArqResponse
        // Each call makes a new transaction, so the SDK transaction id differs between calls.
        assertFalse(arq.getSdkTransID() == mastercard.getSdkTransID())
    }

    @Test
    fun deviceDetailsNeedASchemeAndVersionTheSdkKnows() {
        behindLicenceCheck()
        // A null scheme or a null version each fail with status 1.
        val noScheme = api.extractDeviceDetails(CardData(null, "2.2.0"))
        assertEquals(1, noScheme.status)
        assertEquals("Card scheme or ThreeDS version cannot be null", noScheme.message)
        assertEquals(1, api.extractDeviceDetails(CardData(CardScheme.VISA, null)).status)
        // RUPAY is refused with its own message, and none of these failures leaves a transaction
        // in the manager.
        val rupay = api.extractDeviceDetails(CardData(CardScheme.RUPAY, "2.2.0"))
        assertEquals("Scheme not recognised, please try with VISA or MASTERCARD.", rupay.message)
        assertNull(ThreeDS2Manager.transaction)
    }

    @Test
    fun challengeNeedsATransaction() {
        val callback = RecordingCallback()
        // Without a transaction the challenge fails with error 2.
        api.initiateChallenge(activity, ChallengeParameter(), callback)
        assertEquals(2, callback.errorCode)

        behindLicenceCheck()
        api.extractDeviceDetails(CardData(CardScheme.VISA, "2.2.0"))
        // clean drops the transaction and the initialised state, so a challenge afterwards fails
        // the same way as before any setup.
        api.clean()
        api.initiateChallenge(activity, ChallengeParameter(), callback)
        assertFalse(ThreeDS2Manager.isInitialised())
        assertEquals(2, callback.errorCode)
    }

    @Test
    fun theCardholdersChallengeOutcomeReachesTheCallback() {
        behindLicenceCheck()
        api.extractDeviceDetails(CardData(CardScheme.MASTERCARD, "2.1.0"))
        val callback = RecordingCallback()
        api.initiateChallenge(activity, ChallengeParameter("ref", "signed", "acs-id", "server-id"), callback)
        // Device collection and the ACS start are logged to the second analytics file, once each
        // and in that order.
        val initiated = loggedEvents(activity, "clevertap_analytics").map { it.getString("evtName") }
        assertEquals(listOf("3DS_DEVICE_COLLECTION", "THREEDS_ACS_INITIATED"), initiated)
        val transaction = ThreeDS2Manager.transaction!!
        // ChallengeParameter's arguments become the transaction's challenge parameters.
        assertEquals("server-id", transaction.challengeParameters.get3DSServerTransactionID())
        assertEquals("signed", transaction.challengeParameters.acsSignedContent)
        val receiver = transaction.challengeStatusReceiver

        // Completion passes the transaction status straight to onSuccess.
        receiver.completed(CompletionEvent("Y", null))
        assertEquals("Y", callback.success)

        // Cancellation maps to code 5 and keeps the cardholder's message.
        receiver.cancelled(CompletionEvent(null, "Cancelled by the cardholder"))
        assertEquals(5 to "Cancelled by the cardholder", callback.errorCode to callback.errorMessage)

        // A timeout maps to code 3 with a fixed message.
        receiver.timedout()
        assertEquals(3 to "Time out", callback.errorCode to callback.errorMessage)

        // Runtime errors map to code 4. A null message is replaced by the generic text, as the
        // next call shows.
        receiver.runtimeError(RuntimeErrorEvent("ACS unreachable"))
        assertEquals(4 to "ACS unreachable", callback.errorCode to callback.errorMessage)
        receiver.runtimeError(RuntimeErrorEvent(null))
        assertEquals(4 to "Something went wrong, please try again", callback.errorCode to callback.errorMessage)

        // Protocol errors also map to code 4; an empty error message gets the same generic text.
        receiver.protocolError(ProtocolErrorEvent(ErrorMessage("")))
        assertEquals(4 to "Something went wrong, please try again", callback.errorCode to callback.errorMessage)
        receiver.protocolError(ProtocolErrorEvent(ErrorMessage("Invalid CRes")))
        assertEquals(4 to "Invalid CRes", callback.errorCode to callback.errorMessage)
        // The transaction is closed once the receiver has reported these outcomes.
        assertTrue(transaction.isClosed)
    }
}
