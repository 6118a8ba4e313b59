/*
 * Handles the result of a license check made through a billing service. On success it stores the
 * result in the shared boolean ref and passes it to the caller's callback. If the result is
 * unlicensed and the check is not silent, it schedules a retry on the main thread. If the result
 * is licensed, it tracks the success, finishes the fragment's license flow and destroys the
 * service. On failure it saves the callback, silence flag and service on the fragment, then falls
 * back to an intent-based check on the main thread.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.license.billingservice.AbsIabService
import com.taptap.sdk.license.extensions.runOnMain
import kotlin.jvm.internal.Ref

class LicenseCheckCallback (private val licensed: Ref.BooleanRef, private val callback: TapTapCallback<Boolean>?, private val service: AbsIabService, private val silence: Boolean, private val fragment: TapLicenseFragment) :
    TapTapCallback<Boolean> {
    override fun onSuccess(result: Boolean) {
        licensed.element = result
        callback?.onSuccess(licensed.element)
        TapLogger.logi(
            "TapLicense",
            "checkLicenseInternal result: success=$result, service=$service, licensed=${licensed.element}",
        )
        // An unlicensed result in silent mode matches neither branch, so nothing more happens
        // after the callback.
        if (!licensed.element && !silence) {
            runOnMain(retryLicenseCheck(service, fragment))
        } else if (licensed.element) {
            // 验证成功，结束流程
            LicenseTracker.trackSuccess(
                action = "checkLicense",
                sessionId = fragment.currentLicenseSessionId,
                extra = mapOf("license_type" to "tap_license")
            )
            fragment.finishLicenseSuccess(fragment.activity, "licensed")
            service.destroy()
        }
    }

    override fun onFail(exception: TapTapException) {
        TapLogger.logi(
            "TapLicense",
            "checkLicenseInternal aidl service failed, so try startActivityForResult",
        )
        fragment.isLicenseResultFromCheckLicenseInternal = true
        fragment.pendingLicenseCheckCallback = callback
        fragment.pendingLicenseCheckSilence = silence
        fragment.pendingLicenseCheckService = service
        runOnMain {
            fragment.checkLicenseWithIntent(fragment.licenseCheckIntent)
        }
    }
}
