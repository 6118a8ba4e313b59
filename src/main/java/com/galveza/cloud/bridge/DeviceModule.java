/*
 * Answers JS bridge calls for the "device" module. handleCall dispatches on the action string to
 * one of two builders. Each builder reads values from Android (Build constants, the activity's
 * display metrics or the app's own PackageInfo), packs them into a JSONObject and replies through
 * bridge.sendSuccess with the caller's callbackId. Unknown actions and caught failures reply
 * through bridge.sendError instead.
 */
package com.galveza.cloud.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息模块（module = "device"）。
 *
 * getDeviceInfo 返回：
 *   brand, model, osVersion, sdkInt, screenWidth, screenHeight, density
 *
 * getAppVersion 返回：
 *   versionName, versionCode, packageName
 */
public class DeviceModule implements IBridgeModule {

    @Override
    public String moduleName() { return "device"; }

    @Override
    public void handleCall(String action, JSONObject params,
                           String callbackId, NativeBridge bridge) {
        // Action names are matched exactly and case-sensitively; any other name gets an error
        // reply that echoes the action, e.g. "foo" gives "device 不支持: foo".
        switch (action) {
            case "getDeviceInfo":
                doGetDeviceInfo(callbackId, bridge);
                break;
            case "getAppVersion":
                doGetAppVersion(callbackId, bridge);
                break;
            default:
                bridge.sendError(callbackId, "device 不支持: " + action);
        }
    }

    private void doGetDeviceInfo(String callbackId, NativeBridge bridge) {
        try {
            // Metrics come from the activity's resources, so width and height are in pixels, and
            // density is the dp scale factor (2.0 means two pixels per dp).
            DisplayMetrics dm = bridge.getActivity()
                    .getResources().getDisplayMetrics();
            JSONObject info = new JSONObject();
            info.put("brand",        Build.BRAND);
            info.put("model",        Build.MODEL);
            info.put("osVersion",    Build.VERSION.RELEASE);
            info.put("sdkInt",       Build.VERSION.SDK_INT);
            info.put("screenWidth",  dm.widthPixels);
            info.put("screenHeight", dm.heightPixels);
            info.put("density",      dm.density);
            bridge.sendSuccess(callbackId, info);
        } catch (JSONException e) {
            bridge.sendError(callbackId, e.getMessage());
        }
    }

    private void doGetAppVersion(String callbackId, NativeBridge bridge) {
        try {
            // Flags 0 ask for basic package data only; this reads the int versionCode field,
            // whereas DlcModule.getRuntimeInfo reads the long code on API 28 and above.
            PackageInfo pi = bridge.getActivity().getPackageManager()
                    .getPackageInfo(bridge.getActivity().getPackageName(), 0);
            JSONObject result = new JSONObject();
            result.put("versionName", pi.versionName);
            result.put("versionCode", pi.versionCode);
            result.put("packageName", pi.packageName);
            bridge.sendSuccess(callbackId, result);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            bridge.sendError(callbackId, e.getMessage());
        }
    }
}
