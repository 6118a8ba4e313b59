/*
 * Tests of the bridge's dispatch and of its app and device modules, run through AppHarness.
 * Failures come back as callback errors rather than exceptions. nativeBridgeDiagnostic events
 * record each stage of a call and whether it ran on the main thread.
 */
package com.galveza.cloud

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeTest : AppHarness() {
    @Test
    fun `start shows the H5 page from its setting and exposes all six modules`() {
        assertEquals(activity.getString(R.string.h5_url), page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        for (module in listOf("app", "device", "auth", "compliance", "analytics", "dlc")) {
            // Every registered module answers an unknown method with an error that names the
            // module and the method.
            assertEquals("$module 不支持: nope", call(module, "nope").error)
        }
    }

    @Test
    fun `dispatch answers an unknown module, unreadable params and a throwing module with an error`() {
        assertEquals("模块 [store] 未注册", call("store", "open").error)
        assertTrue(call("device", "getDeviceInfo", "{oops").error!!.startsWith("params 解析失败"))
        // A null method makes the device module throw, and dispatch reports the exception by its
        // simple class name.
        assertEquals("原生模块执行异常: NullPointerException", call("device", null).error)
        val diagnostics = events("nativeBridgeDiagnostic")
        assertEquals(listOf("callReceived", "moduleMissing", "callbackError"), diagnostics.take(3).map { it.getString("stage") })
        // callReceived is recorded on the calling worker thread, while dispatchException comes
        // from the main thread, where modules run.
        assertFalse(diagnostics[0].getBoolean("mainThread"))
        assertTrue(diagnostics.single { it.getString("stage") == "dispatchException" }.getBoolean("mainThread"))
    }

    @Test
    fun `app exit answers, then ends the activity, and a second exit is refused`() {
        // exit answers with an empty object before the activity finishes, and a second exit is
        // refused with an error.
        assertEquals(0, call("app", "exit").data!!.length())
        assertTrue(activity.isFinishing)
        assertEquals("应用正在退出", call("app", "exit").error)
    }

    @Test
    fun `device getDeviceInfo reports the device and its screen`() {
        val info = call("device", "getDeviceInfo").data!!
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkInt"))
        assertEquals(activity.resources.displayMetrics.widthPixels, info.getInt("screenWidth"))
    }

    @Test
    fun `device getAppVersion reports the manifest's version`() {
        val version = call("device", "getAppVersion").data!!
        // These values are the test app's manifest settings: version 1.0.0, code 1.
        assertEquals("1.0.0", version.getString("versionName"))
        assertEquals(1, version.getInt("versionCode"))
        assertEquals("com.galveza.cloud", version.getString("packageName"))
    }
}
