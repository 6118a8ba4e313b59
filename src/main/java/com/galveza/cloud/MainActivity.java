/*
 * Builds the screen in code: a WebView with JavaScript on, a NativeBridge holding the app's
 * modules, and that bridge exposed to the page before the H5 URL from resources loads.
 */
package com.galveza.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.galveza.cloud.bridge.AnalyticsModule;
import com.galveza.cloud.bridge.AppModule;
import com.galveza.cloud.bridge.AuthModule;
import com.galveza.cloud.bridge.ComplianceModule;
import com.galveza.cloud.bridge.DeviceModule;
import com.galveza.cloud.bridge.DlcModule;
import com.galveza.cloud.bridge.NativeBridge;

/**
 * 启动 Activity：在 WebView 中加载 H5 游戏页，并通过 NativeBridge 暴露原生模块。
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without JavaScript enabled the page could not reach the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        NativeBridge bridge = new NativeBridge(this, webView);
        // Created before AuthModule so that its two methods can be passed as AuthModule's
        // callbacks.
        DlcModule dlc = new DlcModule();
        bridge.registerModule(new AppModule());
        bridge.registerModule(new DeviceModule());
        // DLC queries wait for login and compliance to pass.
        bridge.registerModule(new AuthModule(dlc::onAuthAndComplianceSucceeded, dlc::onAuthSessionCleared));
        bridge.registerModule(new ComplianceModule());
        bridge.registerModule(new AnalyticsModule());
        bridge.registerModule(dlc);
        // init gets the bridge only after every module is registered.
        dlc.init(bridge);

        // Added before loadUrl so the interface is already present when the page first runs.
        webView.addJavascriptInterface(bridge, NativeBridge.BRIDGE_NAME);
        webView.loadUrl(getString(R.string.h5_url));
    }
}
