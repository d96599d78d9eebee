/*
 * Runs the 3DS2 payment steps for the UI and publishes each stage as LiveData for observers to act
 * on. startThreeDsFlow initialises the service and collects device details. Later steps go through
 * executeCommand, which records currentCommand. The api layer replies through onSuccess or
 * onError, and both branch on that command. A frictionless initiation chains straight into
 * authorization; challenge, fallback and authentication-only cases go to observers. Final outcomes
 * go to SdkUiInitializer.callback, followed by apiLayer.clean().
 */
package com.payu.threedsui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.threedsbase.data.CardData
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.enums.APICommand
import com.payu.threedsbase.enums.TransactionFlowType
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsui.SdkUiInitializer
import org.json.JSONObject

class ThreeDsViewModel (application: Application): AndroidViewModel(application), PayU3DS2Callback {

    /**
     * executeCommand sets this before each call, and the callbacks read it to cast and route the
     * reply. If a second command starts before the first one replies, the first reply is read as
     * the second command's.
     */
    var currentCommand: APICommand? = null
    val arqResult = MutableLiveData<PArqResponse>()
    val binInfoResult = MutableLiveData<BinInfoResponse>()
    val loading = MutableLiveData<Boolean>()
    val dataReady = MutableLiveData<Boolean>()
    val fallbackAllowed = MutableLiveData<Boolean>()
    val arsResult = MutableLiveData<PArsResponse>()
    val authenticationOnly = MutableLiveData<Boolean>()
    val fallbackPostData = MutableLiveData<String>()
    val authorizationDone = MutableLiveData<Boolean>()

    // The response type depends on the command that was last executed
    override fun onSuccess(data: Any) {
        when (currentCommand) {
            APICommand.BinInfo -> {
                val binInfoResponse = (data as BinInfoResponse)
                // Only versions that start with "2." count as 3DS2. For example, "2.1.0" is stored
                // in the payment params and published. Null, empty or "1.0.2" instead leads to
                // fallback, or to error 106 when fallback is not allowed.
                if (!binInfoResponse.messageVersion.isNullOrEmpty() && binInfoResponse.messageVersion.startsWith(
                        "2."
                    )
                ) {
                    SdkUiInitializer.apiLayer.getPaymentParams().setThreeDSVersion(binInfoResponse.messageVersion)
                    binInfoResult.value = binInfoResponse
                } else {
                    if (SdkUiInitializer.apiLayer.isFallbackAllowed()) {
                        loading.value = false
                        fallbackAllowed.value = true
                    } else {
                        loading.value = false
                        SdkUiInitializer.callback.onError(
                            106,
                            "Card is not supported on 3DS2.0 flow"
                        )
                        SdkUiInitializer.apiLayer.clean()
                    }
                }
            }

            APICommand.InitiatePayment -> {
                val response = (data as PArsResponse)
                // A frictionless status authorizes at once with no challenge. A challenge status
                // hands the response to observers. Any other status ends the flow with error 1.
                when (response.threeDSTransStatus) {
                    TransactionFlowType.Frictionless.value -> {
                        executeCommand(APICommand.AuthorizePayment)
                    }

                    TransactionFlowType.Challenge.value -> {
                        arsResult.value = response
                    }

                    else -> {
                        loading.value = false
                        SdkUiInitializer.callback.onError(1, "Transaction failed")
                        SdkUiInitializer.apiLayer.clean()
                    }
                }
            }

            APICommand.AuthorizePayment -> {
                loading.value = false
                // Only a metaData.statusCode of "E000" counts as success. The getJSONObject and
                // getString calls throw if metaData or statusCode is missing.
                val jsonObject = JSONObject(data.toString())
                val jsonMetaData = jsonObject.getJSONObject("metaData")
                if (jsonMetaData.getString("statusCode") != "E000") {
                    SdkUiInitializer.callback.onPaymentFailure(data)
                } else {
                    SdkUiInitializer.callback.onPaymentSuccess(data)
                }
                SdkUiInitializer.apiLayer.clean()
            }

            APICommand.AuthenticatePayment -> {
                loading.value = false
                val response = JSONObject(data.toString())
                // Only an exact "FAILURE" status reports failure, and it passes only errorMessage.
                // Any other status reports success with the whole payload.
                if (response.getString("status") == "FAILURE") {
                    SdkUiInitializer.callback.onPaymentFailure(response.getString("errorMessage"))
                } else {
                    SdkUiInitializer.callback.onPaymentSuccess(data)
                }
                SdkUiInitializer.apiLayer.clean()
            }

            APICommand.ChallengeFlow -> {
                loading.value = false
                // data is cast to String, so a non-string reply throws. "Y" sets
                // authenticationOnly or authorizationDone, depending on the api layer's mode.
                if (data as String == "Y") {
                    if (SdkUiInitializer.apiLayer.isAuthenticationOnly()) {
                        authenticationOnly.value = true
                    } else {
                        authorizationDone.value = true
                    }
                } else {
                    loading.value = false
                    SdkUiInitializer.callback.onError(1, "Transaction failed")
                    SdkUiInitializer.apiLayer.clean()
                }
            }

            else -> Unit
        }
    }

    /**
     * The method returns early after publishing arqResult or fallbackAllowed. It reaches the end
     * only when a step fails and fallback is off: it then logs which step failed, reports that
     * step's status and message, and cleans up.
     */
    fun startThreeDsFlow(activity: Context, cardData: CardData) {

        val apiLayer = SdkUiInitializer.apiLayer
        // The cast throws ClassCastException if the Context passed in is not an Activity.
        var flowResult = apiLayer.initialise3DSService(activity as Activity)
        val errorLogPoint: String
        // A status of 0 means the step succeeded; any other value is passed to onError as the
        // error code.
        if (flowResult.status == 0) {
            flowResult = apiLayer.extractDeviceDetails(cardData)
            if (flowResult.status == 0) {
                arqResult.value = flowResult.data as PArqResponse
                return
            } else {

                if (apiLayer.isFallbackAllowed()) {
                    fallbackAllowed.value = true
                    return
                }
                loading.value = false
                errorLogPoint = "Device Details"
            }
        } else {

            if (apiLayer.isFallbackAllowed()) {
                fallbackAllowed.value = true
                return
            }
            loading.value = false
            errorLogPoint = "SDK Initialisation"
        }
        apiLayer.logData(
            errorLogPoint,
            "Flow Completed marked because fallback was not passed by merchant"
        )
        SdkUiInitializer.callback.onError(flowResult.status, flowResult.message)
        apiLayer.clean()
    }

    fun executeCommand(command: APICommand) {
        currentCommand = command
        // Loading is set before the call. Final branches clear it, but a successful BIN lookup
        // leaves it set for the next step.
        loading.value = true
        val apiLayer = SdkUiInitializer.apiLayer
        when (command) {
            // The BIN lookup uses the card number already held in the payment params.
            APICommand.BinInfo -> apiLayer.fetchBinInfo(CardBinInfoRequest(apiLayer.getPaymentParams().cardNumber), this)
            APICommand.InitiatePayment -> apiLayer.initiatePayment(this)
            APICommand.AuthorizePayment -> apiLayer.authorizePayment(this)
            APICommand.AuthenticatePayment -> apiLayer.authenticatePayment(this)
            // The challenge needs the activity and the ACS's parameters: initiateChallenge starts it.
            APICommand.ChallengeFlow -> Unit
        }
    }

    override fun generateHash(
        hashData: HashMap<String, String>,
        hashGenerationListener: PayUHashGeneratedListener
    ) {
        // The request is delegated unchanged to SdkUiInitializer.callback, along with the listener
        // it replies through.
        SdkUiInitializer.callback.generateHash(hashData, hashGenerationListener)
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        val apiLayer = SdkUiInitializer.apiLayer
        // Only a failed BIN lookup can switch to fallback, and loading is then left as it is.
        // Errors from any other command end the flow and clean up.
        if (apiLayer.isFallbackAllowed() && currentCommand == APICommand.BinInfo) {
            fallbackAllowed.value = true
        } else {
            loading.value = false
            // Error code 5 means the user cancelled the payment
            if (errorCode == 5) {
                SdkUiInitializer.callback.onPaymentCancel(true)
            } else {
                SdkUiInitializer.callback.onError(errorCode, errorMessage)
            }
            apiLayer.clean()
        }
    }
}
