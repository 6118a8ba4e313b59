/*
 * Starts the client's billing activity with a query command; the answer arrives in
 * TapLicenseFragment.onActivityResult.
 */
package com.taptap.sdk.license.internal

import android.content.Intent

import kotlin.random.Random

/**
 * Asks the TapTap client's billing activity for the SKUs' states and details, the way purchaseDlc
 * places an order.
 */
internal fun TapLicenseFragment.queryDlc(skuIds: List<String>) {
    val query = Intent()
    query.action = "com.play.taptap.billing.InAppBillingAct"
    query.putExtra("cmd", "query")
    query.putExtra("pkg", activity.packageName)
    query.putStringArrayListExtra("skus", ArrayList(skuIds))
    // Yields a code from 2000 to 2999, such as 2417. onActivityResult matches this code, and it
    // stays clear of the license code 1000.
    dlcRandomRequestCode = 2000 + Random.nextInt(0, 1000)
    // 0 marks a query, so the result reaches the query handler rather than the order one.
    currentDlcCmd = 0
    startActivityForResultCached(query, dlcRandomRequestCode)
}
