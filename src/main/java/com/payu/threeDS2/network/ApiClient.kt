/*
 * Sends one HTTP request per send call through OkHttp and reports the outcome to an
 * ApiResultListener on the main thread. send checks the HttpRequest, builds a request with a
 * form-encoded body for Post or a query string otherwise, and enqueues it with a ResponseCallback
 * that holds the listener, the start time and this client. The callback reads the body on OkHttp's
 * worker thread, then posts to the main looper, where the status code and whether the body is a
 * JSON object decide between onSuccess and onError. Every report carries the milliseconds elapsed
 * since send began.
 */
package com.payu.threeDS2.network

import android.os.Handler
import android.os.Looper
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import io.ktor.http.HttpMethod
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class ApiClient {

    /**
     * Holds the call made by the latest send; each send replaces it.
     */
    var call: Call? = null

    fun send(
        httpMethod: HttpMethod,
        httpRequest: HttpRequest,
        listener: ApiResultListener
    ) {

        val timestamp = System.currentTimeMillis()

        // The body check runs before the URL check, so a Post lacking both reports only the
        // missing body; both checks return before any client is built.
        if (httpMethod == HttpMethod.Post && httpRequest.body.isNullOrEmpty()) {
            listener.onError(
                1,
                "Request body missing",
                System.currentTimeMillis() - timestamp
            )
            return
        }

        if (httpRequest.url.isNullOrEmpty()) {
            listener.onError(
                1,
                "API endpoint path missing",
                System.currentTimeMillis() - timestamp
            )
            return
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        val mediaType = "application/x-www-form-urlencoded".toMediaType()

        val request = Request.Builder().apply {
            addHeader("accept", "application/json")

            // Only Post sets a method; every other HttpMethod falls through to the builder's
            // default GET.
            if (httpMethod == HttpMethod.Post) {
                post(
                    httpRequest.body!!.toRequestBody(mediaType)
                )
                url(httpRequest.url!!)
            } else {
                var query = ""
                httpRequest.queryParams?.forEach { (k, v) ->
                    query += "$k=$v&"
                }
                // Drops the trailing ampersand: params a=1 and b=2 give "a=1&b=2&" and then
                // "a=1&b=2"; with null or empty params the URL ends in a bare "?".
                query = query.dropLast(1)

                url("${httpRequest.url}?$query")
            }

            // Caller headers are added after accept with addHeader, so a caller's own accept
            // header adds a second value rather than replacing the first.
            httpRequest.headers?.forEach { (k, v) ->
                addHeader(k, v)
            }

        }.build()

        call = client.newCall(request)

        call?.enqueue(ResponseCallback(listener, timestamp, this@ApiClient))
    }

    private fun isValidJson(json: String?) = try {
        JSONObject(json)
        true
    } catch (e: Exception) {
        false
    }

    class ResponseCallback(
        private val listener: ApiResultListener,
        private val timestamp: Long,
        private val apiClient: ApiClient
    ) : Callback {

        /**
         * Transport failures reach the listener as code 1, the same code send uses for its two
         * validation errors.
         */
        override fun onFailure(call: Call, e: IOException) {
            Handler(Looper.getMainLooper()).post {
                notifyFailure(listener, timestamp)
            }
        }

        override fun onResponse(call: Call, response: Response) {

            // The body is read here on the worker thread; handleResponse uses only this string,
            // never response.body.
            val responseBody = response.body?.string()

            Handler(Looper.getMainLooper()).post {
                handleResponse(response, listener, timestamp, apiClient, responseBody)
            }
        }


        companion object{
            private fun handleResponse(
                response: Response,
                listener: ApiResultListener,
                timestamp: Long,
                apiClient: ApiClient,
                responseBody: String?
            ) {

                // Branches are tried in order: 504 keeps its own code, any other status of 500 or
                // more becomes 500, and success needs both a body that parses as a JSON object and
                // exactly 200, so a 201 with valid JSON or a 200 with plain text ends in the last
                // branch as 500.
                when {
                    // Gateway timeout
                    response.code == 504 -> {
                        listener.onError(
                            504,
                            "Gateway timeout.",
                            System.currentTimeMillis() - timestamp
                        )
                    }

                    response.code >= 500 -> {
                        listener.onError(
                            500,
                            "Something went wrong, please try again",
                            System.currentTimeMillis() - timestamp
                        )
                    }

                    // Proper success scenario
                    apiClient.isValidJson(responseBody) && response.code == 200 -> {
                        listener.onSuccess(
                            responseBody.orEmpty(),
                            System.currentTimeMillis() - timestamp
                        )
                    }

                    else -> {
                        listener.onError(
                            500,
                            "Something went wrong, please try again",
                            System.currentTimeMillis() - timestamp
                        )
                    }
                }
            }

            private fun notifyFailure(
                listener: ApiResultListener,
                timestamp: Long
            ) {
                listener.onError(
                    1,
                    "Something went wrong, please try again",
                    System.currentTimeMillis() - timestamp
                )
            }

        }

    }
}
