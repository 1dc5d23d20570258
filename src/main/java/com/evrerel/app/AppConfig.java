/*
 * Holds the app's run mode (consult or buy) and two visibility flags in static fields that all
 * callers share. Each getter first calls loadFromPrefs, which fills the fields from the "evrerel"
 * preferences only once per process. refresh fetches the server config on a background thread and,
 * on success, overwrites both the fields and the stored preferences, so the next process start
 * reads them too. Both loadFromPrefs and the refresh write lock on AppConfig.class.
 */
package com.evrerel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 应用运行模式配置：
 *  consult  咨询模式（默认）
 *  buy      购买模式
 * 通过 GET /api/app/config 拉取 mode / aiVisible / shopVisible，并缓存到本地偏好。
 */
public class AppConfig {
    public static final String MODE_CONSULT = "consult";
    public static final String MODE_BUY = "buy";

    private static final String API = "https://config.example/api/app/config";

    /**
     * These defaults hold until loadFromPrefs runs, and they are also the values used when a
     * preference key is absent.
     */
    private static String mode = MODE_CONSULT;   // 默认咨询模式
    private static boolean aiVisible = false;
    private static boolean shopVisible = false;
    /**
     * Set only by loadFromPrefs. Once it is true, later calls never re-read preferences, so values
     * written elsewhere reach the fields only through refresh.
     */
    private static boolean loaded = false;

    public static boolean isConsultMode(Context ctx) {
        loadFromPrefs(ctx);
        return MODE_CONSULT.equals(mode);
    }

    public static String currentMode(Context ctx) {
        loadFromPrefs(ctx);
        return mode;
    }

    public static boolean isAiVisible(Context ctx) {
        loadFromPrefs(ctx);
        return aiVisible;
    }

    public static boolean isShopVisible(Context ctx) {
        loadFromPrefs(ctx);
        return shopVisible;
    }

    /**
     * A null context returns without setting `loaded`, so a later call that has a context still
     * loads. The getters meanwhile return the defaults.
     */
    public static synchronized void loadFromPrefs(Context ctx) {
        if (loaded || ctx == null) return;
        SharedPreferences p = ctx.getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        // The stored string is taken as-is. isConsultMode treats anything other than "consult" as
        // not consult, although refresh only ever stores "consult" or "buy".
        mode = p.getString("appMode", MODE_CONSULT);
        aiVisible = p.getBoolean("appAiVisible", false);
        shopVisible = p.getBoolean("appShopVisible", false);
        loaded = true;
    }

    /** 后台拉取最新模式并写入本地偏好（失败不影响，沿用缓存/默认） */
    public static void refresh(Context ctx) {
        if (ctx == null) return;
        // A new thread is started on every call and the method returns at once, so callers see the
        // new values only on a later getter call.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestMethod("GET");
                int code = c.getResponseCode();
                // Any non-2xx status takes the else branch, which only disconnects and leaves
                // fields and preferences untouched.
                if (code >= 200 && code < 300) {
                    InputStream is = c.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    try { while ((n = is.read(buf)) != -1) bos.write(buf, 0, n); }
                    finally { is.close(); c.disconnect(); }
                    JSONObject j = new JSONObject(new String(bos.toByteArray(), "utf-8"));
                    // A missing errCode defaults to -1, so only an explicit 0 applies the data. A
                    // missing "data" object also changes nothing.
                    if (j.optInt("errCode", -1) == 0) {
                        JSONObject d = j.optJSONObject("data");
                        // Under the class lock, so a loadFromPrefs running meanwhile cannot put the
                        // stored values back over the fresh ones.
                        if (d != null) synchronized (AppConfig.class) {
                            // The mode is normalized so only exactly "buy" selects buy mode. For
                            // example, "BUY", "", or a missing key all become consult.
                            mode = MODE_BUY.equals(d.optString("mode", MODE_CONSULT)) ? MODE_BUY : MODE_CONSULT;
                            // Missing flags are reset to false rather than keeping their earlier
                            // values.
                            aiVisible = d.optBoolean("aiVisible", false);
                            shopVisible = d.optBoolean("shopVisible", false);
                            ctx.getSharedPreferences("evrerel", Context.MODE_PRIVATE).edit()
                                    .putString("appMode", mode)
                                    .putBoolean("appAiVisible", aiVisible)
                                    .putBoolean("appShopVisible", shopVisible)
                                    .apply();
                        }
                    }
                } else {
                    c.disconnect();
                }
            } catch (Exception ignored) {
                // 离线或解析失败：沿用本地偏好或默认模式，不影响使用
            }
        }).start();
    }
}
