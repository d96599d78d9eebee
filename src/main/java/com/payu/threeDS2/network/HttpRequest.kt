/*
 * Mutable holder of the URL, body, headers and query parameters that ApiClient.send reads.
 */
package com.payu.threeDS2.network

class HttpRequest {
    var url: String? = null
    var body: String? = null
    var headers: HashMap<String, String>? = null
    var queryParams: HashMap<String, Any>? = null
}
