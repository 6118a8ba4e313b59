/*
 * Locates a client package and talks to it. packageName picks the first listed package the package
 * manager knows, and hasInstalled, iconTitle, openTapTap and the license binding all depend on it.
 * checkLicense binds the license service, runs one synchronous transaction in onServiceConnected,
 * and reports through a TapTapCallback. It keeps the connection so that destroy can unbind it.
 * Subclasses supply only the package list.
 */
package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.license.widget.TapIconTitle

/**
 * One TapTap client, found under the first of its packages that is installed.
 *
 * Its license service is bound with [LICENSE_SERVICE_ACTION] in that package. The transaction
 * [TRANSACTION_CHECK_LICENSE] takes this app's package name (a string) and replies an int: 1
 * licensed, 0 not.
 */
abstract class AbsIabService(protected val activity: Activity, private val packages: List<String>) {
    companion object {
        const val LICENSE_SERVICE_ACTION = "com.taptap.sdk.license.CHECK_LICENSE"
        /**
         * FIRST_CALL_TRANSACTION is the lowest code open to app-defined transactions.
         */
        const val TRANSACTION_CHECK_LICENSE = IBinder.FIRST_CALL_TRANSACTION
    }

    private var connection: ServiceConnection? = null

    val packageName: String?
        get() = packages.firstOrNull {
            try {
                activity.packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

    val hasInstalled: Boolean
        get() = packageName != null

    /**
     * The installed client's icon and label, for the chooser.
     */
    val iconTitle: TapIconTitle
        get() {
            val pm = activity.packageManager
            // Valid only when hasInstalled is true; with no package the !! throws.
            val info = pm.getApplicationInfo(packageName!!, 0)
            return TapIconTitle(pm.getApplicationIcon(info), pm.getApplicationLabel(info).toString())
        }

    fun openTapTap() {
        val pkg = packageName ?: return
        // Limiting the launcher intent to the package opens that client rather than offering every
        // launcher.
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg))
    }

    /**
     * Asks the client's license service; it answers onSuccess(licensed), or onFail when it can't be
     * bound or asked.
     */
    fun checkLicense(callback: TapTapCallback<Boolean>) {
        // Unbinds any earlier check first, so at most one connection is held at a time.
        destroy()
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val licensed = try {
                    // onServiceConnected runs on the main thread, and the synchronous transaction
                    // blocks it until the reply arrives.
                    queryLicense(service!!)
                } catch (e: Exception) {
                    // Any failure, including a null binder, becomes onFail, and the return skips
                    // onSuccess, so the callback hears exactly one outcome.
                    callback.onFail(TapTapException("license service failed: $e"))
                    return
                }
                callback.onSuccess(licensed)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        connection = conn
        // bindService returns false when no service matches. onFail then fires at once, and
        // onServiceConnected never follows.
        if (!activity.bindService(Intent(LICENSE_SERVICE_ACTION).setPackage(packageName), conn, Context.BIND_AUTO_CREATE)) {
            callback.onFail(TapTapException("license service not found"))
        }
    }

    private fun queryLicense(binder: IBinder): Boolean {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The service identifies the asking app by this package name.
            data.writeString(activity.packageName)
            binder.transact(TRANSACTION_CHECK_LICENSE, data, reply, 0)
            // Any value other than 1 counts as not licensed.
            return reply.readInt() == 1
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Lets go of the license service.
     */
    fun destroy() {
        // Clearing the field makes a second call do nothing.
        connection?.let { activity.unbindService(it) }
        connection = null
    }
}
