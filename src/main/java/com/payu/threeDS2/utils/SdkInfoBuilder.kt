/*
 * Fills the payment params with SDK details for the 3DS request. It builds an SDKInfo from the
 * PArqResponse's encrypted data, ids and ephemeral public key, together with a fixed timeout and
 * render options. It also appends a platform entry to the SDK platform data JSON array.
 */
package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.threeDS2Params.SDKDeviceRenderOptions
import com.payu.paymentparamhelper.threeDS2Params.SDKEphemParams
import com.payu.paymentparamhelper.threeDS2Params.SDKInfo
import com.payu.threedsbase.data.PArqResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SdkInfoBuilder {
    fun populateSdkInfo(pArqResponse: PArqResponse, paymentParams: PaymentParams) {
        val sdkInfo = SDKInfo()
        sdkInfo.setSdkEncData(pArqResponse.getSdkEncData())
        sdkInfo.setSdkAppID(pArqResponse.getSdkAppID())
        sdkInfo.setSdkReferenceNumber(pArqResponse.getSdkReferenceNumber())
        sdkInfo.setSdkTransID(pArqResponse.getSdkTransID())
        sdkInfo.setSdkMaxTimeout("05")

        val sdkEphemKey = SDKEphemParams()
        sdkEphemKey.setCrv(pArqResponse.getCrv())
        sdkEphemKey.setKty(pArqResponse.getKty())
        sdkEphemKey.setX(pArqResponse.getX())
        sdkEphemKey.setY(pArqResponse.getY())
        sdkInfo.setSdkEphemPubKey(sdkEphemKey)

        val deviceRenderOptions = SDKDeviceRenderOptions()
        deviceRenderOptions.setSdkInterface("03")
        deviceRenderOptions.setSdkUiType(arrayListOf("05", "01", "02", "03", "04"))
        sdkInfo.setSdkDeviceRenderOptions(deviceRenderOptions)

        // setSdkInfo runs before the platform data step, so the SDKInfo is set even if the JSON
        // parsing below fails.
        paymentParams.setSdkInfo(sdkInfo)
        val platformDataStr = paymentParams.getSdkPlatformData()
        var platformDataArray = JSONArray()
        try {
            // Existing entries are kept and this SDK's entry is appended, so a one-element array
            // becomes a two-element array.
            platformDataArray = if (platformDataStr == null)
                JSONArray()
            else
                JSONArray(platformDataStr)

            val json = JSONObject().apply {
                put("platform", "android")
                put("name", "ThreeDS")
                put("version", "1.0.14")
            }
            platformDataArray.put(json)

        } catch (e: JSONException) {
            // malformed platform data is replaced by an empty array
        }
        // If parsing threw, the array is still the empty one from its declaration and the ThreeDS
        // entry is not added, so the params get [].
        val newPlatformData = platformDataArray.toString()
        paymentParams.setSdkPlatformData(newPlatformData)

    }

}
