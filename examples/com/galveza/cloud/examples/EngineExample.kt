/*
 * Drives the license and DLC router end to end under Robolectric. Each request line goes to
 * TapLicenseUERouter.route on a live activity. The main looper is then drained, the TapTapClient
 * answers any billing activity the app started, and the looper is drained again so results reach
 * EngineNativeStandIn and the dialogs. The requests property must name a readable file, or the run
 * fails before the first request.
 */
package com.galveza.cloud.examples

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.galveza.cloud.R
import com.taptap.sdk.license.internal.ue.TapLicenseUERouter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Plays the game engine under Robolectric: starts an activity with a TapTap client installed, reads
 * requests from the file named by -Drequests, one JSON a line, passes each to
 * TapLicenseUERouter.route(activity, line, null) and prints what it returns; then lets the main
 * thread run while the client answers, and prints the native calls that reach the engine and the
 * license dialog that is up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineNativeStandIn::class])
class EngineExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Built before any request, so the client package, billing activity and license service
        // exist when the router first looks for them.
        val client = TapTapClient(activity)
        for (line in File(System.getProperty("requests")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            println("  route -> " + TapLicenseUERouter.route(activity, line, null))
            // Runs whatever route posted to the main thread, so the billing intent has been
            // started before answer looks for it.
            shadowOf(Looper.getMainLooper()).idle()
            client.answer()
            // The second drain delivers what the activity results posted, such as native calls and
            // dialogs.
            shadowOf(Looper.getMainLooper()).idle()
            // Only the most recent dialog is read; an older one that is still showing is not
            // printed.
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                println("  license dialog: " + dialog.findViewById<TextView>(R.id.license_message)!!.text)
            }
        }
    }
}
