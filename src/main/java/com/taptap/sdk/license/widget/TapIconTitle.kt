package com.taptap.sdk.license.widget

import android.graphics.drawable.Drawable

/**
 * An icon and a title: one choice in the TapTap client chooser.
 */
class TapIconTitle(val icon: Drawable?, val title: String)
