package com.galveza.cloud.bridge;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 原生能力模块接口。
 *
 * 每个模块处理一类 Bridge 调用（如 device、dlc）。
 * 模块通过 bridge.sendSuccess / bridge.sendError 返回结果。
 */
public interface IBridgeModule {

    /**
     * 返回模块名称，例如 "dlc"。
     */
    String moduleName();

    /**
     * 处理来自 JS 的能力调用。
     *
     * @param action     JS 侧指定的操作名，如 "purchase"
     * @param params     JS 侧传入的参数对象
     * @param callbackId 用于回传结果的标识，透传给 sendSuccess/sendError
     * @param bridge     桥接实例，用于回传结果给 JS
     */
    void handleCall(String action, JSONObject params, String callbackId, NativeBridge bridge);

    /**
     * WebView 更新时调用。默认为空实现。
     */
    default void onWebViewUpdated(WebView webView) {}
}
