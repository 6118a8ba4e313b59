/*
 * Opens the pending billing service, if there is one, then shows the license-checking dialog.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.license.billingservice.AbsIabService

internal fun TapLicenseFragment.showPendingLicenseCheck(pendingService: AbsIabService?) {
    pendingService?.openTapTap()
    showLicenseCheckingDialog()
}
