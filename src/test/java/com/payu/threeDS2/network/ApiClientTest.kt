/*
 * Runs ApiClient against a local JDK HttpServer whose handler answers by request path, and checks
 * which HTTP outcomes reach ApiResultListener.onSuccess and which reach onError with a code and
 * message. Every test goes through send, which builds an HttpRequest, hands it to ApiClient with a
 * recording listener and waits until that listener holds an outcome. A new server is created
 * before each test and stopped after it, so the port can differ from test to test.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.awaitMain
import com.payu.threeDS2.interfaces.listeners.ApiResultListener
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** How ApiClient turns HTTP outcomes into success or error codes. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: HttpServer
    /**
     * Read again on every use, so a URL built after startServer carries the new server's port.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    private class Result : ApiResultListener {
        var outcome: Pair<Int, String>? = null
        override fun onSuccess(apiResponse: Any, timeTaken: Long) {
            // Success is stored as code 200 whatever the status line was, so a 200 pair in the
            // assertions means onSuccess ran.
            outcome = 200 to apiResponse.toString()
        }

        override fun onError(errorCode: Int, errorMessage: String, timeTaken: Long) {
            outcome = errorCode to errorMessage
        }
    }

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which base reads back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (code, body) = when (exchange.requestURI.path) {
                "/timeout" -> 504 to "{}"
                "/down" -> 503 to "{}"
                "/html" -> 200 to "<html></html>"
                else -> 200 to """{"query":"${exchange.requestURI.rawQuery}","method":"${exchange.requestMethod}"}"""
            }
            // The bodies are ASCII, so the character count equals the number of bytes written
            // next.
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun send(method: HttpMethod, url: String?, body: String? = "a=1", query: HashMap<String, Any>? = null): Pair<Int, String> {
        val result = Result()
        ApiClient().send(method, HttpRequest().apply {
            this.url = url
            this.body = body
            queryParams = query
        }, result)
        awaitMain { result.outcome != null }
        return result.outcome!!
    }

    @Test
    fun onlyA200WithJsonIsSuccess() {
        assertEquals(200 to """{"query":"txnid=t1","method":"GET"}""", send(HttpMethod.Get, "$base/ok", query = hashMapOf("txnid" to "t1")))
        // No query map is passed, so rawQuery is null and is echoed as the text null.
        assertEquals(200 to """{"query":"null","method":"POST"}""", send(HttpMethod.Post, "$base/ok"))
        assertEquals(504 to "Gateway timeout.", send(HttpMethod.Post, "$base/timeout"))
        // A 503 comes back as code 500 with the generic message; only 504 keeps its own code and
        // message.
        assertEquals(500 to "Something went wrong, please try again", send(HttpMethod.Post, "$base/down"))
        // A 200 whose body is not JSON is still an error, with the same 500 and generic message.
        assertEquals(500 to "Something went wrong, please try again", send(HttpMethod.Post, "$base/html"))
    }

    @Test
    fun badRequestsAndNetworkFailures() {
        assertEquals(1 to "Request body missing", send(HttpMethod.Post, "$base/ok", body = ""))
        assertEquals(1 to "API endpoint path missing", send(HttpMethod.Get, null))
        // Built while the server still runs; after stop nothing listens on this port, so the
        // request fails to connect and ApiClient reports code 1.
        val closedPort = "http://127.0.0.1:${server.address.port}/ok"
        server.stop(0)
        assertEquals(1 to "Something went wrong, please try again", send(HttpMethod.Post, closedPort))
        // A new server is started so the After method has one to stop.
        startServer()
    }
}
