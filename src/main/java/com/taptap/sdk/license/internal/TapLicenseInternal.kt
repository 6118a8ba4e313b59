/*
 * A singleton, so results reach the game's callbacks whichever activity's fragment produced them.
 * It lives for the whole process, so isLicensed and the inventory survive activity restarts.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The scope that the license dialogs launch their back-key handling on.
 */
internal val licenseScope = CoroutineScope(SupervisorJob())

/**
 * The license module's process-wide state: the registered callbacks, whether a licensed result was
 * seen, and the DLC details that the last queries returned.
 */
object TapLicenseInternal {
    var licenseCallback: TapTapLicenseCallback? = null

    var dlcCallback: TapTapDLCCallback? = null

    // TapTapLicense.checkLicense reads this to skip a check that is not forced;
    // notifyLicenseSuccess sets it.
    var isLicensed = false

    val dlcInventory = DlcInventory()

    fun notifyLicenseSuccess(resultFrom: String?) {
        // Set before the callback, so a check started inside onLicenseSuccess takes the cached
        // path.
        isLicensed = true
        TapLogger.logi("TapLicense", "license success, from=$resultFrom")
        licenseCallback?.onLicenseSuccess()
    }
}
