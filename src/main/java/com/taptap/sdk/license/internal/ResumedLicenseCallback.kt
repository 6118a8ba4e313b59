/*
 * A callback for the license check made on resume. Either outcome clears the fragment's checking
 * flag, then reports the result, and a failure is reported as unlicensed.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

class ResumedLicenseCallback (private val fragment: TapLicenseFragment) : TapTapCallback<Boolean> {
    override fun onSuccess(result: Boolean) {
        fragment.isCheckingLicense = false
        fragment.notifyLicenseResult(result, false)
    }

    override fun onFail(exception: TapTapException) {
        fragment.isCheckingLicense = false
        fragment.notifyLicenseResult(false, false)
    }

}
