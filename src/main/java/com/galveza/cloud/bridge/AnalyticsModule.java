/*
 * Validates a purchase request from H5 and reports it to TapDB through the TapTap event SDK,
 * answering the bridge call once. handleCall accepts only reportPurchase. reportPurchase first
 * requires a current TapTap account with an openId. It then trims and checks the order fields,
 * fills in currency and payment defaults, and builds the purchase event with its extra properties.
 * On success it returns the order id, and any validation failure or thrown error ends in sendError
 * instead.
 */
package com.galveza.cloud.bridge;

import android.util.Log;

import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapDB 收入模块。
 */
public final class AnalyticsModule implements IBridgeModule {

    private static final String TAG = "AnalyticsModule";

    @Override
    public String moduleName() {
        return "analytics";
    }

    @Override
    public void handleCall(String method, JSONObject params, String callbackId, NativeBridge bridge) {
        // Any other method name falls through to a single error response that names the method.
        if ("reportPurchase".equals(method)) {
            reportPurchase(params, callbackId, bridge);
            return;
        }
        bridge.sendError(callbackId, "analytics 不支持: " + method);
    }

    private void reportPurchase(JSONObject params, String callbackId, NativeBridge bridge) {
        // 收入上报必须绑定当前 TapTap 账号。
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account == null || isEmpty(account.getOpenId())) {
            bridge.sendError(callbackId, "TapTap 登录未完成，无法上报收入");
            return;
        }

        String orderId = params.optString("orderId", "").trim();
        String productName = params.optString("productName", "").trim();
        String skuId = params.optString("skuId", "").trim();
        // Currency is upper-cased, so "cny" becomes "CNY". An explicitly empty string survives
        // optString and is replaced by the default further down.
        String currencyType = params.optString("currencyType", "CNY").trim().toUpperCase();
        String paymentMethod = params.optString("paymentMethod", "taptap_dlc").trim();
        // A missing or non-numeric amount yields 0 and is rejected below, so only positive whole
        // amounts reach the SDK.
        long amount = params.optLong("amount", 0);

        if (isEmpty(orderId) || orderId.length() > 256) {
            bridge.sendError(callbackId, "orderId 必须为 1-256 字符的唯一订单号");
            return;
        }
        if (isEmpty(productName) || productName.length() > 256) {
            bridge.sendError(callbackId, "productName 必须为 1-256 字符");
            return;
        }
        if (amount <= 0) {
            bridge.sendError(callbackId, "amount 必须大于 0，单位为分");
            return;
        }

        if (isEmpty(currencyType)) {
            currencyType = "CNY";
        }
        if (isEmpty(paymentMethod)) {
            paymentMethod = "taptap_dlc";
        }

        try {
            JSONObject properties = new JSONObject();
            // The SKU property is added only when one was given, while the sub-payment property is
            // added on every report.
            if (!isEmpty(skuId)) {
                properties.put("#product_sku", skuId);
            }
            properties.put("#sub_payment", "dlc");
            TapTapEvent.logPurchasedEvent(
                new TapTapPurchasedEvent(
                    orderId,
                    productName,
                    amount,
                    currencyType,
                    paymentMethod,
                    properties
                )
            );

            JSONObject result = new JSONObject();
            result.put("reported", true);
            result.put("orderId", orderId);
            Log.i(TAG, "TapDB purchase queued, sku=" + safeForLog(skuId) + ", amount=" + amount);
            bridge.sendSuccess(callbackId, result);
        } catch (JSONException e) {
            bridge.sendError(callbackId, "TapDB 收入参数生成失败");
        } catch (Throwable e) {
            Log.e(TAG, "TapDB purchase report failed", e);
            bridge.sendError(callbackId, "TapDB 收入上报失败: " + e.getClass().getSimpleName());
        }
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Caps logged values at 64 characters and shows "(empty)" for blank input, so a 100-character
     * SKU logs as its first 64 characters.
     */
    private String safeForLog(String value) {
        if (isEmpty(value)) {
            return "(empty)";
        }
        return value.length() > 64 ? value.substring(0, 64) : value;
    }
}
