package com.taptap.sdk.license.billingservice

import android.app.Activity

/**
 * The global TapTap client.
 */
class TapGlobalIabService(activity: Activity) : AbsIabService(activity, listOf("com.taptap.global"))
