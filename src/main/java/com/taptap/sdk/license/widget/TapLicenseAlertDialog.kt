/*
 * Wraps a platform Dialog hosting a TapLicenseAlertView, configured from a Builder whose values
 * are copied at construction. show() checks the context and type, applies the cancel rules, then
 * attaches the view. Button presses on the view return through OnAlertViewClickListener and are
 * forwarded to the OnDialogClickListener along with this dialog. When back press may not cancel,
 * the key is consumed and redirected to the host activity's back handling.
 */
package com.taptap.sdk.license.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.KeyEvent
import android.view.Window
import com.taptap.sdk.license.internal.licenseScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TapLicenseAlertDialog(private val mBuilder: Builder) : OnAlertViewClickListener {
    companion object {
        const val TYPE_DIALOG_OPEN_TAPTAP = 0

        const val TYPE_DIALOG_DOWNLOAD_TAPTAP = 1

        const val TYPE_DIALOG_NOT_LICENSED = 2

        const val TYPE_DIALOG_LOADING = 3
    }

    /**
     * Created lazily, so the no-title feature is requested before any content is set, as the
     * platform requires.
     */
    private val mDialog: Dialog by lazy {
        Dialog(mBuilder.context, 0).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    private val mAlertView: TapLicenseAlertView by lazy {
        TapLicenseAlertView(mBuilder.context)
    }

    /**
     * -1 marks an unset type; show() does nothing for any value outside the four constants.
     */
    private var mType: Int = -1

    private var mContext: Context? = null

    // 是否触摸dialog外部关闭
    private var mCanceledOnTouchOutside: Boolean = false

    // 点击内键返回键是否取消dialog
    private var mCanceledBackPress: Boolean = false

    private var mTapCNRes: TapIconTitle? = null

    private var mTapGlobalRes: TapIconTitle? = null

    // 用于接收alert dialog内按钮事件接口
    private var mOnDialogClickListener: OnDialogClickListener? = null

    /**
     * Values are copied once, so changing the Builder after build() has no effect on this dialog.
     */
    init {
        mContext = mBuilder.context
        mTapCNRes = mBuilder.mTapCNRes
        mTapGlobalRes = mBuilder.mTapGlobalRes
        mType = mBuilder.mType
        mCanceledOnTouchOutside = mBuilder.mCanceledOnTouchOutside
        mCanceledBackPress = mBuilder.mCanceledBackPress
        mOnDialogClickListener = mBuilder.mOnDialogClickListener
    }

    /**
     * 显示弹窗
     */
    fun show() {
        if (mContext == null) {
            return
        }

        // A finishing activity is skipped instead of getting a new dialog window.
        if (mContext is Activity && (mContext as Activity).isFinishing) {
            return
        }
        if (mType != TYPE_DIALOG_OPEN_TAPTAP &&
            mType != TYPE_DIALOG_DOWNLOAD_TAPTAP &&
            mType != TYPE_DIALOG_NOT_LICENSED &&
            mType != TYPE_DIALOG_LOADING
        ) {
            return
        }

        // 初始化
        mDialog.run {
            setCanceledOnTouchOutside(mCanceledOnTouchOutside)
            // With mCanceledBackPress false, the dialog is made non-cancelable and back and escape
            // are intercepted. Only ACTION_UP triggers the redirect, and returning true consumes
            // the key so the dialog stays open.
            if (!mCanceledBackPress) {
                setCancelable(false)
                // 返回键不关闭弹窗，而是交给宿主 Activity 处理
                setOnKeyListener { dialog, keyCode, event ->
                    if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.action == KeyEvent.ACTION_UP) {
                        // The redirect runs on the main dispatcher of licenseScope, and the
                        // dialog's context is unwrapped to reach the activity.
                        licenseScope.launch(Dispatchers.Main) {
                            scanActivity(mDialog.context)?.run { dispatchBackPress(this) }
                        }
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
            }
        }

        // The view is configured after show() but before setContentView, so it is attached already
        // holding its listener, type and resources.
        mDialog.show()

        mAlertView.run {
            setOnAlertClickListener(this@TapLicenseAlertDialog)
            setType(mType)
            setChooseRes(mTapCNRes, mTapGlobalRes)
        }
        mDialog.setContentView(mAlertView)

        // A transparent window background leaves only the view's own drawing visible.
        mDialog.window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * Follows ContextWrapper.baseContext links until an Activity appears; it returns null for null
     * input or for a chain ending in a context that is neither.
     */
    fun scanActivity(c: Context?): Activity? {
        if (c == null) {
            return null
        } else if (c is Activity) {
            return c
        } else if (c is ContextWrapper)
        {
            return scanActivity(c.baseContext)
        }
        return null
    }

    /**
     * On API 33 and above, calls onBackPressed on the dispatcher from getOnBackPressedDispatcher,
     * looked up reflectively. A missing method throws and is swallowed, and a null dispatcher
     * skips the let; both fall through to Activity.onBackPressed().
     */
    fun dispatchBackPress(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                activity.javaClass.getMethod("getOnBackPressedDispatcher")?.invoke(activity)?.let {
                    it.javaClass.getMethod("onBackPressed")?.invoke(it)
                    return
                }
            } catch (e: Exception) {
            }
        }
        activity.onBackPressed()
    }

    fun dismiss() {
        mDialog.dismiss()
    }

    fun isShowing() = mDialog.isShowing

    /**
     * Only cancel dismisses by itself; the other callbacks pass this dialog so the listener
     * decides.
     */
    override fun onCancel() {
        mOnDialogClickListener?.onCancel()
        dismiss()
    }

    override fun onOpenTapTapCN() {
        mOnDialogClickListener?.onOpenTapTapCN(this)
    }

    override fun onOpenTapTapGlobal() {
        mOnDialogClickListener?.onOpenTapTapGlobal(this)
    }

    override fun onDownloadTapTap() {
        mOnDialogClickListener?.onDownloadTapTap(this)
    }

    override fun onNoLicense() {
        mOnDialogClickListener?.onNoLicense(this)
    }

    /**
     * Defaults: type unset (-1), both cancel flags false, no resources and no listener.
     */
    class Builder(val context: Context) {
        var mType: Int = -1

        var mTapCNRes: TapIconTitle? = null

        var mTapGlobalRes: TapIconTitle? = null

        var mCanceledOnTouchOutside: Boolean = false

        var mCanceledBackPress: Boolean = false

        var mOnDialogClickListener: OnDialogClickListener? = null

        fun setType(type: Int): Builder {
            mType = type
            return this
        }

        fun setTapCNRes(cn: TapIconTitle?): Builder {
            mTapCNRes = cn
            return this
        }

        fun setTapGlobalRes(global: TapIconTitle?): Builder {
            mTapGlobalRes = global
            return this
        }

        fun setCanceledOnTouchOutside(cancel: Boolean): Builder {
            mCanceledOnTouchOutside = cancel
            return this
        }

        fun setCanceledBackPress(cancel: Boolean): Builder {
            mCanceledBackPress = cancel
            return this
        }

        fun setOnAlertClickListener(l: OnDialogClickListener?): Builder {
            mOnDialogClickListener = l
            return this
        }

        fun build(): TapLicenseAlertDialog {
            return TapLicenseAlertDialog(this)
        }
    }
}
