/*
 * Routes calls from page script in a WebView to named native modules. It carries their results and
 * pushed events back as script evaluated in the same WebView. A call arrives through call(), which
 * looks up the module by name, parses its JSON parameters on the calling thread and posts the
 * module's handleCall to the main thread. The module later answers through sendSuccess or
 * sendError with the same callback ID. Every outgoing message, including the diagnostic event
 * emitted at each dispatch stage, goes through evalJs.
 */
package com.galveza.cloud.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ================================================================
 *  NativeBridge —— 通用原生能力扩展桥
 * ================================================================
 *
 * 线程模型：
 *
 *   ┌─────────────────────────────────────────────────────────────┐
 *   │  JS 线程（WebView 内部线程）                                │
 *   │    └─▶ window.NativeBridge.call(...)   @JavascriptInterface │
 *   │         └─▶ NativeBridge.call()  ← 在此立即返回，不等待结果 │
 *   └─────────────────────────────────────────────────────────────┘
 *   ┌─────────────────────────────────────────────────────────────┐
 *   │  Android 主线程（mainHandler）                              │
 *   │    └─▶ module.handleCall()                                  │
 *   │    └─▶ bridge.sendSuccess/Error()                           │
 *   └─────────────────────────────────────────────────────────────┘
 *
 * 扩展新能力：实现 IBridgeModule 并通过 registerModule() 注册，
 * NativeBridge 本身无需修改。
 */
public class NativeBridge {

    public static final String BRIDGE_NAME = "NativeBridge";
    private static final String TAG = "NativeBridge";

    private final Activity   activity;
    private WebView          webView;             // 用于 evaluateJavascript 回调
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, where WebView
     * calls must be made.
     */
    private final Handler    mainHandler = new Handler(Looper.getMainLooper());

    // 已注册模块表
    private final Map<String, IBridgeModule> modules = new HashMap<>();

    // ════════════════════════════════════════════════════════════
    //  构造 / 注册
    // ════════════════════════════════════════════════════════════

    public NativeBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView  = webView;
    }

    /** 注册一个原生能力模块 */
    public void registerModule(IBridgeModule module) {
        // Modules are keyed by their own moduleName(), so registering a second module with the
        // same name replaces the first.
        modules.put(module.moduleName(), module);
        Log.d(TAG, "module registered: " + module.moduleName());
    }

    /** 更新 WebView 引用，并通知所有已注册模块 */
    public void setWebView(WebView webView) {
        this.webView = webView;
        for (IBridgeModule module : modules.values()) {
            // Each registered module receives the new view, which may be null, so any module-held
            // reference can follow the bridge's.
            module.onWebViewUpdated(webView);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  @JavascriptInterface —— JS ↔ Native 单一入口
    //  在 JS 线程调用，立即返回，handleCall 切主线程执行
    // ════════════════════════════════════════════════════════════

    /**
     * JS 调用入口。模块分发 + 线程切换。
     *
     * @param module  模块名
     * @param method  方法名
     * @param paramsJson  JSON 字符串参数
     * @param cbId    回调 ID
     */
    @JavascriptInterface
    public void call(String module, String method, String paramsJson, String cbId) {
        Log.d(TAG, "call module=" + module + " method=" + method + " cbId=" + cbId);
        bridgeDiagnostic("callReceived", module, method, cbId,
                "Android 已接收 H5 调用，等待主线程分发", null);

        // An unknown module name is answered at once with an error on the calling thread; nothing
        // is posted to the main thread.
        IBridgeModule handler = modules.get(module);
        if (handler == null) {
            bridgeDiagnostic("moduleMissing", module, method, cbId,
                    "未注册的原生模块", null);
            sendError(cbId, "模块 [" + module + "] 未注册");
            return;
        }

        JSONObject params;
        try {
            // A null or empty parameter string becomes an empty object, so modules always receive
            // a non-null JSONObject.
            params = (paramsJson != null && !paramsJson.isEmpty())
                     ? new JSONObject(paramsJson) : new JSONObject();
        } catch (JSONException e) {
            bridgeDiagnostic("paramsParseFailed", module, method, cbId,
                    "H5 参数 JSON 解析失败: " + e.getClass().getSimpleName(), null);
            sendError(cbId, "params 解析失败: " + e.getMessage());
            return;
        }

        // The summary is computed here, before posting, so the dispatchQueued and dispatchStart
        // events carry the same text.
        final String paramsSummary = summarizeParams(params);
        bridgeDiagnostic("dispatchQueued", module, method, cbId,
                "已加入 Android 主线程队列", paramsSummary);
        // 切到主线程执行模块逻辑
        mainHandler.post(() -> {
            bridgeDiagnostic("dispatchStart", module, method, cbId,
                    "开始在 Android 主线程执行模块", paramsSummary);
            try {
                // The module must finish the call itself by calling sendSuccess or sendError with
                // this cbId; returning from handleCall sends nothing to the page.
                handler.handleCall(method, params, cbId, NativeBridge.this);
                bridgeDiagnostic("dispatchReturned", module, method, cbId,
                        "模块方法已同步返回；异步结果将通过后续回调送回", null);
            } catch (Throwable t) {
                String message = "原生模块执行异常: " + t.getClass().getSimpleName();
                Log.e(TAG, message + " module=" + module + " method=" + method, t);
                bridgeDiagnostic("dispatchException", module, method, cbId, message, null);
                sendError(cbId, message);
            }
        });
    }

    // ════════════════════════════════════════════════════════════
    //  回调通道：Native → JS
    //  可在任意线程调用，内部自动切主线程
    // ════════════════════════════════════════════════════════════

    /**
     * 原生 → JS 成功回调
     * 触发 JS 侧 window.__NativeCB(cbId, null, data)
     */
    public void sendSuccess(String cbId, JSONObject data) {
        String dataStr = (data != null) ? data.toString() : "{}";
        bridgeDiagnostic("callbackSuccess", "", "", cbId,
                "原生业务已成功回调 H5；dataKeys=" + dataKeys(data), null);
        // The data object is serialized and passed as a quoted string, so the page callback
        // receives JSON text, not an object. A null data becomes the string '{}'.
        evalJs("window.__NativeCB&&window.__NativeCB("
                + jsStr(cbId) + ",null," + jsStr(dataStr) + ");");
    }

    /**
     * 原生 → JS 失败回调
     * 触发 JS 侧 window.__NativeCB(cbId, err, null)
     */
    public void sendError(String cbId, String error) {
        Log.w(TAG, "sendError cbId=" + cbId + " err=" + error);
        bridgeDiagnostic("callbackError", "", "", cbId,
                "原生业务回调失败: " + (error != null ? error : "未知错误"), null);
        // A null error text is replaced by the fallback message, so the page's error argument is
        // never null on this path.
        evalJs("window.__NativeCB&&window.__NativeCB("
                + jsStr(cbId) + "," + jsStr(error != null ? error : "未知错误") + ",null);");
    }

    /**
     * 原生 → JS 事件推送（主动推送，无对应 cbId）
     * 触发 JS 侧 window.__NativeEvent(eventName, payload)
     */
    public void sendEvent(String eventName, JSONObject payload) {
        String payloadStr = (payload != null) ? payload.toString() : "{}";
        // Unlike sendSuccess and sendError, this path emits no diagnostic, which is what keeps
        // bridgeDiagnostic from recursing through sendEvent.
        evalJs("window.__NativeEvent&&window.__NativeEvent("
                + jsStr(eventName) + "," + jsStr(payloadStr) + ");");
        Log.d(TAG, "sendEvent: " + eventName);
    }

    /**
     * 直接执行一段 JS（供模块内部使用）
     * 自动切主线程
     */
    public void evalJs(String script) {
        mainHandler.post(() -> {
            // The view is read when the runnable runs, not when evalJs is called, so a setWebView
            // in between redirects the script; with no view the script is dropped.
            WebView view = this.webView;
            if (view != null) {
                view.evaluateJavascript(script, null);
            }
        });
    }

    /** 获取当前 Activity */
    public Activity getActivity() { return activity; }

    // ════════════════════════════════════════════════════════════
    //  工具
    // ════════════════════════════════════════════════════════════

    /** 将字符串转义后包裹为 JS 字面量 */
    private String jsStr(String s) {
        if (s == null) return "null";
        // Backslashes must be doubled first: for a'b, escaping quotes first gives a\'b, and
        // doubling afterwards turns it into a\\'b, which ends the literal early.
        return "'" + s.replace("\\", "\\\\")
                      .replace("'",  "\\'")
                      .replace("\n", "\\n")
                      .replace("\r", "\\r") + "'";
    }

    private void bridgeDiagnostic(String stage, String module, String method,
                                  String cbId, String message, String paramsSummary) {
        try {
            JSONObject d = new JSONObject();
            d.put("stage", stage);
            if (module != null && !module.isEmpty()) d.put("module", module);
            if (method != null && !method.isEmpty()) d.put("method", method);
            if (cbId != null && !cbId.isEmpty()) d.put("callbackId", cbId);
            d.put("message", message != null ? message : "");
            if (paramsSummary != null && !paramsSummary.isEmpty()) d.put("params", paramsSummary);
            // Stages raised inside call() before posting report false when call() runs on the
            // WebView's script thread, while dispatchStart, dispatchReturned and dispatchException
            // report true.
            d.put("mainThread", Looper.myLooper() == Looper.getMainLooper());
            sendEvent("nativeBridgeDiagnostic", d);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Only key names and two numeric hints are kept, never other values. For
     * {"skuIds":[1,2,3],"amount":1250,"note":"x"} this yields
     * skuIds[count=3],amount[cent=1250],note, in the order keys() returns them.
     */
    private String summarizeParams(JSONObject params) {
        if (params == null) return "";
        try {
            StringBuilder s = new StringBuilder();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (s.length() > 0) s.append(',');
                s.append(k);
                if ("skuIds".equals(k) && params.optJSONArray(k) != null) {
                    s.append("[count=").append(params.optJSONArray(k).length()).append(']');
                } else if ("amount".equals(k)) {
                    // A non-numeric amount is shown as cent=0 because optInt falls back to its
                    // default.
                    s.append("[cent=").append(params.optInt(k, 0)).append(']');
                }
            }
            return s.toString();
        } catch (Throwable t) {
            return "<summary unavailable>";
        }
    }

    private String dataKeys(JSONObject data) {
        if (data == null) return "[]";
        try {
            StringBuilder s = new StringBuilder("[");
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                // The opening bracket makes the length 1, so a comma is added only before the
                // second and later keys; {"a":1,"b":2} gives [a,b].
                if (s.length() > 1) s.append(',');
                s.append(keys.next());
            }
            return s.append(']').toString();
        } catch (Throwable t) {
            return "[unknown]";
        }
    }
}
