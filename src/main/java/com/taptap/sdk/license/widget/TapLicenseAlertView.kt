/*
 * Inflates one layout that holds every control. setType then decides the message and which buttons
 * show, and click handlers forward to the OnAlertViewClickListener that was set. The type
 * constants come from TapLicenseAlertDialog, and setChooseRes fills the two client buttons for the
 * chooser. Clicks before a listener is set are ignored.
 */
package com.taptap.sdk.license.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.galveza.cloud.R

/**
 * The content of a license dialog. By type it shows the two TapTap clients to choose from, that
 * TapTap is not installed, that the game is not purchased, or a progress while the check runs.
 */
class TapLicenseAlertView(context: Context) : FrameLayout(context) {
    /**
     * With attachToRoot the call returns this view itself; each !! lookup below fails at
     * construction if the layout lacks that id.
     */
    private val root = LayoutInflater.from(context).inflate(R.layout.tap_license_alert_view, this, true)
    private val message = root.findViewById<TextView>(R.id.license_message)!!
    private val progress = root.findViewById<View>(R.id.license_progress)!!
    private val openCN = root.findViewById<Button>(R.id.license_open_cn)!!
    private val openGlobal = root.findViewById<Button>(R.id.license_open_global)!!
    private val confirm = root.findViewById<Button>(R.id.license_confirm)!!
    private val cancel = root.findViewById<Button>(R.id.license_cancel)!!
    private var listener: OnAlertViewClickListener? = null
    /**
     * -1 until setType runs; while it stays -1, the confirm button reports onNoLicense.
     */
    private var type = -1

    init {
        openCN.setOnClickListener { listener?.onOpenTapTapCN() }
        openGlobal.setOnClickListener { listener?.onOpenTapTapGlobal() }
        confirm.setOnClickListener {
            // One confirm button serves two dialogs: in the download dialog it reports
            // onDownloadTapTap, and in every other type it reports onNoLicense.
            if (type == TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP) listener?.onDownloadTapTap() else listener?.onNoLicense()
        }
        cancel.setOnClickListener { listener?.onCancel() }
    }

    fun setOnAlertClickListener(l: OnAlertViewClickListener) {
        listener = l
    }

    fun setType(type: Int) {
        this.type = type
        // Any other type, the loading one included, shows the checking message.
        message.setText(
            when (type) {
                TapLicenseAlertDialog.TYPE_DIALOG_OPEN_TAPTAP -> R.string.license_choose_client
                TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP -> R.string.license_not_installed
                TapLicenseAlertDialog.TYPE_DIALOG_NOT_LICENSED -> R.string.license_not_purchased
                else -> R.string.license_checking
            }
        )
        // The chooser shows only the two client buttons and cancel, and loading shows only the
        // progress. Download, not-licensed and any unknown type show confirm and cancel.
        val choosing = type == TapLicenseAlertDialog.TYPE_DIALOG_OPEN_TAPTAP
        val downloading = type == TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP
        val loading = type == TapLicenseAlertDialog.TYPE_DIALOG_LOADING
        // The confirm label reads download only in the download dialog; everywhere else it reads
        // buy.
        confirm.setText(if (downloading) R.string.license_download else R.string.license_buy)
        progress.visibility = if (loading) VISIBLE else GONE
        openCN.visibility = if (choosing) VISIBLE else GONE
        openGlobal.visibility = if (choosing) VISIBLE else GONE
        confirm.visibility = if (choosing || loading) GONE else VISIBLE
        cancel.visibility = if (loading) GONE else VISIBLE
    }

    fun setChooseRes(cn: TapIconTitle?, global: TapIconTitle?) {
        setChoice(openCN, cn)
        setChoice(openGlobal, global)
    }

    private fun setChoice(button: Button, res: TapIconTitle?) {
        // A null choice leaves the button's text and icon as they were.
        if (res == null) {
            return
        }
        // 40 dp in pixels, for example 80 at density 2.0, so icons keep the same physical size.
        // setBounds is needed because setCompoundDrawables draws with the drawable's existing
        // bounds.
        val size = (40 * resources.displayMetrics.density).toInt()
        res.icon?.setBounds(0, 0, size, size)
        button.setCompoundDrawables(res.icon, null, null, null)
        button.text = res.title
    }
}
