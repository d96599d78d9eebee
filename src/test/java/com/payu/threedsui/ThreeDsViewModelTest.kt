/*
 * Tests ThreeDsViewModel on its own, after setUp resets the core and puts a fresh
 * RecordingUiCallback and a default API layer into SdkUiInitializer. Each test either sets
 * currentCommand and feeds a result, or starts the flow, and then checks what reaches the callback
 * and the view model's LiveData such as fallbackAllowed and loading. fallbackAllowed() swaps in an
 * API layer with fallback3DS1 on, and only the tests that need it call it.
 */
package com.payu.threedsui

import android.app.Activity
import com.payu.threeDS2.Merchant
import com.payu.threeDS2.apiLayer
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.loggedEvents
import com.payu.threeDS2.resetCore
import com.payu.threeDS2.testActivity
import com.payu.threeDS2.utils.ThreeDS2Manager
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.enums.APICommand
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsui.viewmodel.ThreeDsViewModel
import com.wibmo.threeds2.sdk.impl.WibmoThreeDS2ServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ThreeDsViewModel's rules, with the API layer and callback that the start joins it to. */
@RunWith(RobolectricTestRunner::class)
class ThreeDsViewModelTest {
    private lateinit var activity: Activity
    private lateinit var callback: RecordingUiCallback
    private lateinit var viewModel: ThreeDsViewModel

    @Before
    fun setUp() {
        resetCore()
        activity = testActivity()
        callback = RecordingUiCallback()
        SdkUiInitializer.callback = callback
        SdkUiInitializer.apiLayer = apiLayer(activity)
        viewModel = ThreeDsViewModel(activity.application)
    }

    private fun fallbackAllowed() {
        SdkUiInitializer.apiLayer = apiLayer(activity, PayU3DS2Config().apply { fallback3DS1 = true })
    }

    @Test
    fun eachCommandAsksForItsOwnHash() {
        // With hashing off, every command gets an empty hash map back and stops with error 105.
        callback = RecordingUiCallback(hashing = false)
        SdkUiInitializer.callback = callback
        // A reference id is in place for every command in the loop.
        SdkSessionState.referenceId = "ref1"
        for ((command, hash) in listOf(
            APICommand.BinInfo to "getBinInfo", APICommand.InitiatePayment to "payment",
            APICommand.AuthorizePayment to "authorizePayment", APICommand.AuthenticatePayment to "authenticatePayment"
        )) {
            // Cleared per command, so each check sees exactly that command's hash request followed
            // by its error.
            callback.events.clear()
            viewModel.executeCommand(command)
            assertEquals(command, viewModel.currentCommand)
            // The hash event names the key the command asked for, for example payment for
            // InitiatePayment.
            assertEquals(listOf("hash $hash", "error 105 Hash cannot be null"), callback.events)
        }
    }

    @Test
    fun deviceDetailsFailureEndsTheFlowOrFallsBack() {
        ThreeDS2Manager.threeDSService = WibmoThreeDS2ServiceImpl()
        // A RUPAY card is refused at device details: error 1, a Device Details log event, and the
        // manager left uninitialised.
        viewModel.startThreeDsFlow(activity, CardData(CardScheme.RUPAY, "2.2.0"))
        assertEquals(listOf("error 1 Scheme not recognised, please try with VISA or MASTERCARD."), callback.results)
        assertTrue(loggedEvents(activity).any { it.getString("event_key") == "Device Details" })
        assertEquals(false, ThreeDS2Manager.isInitialised())

        fallbackAllowed()
        // A fresh service is assigned before the second start.
        ThreeDS2Manager.threeDSService = WibmoThreeDS2ServiceImpl()
        viewModel.startThreeDsFlow(activity, CardData(null, "2.2.0"))
        // With fallback on and no scheme, the flow allows the bank page instead of reporting an
        // error.
        assertEquals(true, viewModel.fallbackAllowed.value)
    }

    @Test
    fun authorizationAndAuthenticationOutcomes() {
        viewModel.currentCommand = APICommand.AuthorizePayment
        // For AuthorizePayment the outcome is read from metaData.statusCode; E1008 is reported as
        // a failure.
        viewModel.onSuccess("""{"metaData":{"statusCode":"E1008"}}""")
        viewModel.currentCommand = APICommand.AuthenticatePayment
        // For AuthenticatePayment a status of FAILURE is a failure whose response is the
        // errorMessage text, not the JSON.
        viewModel.onSuccess("""{"status":"FAILURE","errorMessage":"Authentication failed"}""")
        assertEquals(listOf("failure", "failure"), callback.results)
        assertEquals("Authentication failed", callback.response)
        // Loading is off once a result has been reported.
        assertEquals(false, viewModel.loading.value)
    }

    @Test
    fun errorsFallBackOnlyAtBinInfo() {
        fallbackAllowed()
        viewModel.currentCommand = APICommand.BinInfo
        viewModel.onError(1, "Invalid bin")
        // At BinInfo with fallback on, the error only sets fallbackAllowed and the callback hears
        // nothing.
        assertEquals(true, viewModel.fallbackAllowed.value)
        assertEquals(emptyList<String>(), callback.events)

        viewModel.currentCommand = APICommand.InitiatePayment
        // Fallback is still on here, yet this error at InitiatePayment is passed straight to the
        // callback.
        viewModel.onError(108, "Please check hash")
        viewModel.currentCommand = APICommand.ChallengeFlow
        // An error during ChallengeFlow is reported as cancel.
        viewModel.onError(5, "Cancelled")
        assertEquals(listOf("error 108 Please check hash", "cancel"), callback.results)
    }
}
