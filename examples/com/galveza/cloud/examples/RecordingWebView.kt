/*
 * Extends Robolectric's WebView shadow so that each evaluated script is captured before the normal
 * shadow handling runs.
 */
package com.galveza.cloud.examples

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the H5 page's side of the WebView under Robolectric: keeps, in order, every script that the
 * app evaluates into the page (the window.__NativeCB answers and window.__NativeEvent events).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * StartExample prints and clears this after each call, so it holds one call's scripts at a
     * time.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Delegating keeps the default shadow's handling of the script and its callback.
        super.evaluateJavascript(script, callback)
    }
}
