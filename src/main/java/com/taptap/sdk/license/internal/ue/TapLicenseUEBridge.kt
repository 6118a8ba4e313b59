/*
 * Turns JSON parameter strings from the engine side into TapTapLicense SDK calls and returns a
 * small JSON status string for each call. Each request method parses its parameters, hands the SDK
 * call to runOnMain and answers {"success":true} right away, so success means the call was handed
 * off and the real outcome arrives later through the callbacks. registerCallback stores one
 * license callback and one DLC callback in this object's fields, and these forward SDK events to
 * the native functions on TapLicenseUERouter. Exceptions thrown while parsing or registering are
 * caught and returned as {"success":false} with a message.
 */
package com.taptap.sdk.license.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.extensions.runOnMain
import org.json.JSONObject

/**
 * UE 引擎桥接层
 *
 * 只负责 JSON 解析 + TapTapLicense SDK 调用 + callback 注册。
 * Activity 由 Router 统一管理，本类不持有任何 Activity 引用。
 */
object TapLicenseUEBridge {
    private const val TAG = "TapLicenseUEBridge"

    // 已注册的 Callback 引用
    private var dlcCallback: TapTapDLCCallback? = null
    private var licenseCallback: TapTapLicenseCallback? = null

    @JvmStatic
    fun registerCallback(): String {
        return try {
            // Both fields must be set to skip; if only the license callback was set, for example
            // because DLC registration threw, both callbacks are created and registered again.
            if (licenseCallback != null && dlcCallback != null) {
                TapLogger.logi(TAG, "registerCallback: already registered, skip")
                return createSuccessResponse()
            }

            licenseCallback = object : TapTapLicenseCallback {
                override fun onLicenseSuccess() {
                    TapLogger.logi(TAG, "onLicenseSuccess")
                    TapLicenseUERouter.nativeOnLicenseEvent(true)
                }
            }
            TapTapLicense.registerLicenseCallback(licenseCallback!!)

            dlcCallback = object : TapTapDLCCallback {
                override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
                    TapLogger.logi(TAG, "onQueryResult: code=$resultCode, results=$resultList")
                    val results = JSONObject()
                    // Each owned code becomes a boolean, with 0 giving false and anything else
                    // true, so {a=1, b=0} is sent as "results":{"a":true,"b":false}. A null map
                    // leaves results as an empty object.
                    resultList?.forEach { (sku, ownedCode) ->
                        results.put(sku, ownedCode != 0)
                    }
                    val json = JSONObject()
                    json.put("code", resultCode)
                    json.put("results", results)
                    TapLicenseUERouter.nativeOnDLCQueryResult(json.toString())
                }

                override fun onPurchaseResult(skuId: String, status: Int) {
                    TapLogger.logi(TAG, "onPurchaseResult: sku=$skuId, status=$status")
                    TapLicenseUERouter.nativeOnDLCOrderEvent(skuId, status)
                }
            }
            TapTapLicense.registerDLCCallback(dlcCallback!!)

            TapLogger.logi(TAG, "registerCallback: license + DLC callbacks registered")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "registerCallback error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun checkLicense(activity: Activity, paramsJson: String): String {
        return try {
            // An empty string or a missing "force" key gives false, while a non-empty string that
            // is not valid JSON throws and produces an error response.
            val force = if (paramsJson.isNotEmpty()) JSONObject(paramsJson).optBoolean("force", false) else false
            TapLogger.logi(TAG, "checkLicense: force=$force")
            // A success response here only reports that the parameters were parsed and the call
            // was given to runOnMain; the license outcome comes back through the registered
            // license callback.
            runOnMain { TapTapLicense.checkLicense(activity, force) }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "checkLicense error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun queryDLC(activity: Activity, paramsJson: String): String {
        return try {
            // Unlike checkLicense, an empty paramsJson throws here because it is not valid JSON. A
            // missing skuIds key leaves the list empty, and the empty list is still passed to the
            // SDK.
            val jsonObject = JSONObject(paramsJson)
            val skuIdsArray = jsonObject.optJSONArray("skuIds")
            val skuIds = mutableListOf<String>()
            if (skuIdsArray != null) {
                for (i in 0 until skuIdsArray.length()) {
                    skuIds.add(skuIdsArray.getString(i))
                }
            }
            TapLogger.logi(TAG, "queryDLC: skus=$skuIds")
            runOnMain { TapTapLicense.queryDLC(activity, skuIds) }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "queryDLC error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun purchaseDLC(activity: Activity, paramsJson: String): String {
        return try {
            val jsonObject = JSONObject(paramsJson)
            // getString throws when skuId is missing, so an error response is returned and no
            // purchase is started.
            val skuId = jsonObject.getString("skuId")
            TapLogger.logi(TAG, "purchaseDLC: sku=$skuId")
            runOnMain { TapTapLicense.purchaseDLC(activity, skuId) }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "purchaseDLC error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ==================== 私有辅助方法 ====================

    private inline fun safeExecute(methodName: String, block: () -> String): String {
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun createErrorResponse(errorMessage: String): String {
        // Double quotes in the message are escaped, so Error: bad "x" becomes
        // {"success":false,"message":"Error: bad \"x\""}.
        return """{"success":false,"message":"${errorMessage.replace("\"", "\\\"")}"}"""
    }

    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }
}
