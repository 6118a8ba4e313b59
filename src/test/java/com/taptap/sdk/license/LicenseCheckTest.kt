/*
 * Tests of TapTapLicense's license check on a plain Activity, with TapTapClient stubs either
 * installed or absent. checkLicense first shows a checking dialog, then asks the client's license
 * service and replaces the dialog with the one for the result. The dialog buttons open TapTap, its
 * download page or one of two clients. Resuming the activity triggers a re-check. The helpers in
 * LicenseDialogs read the latest dialog and click its views.
 */
package com.taptap.sdk.license

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.galveza.cloud.R
import com.galveza.cloud.examples.TapTapClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseCheckTest {
    /**
     * setup leaves the activity resumed, so pause then resume in comeBack acts like leaving for
     * TapTap and coming back.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call sees a later
     * start.
     */
    private fun lastStarted(): Intent = shadowOf(activity).nextStartedActivity

    private fun comeBack() {
        controller.pause().resume()
        idle()
    }

    @Test
    fun `a refusing client gets the not-licensed dialog, whose button opens TapTap, and a re-check on return`() {
        val client = TapTapClient(activity)
        TapTapLicense.checkLicense(activity, false)
        // The checking dialog stays up until idle lets the client answer the query for the app's
        // own package.
        assertEquals(text(R.string.license_checking), shownMessage())
        idle()
        assertEquals(listOf(activity.packageName), client.licenseQueries)
        assertEquals(text(R.string.license_not_purchased), shownMessage())
        click(R.id.license_confirm)
        // Confirming closes the dialog and starts an intent aimed at the com.taptap package.
        assertNull(shownMessage())
        assertEquals("com.taptap", lastStarted().`package`)
        // Returning sends a second query, and another refusal shows the not-purchased dialog again
        // while the activity stays open.
        comeBack()
        assertEquals(2, client.licenseQueries.size)
        assertEquals(text(R.string.license_not_purchased), shownMessage())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `without a client the download dialog opens the download page`() {
        // No TapTapClient was made, so the not-installed dialog appears without any idle.
        TapTapLicense.checkLicense(activity, false)
        assertEquals(text(R.string.license_not_installed), shownMessage())
        click(R.id.license_confirm)
        assertEquals(text(R.string.taptap_download_url), lastStarted().dataString)
    }

    @Test
    fun `with two clients the chooser shows both, and each choice asks its own client`() {
        val cn = TapTapClient(activity)
        val global = TapTapClient(activity, "com.taptap.global")
        // Each round calls checkLicense with true, which shows the chooser here, and each button
        // asks only its own client.
        for ((choice, asked) in listOf(R.id.license_open_cn to cn, R.id.license_open_global to global)) {
            TapTapLicense.checkLicense(activity, true)
            assertEquals(text(R.string.license_choose_client), shownMessage())
            assertEquals("TapTap ${asked.packageName}", (dialogView(choice) as Button).text)
            click(choice)
            assertEquals(1, asked.licenseQueries.size)
        }
        // cn was not asked again during the global round.
        assertEquals(1, cn.licenseQueries.size)
    }

    @Test
    fun `a failing service falls back to the client's activity, whose refusal opens TapTap until the re-check`() {
        // licenseService = false makes the service path fail, so the check falls back to starting
        // the client's billing activity for a result.
        val client = TapTapClient(activity, licenseService = false)
        TapTapLicense.checkLicense(activity, false)
        idle()
        // peek leaves the request in the queue instead of taking it off.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(TapTapClient.BILLING_ACTION, request.action)
        assertEquals("com.taptap", request.`package`)
        assertEquals(activity.packageName, request.getStringExtra("pkg"))
        client.answer()
        idle()
        // A refusal opens TapTap with ACTION_MAIN while the checking dialog stays up. The
        // not-purchased dialog shows only after returning and a second refusal.
        assertEquals(Intent.ACTION_MAIN, lastStarted().action)
        assertEquals(text(R.string.license_checking), shownMessage())
        comeBack()
        client.answer()
        idle()
        assertEquals(text(R.string.license_not_purchased), shownMessage())
    }

    @Test
    fun `cancelling a license dialog ends the activity`() {
        TapTapClient(activity)
        TapTapLicense.checkLicense(activity, false)
        idle()
        // Cancel closes the dialog and finishes the activity.
        click(R.id.license_cancel)
        assertNull(shownMessage())
        assertTrue(activity.isFinishing)
    }
}
