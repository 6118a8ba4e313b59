/*
 * Shared helpers for the license tests: they run the main looper, read string resources, and
 * inspect or click the latest dialog Robolectric recorded.
 */
package com.taptap.sdk.license

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galveza.cloud.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** The message of the license dialog that is up, or null. */
fun shownMessage(): String? =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { it.findViewById<TextView>(R.id.license_message)!!.text.toString() }

fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById<View>(id)!!

fun click(id: Int) {
    dialogView(id).performClick()
    idle()
}
