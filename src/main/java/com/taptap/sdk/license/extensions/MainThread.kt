/*
 * Gives callers on any thread one way to run code on the main thread.
 */
package com.taptap.sdk.license.extensions

import android.os.Handler
import android.os.Looper

/**
 * Created on the first post, not when the file loads.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs the block now when called on the main thread, otherwise posts it there.
 */
fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        mainHandler.post(block)
    }
}
