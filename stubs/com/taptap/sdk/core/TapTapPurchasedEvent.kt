// Stand-in for the TapTap analytics service's purchase event.
package com.taptap.sdk.core

import org.json.JSONObject

data class TapTapPurchasedEvent(
    val orderId: String,
    val productName: String,
    val amount: Long,
    val currencyType: String,
    val paymentMethod: String,
    val properties: JSONObject,
)
