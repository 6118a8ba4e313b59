/*
 * Caches what query replies described for each SKU. TapLicenseFragment's query handling fills it,
 * and the purchase side reads it.
 */
package com.taptap.sdk.license.internal

/**
 * One DLC as the TapTap client described it in a query reply.
 */
class DlcPurchaseInfo(val id: String, val price: String?, val title: String?, val description: String?)

/**
 * The DLC details that successful queries returned, by SKU; a purchase needs them.
 */
class DlcInventory {
    private val details = HashMap<String, DlcPurchaseInfo>()

    fun put(info: DlcPurchaseInfo) {
        // A later query for the same SKU replaces the earlier entry; nothing here removes entries.
        details[info.id] = info
    }

    fun hasDetails(skuId: String) = details.containsKey(skuId)

    fun getPurchaseInfo(skuId: String): DlcPurchaseInfo? = details[skuId]
}
