/*
 * Finds the foreground activity by reflecting on the framework's activity thread, and shows each
 * type of license dialog on a given activity. Every show helper returns early on a null activity.
 * Otherwise it builds a TapLicenseAlertDialog that neither back press nor an outside touch can
 * cancel. The helpers differ only in dialog type and, for the chooser, the two icon-title
 * resources.
 */
package com.taptap.sdk.license.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapIconTitle
import com.taptap.sdk.license.widget.TapLicenseAlertDialog

object UIUtil {
    @SuppressLint("PrivateApi")
    fun getTopActivity(): Activity? {
        try {
            val activityThreadClz = Class.forName("android.app.ActivityThread")
            activityThreadClz?.let { activityThread ->
                val currentActivityThreadMethod = activityThread.getMethod("currentActivityThread")
                currentActivityThreadMethod?.let {
                    val activityThreadObj = it.invoke(null)
                    val activitiesField = activityThread.getDeclaredField("mActivities")
                    activitiesField?.isAccessible = true
                    val activities = activitiesField.get(activityThreadObj) as Map<*, *>
                    activities.values.filterNotNull().forEach {
                        val activityRecordClz = it.javaClass
                        val pausedField = activityRecordClz.getDeclaredField("paused")
                        pausedField.isAccessible = true
                        // An unpaused record is taken as the foreground one; the return leaves the
                        // whole function from inside forEach because that lambda is inline.
                        if (!pausedField.getBoolean(it)) {
                            val activityField = activityRecordClz.getDeclaredField("activity")
                            activityField.isAccessible = true
                            return activityField.get(it) as Activity
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Unlike the other helpers this returns nothing, so the shown dialog is reachable only through
     * the listener callbacks, which receive it as an argument.
     */
    fun showNotInstalledDialog(activity: Activity?, listener: OnDialogClickListener) {
        if (activity == null) {
            return
        }
        TapLicenseAlertDialog
            .Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP)
            .build()
            .show()
    }

    /**
     * The listener may be null, so the loading dialog can have no click handling; since back press
     * and outside touch cannot close it, the caller must keep the returned dialog to dismiss it.
     */
    fun showLicenseCheckingDialog(activity: Activity?, listener: OnDialogClickListener? = null): TapLicenseAlertDialog? {
        if (activity == null) {
            return null
        }
        val dialog = TapLicenseAlertDialog
            .Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_LOADING)
            .build()
        dialog.show()
        return dialog
    }

    /**
     * cnRes and globalRes reach the view through setChooseRes to fill its two choices; a null
     * activity gives null and no dialog.
     */
    fun showLicenseChooserDialog(
        activity: Activity?,
        listener: OnDialogClickListener,
        cnRes: TapIconTitle,
        globalRes: TapIconTitle
    ): TapLicenseAlertDialog? {
        if (activity == null) {
            return null
        }
        val dialog = TapLicenseAlertDialog
            .Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_OPEN_TAPTAP)
            .setTapCNRes(cnRes)
            .setTapGlobalRes(globalRes)
            .build()
        dialog.show()
        return dialog
    }

    fun showNotLicensedDialog(activity: Activity?, listener: OnDialogClickListener): TapLicenseAlertDialog? {
        if (activity == null) {
            return null
        }
        val dialog = TapLicenseAlertDialog
            .Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_NOT_LICENSED)
            .build()
        dialog.show()
        return dialog
    }
}
