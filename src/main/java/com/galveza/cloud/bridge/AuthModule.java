/*
 * Drives TapTap login and the real-name/anti-addiction compliance check for H5, plus logout and a
 * status read, reporting each step as an authDiagnostic event with a masked account tag. A login
 * either reuses the SDK's current account or opens the TapTap login screen, then passes the openId
 * to compliance startup. The final answer arrives through one compliance listener registered once
 * per module instance. pendingLoginCallbackId and pendingLoginBridge link those callbacks to the
 * waiting H5 call, and each terminal path clears them before replying. Success and session
 * clearing are signalled to the optional runnables given at construction.
 */
package com.galveza.cloud.bridge;

import android.os.SystemClock;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native bridge module for TapTap Auth + Compliance.
 *
 * The login and compliance APIs are callback based, while JsBridge is
 * request/response based. We therefore keep the H5 callbackId while compliance
 * runs, then resolve exactly one terminal bridge response.
 */
public final class AuthModule implements IBridgeModule {

    /**
     * A non-null pendingLoginCallbackId marks a login screen or a compliance run awaiting its
     * callback. pendingLoginBridge is set only while compliance runs.
     */
    private boolean complianceCallbackRegistered;
    private NativeBridge pendingLoginBridge;
    private String pendingLoginCallbackId;

    /**
     * These are optional hooks; the no-argument constructor leaves both null and the notify
     * methods then skip them.
     */
    private final Runnable onAuthAndComplianceSucceeded;
    private final Runnable onAuthSessionCleared;

    public AuthModule() {
        this(null, null);
    }

    public AuthModule(Runnable onAuthAndComplianceSucceeded, Runnable onAuthSessionCleared) {
        this.onAuthAndComplianceSucceeded = onAuthAndComplianceSucceeded;
        this.onAuthSessionCleared = onAuthSessionCleared;
    }

    @Override
    public String moduleName() {
        return "auth";
    }

    @Override
    public void handleCall(String method, JSONObject params, String callbackId, NativeBridge bridge) {
        // Every call, including unsupported ones, first emits a bridgeCall diagnostic tagged with
        // the current account.
        diagnostic(bridge, "bridgeCall", "收到 H5 auth." + method + " 调用", TapTapLogin.getCurrentTapAccount());
        switch (method) {
            case "login":
                loginAndVerify(callbackId, bridge);
                break;

            case "logout":
                diagnostic(bridge, "logoutStart", "开始退出 TapTap 登录和防沉迷会话", TapTapLogin.getCurrentTapAccount());
                // Logout leaves the compliance session, signs out, unbinds the analytics user and
                // fires the cleared hook before replying. The compliance listener repeats this
                // same sequence for codes 1000 and 1001.
                TapTapCompliance.exit();
                TapTapLogin.logout();
                // Analytics is bound to the login account. Clear it together with the login session.
                TapTapEvent.clearUser();
                notifyAuthSessionCleared();
                diagnostic(bridge, "logoutComplete", "TapTap 登录和防沉迷会话已退出", null);
                bridge.sendSuccess(callbackId, null);
                break;

            case "getLoginStatus":
                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                diagnostic(
                    bridge,
                    "loginStatus",
                    hasOpenId(account) ? "读取到 TapTap SDK 当前账号" : "TapTap SDK 当前没有有效账号",
                    account
                );
                // The status is sent even when there is no account, with loggedIn false.
                bridge.sendSuccess(callbackId, accountData(account));
                break;

            default:
                diagnostic(bridge, "unsupported", "不支持的 auth 方法: " + method, TapTapLogin.getCurrentTapAccount());
                bridge.sendError(callbackId, "auth 不支持: " + method);
                break;
        }
    }

    private void loginAndVerify(final String callbackId, final NativeBridge bridge) {
        // Captured so that each diagnostic can report the milliseconds elapsed since the login
        // request.
        final long loginStartMs = SystemClock.elapsedRealtime();
        // One JS call can own at most one native callback. Reject duplicate login attempts instead of
        // overwriting a pending login or compliance callback and leaving H5 requests without a terminal response.
        if (pendingLoginCallbackId != null) {
            diagnostic(bridge, "loginRejected", "已有 TapTap 登录/防沉迷流程进行中", TapTapLogin.getCurrentTapAccount());
            bridge.sendError(callbackId, "TapTap 登录正在进行中");
            return;
        }

        TapTapAccount existing = TapTapLogin.getCurrentTapAccount();
        // With a usable SDK account the login screen is skipped; startCompliance then sets the
        // pending state itself.
        if (hasOpenId(existing)) {
            // Reusing the current SDK account must still pass compliance validation before H5 proceeds.
            diagnostic(bridge, "loginReuse", "复用 TapTap SDK 当前账号，进入防沉迷校验", existing);
            startCompliance(existing, callbackId, bridge, loginStartMs);
            return;
        }

        diagnostic(bridge, "loginStart", "未读取到本地账号，开始拉起 TapTap 登录", null);
        // Set before the login screen opens, so a second login call made meanwhile hits the
        // rejection above.
        pendingLoginCallbackId = callbackId;
        TapTapLogin.loginWithScopes(bridge.getActivity(), new String[]{"basic_info"}, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                // An account without an openId is treated like a failure: the pending id is
                // cleared so that later logins are not blocked.
                if (!hasOpenId(account)) {
                    pendingLoginCallbackId = null;
                    diagnostic(bridge, "loginInvalid", "TapTap 登录回包未包含有效账号", account);
                    bridge.sendError(callbackId, "TapTap 登录未返回有效账号");
                    return;
                }
                diagnostic(bridge, "loginSuccess", "TapTap 登录成功，进入防沉迷校验；耗时=" + (SystemClock.elapsedRealtime() - loginStartMs) + "ms", account);
                startCompliance(account, callbackId, bridge, loginStartMs);
            }

            @Override
            public void onFail(TapTapException exception) {
                pendingLoginCallbackId = null;
                String message = message(exception);
                diagnostic(bridge, "loginFailed", message + "；耗时=" + (SystemClock.elapsedRealtime() - loginStartMs) + "ms", null);
                bridge.sendError(callbackId, message);
            }

            @Override
            public void onCancel() {
                pendingLoginCallbackId = null;
                diagnostic(bridge, "loginCancelled", "玩家取消 TapTap 登录；耗时=" + (SystemClock.elapsedRealtime() - loginStartMs) + "ms", null);
                // Cancellation is reported with the fixed code string USER_CANCEL rather than a
                // readable message, matching the compliance module's cancel reply.
                bridge.sendError(callbackId, "USER_CANCEL");
            }
        });
    }

    private void startCompliance(TapTapAccount account, String callbackId, NativeBridge bridge, long loginStartMs) {
        // Both callers pass accounts already checked with hasOpenId, so this guard only rejects
        // and leaves the pending state untouched.
        if (!hasOpenId(account)) {
            diagnostic(bridge, "complianceRejected", "防沉迷校验缺少有效 TapTap 账号", account);
            bridge.sendError(callbackId, "TapTap 登录未返回有效账号");
            return;
        }

        // Pending state is stored and the listener registered before startup, so a result
        // delivered during or after startup finds the waiting call.
        pendingLoginBridge = bridge;
        pendingLoginCallbackId = callbackId;
        registerComplianceCallbackOnce();

        diagnostic(bridge, "complianceStart", "开始 TapTap 实名/防沉迷校验；登录链路耗时=" + (SystemClock.elapsedRealtime() - loginStartMs) + "ms", account);

        try {
            TapTapCompliance.startup(bridge.getActivity(), account.getOpenId());
        } catch (Throwable throwable) {
            // Convert unexpected synchronous failures into a single H5 error response.
            pendingLoginBridge = null;
            // Clearing both fields lets a retry proceed; otherwise the pending check would reject
            // every later login.
            pendingLoginCallbackId = null;
            String message = "TapTap 防沉迷启动异常: " + throwable.getClass().getSimpleName();
            diagnostic(bridge, "complianceInvokeException", message, account);
            bridge.sendError(callbackId, message);
        }
    }

    private void registerComplianceCallbackOnce() {
        // The flag keeps one SDK listener per module instance; later logins reuse it and differ
        // only in the pending state it reads.
        if (complianceCallbackRegistered) {
            return;
        }
        complianceCallbackRegistered = true;
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ? extends Object> extra) {
                NativeBridge bridge = pendingLoginBridge;
                String callbackId = pendingLoginCallbackId;
                // A result with no pending call, such as a second callback after one was already
                // answered, is dropped. Clearing both fields next makes each login answer at most
                // once.
                if (bridge == null || callbackId == null) {
                    return;
                }
                pendingLoginBridge = null;
                pendingLoginCallbackId = null;
                TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                // Only the key set of extra is logged, not its values.
                diagnostic(bridge, "complianceCallback", "收到 TapTap 实名/防沉迷回调；extraKeys=" + (extra != null ? extra.keySet() : "[]"), account, code);

                // Code 500 is the only success. The analytics user is bound, the success hook
                // runs, and the reply carries the SDK's current account, read again after
                // compliance.
                if (code == 500) {
                    bindAnalyticsAccount(bridge, account);
                    notifyAuthAndComplianceSucceeded();
                    bridge.sendSuccess(callbackId, accountData(TapTapLogin.getCurrentTapAccount()));
                    return;
                }

                // 1000/1001 时清理登录会话。
                if (code == 1000 || code == 1001) {
                    TapTapCompliance.exit();
                    TapTapLogin.logout();
                    TapTapEvent.clearUser();
                    notifyAuthSessionCleared();
                }
                // Every code other than 500 ends in an error whose text comes from
                // complianceMessage.
                bridge.sendError(callbackId, complianceMessage(code));
            }
        });
    }

    private void notifyAuthAndComplianceSucceeded() {
        if (onAuthAndComplianceSucceeded != null) {
            onAuthAndComplianceSucceeded.run();
        }
    }

    /**
     * A failure to bind is only reported as a diagnostic; the login still succeeds.
     */
    private void bindAnalyticsAccount(NativeBridge bridge, TapTapAccount account) {
        if (!hasOpenId(account)) {
            return;
        }
        try {
            TapTapEvent.setUserId(account.getOpenId(), new JSONObject());
            diagnostic(bridge, "analyticsUserBound", "已设置 TapDB 账号 ID", account, 500);
        } catch (Throwable throwable) {
            diagnostic(bridge, "analyticsUserBindFailed", "设置 TapDB 账号失败: " + throwable.getClass().getSimpleName(), account, 500);
        }
    }

    private void notifyAuthSessionCleared() {
        if (onAuthSessionCleared != null) {
            onAuthSessionCleared.run();
        }
    }

    private boolean hasOpenId(TapTapAccount account) {
        return account != null && account.getOpenId() != null && !account.getOpenId().isEmpty();
    }

    private JSONObject accountData(TapTapAccount account) {
        JSONObject data = new JSONObject();
        try {
            // loggedIn depends only on the account being non-null, so an account with an empty
            // openId still reports true. Null fields become empty strings.
            data.put("loggedIn", account != null);
            if (account != null) {
                data.put("openId", safe(account.getOpenId()));
                data.put("unionId", safe(account.getUnionId()));
                data.put("name", safe(account.getName()));
                data.put("avatar", safe(account.getAvatar()));
            }
        } catch (JSONException ignored) {}
        return data;
    }

    private void diagnostic(NativeBridge bridge, String stage, String message, TapTapAccount account) {
        diagnostic(bridge, stage, message, account, null);
    }

    private void diagnostic(
        NativeBridge bridge,
        String stage,
        String message,
        TapTapAccount account,
        Integer resultCode
    ) {
        // Without a bridge nothing is sent, and JSON errors drop the event silently, so
        // diagnostics never affect the reply.
        if (bridge == null) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("stage", stage);
            payload.put("message", message);
            payload.put("hasAccount", hasOpenId(account));
            // Mask identifiers so the diagnostic channel remains useful without spreading raw ids.
            payload.put("accountTag", accountTag(account));
            if (resultCode != null) {
                payload.put("resultCode", resultCode);
            }
            bridge.sendEvent("authDiagnostic", payload);
        } catch (JSONException ignored) {}
    }

    /**
     * Keeps the first and last two characters of the trimmed openId plus its length, so
     * "abcdef1234" becomes "ab…34(len=10)". Ids of four characters or fewer become masked, e.g.
     * "abc" gives "****(len=3)", and a blank id gives an empty tag.
     */
    private String accountTag(TapTapAccount account) {
        String openId = account != null ? account.getOpenId() : null;
        if (openId == null || openId.trim().isEmpty()) {
            return "";
        }
        String value = openId.trim();
        if (value.length() <= 4) {
            return "****(len=" + value.length() + ")";
        }
        return value.substring(0, 2) + "…" + value.substring(value.length() - 2) + "(len=" + value.length() + ")";
    }

    private String message(TapTapException exception) {
        // Uses the SDK exception message when there is one, otherwise a generic login-failed text.
        return exception != null && exception.getMessage() != null ? exception.getMessage() : "TapTap 登录失败";
    }

    private String complianceMessage(int code) {
        // Codes 1000 and 9002 map to the same text, and any unlisted code gets the generic
        // not-passed message.
        switch (code) {
            case 1000: return "实名认证未完成";
            case 1001: return "已切换 TapTap 账号，请重新登录";
            case 1030: return "当前时段不允许游玩";
            case 1050: return "今日游戏时长已达上限";
            case 1100: return "当前账号不符合游戏年龄要求";
            case 1200: return "实名认证或防沉迷校验失败，请检查网络后重试";
            case 9002: return "实名认证未完成";
            default:   return "实名认证或防沉迷校验未通过";
        }
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
