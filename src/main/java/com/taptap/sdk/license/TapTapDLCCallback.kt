/*
 * The game's listener for DLC results, fed by TapLicenseFragment's query and order activity
 * results through TapLicenseInternal.dlcCallback.
 */
package com.taptap.sdk.license

interface TapTapDLCCallback {
    /**
     * resultCode 0 with each queried SKU's state (1 purchased, 0 not); any other code has no list.
     */
    fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?)

    /**
     * status 1 purchased, 0 cancelled, anything else a failure (-1 for an SKU not queried).
     */
    fun onPurchaseResult(skuId: String, status: Int)
}
