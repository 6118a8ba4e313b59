// Stand-in for the TapTap compliance (real-name and play-time) service. startup answers the
// registered callback on the main thread with 500 (passed) and opens a session, unless a test set
// another code; the session gives its age range and the play time left of its daily limit.
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

object TapTapCompliance {
    private const val PASSED = 500
    private const val ADULT_AGE_RANGE = 18
    private const val DAILY_LIMIT_SECONDS = 3600

    private var callback: TapTapComplianceCallback? = null
    private var sessionStartedAt = -1L

    /** Set by a test: the code that the next startup answers with. */
    @JvmStatic
    var nextStartupCode = PASSED

    /** Set by a test: the next submitPayment fails with this error. */
    @JvmStatic
    var failNextPayment: TapTapException? = null

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        this.callback = callback
    }

    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        val code = nextStartupCode
        nextStartupCode = PASSED
        if (code == PASSED) {
            sessionStartedAt = SystemClock.elapsedRealtime()
        }
        Handler(Looper.getMainLooper()).post {
            callback?.onComplianceResult(code, mapOf("userId" to userId))
        }
    }

    @JvmStatic
    fun exit() {
        sessionStartedAt = -1L
    }

    /**
     * Any open session reports 18 in this stub, while the real compliance service reports the age
     * range of the player's verified identity.
     */
    @JvmStatic
    fun getAgeRange(): Int = if (sessionStartedAt < 0) -1 else ADULT_AGE_RANGE

    @JvmStatic
    fun getRemainingTime(): Int {
        if (sessionStartedAt < 0) return 0
        val played = (SystemClock.elapsedRealtime() - sessionStartedAt) / 1000
        return maxOf(0, DAILY_LIMIT_SECONDS - played.toInt())
    }

    @JvmStatic
    fun submitPayment(amount: Long, callback: TapTapCallback<JsonElement>) {
        val failure = failNextPayment
        failNextPayment = null
        if (failure != null) {
            callback.onFail(failure)
        } else {
            callback.onSuccess(JsonPrimitive(amount))
        }
    }
}
