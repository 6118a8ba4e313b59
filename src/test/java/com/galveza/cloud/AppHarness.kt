/*
 * Base class for Robolectric tests that drive MainActivity through its JavaScript bridge the way
 * the H5 page would. startApp clears login and compliance state, then builds a TapTapClient from
 * the activity before setup runs its lifecycle, and finally finds the WebView and its
 * RecordingWebView shadow. send calls the bridge on a worker thread and returns the callback id,
 * and idle drains the main looper around the client's replies. answer and events then parse the
 * scripts that the bridge pushed into the page, as recorded by the shadow. call does all three
 * steps for a single request.
 */
package com.galveza.cloud

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.galveza.cloud.bridge.NativeBridge
import com.galveza.cloud.examples.RecordingWebView
import com.galveza.cloud.examples.TapTapClient
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.login.TapTapLogin
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * One bridge reply, taken from the second and third arguments of the callback script; each is null
 * when the script passed the literal null there.
 */
class Answer(val error: String?, val data: JSONObject?)

/**
 * Starts MainActivity with a TapTap client installed, and calls its bridge as the H5 page does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppHarness {
    lateinit var activity: MainActivity
    lateinit var client: TapTapClient
    lateinit var webView: WebView
    lateinit var page: RecordingWebView
    /**
     * Numbers the callback ids as cb1, cb2 and so on, so each send in a test gets an id that
     * answer can match on its own.
     */
    private var calls = 0

    @Before
    fun startApp() {
        // TapTapCompliance is an object whose session outlives a test, so login and compliance are
        // cleared before each start.
        TapTapLogin.logout()
        TapTapCompliance.exit()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The client is made from the activity that controller.get() gives before setup, so it
        // exists before MainActivity's lifecycle runs.
        client = TapTapClient(controller.get())
        activity = controller.setup().get()
        // The WebView is taken as the first child of the content view. page is its recording
        // shadow, which @Config registers.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        page = Shadow.extract(webView)
    }

    /** Calls the bridge from another thread, as the page's JavaScript does; gives the callback id. */
    fun send(module: String, method: String?, params: String = "{}"): String {
        val id = "cb${++calls}"
        val bridge = page.getJavascriptInterface(NativeBridge.BRIDGE_NAME) as NativeBridge
        // join waits only for bridge.call to return, and dispatch runs on the main thread, so
        // callers must idle before they read an answer.
        thread { bridge.call(module, method, params, id) }.join()
        return id
    }

    fun call(module: String, method: String?, params: String = "{}"): Answer {
        val id = send(module, method, params)
        idle()
        return answer(id)
    }

    /** Runs the main thread, with the TapTap client answering what it was asked. */
    fun idle() {
        // The first idle lets the request reach the client, client.answer replies, and the second
        // idle delivers what that reply posted.
        shadowOf(Looper.getMainLooper()).idle()
        client.answer()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The one answer that the page got for the callback id. */
    fun answer(id: String): Answer {
        // Exactly one callback script must carry the id, so a missing or repeated answer fails the
        // test here.
        val answers = page.scripts.mapNotNull { CALLBACK.matchEntire(it) }.filter { unquote(it.groups[1]) == id }
        assertEquals("answers to $id", 1, answers.size)
        return Answer(unquote(answers[0].groups[2]), unquote(answers[0].groups[3])?.let(::JSONObject))
    }

    /** The payloads of the events with that name, in order. */
    fun events(name: String): List<JSONObject> =
        page.scripts.mapNotNull { EVENT.matchEntire(it) }.filter { unquote(it.groups[1]) == name }.map { JSONObject(unquote(it.groups[2])!!) }

    fun stages(event: String) = events(event).map { it.getString("stage") }

    /**
     * Undoes the backslash escapes of a quoted JS string: \n and \r become control characters, and
     * any other escaped character stands for itself, so \' gives '.
     */
    private fun unquote(group: MatchGroup?) = group?.value?.replace(Regex("""\\(.)""")) {
        when (it.groupValues[1]) {
            "n" -> "\n"
            "r" -> "\r"
            else -> it.groupValues[1]
        }
    }

    companion object {
        /**
         * A single-quoted JS string literal whose content may hold backslash escapes. The group
         * captures the raw content.
         */
        private const val STRING = """'((?:[^'\\]|\\.)*)'"""
        /**
         * Matches window.__NativeCB&&window.__NativeCB('cb1',null,'{...}'); and captures the id,
         * the error and the data, in that order.
         */
        private val CALLBACK = Regex("""window\.__NativeCB&&window\.__NativeCB\($STRING,(?:null|$STRING),(?:null|$STRING)\);""")
        private val EVENT = Regex("""window\.__NativeEvent&&window\.__NativeEvent\($STRING,$STRING\);""")
    }
}
