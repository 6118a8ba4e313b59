/*
 * A public facade over the license module. Callbacks go into the shared TapLicenseInternal state,
 * and each request finds or creates the activity's TapLicenseFragment and calls it. Results come
 * back later through the registered callbacks, not as return values.
 */
package com.taptap.sdk.license

import android.app.Activity
import com.taptap.sdk.license.internal.TapLicenseFragment
import com.taptap.sdk.license.internal.TapLicenseInternal
import com.taptap.sdk.license.internal.purchaseDlc
import com.taptap.sdk.license.internal.queryDlc

/**
 * The license module's entry points. Each one that takes an activity runs through that activity's
 * TapLicenseFragment, on the main thread.
 */
object TapTapLicense {
    @JvmStatic
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        // Only one callback is kept; registering again replaces the earlier one.
        TapLicenseInternal.licenseCallback = callback
    }

    @JvmStatic
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        TapLicenseInternal.dlcCallback = callback
    }

    /**
     * Once this process has seen a licensed result, a check that is not forced succeeds at once.
     */
    @JvmStatic
    fun checkLicense(activity: Activity, force: Boolean) {
        // The cached path skips the dialogs and the client entirely; force makes a check run even
        // after an earlier success.
        if (TapLicenseInternal.isLicensed && !force) {
            TapLicenseInternal.notifyLicenseSuccess("cache")
            return
        }
        TapLicenseFragment.of(activity).startLicenseCheck()
    }

    @JvmStatic
    fun queryDLC(activity: Activity, skuIds: List<String>) {
        TapLicenseFragment.of(activity).queryDlc(skuIds)
    }

    @JvmStatic
    fun purchaseDLC(activity: Activity, skuId: String) {
        val fragment = TapLicenseFragment.of(activity)
        // Set before ordering because the order's activity result reads the SKU from the fragment,
        // not from the reply.
        fragment.currentDlcSkuId = skuId
        fragment.purchaseDlc(skuId)
    }
}
