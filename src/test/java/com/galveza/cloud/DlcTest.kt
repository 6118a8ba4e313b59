/*
 * Tests of the bridge's dlc module against the TapTap client and license stubs. Queries and
 * purchases go out to the client, which replies when the harness idles. A purchase needs its SKU
 * to have been queried successfully first. A query that gets no reply is answered with a timeout
 * error after 12 seconds.
 */
package com.galveza.cloud

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DlcTest : AppHarness() {
    @Test
    fun `dlc query answers the TapTap client's states`() {
        call("auth", "login")
        // SKU ids are trimmed and blank ones dropped, so three entries give two states.
        val result = call("dlc", "query", """{"skuIds":["dlc_a"," dlc_b ",""]}""").data!!
        val states = result.getJSONObject("states")
        // State 0 means not bought, which is the client's default, so purchasedSkuIds is empty.
        assertEquals(listOf(0, 0), listOf(states.getInt("dlc_a"), states.getInt("dlc_b")))
        assertEquals(2, states.length())
        assertEquals(0, result.getJSONArray("purchasedSkuIds").length())
    }

    @Test
    fun `dlc purchase of a queried SKU answers the order, with a dlcPurchased event when bought`() {
        call("auth", "login")
        call("dlc", "query", """{"skuIds":["dlc_a","dlc_b"]}""")
        // With the client's default order status, the purchase answers USER_CANCEL.
        assertEquals("USER_CANCEL", call("dlc", "purchase", """{"skuId":"dlc_a"}""").error)
        // orderStatus sets the client's reply to later orders. Status 1 counts as bought and
        // raises dlcPurchased, while other values such as 7 answer with their code.
        client.orderStatus = 1
        assertTrue(call("dlc", "purchase", """{"skuId":"dlc_b"}""").data!!.getBoolean("purchased"))
        assertEquals("dlc_b", events("dlcPurchased").single().getString("skuId"))
        client.orderStatus = 7
        assertEquals("DLC 支付失败，code=7", call("dlc", "purchase", """{"skuId":"dlc_b"}""").error)
    }

    @Test
    fun `a query is refused before login or without skuIds, and times out without a reply`() {
        assertEquals("TapTap 登录/实名未完成，或 DLC 回调注册失败", call("dlc", "query", """{"skuIds":["dlc_a"]}""").error)
        call("auth", "login")
        assertEquals("skuIds 不能为空", call("dlc", "query", """{"skuIds":[" "]}""").error)
        val unanswered = send("dlc", "query", """{"skuIds":["dlc_a"]}""")
        // Advancing the main looper clock by 12 seconds lets the timeout fire, because the client
        // was never asked to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals("TapTap DLC 查询未回调（12 秒）", answer(unanswered).error)
        // The late reply frees the query slot; a refused reply answers with an error code.
        refuseNextQuery()
        // This query waits until the second refuseNextQuery cancels its own request, which the
        // module then answers as code -1.
        val refused = send("dlc", "query", """{"skuIds":["dlc_a"]}""")
        refuseNextQuery()
        assertEquals("DLC 查询失败，code=-1", answer(refused).error)
    }

    /**
     * Returns RESULT_CANCELED to the activity the module started for a result, then idles so the
     * module can handle it.
     */
    private fun refuseNextQuery() {
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `a purchase needs a queried SKU, and the license module reports -1 for one it lacks`() {
        call("auth", "login")
        // dlc_z was never queried, so the purchase is refused before it reaches TapTap.
        assertEquals("购买前请先成功查询该 DLC 的购买状态", call("dlc", "purchase", """{"skuId":"dlc_z"}""").error)
        val results = mutableListOf<String>()
        // Calling the license module directly for an unregistered SKU reports status -1 at once,
        // with no idle needed, and starts no activity.
        TapTapLicense.registerDLCCallback(object : TapTapDLCCallback {
            override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {}

            override fun onPurchaseResult(skuId: String, status: Int) {
                results += "$skuId $status"
            }
        })
        TapTapLicense.purchaseDLC(activity, "dlc_z")
        assertEquals(listOf("dlc_z -1"), results)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }
}
