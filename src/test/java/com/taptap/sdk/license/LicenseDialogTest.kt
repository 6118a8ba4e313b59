/*
 * Tests of UIUtil's four license dialogs and of TapLicenseAlertDialog itself. The listener records
 * each callback's name in heard, so one test can click through the chooser, not-installed and
 * not-licensed dialogs in turn and then compare the whole order. The other tests cover the back
 * key and the cases where no dialog is shown.
 */
package com.taptap.sdk.license

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import com.galveza.cloud.R
import com.taptap.sdk.license.utils.UIUtil
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapIconTitle
import com.taptap.sdk.license.widget.TapLicenseAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LicenseDialogTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Names of the listener callbacks, in the order the clicks reached them.
     */
    private val heard = mutableListOf<String>()
    private val listener = object : OnDialogClickListener {
        override fun onCancel() {
            heard += "cancel"
        }

        override fun onOpenTapTapCN(dialog: TapLicenseAlertDialog) {
            heard += "cn"
        }

        override fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog) {
            heard += "global"
        }

        override fun onDownloadTapTap(dialog: TapLicenseAlertDialog) {
            heard += "download"
        }

        override fun onNoLicense(dialog: TapLicenseAlertDialog) {
            heard += "noLicense"
        }
    }

    @Test
    fun `each dialog shows its type's content and each button reaches the listener`() {
        val icon = ColorDrawable(Color.BLUE)
        UIUtil.showLicenseChooserDialog(activity, listener, TapIconTitle(icon, "TapTap"), TapIconTitle(icon, "TapTap Global"))
        assertEquals(text(R.string.license_choose_client), shownMessage())
        assertEquals("TapTap Global", (dialogView(R.id.license_open_global) as Button).text)
        // The chooser shows its two client buttons and hides the confirm button.
        assertEquals(View.GONE, dialogView(R.id.license_confirm).visibility)
        click(R.id.license_open_cn)
        click(R.id.license_open_global)
        UIUtil.showNotInstalledDialog(activity, listener)
        assertEquals(text(R.string.license_not_installed), shownMessage())
        // The not-installed dialog's confirm button carries the license_download text, and
        // clicking it reports onDownloadTapTap.
        assertEquals(text(R.string.license_download), (dialogView(R.id.license_confirm) as Button).text)
        click(R.id.license_confirm)
        UIUtil.showNotLicensedDialog(activity, listener)
        assertEquals(text(R.string.license_not_purchased), shownMessage())
        // On the not-licensed dialog, confirm reports noLicense and cancel reports cancel. Cancel
        // also closes the dialog, so no message is left showing.
        click(R.id.license_confirm)
        click(R.id.license_cancel)
        assertNull(shownMessage())
        // The checking dialog is returned so the caller can keep it. It shows a progress view, has
        // no cancel button and reaches no listener.
        val checking = UIUtil.showLicenseCheckingDialog(activity)!!
        assertEquals(text(R.string.license_checking), shownMessage())
        assertEquals(View.VISIBLE, dialogView(R.id.license_progress).visibility)
        assertEquals(View.GONE, dialogView(R.id.license_cancel).visibility)
        assertTrue(checking.isShowing())
        // cancel comes last and only once, from the explicit cancel click.
        assertEquals(listOf("cn", "global", "download", "noLicense", "cancel"), heard)
    }

    @Test
    fun `the back key goes to the activity's back handling, not the dialog`() {
        UIUtil.showNotLicensedDialog(activity, listener)
        // A back key sent to the dialog finishes the activity and calls none of the listener's
        // methods, not even onCancel.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(heard.isEmpty())
    }

    @Test
    fun `nothing shows without an activity, without a type, or on a finishing activity`() {
        // A null activity gives null instead of a dialog.
        assertNull(UIUtil.showNotLicensedDialog(null, listener))
        // A builder with no dialog type builds a dialog whose show displays nothing.
        TapLicenseAlertDialog.Builder(activity).build().show()
        assertNull(ShadowDialog.getLatestDialog())
        // On a finishing activity the checking dialog is still returned but is never shown.
        activity.finish()
        assertFalse(UIUtil.showLicenseCheckingDialog(activity)!!.isShowing())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
