/*
 * Handles the H5 exit request by replying to the bridge and then closing the current Activity
 * together with its task; any other method gets an error.
 */
package com.galveza.cloud.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * Native app actions exposed to H5.
 */
public final class AppModule implements IBridgeModule {

    private static final String TAG = "AppModule";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String moduleName() {
        return "app";
    }

    @Override
    public void handleCall(String method, JSONObject params, String callbackId, NativeBridge bridge) {
        if ("exit".equals(method)) {
            Activity activity = bridge.getActivity();
            // A missing or already finishing Activity gets an error reply rather than being
            // finished again.
            if (activity == null || activity.isFinishing()) {
                bridge.sendError(callbackId, "应用正在退出");
                return;
            }

            // 先回包再离开 Activity。
            Log.i(TAG, "H5 requested app exit");
            bridge.sendSuccess(callbackId, null);
            // Posting to the main-looper handler defers finishAndRemoveTask to a later main-thread
            // message, so the success reply goes out first.
            mainHandler.post(activity::finishAndRemoveTask);
            return;
        }

        bridge.sendError(callbackId, "app 不支持: " + method);
    }
}
