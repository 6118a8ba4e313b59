/*
 * Sets up, through Robolectric's package-manager and application shadows, everything the license
 * module looks for in the client. That means an installed package that AbsIabService.packageName
 * can find, an exported activity matching the billing action, and optionally a license service
 * backed by an in-process Binder. After the app starts billing activities, answer() takes them one
 * by one and delivers results through the activity shadow. A test builds one before the code under
 * test first looks up the client, and calls answer() after each request.
 */
package com.galveza.cloud.examples

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import com.taptap.sdk.license.billingservice.AbsIabService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a TapTap client app under Robolectric: installs its package with a billing activity
 * (action com.play.taptap.billing.InAppBillingAct) and, unless told not to, a license service.
 * As a licence server it always refuses, by its service and by its activity. Queries answer every
 * SKU "not purchased"; orders answer "cancelled" unless a test's own call sets [orderStatus].
 * The replies take the forms that TapLicenseFragment and AbsIabService describe.
 */
class TapTapClient(private val activity: Activity, val packageName: String = "com.taptap", licenseService: Boolean = true) {
    /** The app package names that asked the license service, in order. */
    val licenseQueries = mutableListOf<String>()

    /** What orders answer: 0 cancelled, 1 purchased, other failed. */
    var orderStatus = 0

    init {
        // An installed PackageInfo makes getPackageInfo succeed, and with it hasInstalled; the
        // ApplicationInfo supplies iconTitle's label.
        shadowOf(activity.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.versionName = "2.70.0"
            it.applicationInfo = ApplicationInfo().also { app ->
                app.packageName = packageName
                // With the default package the chooser shows "TapTap com.taptap".
                app.nonLocalizedLabel = "TapTap $packageName"
            }
        })
        val billing = ComponentName(packageName, "$packageName.BillingActivity")
        // Exported and matched by the billing action's intent filter, so resolving that action
        // finds this package's activity.
        shadowOf(activity.packageManager).addActivityIfNotPresent(billing).exported = true
        shadowOf(activity.packageManager).addIntentFilterForActivity(billing, IntentFilter(BILLING_ACTION))
        if (licenseService) {
            // Maps an intent for the license action in this package to the Binder below, which
            // answers every transaction code alike.
            shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(
                Intent(AbsIabService.LICENSE_SERVICE_ACTION).setPackage(packageName),
                ComponentName(packageName, "$packageName.LicenseService"),
                object : Binder() {
                    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                        // Records the string that queryLicense writes, the asking app's package
                        // name.
                        licenseQueries += data.readString()!!
                        // Replies 0, which queryLicense reads as not licensed.
                        reply!!.writeInt(0)
                        // Returning true tells the caller the transaction was handled.
                        return true
                    }
                },
            )
        }
    }

    /**
     * Answers every activity that the app has started for a result with the billing action.
     */
    fun answer() {
        val shadow = shadowOf(activity)
        while (true) {
            // Each read consumes one recorded start-for-result, so the loop ends once all are
            // taken; starts for other actions are skipped without an answer.
            val intent = shadow.nextStartedActivityForResult?.intent ?: return
            if (intent.action != BILLING_ACTION) continue
            // The cmd extra picks the reply. A license check carries no cmd, so it gets
            // RESULT_CANCELED, which the fragment reads as not licensed.
            when (intent.getStringExtra("cmd")) {
                "query" -> {
                    val result = JSONObject()
                    for (sku in intent.getStringArrayListExtra("skus")!!) {
                        // Every SKU gets state 0 and the same price. For skus [a] the result is
                        // {"a":{"state":0,"price":"6.00","title":"a","description":"DLC a"}}.
                        result.put(sku, JSONObject().put("state", 0).put("price", "6.00").put("title", sku).put("description", "DLC $sku"))
                    }
                    shadow.receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("result", result.toString()))
                }
                "order" -> shadow.receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("status", orderStatus))
                else -> shadow.receiveResult(intent, Activity.RESULT_CANCELED, null)
            }
        }
    }

    companion object {
        /**
         * The same action string that queryDlc and licenseCheckIntent use; both the intent filter
         * and the skip test compare against it.
         */
        const val BILLING_ACTION = "com.play.taptap.billing.InAppBillingAct"
    }
}
