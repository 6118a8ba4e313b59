/*
 * TapLicenseAlertView calls these from its button clicks; which confirm method fires depends on
 * the view's type.
 */
package com.taptap.sdk.license.widget

/**
 * The buttons of a TapLicenseAlertView.
 */
interface OnAlertViewClickListener {
    fun onCancel()

    fun onOpenTapTapCN()

    fun onOpenTapTapGlobal()

    fun onDownloadTapTap()

    fun onNoLicense()
}
