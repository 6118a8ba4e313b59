/*
 * Entry point that receives a JSON request such as {"method":"queryDLC","params":...}. It looks
 * the method up in RouteMethod, checks that an Activity was supplied when the method needs one,
 * and passes the params string unchanged to the matching TapLicenseUEBridge method, returning that
 * method's JSON response. The external functions at the end carry events the other way: the
 * callbacks registered by TapLicenseUEBridge call them to deliver license and DLC events to native
 * code. Unknown methods, a missing Activity and exceptions all come back as {"success":false,...}
 * strings.
 */
package com.taptap.sdk.license.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import org.json.JSONObject

/**
 * Router 层 - 处理请求解析、路由到 Bridge 层、返回响应
 * 作为 UE 引擎和 TapLicense SDK 之间的路由层
 */
object TapLicenseUERouter {
    private const val TAG = "TapLicenseUERouter"

    // 路由方法映射
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false
    ) {
        // 不需要 Activity 的方法
        REGISTER_CALLBACK("registerCallback",
            requiresActivity = false,
            requiresParams = false
        ),

        // 需要 Activity 的方法
        CHECK_LICENSE("checkLicense",
            requiresActivity = true,
            requiresParams = true
        ),
        QUERY_DLC("queryDLC",
            requiresActivity = true,
            requiresParams = true
        ),
        PURCHASE_DLC("purchaseDLC",
            requiresActivity = true,
            requiresParams = true
        );

        companion object {
            /**
             * This is a case-sensitive search over all entries, so "checklicense" returns null and
             * is answered as an unknown method.
             */
            fun fromString(name: String): RouteMethod? {
                return values().find { it.methodName == name }
            }
        }
    }

    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?
    ): String {
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "Routing request: $requestJson")

            val jsonObject = JSONObject(requestJson)
            // A missing method gives an empty string, which then fails lookup. When params is a
            // nested JSON object, optString returns its JSON text. When it is missing the result
            // is empty, which checkLicense accepts but queryDLC and purchaseDLC fail to parse.
            val method = jsonObject.optString("method")
            val paramsJson = jsonObject.optString("params", "")

            TapLogger.logi(TAG, "Method: $method, Params: $paramsJson")

            // 解析方法
            val routeMethod = RouteMethod.fromString(method)
            if (routeMethod == null) {
                TapLogger.loge(TAG, "Unknown method: $method")
                return """{"success":false,"message":"Unknown method: $method"}"""
            }

            // Checking here, before dispatch, means the activity!! calls below cannot throw for
            // the methods that require an Activity.
            if (routeMethod.requiresActivity && activity == null) {
                return """{"success":false,"message":"Activity required for ${routeMethod.methodName}"}"""
            }

            // 路由到 Bridge 层（Bridge 层负责解析参数）
            val result = when (routeMethod) {
                // 不需要 Activity
                RouteMethod.REGISTER_CALLBACK -> {
                    TapLicenseUEBridge.registerCallback()
                }

                // 需要 Activity
                RouteMethod.CHECK_LICENSE -> {
                    TapLicenseUEBridge.checkLicense(activity!!, paramsJson)
                }
                RouteMethod.QUERY_DLC -> {
                    TapLicenseUEBridge.queryDLC(activity!!, paramsJson)
                }
                RouteMethod.PURCHASE_DLC -> {
                    TapLicenseUEBridge.purchaseDLC(activity!!, paramsJson)
                }
            }

            // result may itself be a failure response from the Bridge; this log line only means
            // dispatch finished.
            TapLogger.logi(TAG, "Route success: $method, result: $result")
            TapLogger.logi(TAG, "========================================")
            result

        } catch (e: Exception) {
            // This mainly catches malformed requestJson. A null exception message becomes
            // "unknown", and double quotes in it are escaped.
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            """{"success":false,"message":"${e.message?.replace("\"", "\\\"") ?: "unknown"}"}"""
        }
    }

    /**
     * This is implemented in native code and is called from the license callback with owned=true.
     * The native library must be loaded before an event arrives, or the JNI call throws
     * UnsatisfiedLinkError.
     */
    @JvmStatic
    external fun nativeOnLicenseEvent(owned: Boolean)

    /**
     * Receives the JSON built in onQueryResult, for example {"code":0,"results":{"sku1":true}}.
     */
    @JvmStatic
    external fun nativeOnDLCQueryResult(resultJson: String)

    /**
     * Receives the SKU id and the SDK's integer status unchanged from onPurchaseResult.
     */
    @JvmStatic
    external fun nativeOnDLCOrderEvent(sku: String, status: Int)
}
