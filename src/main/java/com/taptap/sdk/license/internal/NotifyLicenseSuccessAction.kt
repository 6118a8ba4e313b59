/*
 * A deferred action that reports license success with the given result source.
 */
package com.taptap.sdk.license.internal

class NotifyLicenseSuccessAction(private val resultFrom: String?) : Function0<Unit> {
    override fun invoke() = TapLicenseInternal.notifyLicenseSuccess(resultFrom)
}
