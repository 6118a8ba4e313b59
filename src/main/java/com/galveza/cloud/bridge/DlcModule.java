/*
 * Bridges JS "dlc" calls to the TapTap license SDK's DLC query and purchase.
 * onAuthAndComplianceSucceeded must run before any query is accepted. The first query after it
 * registers one global SDK callback, checks that a TapTap client and its DLC billing activity are
 * installed, arms a timeout and calls queryDLC. The SDK later calls onDlcQueryResult or
 * onDlcPurchaseResult, which reply to the single pending callback id stored for that kind of call.
 * Successful query results are recorded in queriedSkuIds, and purchase refuses any SKU not
 * recorded there. Each stage also emits a dlcDiagnostic event.
 */
package com.galveza.cloud.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.taptap.sdk.license.TapTapDLCCallback;
import com.taptap.sdk.license.TapTapLicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTap DLC 能力桥接模块（module = "dlc"）。
 *
 * 接入规则：只有 TapTap 登录和实名认证都成功后，才注册全局 DLC 回调并允许查询/购买。
 *
 * query：参数 skuIds，成功返回 states 和 purchasedSkuIds。
 * purchase：参数 skuId，购买前必须已成功查询过该 SKU；
 *   出现 USER_CANCEL 属于用户主动取消，不是异常。
 *
 * 事件：
 *   dlcPurchased  —— 购买成功，包含 skuId
 *   dlcDiagnostic —— 诊断事件，包含 stage、message、resultCode、skuIds
 */
public final class DlcModule implements IBridgeModule {

    private static final String TAG = "DlcModule";
    /**
     * This is how long a query waits for the SDK result before the timeout runnable replies with
     * an error: 12_000 ms, the 12 seconds named in the timeout messages.
     */
    private static final long   QUERY_CALLBACK_TIMEOUT_MS = 12_000L;
    /**
     * This intent action is resolved against installed activities before each query, to confirm
     * that the client exposes a DLC billing screen.
     */
    private static final String TAPTAP_DLC_BILLING_ACTION =
            "com.play.taptap.billing.InAppBillingAct";

    private NativeBridge bridge;
    /**
     * Only one pending query caller is held. It is set to null after a reply, a timeout or a
     * failed start, and an SDK result that arrives while it is null only produces a diagnostic.
     */
    private String       queryCallbackId;
    /**
     * A new purchase replaces this value, and the SDK purchase result is delivered to whichever id
     * is stored when it arrives.
     */
    private String       purchaseCallbackId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the SKUs returned by a code-0 query that still had a waiting caller. purchaseDlc
     * checks membership here, and only onAuthSessionCleared empties the set.
     */
    private final Set<String> queriedSkuIds = new HashSet<>();
    /**
     * This is true only after registerDLCCallback returns normally. init and both auth methods
     * reset it, so the next query registers again.
     */
    private boolean callbackRegistered;
    private boolean authAndComplianceReady;
    /**
     * These counters only label diagnostics as requestId. They advance once the parameters are
     * valid, including for requests rejected later.
     */
    private int querySequence;
    private int purchaseSequence;
    /**
     * The timestamps come from elapsedRealtime and are used only for the durations in diagnostics.
     * They stay 0 until the first call, which elapsedSince reports as -1.
     */
    private long queryStartedAt;
    private long purchaseStartedAt;
    private Runnable queryTimeoutRunnable;
    /**
     * This is set just before the SDK query starts and cleared by the SDK result or a failed
     * start. The timeout does not clear it, so after a timeout every query is rejected until a
     * late result arrives.
     */
    private boolean sdkQueryInFlight;

    @Override
    public String moduleName() { return "dlc"; }

    /**
     * Resets both flags, so a re-initialised module also needs onAuthAndComplianceSucceeded. The
     * bridge is stored first because diagnostic sends no event while bridge is null.
     */
    public void init(NativeBridge bridge) {
        this.bridge = bridge;
        this.callbackRegistered = false;
        this.authAndComplianceReady = false;
        diagnostic("moduleInit", "DLC 模块已就绪，等待 TapTap 登录和实名成功后在首次查询前注册回调；"
                + getActivityInfo()
                + "；" + getTapTapClientInfo()
                + "；" + getTapTapDlcBillingActivityInfo(), null, null);
    }

    /**
     * Clearing callbackRegistered makes the next query call registerDLCCallback again, even if a
     * callback was already registered.
     */
    public void onAuthAndComplianceSucceeded() {
        authAndComplianceReady = true;
        callbackRegistered = false;
        diagnostic("authReady", "TapTap 登录和实名已通过，将在首次 DLC 查询前注册回调", null, null);
    }

    /**
     * Forgetting the queried SKUs means purchases after a new login need a fresh successful query.
     * Pending callback ids and sdkQueryInFlight are left as they are.
     */
    public void onAuthSessionCleared() {
        authAndComplianceReady = false;
        callbackRegistered = false;
        queriedSkuIds.clear();
        diagnostic("authCleared", "TapTap 登录/实名会话已清除，DLC 回调将在下次认证后重新注册", null, null);
    }

    /**
     * Returns true only when auth is ready and registration succeeds now or already has. skuIds is
     * used only for diagnostics.
     */
    private boolean ensureDlcCallbackRegistered(List<String> skuIds) {
        if (!authAndComplianceReady) {
            diagnostic("callbackRegistrationRejected", "TapTap 登录和实名尚未完成，不注册 DLC 回调", null, skuIds);
            return false;
        }
        if (callbackRegistered) {
            return true;
        }
        try {
            // The anonymous callback forwards to instance methods, so each result is routed by the
            // callback-id fields as they stand when it arrives.
            TapTapLicense.registerDLCCallback(new TapTapDLCCallback() {
                @Override
                public void onQueryResult(int code, HashMap<String, Integer> logicStates) {
                    onDlcQueryResult(code, logicStates);
                }

                @Override
                public void onPurchaseResult(String skuId, int code) {
                    onDlcPurchaseResult(skuId, code);
                }
            });
            callbackRegistered = true;
            diagnostic("callbackRegistered", "TapTap 登录和实名已通过，DLC 回调已在首次查询前注册", null, skuIds);
            return true;
        } catch (Throwable e) {
            callbackRegistered = false;
            String message = "DLC 回调注册异常: " + e.getClass().getSimpleName();
            Log.e(TAG, message, e);
            diagnostic("callbackRegistrationFailed", message, null, skuIds);
            return false;
        }
    }

    @Override
    public void handleCall(String action, JSONObject params,
                           String callbackId, NativeBridge bridge) {
        // The stored bridge is replaced on every call, so replies, diagnostics and the activity
        // used for SDK calls all come from the latest bridge passed in.
        this.bridge = bridge;
        switch (action) {
            case "query":    queryDlc(params, callbackId); break;
            case "purchase": purchaseDlc(params, callbackId); break;
            default: bridge.sendError(callbackId, "dlc 不支持: " + action);
        }
    }

    private void queryDlc(JSONObject params, String callbackId) {
        // optJSONArray returns null when the key is absent or is not an array, and both cases are
        // rejected like an empty array.
        JSONArray arr = params.optJSONArray("skuIds");
        if (arr == null || arr.length() == 0) {
            diagnostic("queryRejected", "skuIds 不能为空", null, null);
            bridge.sendError(callbackId, "skuIds 不能为空");
            return;
        }

        List<String> skuIds = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // Entries are trimmed and blanks are dropped while duplicates are kept, e.g. ["a", "
            // ", " b "] becomes [a, b].
            String sku = arr.optString(i, "").trim();
            if (!sku.isEmpty()) {
                skuIds.add(sku);
            }
        }
        if (skuIds.isEmpty()) {
            diagnostic("queryRejected", "skuIds 过滤空值后为空", null, null);
            bridge.sendError(callbackId, "skuIds 不能为空");
            return;
        }

        int currentQuerySequence = ++querySequence;
        diagnostic("queryReceived", "requestId=" + currentQuerySequence
                + "；callback=" + callbackId
                + "；" + getActivityInfo()
                + "；" + getRuntimeInfo()
                + "；sdkQueryInFlight=" + sdkQueryInFlight, null, skuIds);
        // Only one SDK query may be outstanding. The rejection leaves the earlier query's callback
        // id and timeout untouched.
        if (sdkQueryInFlight) {
            diagnostic("queryRejected", "requestId=" + currentQuerySequence
                    + "；TapTap SDK 上一次 DLC 查询仍未回调；"
                    + getTapTapClientInfo(), null, skuIds);
            bridge.sendError(callbackId, "TapTap DLC 查询仍在等待 SDK 回调，请重启游戏后重试");
            return;
        }
        if (!ensureDlcCallbackRegistered(skuIds)) {
            bridge.sendError(callbackId, "TapTap 登录/实名未完成，或 DLC 回调注册失败");
            return;
        }

        // Pending state is set before the preflight checks, so each failure branch below must undo
        // sdkQueryInFlight and queryCallbackId, or later queries would stay blocked.
        this.queryCallbackId = callbackId;
        this.sdkQueryInFlight = true;
        this.queryStartedAt = SystemClock.elapsedRealtime();
        String tapTapClientInfo = getTapTapClientInfo();
        String dlcComponentInfo = getTapTapDlcBillingActivityInfo();
        diagnostic("queryStart", "requestId=" + currentQuerySequence
                + "；开始调用 TapTapLicense.queryDLC；"
                + tapTapClientInfo
                + "；" + dlcComponentInfo, null, skuIds);

        // This is an exact match on the text getTapTapClientInfo returns when none of its packages
        // is installed, so the two strings must change together.
        if ("未检测到 TapTap 客户端".equals(tapTapClientInfo)) {
            clearQueryTimeout();
            this.sdkQueryInFlight = false;
            this.queryCallbackId = null;
            bridge.sendError(callbackId, "未检测到 TapTap 客户端，无法查询 DLC");
            return;
        }
        // This prefix match is tied to getTapTapDlcBillingActivityInfo. Its "无法取得 Activity" and
        // exception results do not match, so those cases go on to the SDK call.
        if (dlcComponentInfo.startsWith("未找到 TapTap DLC 组件")) {
            clearQueryTimeout();
            this.sdkQueryInFlight = false;
            this.queryCallbackId = null;
            bridge.sendError(callbackId, "TapTap 客户端未暴露 DLC 结算组件，请更新 TapTap 后重试");
            return;
        }
        diagnostic("queryPreflightPassed", "requestId=" + currentQuerySequence
                + "；DLC 组件可解析，提交给 TapTap SDK", null, skuIds);
        // The timeout is armed before the SDK call. If the SDK calls back during queryDLC,
        // onDlcQueryResult can then cancel it.
        scheduleQueryTimeout(callbackId, skuIds);

        try {
            TapTapLicense.queryDLC(bridge.getActivity(), skuIds);
            diagnostic("querySubmitted", "requestId=" + currentQuerySequence
                    + "；TapTapLicense.queryDLC 已同步返回，等待 SDK 异步回调", null, skuIds);
        } catch (Throwable e) {
            // A thrown call restores the idle state so the next query is not rejected as in
            // flight.
            clearQueryTimeout();
            this.sdkQueryInFlight = false;
            this.queryCallbackId = null;
            String message = "requestId=" + currentQuerySequence
                    + "；TapTapLicense.queryDLC 调用异常: " + e.getClass().getSimpleName();
            Log.e(TAG, message, e);
            diagnostic("queryInvokeException", message, null, skuIds);
            bridge.sendError(callbackId, message);
        }
    }

    private void purchaseDlc(JSONObject params, String callbackId) {
        // A missing skuId reads as "", which trims to empty and is rejected.
        String skuId = params.optString("skuId", "").trim();
        if (skuId.isEmpty()) {
            diagnostic("purchaseRejected", "skuId 不能为空", null, null);
            bridge.sendError(callbackId, "skuId 不能为空");
            return;
        }

        int currentPurchaseSequence = ++purchaseSequence;
        List<String> skuIds = new ArrayList<>();
        skuIds.add(skuId);
        diagnostic("purchaseReceived", "requestId=" + currentPurchaseSequence
                + "；callback=" + callbackId
                + "；已查询过该 SKU=" + queriedSkuIds.contains(skuId)
                + "；" + getActivityInfo(), null, skuIds);
        // The SKU's purchase state is not checked, so an SKU already reported as purchased can
        // still open the checkout.
        if (!queriedSkuIds.contains(skuId)) {
            diagnostic("purchaseRejected", "requestId=" + currentPurchaseSequence
                    + "；购买前未成功查询该 DLC，不能拉起收银台", null, skuIds);
            bridge.sendError(callbackId, "购买前请先成功查询该 DLC 的购买状态");
            return;
        }
        // There is no in-flight guard for purchases, so a second purchase replaces the pending
        // caller.
        this.purchaseCallbackId = callbackId;
        this.purchaseStartedAt = SystemClock.elapsedRealtime();
        diagnostic("purchaseStart", "requestId=" + currentPurchaseSequence
                + "；开始调用 TapTapLicense.purchaseDLC；"
                + getTapTapClientInfo()
                + "；" + getTapTapDlcBillingActivityInfo(), null, skuIds);
        try {
            TapTapLicense.purchaseDLC(bridge.getActivity(), skuId);
            diagnostic("purchaseSubmitted", "requestId=" + currentPurchaseSequence
                    + "；TapTapLicense.purchaseDLC 已同步返回，等待收银台和 SDK 回调", null, skuIds);
        } catch (Throwable e) {
            this.purchaseCallbackId = null;
            String message = "requestId=" + currentPurchaseSequence
                    + "；TapTapLicense.purchaseDLC 调用异常: " + e.getClass().getSimpleName();
            Log.e(TAG, message, e);
            diagnostic("purchaseInvokeException", message, null, skuIds);
            bridge.sendError(callbackId, message);
        }
    }

    // ── TapTap DLC 回调分发 ────────────────────────────────────────

    private void onDlcQueryResult(int code, HashMap<String, Integer> states) {
        // The pending id is taken and cleared first, so a duplicate or late result finds null. The
        // timeout is cancelled and the in-flight flag released even when no caller is waiting.
        String callbackId = queryCallbackId;
        queryCallbackId = null;
        clearQueryTimeout();
        sdkQueryInFlight = false;
        List<String> skuIds = new ArrayList<>();
        if (states != null) {
            skuIds.addAll(states.keySet());
        }
        diagnostic("queryCallback", "收到 TapTap DLC 查询回调；耗时="
                + elapsedSince(queryStartedAt) + "ms；购买状态=" + states, code, skuIds);
        // After a timeout the id is already null, so the result is only logged and its SKUs are
        // not added to queriedSkuIds.
        if (callbackId == null || bridge == null) return;
        // A non-zero code sends an error reply and records no SKUs as queried.
        if (code != 0) {
            bridge.sendError(callbackId, "DLC 查询失败，code=" + code);
            return;
        }
        JSONObject respData = new JSONObject();
        try {
            JSONObject stateObj = new JSONObject();
            JSONArray purchased = new JSONArray();
            if (states != null) {
                for (String sku : states.keySet()) {
                    // A null state counts as 0, and only state 1 counts as purchased, e.g. {A=1,
                    // B=null} gives states {A:1, B:0} and purchasedSkuIds [A]. Every returned SKU
                    // is marked as queried, whatever its state.
                    int state = states.get(sku) != null ? states.get(sku) : 0;
                    stateObj.put(sku, state);
                    queriedSkuIds.add(sku);
                    if (state == 1) {
                        purchased.put(sku);
                    }
                }
            }
            respData.put("states", stateObj);
            respData.put("purchasedSkuIds", purchased);
        } catch (JSONException e) {
            bridge.sendError(callbackId, e.getMessage()); return;
        }
        bridge.sendSuccess(callbackId, respData);
    }

    private void onDlcPurchaseResult(String skuId, int code) {
        // Unlike the query path, no diagnostic is emitted when no purchase caller is pending.
        String callbackId = purchaseCallbackId;
        purchaseCallbackId = null;
        if (callbackId == null || bridge == null) {
            return;
        }

        List<String> skuIds = new ArrayList<>();
        skuIds.add(skuId);
        diagnostic("purchaseCallback", "收到 TapTap DLC 购买回调；耗时="
                + elapsedSince(purchaseStartedAt) + "ms", code, skuIds);
        // TapTap DLC 回调码：0=取消，1=成功，其他=失败
        if (code != 1) {
            // For example, code 0 replies "USER_CANCEL" and code 2 replies "DLC 支付失败，code=2".
            bridge.sendError(callbackId, code == 0 ? "USER_CANCEL" : "DLC 支付失败，code=" + code);
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("skuId", skuId);
            data.put("purchased", true);
        } catch (JSONException ignored) {}
        bridge.sendSuccess(callbackId, data);
        // The same payload goes first to the caller and then to every listener as a dlcPurchased
        // event.
        bridge.sendEvent("dlcPurchased", data);
    }

    private void scheduleQueryTimeout(String callbackId, List<String> skuIds) {
        clearQueryTimeout();
        // The runnable acts only if this callback id is still the pending one. It clears the id so
        // a late SDK result is not replied to twice.
        queryTimeoutRunnable = () -> {
            if (!callbackId.equals(queryCallbackId) || bridge == null) {
                return;
            }
            queryCallbackId = null;
            diagnostic("queryTimeout", "12 秒内未收到 TapTap SDK 查询回调；"
                    + "耗时=" + elapsedSince(queryStartedAt) + "ms；"
                    + getTapTapClientInfo()
                    + "；" + getTapTapDlcBillingActivityInfo(), null, skuIds);
            bridge.sendError(callbackId, "TapTap DLC 查询未回调（12 秒）");
        };
        // The runnable is posted to the main looper, so the timeout reply runs on the main thread.
        mainHandler.postDelayed(queryTimeoutRunnable, QUERY_CALLBACK_TIMEOUT_MS);
    }

    /**
     * Calling this more than once, or with no runnable armed, does nothing.
     */
    private void clearQueryTimeout() {
        if (queryTimeoutRunnable == null) {
            return;
        }
        mainHandler.removeCallbacks(queryTimeoutRunnable);
        queryTimeoutRunnable = null;
    }

    private void diagnostic(String stage, String message, Integer code, List<String> skuIds) {
        // Every stage is written to logcat, even when bridge is null and no event can be sent.
        Log.d(TAG, stage + " code=" + code + " skuIds=" + skuIds + " " + message);
        if (bridge == null) {
            return;
        }
        try {
            JSONObject diagnostic = new JSONObject();
            diagnostic.put("stage", stage);
            diagnostic.put("message", message);
            // resultCode is present only for SDK callbacks; skuIds is always present, as an empty
            // array when null.
            if (code != null) {
                diagnostic.put("resultCode", code);
            }
            JSONArray skuArray = new JSONArray();
            if (skuIds != null) {
                for (String skuId : skuIds) {
                    skuArray.put(skuId);
                }
            }
            diagnostic.put("skuIds", skuArray);
            bridge.sendEvent("dlcDiagnostic", diagnostic);
        } catch (JSONException e) {
            Log.w(TAG, "无法生成 DLC 诊断事件", e);
        }
    }

    private String getTapTapClientInfo() {
        if (bridge == null || bridge.getActivity() == null) {
            return "无法取得 Activity";
        }
        // Packages are tried in order and the first installed one is reported; failed lookups fall
        // through to the next.
        String[] packages = {
                "com.taptap",
                "com.taptap.pad",
                "com.taptap.global"
        };
        PackageManager pm = bridge.getActivity().getPackageManager();
        for (String packageName : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                return "TapTap 客户端=" + packageName
                        + "，版本=" + (packageInfo.versionName != null
                        ? packageInfo.versionName
                        : "unknown");
            } catch (PackageManager.NameNotFoundException ignored) {
                // check next
            }
        }
        return "未检测到 TapTap 客户端";
    }

    private String getActivityInfo() {
        if (bridge == null || bridge.getActivity() == null) {
            return "Activity=null";
        }
        Activity activity = bridge.getActivity();
        return "activity=" + activity.getClass().getSimpleName()
                + "，finishing=" + activity.isFinishing()
                + "，destroyed=" + activity.isDestroyed()
                + "，mainThread=" + (Looper.myLooper() == Looper.getMainLooper());
    }

    private String getRuntimeInfo() {
        if (bridge == null || bridge.getActivity() == null) {
            return "runtime=unavailable";
        }
        try {
            PackageInfo packageInfo = bridge.getActivity().getPackageManager()
                    .getPackageInfo(bridge.getActivity().getPackageName(), 0);
            // From API 28 (P) the long version code is read; earlier versions use the int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            return "app=" + bridge.getActivity().getPackageName()
                    + "@" + packageInfo.versionName + "(" + versionCode + ")"
                    + "，android=" + Build.VERSION.RELEASE
                    + "(SDK " + Build.VERSION.SDK_INT + ")"
                    + "，device=" + Build.MANUFACTURER + "/" + Build.MODEL;
        } catch (Throwable e) {
            return "runtime 查询异常=" + e.getClass().getSimpleName();
        }
    }

    private long elapsedSince(long startedAt) {
        // A start time of 0 gives -1, and a negative difference is clamped to 0.
        return startedAt > 0
                ? Math.max(0L, SystemClock.elapsedRealtime() - startedAt)
                : -1L;
    }

    private String getTapTapDlcBillingActivityInfo() {
        if (bridge == null || bridge.getActivity() == null) {
            return "无法取得 Activity";
        }
        try {
            Intent intent = new Intent(TAPTAP_DLC_BILLING_ACTION);
            PackageManager pm = bridge.getActivity().getPackageManager();
            // The first resolved activity is described; when none resolves, the returned text
            // starts with the prefix queryDlc checks for.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            if (list == null || list.isEmpty()) {
                return "未找到 TapTap DLC 组件（" + TAPTAP_DLC_BILLING_ACTION + "）";
            }
            ResolveInfo info = list.get(0);
            String packageName = info.activityInfo != null ? info.activityInfo.packageName : "unknown";
            String activityName = info.activityInfo != null ? info.activityInfo.name : "unknown";
            // Both exported and enabled report false when activityInfo is null.
            boolean exported = info.activityInfo != null && info.activityInfo.exported;
            boolean enabled = info.activityInfo != null && info.activityInfo.enabled;
            return "TapTap DLC 组件数量=" + list.size()
                    + "，首个=" + packageName + "/" + activityName
                    + "，exported=" + exported
                    + "，enabled=" + enabled;
        } catch (Throwable e) {
            Log.w(TAG, "查询 TapTap DLC 组件失败", e);
            return "查询 TapTap DLC 组件异常: " + e.getClass().getSimpleName();
        }
    }

}
