package com.payu.otpassist.models

/** The bank page offered to the merchant: an issuer URL with its post data, or an ACS page. */
class PayUAcsRequest {
    /**
     * Fields that are not set stay null. issuerPostData goes with issuerUrl.
     */
    var issuerUrl: String? = null
    var issuerPostData: String? = null
    var acsTemplate: String? = null
}
