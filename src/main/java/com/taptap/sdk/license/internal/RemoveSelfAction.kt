package com.taptap.sdk.license.internal

/**
 * A deferred action that makes the fragment remove itself.
 */
class RemoveSelfAction (private val fragment: TapLicenseFragment) : Function0<Unit> {
    override fun invoke() = fragment.removeSelf()
}
