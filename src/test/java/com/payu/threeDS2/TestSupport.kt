package com.payu.threeDS2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkSessionState
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threeDS2.utils.CleverTapLogger
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threeDS2.utils.ThreeDS2Manager
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import gateway.StandInGateway
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/** The merchant's part that the tests play: its key and salt, known to the stand-in gateway. */
object Merchant {
    const val KEY = "testKey"
    const val SALT = "testSalt"

    fun startGateway(): StandInGateway = StandInGateway.start().also {
        it.addMerchant(KEY, SALT)
        it.addOffer(KEY, "ICICI750", true, 750.0)
    }

    /**
     * This is the lowercase hex of SHA-512 over hashString followed by SALT, 128 characters long.
     * For example, "testKey|getBinInfo|1|" is hashed as "testKey|getBinInfo|1|testSalt".
     */
    fun hash(hashString: String): String =
        MessageDigest.getInstance("SHA-512").digest((hashString + SALT).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** A card payment; the card number picks the stand-in's 3DS2 outcome. */
    fun params(cardNumber: String = "4012001037141112", txnId: String = "txn" + System.nanoTime()) =
        PaymentParams().apply {
            key = KEY
            this.txnId = txnId
            // The amount appears exactly as written here in the authorize hash string.
            amount = "10.00"
            productInfo = "book"
            firstName = "Asha"
            email = "asha@example.com"
            surl = "https://merchant.example/success"
            furl = "https://merchant.example/failure"
            this.cardNumber = cardNumber
            nameOnCard = "Asha Rao"
            cvv = "123"
            expiryMonth = "12"
            expiryYear = "2030"
        }
}

/** Records what a 3DS2 call reports; hashes are computed with the merchant's salt unless hashing is off. */
open class RecordingCallback(private val hashing: Boolean = true) : PayU3DS2Callback {
    var hashData: HashMap<String, String>? = null
    var success: Any? = null
    var errorCode: Int? = null
    var errorMessage: String? = null

    override fun generateHash(hashData: HashMap<String, String>, listener: PayUHashGeneratedListener) {
        this.hashData = hashData
        // Every value is hashed under its own key. With hashing off the listener is never called,
        // so the core's hash wait runs out.
        if (hashing) listener.onHashGenerated(HashMap(hashData.mapValues { Merchant.hash(it.value) }))
    }

    override fun onSuccess(data: Any?) {
        success = data
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    /**
     * Either outcome ends a wait. Fields are never cleared, so a reused callback stays done.
     */
    fun done() = success != null || errorCode != null
}

/** Runs the main looper until the condition holds, failing after the timeout. */
fun awaitMain(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // A condition that already holds returns without running the looper.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Callbacks reach the test only when the main looper is idled. The sleep gives background
        // work time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun testActivity(): Activity = reportsMemory(Robolectric.buildActivity(Activity::class.java).setup().get())

/** Makes the activity's device report its memory, as real devices do (the analytics log it). */
fun <T : Activity> reportsMemory(activity: T): T {
    val memory = ActivityManager.MemoryInfo().apply {
        // 4 GiB total (4,294,967,296 bytes), of which 1 GiB is available.
        totalMem = 4L shl 30
        availMem = 1L shl 30
    }
    shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
    return activity
}

/** Forgets what an earlier test left in the core's singletons. */
fun resetCore() {
    // These statics outlive a test. A transaction left here would let a later test find one it
    // never made.
    ThreeDS2Manager.threeDSService = null
    ThreeDS2Manager.transaction = null
    PayUAnalyticsLogger.analytics = null
    PayUAnalyticsLogger.appContext = null
    CleverTapLogger.clevertapAnalytics = null
    SdkSessionState.referenceId = null
}

/** The events the analytics channel kept in the app's files folder, in order. */
fun loggedEvents(context: Context, file: String = "payu_analytics"): List<JSONObject> =
    File(context.filesDir, file).takeIf { it.exists() }?.readLines().orEmpty().map { JSONObject(it) }

fun apiLayer(activity: Activity, config: PayU3DS2Config = PayU3DS2Config(), params: PaymentParams = Merchant.params()) =
    ThreeDS2ApiLayer(config).apply {
        setPaymentParams(params)
        setContext(activity)
    }
