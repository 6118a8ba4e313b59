package com.taptap.sdk.license.billingservice

import android.app.Activity

/**
 * The CN TapTap client, phone or pad build.
 */
class TapCNIabService(activity: Activity) : AbsIabService(activity, listOf("com.taptap", "com.taptap.pad"))
