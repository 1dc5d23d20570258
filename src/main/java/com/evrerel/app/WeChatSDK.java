package com.evrerel.app;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public final class WeChatSDK {
    public interface Callback { void onResult(int errCode, String data); }
    public static Callback loginCallback;
    public static Callback payCallback;
    public static void init(android.content.Context ctx) {}
    public static IWXAPI api() { return null; }
    public static void login() {}
    public static void deliverLogin(int errCode, String code) {}
    public static void doBackendLogin(Activity a, String code, Runnable onDone) {}
    public static boolean isWXInstalled() { return false; }
    public static void pay(PayReq req) {}
    public static void deliverPay(int errCode, String errStr) {}
    public static void openCustomerService() {}
    public static void subscribeMessage(String templateId) {}
    public static boolean launchMiniProgram(String path) { return false; }
    public static String buildChannelVideoPath(String feedId, String finder, String title) { return ""; }
    public static void openChannelsFeed(String feedId) {}
    public static void openChannelsLive(String feedId) {}
    public static void openWeChat() {}
}
