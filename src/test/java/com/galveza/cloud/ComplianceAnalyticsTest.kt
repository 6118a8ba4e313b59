/*
 * Tests of the compliance and analytics modules. The compliance stub opens a session only when a
 * login passes compliance, so values read before login are the closed-session ones. Purchases
 * reported to analytics are checked through the TapTapEvent stub's log lines, which ShadowLog
 * reads back.
 */
package com.galveza.cloud

import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.kit.internal.exception.TapTapException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class ComplianceAnalyticsTest : AppHarness() {
    private fun number(method: String, key: String) = call("compliance", method).data!!.getInt(key)

    /**
     * orderId has spaces around it so the test can see the module trim it to A1.
     */
    private val purchase = """{"orderId":" A1 ","productName":"新手礼包","amount":600,"skuId":"dlc_a"}"""

    @Test
    fun `age range and remaining time come from the compliance session`() {
        // -1 and 0 are the closed-session values. After login the clock has not advanced since
        // startup, so the full 3600-second limit remains.
        assertEquals(-1, number("getAgeRange", "ageRange"))
        assertEquals(0, number("getRemainingTime", "remainingTime"))
        call("auth", "login")
        assertEquals(18, number("getAgeRange", "ageRange"))
        assertEquals(3600, number("getRemainingTime", "remainingTime"))
    }

    @Test
    fun `submitPayment reports a positive amount, and answers a rejected amount or the service's failure`() {
        assertEquals(0, call("compliance", "submitPayment", """{"amount":600}""").data!!.length())
        // A non-numeric amount is refused with the module's own error rather than the service's.
        assertEquals("amount 必须大于 0（单位：分）", call("compliance", "submitPayment", """{"amount":"six"}""").error)
        TapTapCompliance.failNextPayment = TapTapException("上报失败")
        // failNextPayment is used up by this one call.
        assertEquals("上报失败", call("compliance", "submitPayment", """{"amount":600}""").error)
    }

    @Test
    fun `compliance exit ends only the compliance session`() {
        call("auth", "login")
        assertEquals(0, call("compliance", "exit").data!!.length())
        // Compliance exit closes the session, so the age range goes back to -1, but the login
        // stays.
        assertEquals(-1, number("getAgeRange", "ageRange"))
        assertTrue(call("auth", "getLoginStatus").data!!.getBoolean("loggedIn"))
    }

    @Test
    fun `reportPurchase logs the purchase for the signed-in account`() {
        call("auth", "login")
        assertEquals("A1", call("analytics", "reportPurchase", purchase).data!!.getString("orderId"))
        // The last TapTapEvent log line is the purchase that was just reported.
        val logged = ShadowLog.getLogsForTag("TapTapEvent").last().msg
        // currencyType and paymentMethod come from the module, since the params give neither.
        assertTrue(logged, logged.startsWith("purchase orderId=A1 productName=新手礼包 amount=600 currencyType=CNY paymentMethod=taptap_dlc"))
        // skuId reaches the event's properties under #product_sku.
        assertTrue(logged, logged.contains(""""#product_sku":"dlc_a""""))
    }

    @Test
    fun `reportPurchase needs a signed-in account and valid fields`() {
        // This is checked before login: reporting needs a signed-in account.
        assertEquals("TapTap 登录未完成，无法上报收入", call("analytics", "reportPurchase", purchase).error)
        call("auth", "login")
        // A blank orderId, a 257-character productName (one past 256) and a zero amount each fail
        // their own check.
        val cases = mapOf(
            """{"orderId":"  ","productName":"P","amount":1}""" to "orderId 必须为 1-256 字符的唯一订单号",
            """{"orderId":"A","productName":"${"p".repeat(257)}","amount":1}""" to "productName 必须为 1-256 字符",
            """{"orderId":"A","productName":"P","amount":0}""" to "amount 必须大于 0，单位为分",
        )
        for ((params, error) in cases) {
            assertEquals(error, call("analytics", "reportPurchase", params).error)
        }
    }
}
