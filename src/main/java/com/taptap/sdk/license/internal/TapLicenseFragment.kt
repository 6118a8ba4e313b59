/*
 * Holds the license check's state and the DLC requests for one activity. startLicenseCheck picks a
 * client, showing a chooser when both are installed. checkLicenseInternal then binds that client's
 * license service through AbsIabService with a LicenseCheckCallback. Results return through
 * notifyLicenseResult, onLicenseActivityResult or the re-check in onResume. showDialog keeps one
 * dialog at a time, and a success ends in finishLicenseSuccess, which fires once and removes the
 * fragment. DLC queries and orders share dlcRandomRequestCode and currentDlcCmd, so only the
 * latest request's result is recognised.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galveza.cloud.R
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.license.billingservice.AbsIabService
import com.taptap.sdk.license.billingservice.TapCNIabService
import com.taptap.sdk.license.billingservice.TapGlobalIabService
import com.taptap.sdk.license.utils.UIUtil
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapLicenseAlertDialog
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Headless fragment on the game's activity: runs the license check with its dialogs, and the DLC
 * requests, and receives the TapTap client's activity results.
 *
 * The client's billing activity (action com.play.taptap.billing.InAppBillingAct) answers a query
 * with RESULT_OK and the extra "result", a JSON object of SKU to {"state", "price", "title",
 * "description"} (state 1 purchased, 0 not); an order with RESULT_OK and the int extra "status"
 * (1 purchased, 0 cancelled, other failed), or RESULT_CANCELED for cancelled; a license check with
 * RESULT_OK for licensed.
 */
class TapLicenseFragment : Fragment() {
    companion object {
        private const val TAG = "TapLicenseFragment"
        /**
         * The fixed code for license-check activities; queryDlc draws DLC codes from 2000 to 2999,
         * so the two never collide.
         */
        private const val LICENSE_REQUEST_CODE = 1000

        /**
         * The activity's fragment, added and attached first if it has none.
         */
        fun of(activity: Activity): TapLicenseFragment {
            val manager = activity.fragmentManager
            (manager.findFragmentByTag(TAG) as TapLicenseFragment?)?.let { return it }
            val fragment = TapLicenseFragment()
            // commitAllowingStateLoss lets the add go through after the activity has saved its
            // state. executePendingTransactions applies it now, so the next of() call finds the
            // fragment by tag instead of adding another.
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
            manager.executePendingTransactions()
            return fragment
        }
    }

    /**
     * Lazy because activity is null until the fragment is attached; of() attaches the fragment
     * before returning it.
     */
    val cnIabService: AbsIabService by lazy { TapCNIabService(activity) }
    val globalIabService: AbsIabService by lazy { TapGlobalIabService(activity) }
    /**
     * Starts on the CN client; checkClient changes it, and currentService follows.
     */
    var isCheckingCNLicense = true
    var isCheckingLicense = false
    var currentLicenseSessionId: String? = null
    /**
     * Consumed by onLicenseActivityResult: when set, that result also goes to
     * pendingLicenseCheckCallback, and the flag is cleared so the callback hears only one result.
     */
    var isLicenseResultFromCheckLicenseInternal = false
    var pendingLicenseCheckCallback: TapTapCallback<Boolean>? = null
    /**
     * When true, a refused activity result shows no dialog and schedules no re-check.
     */
    var pendingLicenseCheckSilence = false
    var pendingLicenseCheckService: AbsIabService? = null
    /**
     * -1 until the first DLC request; onActivityResult treats only codes equal to it as DLC
     * results.
     */
    var dlcRandomRequestCode = -1
    /**
     * 0 means query, 1 means order, and -1 means none yet; it decides which handler a DLC result
     * reaches.
     */
    var currentDlcCmd = -1
    var currentDlcSkuId: String? = null
    /**
     * Set when the player leaves for the client; onResume then re-checks once.
     */
    private var recheckOnResume = false
    /**
     * Guards finishLicenseSuccess against a second success for the same check.
     */
    private var licenseFinished = false
    /**
     * The one dialog on screen; showDialog dismisses it before replacing it.
     */
    private var dialog: TapLicenseAlertDialog? = null
    /**
     * A start that arrived before the fragment was added, replayed by onAttach; only the latest
     * one is kept.
     */
    private var cachedStart: Pair<Intent, Int>? = null

    /**
     * Goes through the lazy services, so it needs an attached activity.
     */
    private val currentService: AbsIabService
        get() = if (isCheckingCNLicense) cnIabService else globalIabService

    /**
     * Aimed at the chosen client's package, with this app's package name as the pkg extra.
     */
    val licenseCheckIntent: Intent
        get() = Intent("com.play.taptap.billing.InAppBillingAct")
            .setPackage(currentService.packageName)
            .putExtra("pkg", activity.packageName)

    /**
     * Cancelling any license dialog ends the game's activity: the check is never passed.
     */
    private open inner class CancelListener : OnDialogClickListener {
        override fun onCancel() {
            // activity is null once the fragment is detached, and then nothing is finished.
            activity?.finish()
        }
    }

    fun startLicenseCheck() {
        // Each check gets a new id and clears licenseFinished, so a success after an earlier
        // finished one is reported again.
        currentLicenseSessionId = UUID.randomUUID().toString()
        licenseFinished = false
        val cn = cnIabService.hasInstalled
        val global = globalIabService.hasInstalled
        // With both clients installed, the player picks and the button calls checkClient. With one
        // installed, cn is true only for the CN client, so checkClient(cn) selects whichever is
        // there. With none, the download dialog is shown.
        if (cn && global) {
            showDialog(UIUtil.showLicenseChooserDialog(activity, object : CancelListener() {
                override fun onOpenTapTapCN(dialog: TapLicenseAlertDialog) = checkClient(true)

                override fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog) = checkClient(false)
            }, cnIabService.iconTitle, globalIabService.iconTitle))
        } else if (cn || global) {
            checkClient(cn)
        } else {
            UIUtil.showNotInstalledDialog(activity, object : CancelListener() {
                override fun onDownloadTapTap(dialog: TapLicenseAlertDialog) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.taptap_download_url))))
                }
            })
        }
    }

    private fun checkClient(cn: Boolean) {
        isCheckingCNLicense = cn
        // A visible check: the checking dialog shows and no caller callback is attached.
        checkLicenseInternal(currentService, silence = false, callback = null)
    }

    fun checkLicenseInternal(service: AbsIabService, silence: Boolean, callback: TapTapCallback<Boolean>?) {
        // Set before the request so that onResume's re-check cannot overlap a running check.
        isCheckingLicense = true
        if (!silence) {
            showLicenseCheckingDialog()
        }
        service.checkLicense(LicenseCheckCallback(Ref.BooleanRef(), callback, service, silence, this))
    }

    fun showLicenseCheckingDialog() {
        showDialog(UIUtil.showLicenseCheckingDialog(activity))
    }

    /**
     * Its button opens TapTap for the player to buy the game; coming back re-checks.
     */
    fun showNotLicensedDialog(service: AbsIabService) {
        showDialog(UIUtil.showNotLicensedDialog(activity, object : CancelListener() {
            override fun onNoLicense(dialog: TapLicenseAlertDialog) {
                dialog.dismiss()
                // Flagged before leaving, so returning from the client triggers the re-check in
                // onResume.
                recheckOnResume = true
                service.openTapTap()
            }
        }))
    }

    private fun showDialog(next: TapLicenseAlertDialog?) {
        // Passing null just closes the current dialog.
        dialog?.dismiss()
        dialog = next
    }

    fun notifyLicenseResult(licensed: Boolean, silence: Boolean) {
        if (licensed) {
            // Any licensed result finishes the check, whether silent or not.
            finishLicenseSuccess(activity, "resumed")
        } else if (!silence) {
            // A refused silent check changes nothing. A visible one clears isCheckingLicense and
            // shows the not-licensed dialog for the current client.
            retryLicenseCheck(currentService, this)()
        }
    }

    /**
     * A check that ends licensed closes the dialogs, tells the license callback and removes this
     * fragment, once.
     */
    fun finishLicenseSuccess(activity: Activity?, resultFrom: String?) {
        if (licenseFinished) {
            return
        }
        licenseFinished = true
        // The dialog closes at once on the calling thread, while the callback and the removal are
        // posted to the UI thread.
        isCheckingLicense = false
        showDialog(null)
        activity?.runOnUiThread {
            // The license callback fires before the fragment removes itself.
            NotifyLicenseSuccessAction(resultFrom)()
            RemoveSelfAction(this)()
        }
    }

    fun removeSelf() {
        // With no fragmentManager, the fragment is already detached and this does nothing.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    fun checkLicenseWithIntent(intent: Intent) {
        // Uses the same path as DLC starts, so a check requested before the fragment is added
        // waits for onAttach.
        startActivityForResultCached(intent, LICENSE_REQUEST_CODE)
    }

    fun startActivityForResultCached(intent: Intent, requestCode: Int) {
        // startActivityForResult needs the fragment to be added; before that, the request is held.
        if (isAdded) {
            startActivityForResult(intent, requestCode)
        } else {
            cachedStart = intent to requestCode
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cleared before starting, so a later attach does not start the same intent twice.
        cachedStart?.let { (intent, requestCode) ->
            cachedStart = null
            startActivityForResult(intent, requestCode)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checks only once per departure and never while another check runs; the flag clears
        // first so the next resume does not repeat it.
        if (recheckOnResume && !isCheckingLicense) {
            recheckOnResume = false
            checkResumedLicense()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // License results go first. For the current DLC code, currentDlcCmd 1 means an order and
        // anything else a query.
        if (requestCode == LICENSE_REQUEST_CODE) {
            onLicenseActivityResult(resultCode == Activity.RESULT_OK)
        } else if (requestCode == dlcRandomRequestCode && currentDlcCmd == 1) {
            // With RESULT_OK the status extra is used, or -1 when it or the data is missing; any
            // other result code counts as cancelled, 0. For example, RESULT_OK with status 1
            // reports purchased, and RESULT_CANCELED reports 0.
            val status = if (resultCode == Activity.RESULT_OK) data?.getIntExtra("status", -1) ?: -1 else 0
            // The SKU comes from currentDlcSkuId, which purchaseDLC sets; it is empty when none
            // was set.
            notifyPurchaseDLCResult(currentDlcSkuId ?: "", status)
        } else if (requestCode == dlcRandomRequestCode) {
            onQueryActivityResult(resultCode, data?.getStringExtra("result"))
        }
    }

    private fun onLicenseActivityResult(licensed: Boolean) {
        // The check is over whatever the answer, which also lets onResume re-check.
        isCheckingLicense = false
        if (isLicenseResultFromCheckLicenseInternal) {
            isLicenseResultFromCheckLicenseInternal = false
            pendingLicenseCheckCallback?.onSuccess(licensed)
        }
        if (licensed) {
            finishLicenseSuccess(activity, "activity")
        } else if (!pendingLicenseCheckSilence) {
            // A visible refusal arms the re-check in onResume and hands pendingLicenseCheckService
            // to showPendingLicenseCheck.
            recheckOnResume = true
            showPendingLicenseCheck(pendingLicenseCheckService)
        }
    }

    private fun onQueryActivityResult(resultCode: Int, result: String?) {
        // A result code other than OK, or a missing result, is reported as -1 with no list.
        if (resultCode != Activity.RESULT_OK || result == null) {
            TapLicenseInternal.dlcCallback?.onQueryResult(-1, null)
            return
        }
        val skus = JSONObject(result)
        val states = HashMap<String, Int>()
        // Each key gives a state, 0 when missing, and a cached detail. For
        // {"a":{"state":1,"price":"6.00"}} the states are {a=1}, and a's inventory entry has price
        // 6.00 with an empty title and description.
        for (sku in skus.keys()) {
            val item = skus.getJSONObject(sku)
            states[sku] = item.optInt("state")
            TapLicenseInternal.dlcInventory.put(
                DlcPurchaseInfo(sku, item.optString("price"), item.optString("title"), item.optString("description"))
            )
        }
        // Only keys in the reply are reported, so a SKU the client left out is absent rather than
        // 0.
        TapLicenseInternal.dlcCallback?.onQueryResult(0, states)
    }

    fun notifyPurchaseDLCResult(skuId: String, code: Int) {
        // Dropped when no DLC callback is registered.
        TapLicenseInternal.dlcCallback?.onPurchaseResult(skuId, code)
    }
}
