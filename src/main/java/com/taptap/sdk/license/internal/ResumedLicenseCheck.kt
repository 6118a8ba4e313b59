/*
 * Silently re-checks the license using either the CN or the global service, and skips the check
 * when that service's hasInstalled is false.
 */
package com.taptap.sdk.license.internal

internal fun TapLicenseFragment.checkResumedLicense() {
    val service = if (isCheckingCNLicense) cnIabService else globalIabService
    if (service.hasInstalled) {
        checkLicenseInternal(
            service = service,
            silence = true,
            callback = ResumedLicenseCallback(fragment = this),
        )
    }
}
