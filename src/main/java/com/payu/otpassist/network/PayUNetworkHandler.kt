/*
 * Sends each PayUNetworkData as a form-encoded request through one OkHttp client with 30-second
 * connect and read timeouts, and hands the answer to the listener on the main thread under the
 * data's type. Every enqueued call is kept in a shared list so cancel() can stop all of them at
 * once. A call leaves the list when its answer reaches the main thread.
 */
package com.payu.otpassist.network

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Posts form data with its cookies and delivers each answer on the main thread, with code 0 when
 * the call failed; calls cancelled by cancel() deliver nothing.
 */
class PayUNetworkHandler {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val calls = mutableListOf<Call>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun executeApi(data: PayUNetworkData, listener: PayUAsyncTaskResponse) {
        val request = Request.Builder().url(data.url).apply {
            data.cookiesList?.takeIf { it.isNotEmpty() }?.let { header("Cookie", it) }
            method(data.requestType, data.request.orEmpty().toRequestBody("application/x-www-form-urlencoded".toMediaType()))
        }.build()
        val call = client.newCall(request)
        // The list is touched from the caller's thread, the main thread and cancel(), so every
        // access holds its lock.
        synchronized(calls) { calls += call }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) deliver(call) { listener.onPayUAsyncTaskResponse(data.type, "", null, 0) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use, so the response is closed before the answer is
                // posted; a missing body becomes an empty string.
                val body = response.use { it.body?.string().orEmpty() }
                deliver(call) { listener.onPayUAsyncTaskResponse(data.type, body, response.headers, response.code) }
            }
        })
    }

    private fun deliver(call: Call, answer: () -> Unit) {
        mainHandler.post {
            synchronized(calls) { calls -= call }
            // Checked again here because cancel() may run after the answer was posted but before
            // it runs, and the listener must then hear nothing.
            if (!call.isCanceled()) answer()
        }
    }

    fun cancel() {
        synchronized(calls) {
            calls.forEach { it.cancel() }
            calls.clear()
        }
    }
}
