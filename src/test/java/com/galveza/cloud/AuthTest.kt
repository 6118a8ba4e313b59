/*
 * Tests of the bridge's auth module against the TapTap login and compliance stubs. Each test
 * starts logged out and signs in through call. It then checks either the answers or the stages of
 * the authDiagnostic events the page received. Flags set on the stubs before a call choose a
 * cancel, a failure or a compliance code for the next sign-in.
 */
package com.galveza.cloud

import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppHarness() {
    private fun loggedIn() = call("auth", "getLoginStatus").data!!.getBoolean("loggedIn")

    @Test
    fun `login signs in, passes compliance and answers once with the account`() {
        val account = call("auth", "login").data!!
        assertEquals(TapTapLogin.getCurrentTapAccount()!!.openId, account.getString("openId"))
        // drop(1) skips the first diagnostic stage, so the compared list starts at loginStart.
        assertEquals(listOf("loginStart", "loginSuccess", "complianceStart", "complianceCallback", "analyticsUserBound"),
            stages("authDiagnostic").drop(1))
    }

    @Test
    fun `a reused account still passes compliance`() {
        val openId = call("auth", "login").data!!.getString("openId")
        assertEquals(openId, call("auth", "login").data!!.getString("openId"))
        // The second login reuses the account but still runs compliance, so complianceCallback
        // shows up twice.
        assertTrue("loginReuse" in stages("authDiagnostic"))
        assertEquals(2, stages("authDiagnostic").count { it == "complianceCallback" })
    }

    @Test
    fun `a second login while the login screen or compliance runs is refused`() {
        repeat(2) { // first with the login screen up, then with a reused account in compliance
            val first = send("auth", "login")
            val second = send("auth", "login")
            // Both logins are sent before the looper idles, so the second arrives while the first
            // is still in flight and is refused. The first one still completes.
            idle()
            assertEquals("TapTap 登录正在进行中", answer(second).error)
            assertTrue(answer(first).data!!.getBoolean("loggedIn"))
        }
        assertTrue("loginReuse" in stages("authDiagnostic"))
    }

    @Test
    fun `a cancelled or failed sign-in answers USER_CANCEL or its message`() {
        // These one-shot flags on the login stub shape only the next sign-in.
        TapTapLogin.cancelNextLogin = true
        assertEquals("USER_CANCEL", call("auth", "login").error)
        TapTapLogin.failNextLogin = TapTapException("网络异常")
        assertEquals("网络异常", call("auth", "login").error)
        assertFalse(loggedIn())
    }

    @Test
    fun `compliance codes 1000 and 1001 clear the session while other codes keep it`() {
        val cases = listOf(Triple(1000, "实名认证未完成", false), Triple(1001, "已切换 TapTap 账号，请重新登录", false),
            Triple(1050, "今日游戏时长已达上限", true), Triple(1999, "实名认证或防沉迷校验未通过", true))
        // Each case logs out first so that a session kept by the previous case cannot leak in.
        // Codes 1000 and 1001 end signed out, while 1050 and 1999 stay signed in.
        for ((code, message, keepsLogin) in cases) {
            TapTapLogin.logout()
            TapTapCompliance.nextStartupCode = code
            assertEquals(message, call("auth", "login").error)
            assertEquals("code $code", keepsLogin, loggedIn())
        }
    }

    @Test
    fun `logout ends the compliance session and the sign-in`() {
        call("auth", "login")
        // A successful logout answers with an empty object.
        assertEquals(0, call("auth", "logout").data!!.length())
        assertFalse(loggedIn())
        // -1 is the age range of a closed compliance session, which shows that logout also ended
        // compliance.
        assertEquals(-1, call("compliance", "getAgeRange").data!!.getInt("ageRange"))
    }

    @Test
    fun `getLoginStatus reports the current account`() {
        // Before login the status holds only loggedIn false. After login it equals the login
        // answer.
        assertEquals("""{"loggedIn":false}""", call("auth", "getLoginStatus").data.toString())
        val account = call("auth", "login").data!!
        assertEquals(account.toString(), call("auth", "getLoginStatus").data.toString())
    }
}
