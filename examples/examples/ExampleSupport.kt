package examples

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.security.MessageDigest

/** The merchant's hash: the lowercase hex SHA-512 of the hash string with the salt appended. */
fun sha512(text: String): String =
    MessageDigest.getInstance("SHA-512").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Lets the app's main thread run until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Gives the condition up to 20 seconds, idling the main looper every 20 ms.
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // The condition is checked once more after the loop, so one that holds at the last moment
    // still passes; otherwise this throws IllegalStateException "timed out".
    check(condition()) { "timed out" }
}

/** Runs the block with what is printed also kept, as the phone keeps the stand-in gateway's SMS. */
fun <T> keepingPrinted(block: (ByteArrayOutputStream) -> T): T {
    val printed = ByteArrayOutputStream()
    val console = System.out
    // Every byte goes both to the real console and to the buffer. The stream flushes
    // automatically.
    System.setOut(PrintStream(object : OutputStream() {
        override fun write(b: Int) {
            console.write(b)
            printed.write(b)
        }
    }, true))
    try {
        return block(printed)
    } finally {
        // System.out is restored even when the block throws.
        System.setOut(console)
    }
}
