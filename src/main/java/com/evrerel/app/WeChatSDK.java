/*
 * Wraps the WeChat OpenSDK behind static methods that share one IWXAPI. init must run first: until
 * then api is null, and ready() reports WeChat as not installed. Each request method checks
 * ready(), fills one SDK request object and sends it through api. Login and pay results come back
 * later through deliverLogin and deliverPay, which forward them to whatever static callback the
 * caller has set. doBackendLogin posts the auth code on a worker thread, then stores the session
 * in the "evrerel" preferences.
 */
package com.evrerel.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXChannelOpenFeed;
import com.tencent.mm.opensdk.modelbiz.WXChannelOpenLive;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** 微信开放平台：登录、支付、客服、订阅消息、小程序与视频号跳转。结果由 wxapi 入口页回传。 */
public final class WeChatSDK {
    // 以下为占位值，正式账号的值只有账号持有者才有
    public static final String APP_ID = "WX_APP_ID";
    private static final String KF_CORP_ID = "KF_CORP_ID";
    private static final String KF_URL = "https://work.weixin.qq.com/kfid/KF_ID";
    private static final String MINI_PROGRAM_USER = "gh_MINI_PROGRAM";
    private static final String SUBSCRIBE_TEMPLATE = "TEMPLATE_ID";
    /**
     * doBackendLogin posts to this base plus /api/wechat/login.
     */
    private static final String API_BASE = "https://service.lessons.example";

    public interface Callback { void onResult(int errCode, String data); }
    /**
     * Each callback is a single static slot: a new assignment replaces the old one, and a result
     * that arrives while the slot is null is dropped.
     */
    public static Callback loginCallback;
    public static Callback payCallback;

    /**
     * The application context is kept, so this static field does not hold an Activity.
     */
    private static Context app;
    private static IWXAPI api;

    private WeChatSDK() {}

    /** 应用启动时创建并注册 IWXAPI */
    public static void init(Context ctx) {
        app = ctx.getApplicationContext();
        api = WXAPIFactory.createWXAPI(app, APP_ID, false);
        api.registerApp(APP_ID);
    }

    public static IWXAPI api() { return api; }

    /**
     * This is false before init, which makes every ready() check fail.
     */
    public static boolean isWXInstalled() { return api != null && api.isWXAppInstalled(); }

    /** 微信不可用时提示用户 */
    private static boolean ready() {
        if (isWXInstalled()) return true;
        // The toast is shown only once init has stored a context.
        if (app != null) Toast.makeText(app, "请先安装微信", Toast.LENGTH_SHORT).show();
        return false;
    }

    /** 微信授权登录，结果经 WXEntryActivity 交给 loginCallback */
    public static void login() {
        if (!ready()) return;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "evrerel_login";
        api.sendReq(req);
    }

    public static void deliverLogin(int errCode, String code) {
        if (loginCallback != null) loginCallback.onResult(errCode, code);
    }

    /** 授权码换取登录态，写入 evrerel 偏好后在主线程回调 */
    public static void doBackendLogin(Activity a, String code, Runnable onDone) {
        // The preferences are fetched on the caller's thread before the worker starts, and the
        // worker writes through them.
        final SharedPreferences sp = a.getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(API_BASE + "/api/wechat/login").openConnection();
                // Connecting and reading each time out after 8 s; a timeout throws and ends in the
                // failure toast.
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);
                java.io.OutputStream os = c.getOutputStream();
                os.write(new JSONObject().put("code", code).toString().getBytes("utf-8")); os.close();
                // For HTTP 400 and above the error stream is read, so a JSON error body is still
                // parsed.
                java.io.InputStream ins = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                StringBuilder all = new StringBuilder(); String l;
                BufferedReader r = new BufferedReader(new InputStreamReader(ins, "utf-8"));
                while ((l = r.readLine()) != null) all.append(l);
                r.close(); c.disconnect();
                JSONObject body = new JSONObject(all.toString());
                JSONObject d = body.optJSONObject("data");
                // Success needs errCode 0 and a data object. A body without errCode counts as -1,
                // which is a failure.
                if (body.optInt("errCode", -1) == 0 && d != null) {
                    // The server field "nickname" is stored under the key "nickName".
                    sp.edit().putBoolean("logged", true)
                            .putString("token", d.optString("token"))
                            .putString("userId", d.optString("userId"))
                            .putString("nickName", d.optString("nickname"))
                            .putString("avatar", d.optString("avatar"))
                            .putString("phone", d.optString("phone"))
                            .apply();
                    // The return skips the failure toast below.
                    if (onDone != null) a.runOnUiThread(onDone);
                    return;
                }
            } catch (Exception ignored) {}
            // This is reached on any exception, a non-zero errCode or a missing data object, and
            // the toast is shown on the UI thread.
            a.runOnUiThread(() -> Toast.makeText(a, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show());
        }).start();
    }

    /** 微信支付，结果经 WXPayEntryActivity 交给 payCallback */
    public static void pay(PayReq req) {
        if (!ready()) return;
        // A request without an appId gets APP_ID.
        if (req.appId == null || req.appId.isEmpty()) req.appId = APP_ID;
        // When sendReq refuses the request, the failure goes through the same payCallback as a
        // normal result, with ERR_COMM.
        if (!api.sendReq(req)) deliverPay(BaseResp.ErrCode.ERR_COMM, "支付参数无效");
    }

    public static void deliverPay(int errCode, String errStr) {
        if (payCallback != null) payCallback.onResult(errCode, errStr);
    }

    /** 微信客服 */
    public static void openCustomerService() {
        if (!ready()) return;
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = KF_CORP_ID;
        req.url = KF_URL;
        api.sendReq(req);
    }

    /** 一次性订阅消息授权；templateId 为 null 用默认模板 */
    public static void subscribeMessage(String templateId) {
        if (!ready()) return;
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = 1;
        // A null templateId falls back to SUBSCRIBE_TEMPLATE; an empty one is sent as it is.
        req.templateID = templateId != null ? templateId : SUBSCRIBE_TEMPLATE;
        req.reserved = "evrerel";
        api.sendReq(req);
    }

    /** 拉起小程序页面，返回请求是否发出 */
    public static boolean launchMiniProgram(String path) {
        if (!ready()) return false;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = MINI_PROGRAM_USER;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        return api.sendReq(req);
    }

    /** 小程序内播放视频号视频的页面路径 */
    public static String buildChannelVideoPath(String feedId, String finder, String title) {
        // Each value is URL-encoded. For example, the title "a b" becomes "a+b", and a null feedId
        // becomes an empty parameter.
        return "pages/channel-video/index?feedId=" + enc(feedId) + "&finderUserName=" + enc(finder) + "&title=" + enc(title);
    }

    private static String enc(String s) {
        // Null becomes an empty string, and an encoding error also yields an empty string.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    public static void openChannelsFeed(String feedId) {
        if (!ready()) return;
        WXChannelOpenFeed.Req req = new WXChannelOpenFeed.Req();
        req.feedID = feedId;
        // The nonce is built from the current time in milliseconds.
        req.nonceID = "nonce_" + System.currentTimeMillis();
        api.sendReq(req);
    }

    public static void openChannelsLive(String feedId) {
        if (!ready()) return;
        WXChannelOpenLive.Req req = new WXChannelOpenLive.Req();
        req.feedID = feedId;
        req.nonceID = "nonce_" + System.currentTimeMillis();
        api.sendReq(req);
    }

    public static void openWeChat() {
        if (!ready()) return;
        api.openWXApp();
    }
}
