/*
 * Starts a TapTap in-app purchase of a DLC SKU by launching an activity with an intent. A SKU with
 * no details in the inventory is reported at once with result -1. Anything thrown is only printed.
 */
package com.taptap.sdk.license.internal

import android.content.Intent

import kotlin.random.Random

internal fun TapLicenseFragment.purchaseDlc(skuId: String) {
    try {
        if (!TapLicenseInternal.dlcInventory.hasDetails(skuId)) {
            notifyPurchaseDLCResult(skuId, -1)
        } else {
            val purchaseInfo = TapLicenseInternal.dlcInventory.getPurchaseInfo(skuId)
            val startUp = Intent()
            startUp.action = "com.play.taptap.billing.InAppBillingAct"
            startUp.putExtra("cmd", "order")
            startUp.putExtra("pkg", activity.packageName)
            startUp.putExtra("sku", purchaseInfo?.id?.toString())
            startUp.putExtra("price", purchaseInfo?.price)
            startUp.putExtra("title", purchaseInfo?.title)
            startUp.putExtra("description", purchaseInfo?.description)
            // nextInt's upper bound is exclusive, so the code falls in 2000..2999 (for example
            // 2000 + 457 = 2457). It is kept on the fragment with currentDlcCmd = 1.
            dlcRandomRequestCode = 2000 + Random.nextInt(0, 1000)
            currentDlcCmd = 1
            startActivityForResultCached(startUp, dlcRandomRequestCode)
        }
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
    }
}
