/*
 * The empty defaults let each CancelListener subclass in TapLicenseFragment override only the
 * buttons its dialog shows; any other click does nothing.
 */
package com.taptap.sdk.license.widget

/**
 * The buttons of a TapLicenseAlertDialog; each but cancel hands over the dialog. A listener
 * overrides the buttons that its dialog shows.
 */
interface OnDialogClickListener {
    fun onCancel() {}

    fun onOpenTapTapCN(dialog: TapLicenseAlertDialog) {}

    fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog) {}

    fun onDownloadTapTap(dialog: TapLicenseAlertDialog) {}

    fun onNoLicense(dialog: TapLicenseAlertDialog) {}
}
