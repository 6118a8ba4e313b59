/*
 * Replaces the router's three native callbacks with static Kotlin functions, so calls bound for
 * the engine are printed and appended to one shared list. The members are @JvmStatic so
 * Robolectric can match them to the static external methods.
 */
package com.galveza.cloud.examples

import com.taptap.sdk.license.internal.ue.TapLicenseUERouter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the game engine's native side under Robolectric: a shadow of TapLicenseUERouter's
 * three external methods, which receives and prints their calls in place of the engine.
 */
@Implements(TapLicenseUERouter::class)
class EngineNativeStandIn {
    /**
     * The list lives in the companion, so it is shared by every instance in the class loader and
     * is never cleared here.
     */
    companion object {
        /** The calls received, in order, e.g. "nativeOnDLCOrderEvent(dlc_a, 0)". */
        val calls = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun nativeOnLicenseEvent(owned: Boolean) = receive("nativeOnLicenseEvent($owned)")

        @JvmStatic
        @Implementation
        fun nativeOnDLCQueryResult(resultJson: String) = receive("nativeOnDLCQueryResult($resultJson)")

        @JvmStatic
        @Implementation
        fun nativeOnDLCOrderEvent(sku: String, status: Int) = receive("nativeOnDLCOrderEvent($sku, $status)")

        /**
         * All three methods go through this, so calls keeps them in arrival order across methods.
         */
        private fun receive(call: String) {
            println("  engine <- $call")
            calls += call
        }
    }
}
