/*
 * Exposes TapTap compliance reads, payment-amount reporting and session exit to H5, emitting a
 * complianceDiagnostic event at each step. The two reads call the SDK synchronously and wrap the
 * integer under a named key. submitPayment validates the amount and replies from the SDK callback.
 * No state is kept between calls, and the payment callback captures its own callbackId, so
 * separate payment reports each get their own reply.
 */
package com.galveza.cloud.bridge;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import kotlinx.serialization.json.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native bridge module for TapTap Compliance payment reporting and read helpers.
 *
 * Payment reporting is asynchronous while the JS bridge is request/response based.
 * The callback id is therefore kept until TapTap reports success, failure,
 * or cancellation.
 */
public final class ComplianceModule implements IBridgeModule {

    @Override
    public String moduleName() {
        return "compliance";
    }

    @Override
    public void handleCall(String method, JSONObject params, String callbackId, NativeBridge bridge) {
        // This first diagnostic passes a null value, so its payload has no value field.
        diagnostic(bridge, "bridgeCall", "收到 H5 compliance." + method + " 调用", null);
        switch (method) {
            case "getAgeRange":
                int ageRange = TapTapCompliance.getAgeRange();
                diagnostic(bridge, "ageRange", "读取 TapTap 年龄段", ageRange);
                // The reply shape is {"ageRange": n}; getRemainingTime below answers
                // {"remainingTime": n}.
                sendNumber(callbackId, bridge, "ageRange", ageRange);
                break;
            case "getRemainingTime":
                int remainingTime = TapTapCompliance.getRemainingTime();
                diagnostic(bridge, "remainingTime", "读取 TapTap 剩余游戏时长（秒）", remainingTime);
                sendNumber(callbackId, bridge, "remainingTime", remainingTime);
                break;
            case "submitPayment":
                submitPayment(params, callbackId, bridge);
                break;
            case "exit":
                // Exit does not wait for any SDK callback and answers success as soon as the call
                // returns.
                TapTapCompliance.exit();
                diagnostic(bridge, "exit", "已退出 TapTap 防沉迷会话", null);
                bridge.sendSuccess(callbackId, null);
                break;
            default:
                diagnostic(bridge, "unsupported", "不支持的 compliance 方法: " + method, null);
                bridge.sendError(callbackId, "compliance 不支持: " + method);
                break;
        }
    }

    private void submitPayment(JSONObject params, final String callbackId, final NativeBridge bridge) {
        // A missing, zero, negative or non-numeric amount ends up at 0 or below and is rejected,
        // so "amount": 600 passes while -1 does not.
        final int amount = params.optInt("amount", 0);
        if (amount <= 0) {
            // Only a positive amount in fen is accepted; invalid reports are rejected locally.
            diagnostic(bridge, "submitPaymentRejected", "金额无效，单位为分", amount);
            bridge.sendError(callbackId, "amount 必须大于 0（单位：分）");
            return;
        }

        diagnostic(bridge, "submitPaymentStart", "开始向 TapTap 防沉迷上报支付金额（单位：分）", amount);
        // Each of the three SDK outcomes sends exactly one reply to the captured callbackId.
        TapTapCompliance.submitPayment(amount, new TapTapCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement element) {
                diagnostic(bridge, "submitPaymentSuccess", "TapTap 防沉迷支付金额上报成功", amount);
                bridge.sendSuccess(callbackId, null);
            }

            @Override
            public void onFail(TapTapException exception) {
                // Falls back to a fixed failure text when the exception or its message is null.
                String message = exception != null && exception.getMessage() != null ? exception.getMessage() : "付费上报失败";
                diagnostic(bridge, "submitPaymentFailed", message, amount);
                bridge.sendError(callbackId, message);
            }

            @Override
            public void onCancel() {
                diagnostic(bridge, "submitPaymentCancelled", "TapTap 防沉迷支付金额上报取消", amount);
                // Cancel replies with USER_CANCEL, the same code string the auth module uses.
                bridge.sendError(callbackId, "USER_CANCEL");
            }
        });
    }

    private void sendNumber(String callbackId, NativeBridge bridge, String key, int value) {
        JSONObject result = new JSONObject();
        // If the put fails, an empty object is still sent, so the caller always receives a reply.
        try { result.put(key, value); } catch (JSONException ignored) {}
        bridge.sendSuccess(callbackId, result);
    }

    private void diagnostic(NativeBridge bridge, String stage, String message, Integer value) {
        // Diagnostics are dropped when there is no bridge or the payload cannot be built, so they
        // never block the reply.
        if (bridge == null) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("stage", stage);
            payload.put("message", message);
            if (value != null) {
                payload.put("value", value);
            }
            bridge.sendEvent("complianceDiagnostic", payload);
        } catch (JSONException ignored) {}
    }

}
