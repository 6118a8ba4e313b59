// Stand-in for the TapTap sign-in service: a login answers on the main thread, as its login screen
// closes, with a local account, which becomes the current account until logout. A test may make the
// next login cancel or fail.
package com.taptap.sdk.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID

/**
 * Unlike the TapTap SDK, which asks the player to grant the scopes, this stub ignores the activity
 * and scopes and makes up an account.
 */
object TapTapLogin {
    private var currentAccount: TapTapAccount? = null

    /** Set by a test: the next login is cancelled. */
    @JvmStatic
    var cancelNextLogin = false

    /** Set by a test: the next login fails with this error. */
    @JvmStatic
    var failNextLogin: TapTapException? = null

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        Handler(Looper.getMainLooper()).post { closeLoginScreen(callback) }
    }

    private fun closeLoginScreen(callback: TapTapCallback<TapTapAccount>) {
        val failure = failNextLogin
        failNextLogin = null
        if (cancelNextLogin) {
            cancelNextLogin = false
            callback.onCancel()
            return
        }
        if (failure != null) {
            callback.onFail(failure)
            return
        }
        val openId = UUID.randomUUID().toString().replace("-", "")
        val account = TapTapAccount(openId, "u$openId", "player-${openId.take(6)}", "")
        currentAccount = account
        callback.onSuccess(account)
    }

    @JvmStatic
    fun logout() {
        currentAccount = null
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = currentAccount
}
