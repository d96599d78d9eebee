/*
 * Runs a card payment through ThreeDsActivity with 3DS1 fallback enabled. A ThreeDS2ApiLayer
 * holding the payment params, and a callback that hashes, are installed on SdkUiInitializer before
 * the activity is built. Once the view model publishes fallback post data, the test posts that
 * data itself to the gateway to read the bank page. It then calls the WebView's JavaScript bridge
 * as the page's Pay button would. Last, it advances the main looper past the merchant response
 * timeout until the callback records an outcome.
 */
package examples

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsui.R
import com.payu.threedsui.SdkUiInitializer
import com.payu.threedsui.ThreeDsActivity
import com.payu.threedsui.ThreeDsUiCallback
import com.payu.threedsui.webivew.PaymentResultHandler
import gateway.StandInGateway
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/**
 * A merchant's 3DS2 card payment against the stand-in gateway: the 3DS SDK refuses its licence,
 * so the payment falls back to the bank's 3DS1 page, which this example plays.
 *
 *     mvn -B test -Dtest=ThreeDsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ThreeDsExample {
    private val key = "exampleKey"
    private val salt = "exampleSalt"

    @Test
    fun payWithFallback() {
        // Registers the key and salt that the callback's hashes below are made with.
        StandInGateway.start().addMerchant(key, salt)

        // The merchant's part: config, payment params and a callback that hashes with the salt.
        val config = PayU3DS2Config().apply {
            // Lets the payment go on to the bank's 3DS1 page when 3DS2 cannot proceed; the rest of
            // the test relies on that path.
            fallback3DS1 = true
            // In milliseconds. The test later idles the main looper for exactly this long after
            // the bridge call.
            merchantResponseTimeout = 2000L
        }
        SdkUiInitializer.apiLayer = ThreeDS2ApiLayer(config).apply {
            setPaymentParams(PaymentParams().apply {
                key = this@ThreeDsExample.key
                txnId = "order-" + System.currentTimeMillis()
                amount = "1250.00"
                productInfo = "shoes"
                firstName = "Ravi"
                email = "ravi@example.com"
                surl = "https://merchant.example/success"
                furl = "https://merchant.example/failure"
                cardNumber = "4012001037141112"
                nameOnCard = "Ravi Kumar"
                cvv = "321"
                expiryMonth = "08"
                expiryYear = "2031"
            })
        }
        var outcome: String? = null
        SdkUiInitializer.callback = object : ThreeDsUiCallback {
            // Each value of hashData is hashed with the salt appended and kept under its own key.
            // The result goes back to the SDK through the listener.
            override fun generateHash(hashData: HashMap<String, String>, listener: PayUHashGeneratedListener) {
                println("merchant: hashing ${hashData.keys}")
                listener.onHashGenerated(HashMap(hashData.mapValues { sha512(it.value + salt) }))
            }

            override fun onPaymentSuccess(response: Any?) {
                outcome = "success: $response"
            }

            override fun onPaymentFailure(response: Any?) {
                outcome = "failure: $response"
            }

            override fun onPaymentCancel(isTxnInitiated: Boolean) {
                outcome = "cancelled"
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                outcome = "error $errorCode: $errorMessage"
            }
        }

        // Only built, not yet created, so the memory shadow below is in place before onCreate
        // runs.
        val controller = Robolectric.buildActivity(ThreeDsActivity::class.java)
        // Robolectric's device reports no memory, which the SDK's analytics divide by; a real one does.
        shadowOf(controller.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        // 4L shl 30 bytes is 4 GiB of total memory and 1L shl 30 bytes is 1 GiB available. setup
        // now runs the activity's lifecycle.
        val activity = controller.setup().get()
        // Non-null fallback post data marks that 3DS2 gave up and the fallback is ready.
        waitFor { activity.viewModel.fallbackPostData.value != null }
        println("3DS2 refused (licence), fallback to the bank page")

        // The bank page, as the WebView gets it, and the cardholder pressing Pay on it.
        val page = (URL("https://test.payment-gateway.example/_payment").openConnection() as HttpsURLConnection).run {
            // POSTs the fallback post data straight to the gateway, as the WebView would, to read
            // the page the cardholder would see.
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write(activity.viewModel.fallbackPostData.value!!.toByteArray()) }
            inputStream.use { it.readBytes().decodeToString() }
        }
        // Prints the first h3 heading and the paragraph after it, joined with " - ".
        println("bank page: " + Regex("<h3>(.*?)</h3><p>(.*?)</p>").find(page)!!.groupValues.drop(1).joinToString(" - "))
        // The object the activity registered as the "PayU" JavaScript interface on its fallback
        // WebView.
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.wvFallback)).getJavascriptInterface("PayU") as PaymentResultHandler
        // Calls the bridge as the bank page's script would, reporting a 3DS1 success.
        bridge.onSuccess("""{"status":"success","mode":"3DS1"}""")
        // Advances the main looper's clock by the 2000 ms timeout, running tasks delayed by up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.merchantResponseTimeout))
        waitFor { outcome != null }
        println("merchant callback: $outcome")
    }
}
