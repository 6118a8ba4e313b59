// Stand-in for the TapTap analytics service: logs with android.util.Log what it would send.
package com.taptap.sdk.core

import android.util.Log
import org.json.JSONObject

object TapTapEvent {
    private const val TAG = "TapTapEvent"

    @JvmStatic
    fun setUserId(userId: String, properties: JSONObject) {
        Log.i(TAG, "setUserId userId=$userId properties=$properties")
    }

    @JvmStatic
    fun clearUser() {
        Log.i(TAG, "clearUser")
    }

    /**
     * This stub only writes a log line, where the TapTap analytics SDK sends the purchase event to
     * its service.
     */
    @JvmStatic
    fun logPurchasedEvent(event: TapTapPurchasedEvent) {
        Log.i(TAG, "purchase orderId=${event.orderId} productName=${event.productName} amount=${event.amount} " +
            "currencyType=${event.currencyType} paymentMethod=${event.paymentMethod} properties=${event.properties}")
    }
}
