package com.taptap.sdk.license.internal

import com.taptap.sdk.license.billingservice.AbsIabService

/**
 * What follows a refused check: the check is over, and the not-licensed dialog offers to buy the
 * game in TapTap, which re-checks when the player comes back.
 */
internal fun retryLicenseCheck(service: AbsIabService, fragment: TapLicenseFragment): () -> Unit = {
    fragment.isCheckingLicense = false
    fragment.showNotLicensedDialog(service)
}
