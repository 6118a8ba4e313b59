/*
 * Implemented by the game and registered through TapTapLicense.registerLicenseCallback.
 */
package com.taptap.sdk.license

/**
 * Hears a licensed result. There is no "not licensed" call: an unlicensed player stays behind the
 * license dialogs.
 */
interface TapTapLicenseCallback {
    fun onLicenseSuccess()
}
