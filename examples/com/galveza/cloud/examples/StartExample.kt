/*
 * Exercises MainActivity's JavaScript bridge without a page. It takes the NativeBridge that the
 * activity registered from the WebView's shadow, calls it as page script would, and prints the
 * scripts the app sends back. Each line is fully settled before the next: the bridge call, a
 * looper drain, the billing answers from TapTapClient, and a second drain.
 */
package com.galveza.cloud.examples

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.galveza.cloud.MainActivity
import com.galveza.cloud.bridge.NativeBridge
import java.io.File
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * Starts the app's launcher activity under Robolectric, its host, with a TapTap client installed,
 * and plays the H5 page: reads calls from the file named by -Dcalls, one a line
 * ("module method {params}"), calls window.NativeBridge.call for each as the page would (from
 * another thread), lets the main thread run, and prints every script that the app evaluates into the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartExample {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The client is installed before setup runs onCreate, so anything the activity checks at
        // start already sees the client package.
        val client = TapTapClient(controller.get())
        val activity = controller.setup().get()
        // MainActivity makes the WebView itself the content view, so it is the first child of the
        // content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val page = Shadow.extract<RecordingWebView>(webView)
        // Taken from the shadow's record of addJavascriptInterface, so the test calls the same
        // bridge object the page would.
        val bridge = page.getJavascriptInterface(NativeBridge.BRIDGE_NAME) as NativeBridge
        val calls = File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }
        // The index becomes the callback id cb0, cb1 and so on, which lets each printed answer be
        // matched to its line.
        for ((index, line) in calls.withIndex()) {
            // Splits into at most three fields, and the third keeps its inner spaces. The appended
            // empty string gives a line without params an empty third field. For example, "a b
            // {\"x\": 1}" yields module a, method b and params {"x": 1}, while "a b" yields params
            // "".
            val (module, method, params) = (line.trim().split(Regex("\\s+"), limit = 3) + "").take(3)
            println("> $line")
            // The page's calls arrive on the WebView's JavaScript thread, not the main thread.
            thread { bridge.call(module, method, params, "cb$index") }.join()
            // Runs what the bridge posted to the main thread, so any billing activity has been
            // started before answer.
            shadowOf(Looper.getMainLooper()).idle()
            client.answer()
            shadowOf(Looper.getMainLooper()).idle()
            page.scripts.forEach { println("  $it") }
            // Cleared so the next line prints only the scripts it caused.
            page.scripts.clear()
        }
    }
}
