package com.payu.threedsbase.data

/** The device details of a 3DS2 transaction, as the 3DS SDK made them for the payment request. */
data class PArqResponse(
    private val sdkAppID: String?,
    private val sdkEncData: String?,
    private val sdkEphemPubKeyCrv: String?,
    private val sdkEphemPubKeyKty: String?,
    private val sdkEphemPubKeyX: String?,
    private val sdkEphemPubKeyY: String?,
    private val sdkTransID: String?,
    private val sdkReferenceNumber: String?
) {
    /**
     * The fields are private, so these getters are the only way to read them. equals and toString
     * still cover all of them.
     */
    fun getSdkAppID() = sdkAppID
    fun getSdkEncData() = sdkEncData
    fun getCrv() = sdkEphemPubKeyCrv
    fun getKty() = sdkEphemPubKeyKty
    fun getX() = sdkEphemPubKeyX
    fun getY() = sdkEphemPubKeyY
    fun getSdkTransID() = sdkTransID
    fun getSdkReferenceNumber() = sdkReferenceNumber
}
