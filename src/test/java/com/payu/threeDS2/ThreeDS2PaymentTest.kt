/*
 * Drives ThreeDS2ApiLayer's gateway calls end to end against the local gateway that setUp starts
 * with the merchant's key and salt. Each call goes through run: run hands a RecordingCallback to
 * the call, then pumps the main looper until the callback holds a success or an error. The
 * callback signs whatever hash strings the layer asks for with the salt, which is how each call's
 * hash string and signing are checked. Payment tests first put SDK info into the params through
 * withSdkInfo. The card number picks the gateway's 3DS2 outcome: frictionless, challenge, decline
 * or not enrolled.
 */
package com.payu.threeDS2

import android.app.Activity
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The gateway calls of the 3DS2 core, against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class ThreeDS2PaymentTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The core keeps its service, transaction, analytics and session reference in singletons.
        // Resetting them first keeps an earlier test's leftovers from changing these results.
        resetCore()
        // The returned gateway is not kept; the tests only need it running and knowing this
        // merchant.
        Merchant.startGateway()
        activity = testActivity()
    }

    /**
     * Passing a callback lets a test change how hashes are answered. awaitMain fails after its
     * default timeout if neither onSuccess nor onError arrives.
     */
    private fun run(call: (RecordingCallback) -> Unit, callback: RecordingCallback = RecordingCallback()): RecordingCallback {
        call(callback)
        awaitMain { callback.done() }
        return callback
    }

    private fun pay(api: ThreeDS2ApiLayer) = run({ api.initiatePayment(it) })

    @Test
    fun binInfoAsksForTheHashAndTurnsTheAnswerIntoBinInfo() {
        val api = apiLayer(activity)
        val callback = run({ api.fetchBinInfo(CardBinInfoRequest("5123451037141112"), it) })
        // The bin info hash string is key|getBinInfo|1| with an empty last field; the callback
        // appends the salt to exactly this string before hashing.
        assertEquals(hashMapOf("getBinInfo" to "testKey|getBinInfo|1|"), callback.hashData)
        val info = callback.success as BinInfoResponse
        assertEquals("MASTERCARD", info.cardType)
        assertEquals("ICICI Bank", info.issuingBank)
        assertEquals("512345", info.bin)
        assertEquals("2.1.0", info.messageVersion)
        assertEquals(1, info.siSupported)

        // An unknown bin reaches onError with code 1 and the gateway's message.
        val unknown = run({ api.fetchBinInfo(CardBinInfoRequest("999999"), it) })
        assertEquals(1 to "Invalid bin", unknown.errorCode to unknown.errorMessage)
        val events = loggedEvents(activity).filter { it.getString("event_key") == "Bin Info API" }
        // Both calls log a "Bin Info API" event: an empty value on success, and "Error " plus the
        // message on failure.
        assertEquals(listOf("", "Error Invalid bin"), events.map { it.getString("event_value") })
        assertEquals("testKey", events[0].getString("merchant_key"))
    }

    @Test
    fun binInfoRulesAndHashErrors() {
        val noKey = RecordingCallback()
        // These rule checks are read without awaiting, so they report before returning. A null
        // merchant key gives 102.
        apiLayer(activity, params = Merchant.params().apply { key = null }).fetchBinInfo(CardBinInfoRequest("401200"), noKey)
        assertEquals(102 to "Merchant key cannot be null or empty", noKey.errorCode to noKey.errorMessage)

        val api = apiLayer(activity)
        val noCard = RecordingCallback().also { api.fetchBinInfo(CardBinInfoRequest(""), it) }
        assertEquals(101, noCard.errorCode)

        // Answers with an empty hash under the requested command, which the layer refuses with
        // 105.
        val emptyHash = object : RecordingCallback(hashing = false) {
            override fun generateHash(hashData: HashMap<String, String>, listener: PayUHashGeneratedListener) {
                listener.onHashGenerated(hashMapOf("getBinInfo" to ""))
            }
        }
        api.fetchBinInfo(CardBinInfoRequest("401200"), emptyHash)
        assertEquals(105, emptyHash.errorCode)
    }

    @Test
    fun noHashWithinTenSecondsEndsTheCall() {
        // With hashing off the listener is never called, so only the layer's own wait can end the
        // call. The 12 seconds given here leave room beyond the ten the test name states.
        val silent = RecordingCallback(hashing = false)
        apiLayer(activity).fetchBinInfo(CardBinInfoRequest("401200"), silent)
        awaitMain(12000) { silent.done() }
        assertEquals(1 to "Hash not received", silent.errorCode to silent.errorMessage)
    }

    @Test
    fun sdkInfoGoesIntoThePaymentParams() {
        val params = Merchant.params().apply { sdkPlatformData = """[{"platform":"android","name":"app"}]""" }
        val api = apiLayer(activity, params = params)
        // PArqResponse's arguments map in order to app id, encrypted data, curve, key type, x, y,
        // transaction id and reference number, as the assertions below show.
        api.updatePaymentParamsWithSDKInfo(PArqResponse("app", "enc", "P-256", "EC", "x1", "y1", "trans", "ref"))
        with(params.sdkInfo) {
            assertEquals("app" to "trans", sdkAppID to sdkTransID)
            assertEquals("enc" to "ref", sdkEncData to sdkReferenceNumber)
            // The timeout "05" and interface "03" are not in the response; the layer supplies
            // them.
            assertEquals("05", sdkMaxTimeout)
            assertEquals(listOf("P-256", "EC", "x1", "y1"), sdkEphemPubKey.run { listOf(crv, kty, x, y) })
            assertEquals("03", sdkDeviceRenderOptions.sdkInterface)
        }
        // The layer appends its own ThreeDS entry to the merchant's platform array, so one entry
        // becomes two.
        val platforms = JSONArray(params.sdkPlatformData)
        assertEquals(2, platforms.length())
        assertEquals("ThreeDS", platforms.getJSONObject(1).getString("name"))

        // Platform data that is not JSON is replaced by an empty array, with no ThreeDS entry
        // added and no error.
        params.sdkPlatformData = "not json"
        api.updatePaymentParamsWithSDKInfo(PArqResponse("app", "enc", "P-256", "EC", "x1", "y1", "trans", "ref"))
        assertEquals("[]", params.sdkPlatformData)
    }

    @Test
    fun frictionlessPaymentIsAuthorized() {
        // Payment needs SDK info in the params; withSdkInfo runs the same update as the test
        // above.
        val params = Merchant.params().withSdkInfo()
        val api = apiLayer(activity, params = params)
        val paid = pay(api)
        // initiatePayment asks for exactly one hash, under the key "payment".
        assertEquals("payment", paid.hashData!!.keys.single())
        val ars = paid.success as PArsResponse
        assertEquals("Y", ars.threeDSTransStatus)
        assertEquals("2.2.0", ars.threeDSVersion)
        assertTrue(ars.cavv.isNotEmpty())
        // A successful initiation leaves a session reference id, which authenticatePayment later
        // puts in its hash string.
        assertTrue(SdkSessionState.referenceId.isNotEmpty())

        val authorized = run({ api.authorizePayment(it) })
        // The authorize hash string is key|authorizePayment|txnId|amount|, with the amount as
        // written in the params, "10.00".
        assertEquals(hashMapOf("authorizePayment" to "testKey|authorizePayment|${params.txnId}|10.00|"), authorized.hashData)
        val meta = JSONObject(authorized.success as String).getJSONObject("metaData")
        assertEquals("E000", meta.getString("statusCode"))
        // A second authorize of the same transaction still reaches onSuccess, but with E1008 in
        // the body, so a repeat is reported in the response rather than through onError.
        val again = JSONObject(run({ api.authorizePayment(it) }).success as String)
        assertEquals("E1008", again.getJSONObject("metaData").getString("statusCode"))
    }

    @Test
    fun challengePaymentCarriesTheAcsDetails() {
        // This card number with version 2.1.0 leads the gateway to a challenge instead of a
        // frictionless result.
        val ars = pay(apiLayer(activity, params = Merchant.params("5123451037141112").withSdkInfo("2.1.0"))).success as PArsResponse
        assertEquals("C", ars.threeDSTransStatus)
        assertEquals("3DS_STAND_IN_ACS", ars.acsReferenceNumber)
        // These values are what ChallengeParameter carries into the native challenge step.
        assertTrue(ars.acsSignedContent.isNotEmpty() && ars.acsTransID.isNotEmpty() && ars.threeDSServerTransID.isNotEmpty())
    }

    @Test
    fun paymentErrorsComeFromParamsHashAndGateway() {
        // Param validation comes first: this number gets the same 5016 that PaymentPostParams
        // gives it.
        val badCard = pay(apiLayer(activity, params = Merchant.params("4012001037141113").withSdkInfo()))
        assertEquals(5016, badCard.errorCode)

        val wrongSalt = object : RecordingCallback(hashing = false) {
            override fun generateHash(hashData: HashMap<String, String>, listener: PayUHashGeneratedListener) {
                // Hashes a changed string, so the signature no longer matches the request. The
                // gateway's refusal arrives as 108.
                listener.onHashGenerated(hashMapOf("payment" to Merchant.hash(hashData["payment"] + "x")))
            }
        }
        apiLayer(activity, params = Merchant.params().withSdkInfo()).initiatePayment(wrongSalt)
        awaitMain { wrongSalt.done() }
        assertEquals(108 to "Please check hash", wrongSalt.errorCode to wrongSalt.errorMessage)

        // This card with version 1.0.2 ends in error 1 with the not-enrolled message rather than a
        // PArsResponse.
        val notEnrolled = pay(apiLayer(activity, params = Merchant.params("4386281037141118").withSdkInfo("1.0.2")))
        assertEquals(1 to "Card is not enrolled for 3DS2 authentication", notEnrolled.errorCode to notEnrolled.errorMessage)
    }

    @Test
    fun authorizeValidatesAmountKeyAndTxnId() {
        // These checks report at once, so the callback is read without awaiting.
        fun authorize(change: PaymentParams.() -> Unit) =
            RecordingCallback().also { apiLayer(activity, params = Merchant.params().apply(change)).authorizePayment(it) }
        assertEquals(103, authorize { amount = "5,00" }.errorCode)
        // With both a bad amount and an empty key the result is 102, so the key is checked before
        // the amount.
        assertEquals(102, authorize { amount = "5,00"; key = "" }.errorCode)
        assertEquals(104, authorize { txnId = null }.errorCode)
    }

    @Test
    fun authenticationOnlyPaymentIsAuthenticatedNotAuthorized() {
        // In authentication-only mode authorize still reaches onSuccess but carries E1010, and
        // authenticatePayment becomes the step that completes the flow.
        val config = PayU3DS2Config().apply { isAuthenticationOnly = true }
        val api = apiLayer(activity, config, Merchant.params().withSdkInfo())
        assertTrue(api.isAuthenticationOnly())
        pay(api)
        val authorized = JSONObject(run({ api.authorizePayment(it) }).success as String)
        assertEquals("E1010", authorized.getJSONObject("metaData").getString("statusCode"))

        val authenticated = run({ api.authenticatePayment(it) })
        val hashString = authenticated.hashData!!.getValue("authenticatePayment")
        // Unlike the bin info and authorize strings, which start with the key, this one starts
        // with the command, then the txn id and the session reference from initiation.
        assertTrue(hashString.startsWith("authenticatePayment|${api.getPaymentParams().txnId}|${SdkSessionState.referenceId}|"))
        val data = JSONObject(authenticated.success as String)
        assertEquals("SUCCESS" to "Y", data.getString("status") to data.getString("threeDSTransStatus"))
    }

    @Test
    fun declinedAuthenticationIsError1() {
        val api = apiLayer(activity, params = Merchant.params("4573921037141112").withSdkInfo())
        // A decline (status N) still reaches onSuccess at initiation; only authenticatePayment
        // turns it into error 1.
        assertEquals("N", (pay(api).success as PArsResponse).threeDSTransStatus)
        val authenticated = run({ api.authenticatePayment(it) })
        assertEquals(1 to "Authentication failed", authenticated.errorCode to authenticated.errorMessage)
    }

    @Test
    fun bankScriptIsStoredUnpacked() {
        // The script is read right after the call without awaiting, from the file "initialize" in
        // the app's files folder.
        apiLayer(activity).getBankJS("https://test.payu.in/js/bank.js")
        val script = File(activity.filesDir, "initialize").readText()
        assertEquals("window.bankPage = { host: 'test.payu.in', otpLength: 6 };\n", script)
    }

    @Test
    fun sessionSettingsAndLogging() {
        // Fallback to 3DS1 is off by default and follows the config flag.
        assertFalse(apiLayer(activity).isFallbackAllowed())
        val api = apiLayer(activity, PayU3DS2Config().apply { fallback3DS1 = true })
        assertTrue(api.isFallbackAllowed())
        assertFalse(api.isAuthenticationOnly())
        // Building the layer with params records their txn id in the session state.
        assertEquals(api.getPaymentParams().txnId, SdkSessionState.transactionId)
        // The logged event carries that txn id and the SDK version, as well as the key and value
        // given here.
        api.logData("Device Details", "Flow Completed")
        val event = loggedEvents(activity).last()
        assertEquals("Device Details" to "Flow Completed", event.getString("event_key") to event.getString("event_value"))
        assertEquals(SdkSessionState.transactionId, event.getString("txnid"))
        assertEquals("1.0.14", event.getString("SDK version"))
    }

    /**
     * The version is set before the SDK info update runs through a separate layer. The params
     * object is changed in place, so the caller's own layer sees the result.
     */
    private fun PaymentParams.withSdkInfo(version: String = "2.2.0") = apply {
        threeDSVersion = version
        apiLayer(activity, params = this)
            .updatePaymentParamsWithSDKInfo(PArqResponse("app", "enc", "P-256", "EC", "x", "y", "trans", "ref"))
    }
}
