/*
 * Keeps six shared JSON lists (courses, articles, replays, live plans, banners, products) in
 * static fields for the whole process. init fills them from bundled asset files. For every list
 * except banners, it substitutes PreviewData when the asset list is empty, then calls fetchRemote.
 * fetchRemote downloads the same six files on one background thread and replaces a list only when
 * its download yields a non-empty array. Replay and live-plan entries pass through the normalize
 * methods on both paths, and remote articles are merged by id with the current ones. When the
 * fetch ends, listeners are notified on the main thread so screens can re-read through the
 * accessors and lookup methods.
 */
package com.evrerel.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 数据仓库：assets 本地兜底 + 远程 JSON 拉取 */
public class DataRepo {

    /**
     * Run on the main thread after the one remote fetch finishes, whether or not any list actually
     * changed.
     */
    public interface Listener { void onDataChanged(); }

    /**
     * Each field stays null until init runs; the accessors hand out these same array objects, and
     * a successful fetch assigns a new array instead of editing the old one.
     */
    private static JSONArray courses, articles, replays, livePlans, banners, products;
    private static final List<Listener> listeners = new ArrayList<>();
    private static boolean fetching = false;

    // 远程数据根地址（每个文件独立拉取，取不到的保留现有数据）
    private static final String BASE = "https://data.example/data/";

    /** 回放列表的占位观看数与时长（按顺序取，超出取末项） */
    private static final int[]    FAKE_VIEWS    = {8340, 6180, 4890, 3520, 2810, 1950, 1420, 980, 720, 460};
    /**
     * The source entry's index i picks a value from FAKE_VIEWS and FAKE_DURATION; from index 9 on,
     * the last entry is reused, e.g. i 12 gets 460 and "38m".
     */
    private static final String[] FAKE_DURATION = {"2h31m", "1h48m", "1h22m", "1h05m", "58m", "3h10m", "45m", "1h55m", "2h02m", "38m"};

    /**
     * Registering the same listener twice keeps a single entry, and null is ignored.
     */
    public static void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }
    private static void notifyListeners() {
        // Iterates over a copy so a listener may add or remove listeners inside onDataChanged
        // without a ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) if (l != null) l.onDataChanged();
    }

    /** 后台拉取远程数据：非空则更新内存数据，完成后在主线程通知监听者 */
    private static boolean fetchedOnce = false; // 进程内只触发一次远程拉取
    public static void fetchRemote(final Context ctx) {
        if (fetching || fetchedOnce) return;
        fetching = true;
        // Set before any download, so a failed or empty fetch is never retried in this process and
        // later calls return at once.
        fetchedOnce = true;
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        // The six downloads run one after another; fetch returns null on any failure, so one bad
        // file leaves only its own list unchanged.
        new Thread(() -> {
            try {
                JSONArray c = fetch(BASE + "courses.json");
                JSONArray a = fetch(BASE + "articles.json");
                JSONArray r = fetch(BASE + "livelist.json");
                JSONArray lp = fetch(BASE + "liveplans.json");
                JSONArray bnr = fetch(BASE + "bannerlist.json");
                JSONArray prd = fetch(BASE + "products.json");
                // A null or empty result keeps the current list, so the remote side can never
                // clear data.
                if (c != null && c.length() > 0) courses = c;
                // The current articles (assets or preview) are passed in so entries with the same
                // id can lend their audio.
                if (a != null && a.length() > 0) articles = mergeArticles(articles, a);   // articles 合并时保留 audio
                if (r != null && r.length() > 0) replays = normalizeReplays(r);           // 回放字段重映射
                if (lp != null && lp.length() > 0) livePlans = normalizeLivePlans(lp);    // 排期日期按顺序重排
                if (bnr != null && bnr.length() > 0) banners = bnr;
                if (prd != null && prd.length() > 0) products = prd;
            } catch (Exception ignored) {
            } finally {
                fetching = false;
            }
            // Posted outside the try, so listeners are told even when a download or parse threw.
            h.post(DataRepo::notifyListeners);
        }).start();
    }

    /**
     * Returns null on a non-200 status, a timeout (8 s connect, 10 s read) or any exception;
     * otherwise the body is decoded as UTF-8 and handed to array.
     */
    private static JSONArray fetch(String urlStr) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "SampleApp/1.0");
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            try { while ((n = is.read(buf)) > 0) bos.write(buf, 0, n); }
            finally { is.close(); conn.disconnect(); }
            return array(bos.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** 先用 assets 兜底让页面有数据立即显示，再触发远程拉取覆盖 */
    public static void init(Context ctx) {
        // A non-null courses marks an earlier init, so repeat calls neither reload assets nor
        // fetch again.
        if (courses != null) return; // 已初始化
        courses = loadArray(ctx, "courses.json");
        products = loadArray(ctx, "products.json");
        articles = loadArray(ctx, "articles.json");
        replays = normalizeReplays(loadArray(ctx, "livelist.json"));
        livePlans = normalizeLivePlans(loadArray(ctx, "liveplans.json"));
        banners = loadArray(ctx, "bannerlist.json");
        // 离线兜底：assets 为空时用内置预览数据（仅作占位）
        if (courses.length() == 0) courses = PreviewData.courses();
        if (products.length() == 0) products = PreviewData.products();
        if (articles.length() == 0) articles = PreviewData.articles();
        if (replays.length() == 0) replays = PreviewData.replays();
        if (livePlans.length() == 0) livePlans = PreviewData.livePlans();
        // 触发远程拉取（后台拿最新数据，覆盖上面的兜底）
        fetchRemote(ctx);
    }

    private static JSONArray loadArray(Context ctx, String name) {
        return array(read(ctx, name));
    }

    /**
     * 合并 articles：以远程数据为准，远程缺 audio 或 audio 为空时，
     * 保留旧数据中同 id 文章的 audio。
     */
    private static JSONArray mergeArticles(JSONArray oldA, JSONArray newA) {
        // With no earlier articles there is nothing to take audio from, so the remote array is
        // returned unchanged.
        if (oldA == null || oldA.length() == 0) return newA;
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < newA.length(); i++) {
                JSONObject n = newA.optJSONObject(i);
                // Non-object entries in the remote array are dropped from the merged result.
                if (n == null) continue;
                // Ids are compared as text, so numeric 7 matches string "7"; a missing id becomes
                // "null" and matches other entries without an id.
                String id = String.valueOf(n.opt("id"));
                // Copied through its text form so the remote entry itself is not modified.
                JSONObject merged = new JSONObject(n.toString());
                // 旧数据中同 id 文章的 audio 补到远程缺 audio / 空 audio 的条目上
                for (int j = 0; j < oldA.length(); j++) {
                    JSONObject o = oldA.optJSONObject(j);
                    if (o == null) continue;
                    if (id.equals(String.valueOf(o.opt("id")))) {
                        // Example: remote {"id":3,"audio":""} with old {"id":3,"audio":"a.mp3"}
                        // gives audio "a.mp3"; a non-empty remote audio is kept, and only the
                        // first old entry with that id is consulted.
                        if (!merged.has("audio") || merged.optString("audio", "").isEmpty()) {
                            merged.put("audio", o.optString("audio", ""));
                        }
                        break;
                    }
                }
                out.put(merged);
            }
        } catch (Exception ignored) { return newA; }
        return out;
    }

    /** 过滤无 feedId 的回放并重映射字段，补充占位观看数与时长 */
    private static JSONArray normalizeReplays(JSONArray src) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject o = src.optJSONObject(i);
            if (o == null) continue;
            // Entries that are not objects or lack a feedId are left out of the result.
            if (o.optString("feedId", "").length() == 0) continue; // 无 feedId，跳过
            JSONObject item = clone(o);
            try {
                // thumb falls back to a local image key and tag to a default label when the source
                // lacks thumb_url or channel.
                item.put("thumb", o.optString("thumb_url", "lightroom"));
                item.put("tag", o.optString("channel", "回放"));
                // i is the position in src, not in out, so skipped entries still use up a slot: if
                // entry 0 has no feedId, the first kept entry gets 6180. views is stored as a
                // string.
                item.put("views", String.valueOf(FAKE_VIEWS[Math.min(i, FAKE_VIEWS.length - 1)]));
                item.put("duration", FAKE_DURATION[Math.min(i, FAKE_DURATION.length - 1)]);
            } catch (Exception ignored) {}
            out.put(item);
        }
        return out;
    }

    /** 直播排期：日期按顺序从今天起依次排列，时间取 createtime 中的时分 */
    private static JSONArray normalizeLivePlans(JSONArray src) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject o = src.optJSONObject(i);
            if (o == null) continue;
            JSONObject item = clone(o);
            try {
                String ct = o.optString("createtime", "");
                // For text shaped like YYYY-MM-DD HH:mm:ss, characters 11 to 15 are HH:mm; shorter
                // values get day "--" with a blank month and time.
                if (ct.length() >= 16) {
                    String hhmm = ct.substring(11, 16);
                    item.put("time", fmtTimeRange(hhmm)); // 开始–结束（固定 90 分钟）
                    // 第 i 条排在今天起的第 i 天，不用 createtime 的原月日
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    // i counts source positions including skipped non-objects, and Calendar rolls
                    // over month and year ends.
                    cal.add(java.util.Calendar.DAY_OF_YEAR, i);
                    int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
                    int month = cal.get(java.util.Calendar.MONTH) + 1;
                    int year = cal.get(java.util.Calendar.YEAR);
                    // The day is zero-padded (5 becomes "05"), while the month is written without
                    // padding and followed by 月.
                    item.put("day", String.format(java.util.Locale.CHINA, "%02d", day));
                    item.put("month", month + "月");
                    // createtime 改为排期日期 + 原时分，格式 YYYY-MM-DD HH:mm:ss
                    item.put("createtime", String.format(java.util.Locale.CHINA, "%d-%02d-%02d %s:00", year, month, day, hhmm));
                } else {
                    item.put("day", "--"); item.put("month", ""); item.put("time", "");
                }
            } catch (Exception ignored) {}
            out.put(item);
        }
        return out;
    }

    /**
     * Copies through the text form; on failure an empty object is returned, so callers can still
     * put fields on it.
     */
    private static JSONObject clone(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    /** 由 HH:mm 开始时间返回「开始–结束」串，结束时间固定为开始后 90 分钟；无法解析时原样返回 */
    private static String fmtTimeRange(String start) {
        // Input shorter than five characters, or input that does not parse, comes back unchanged.
        if (start == null || start.length() < 5) return start;
        try {
            String[] p = start.split(":");
            int h = Integer.parseInt(p[0]), mi = Integer.parseInt(p[1]);
            // Minutes carry into hours through total / 60, e.g. "10:45" gives total 135 and
            // "10:45–12:15"; the end hour wraps past midnight, e.g. "22:45–00:15".
            int total = mi + 90; // 固定 90 分钟
            return String.format(java.util.Locale.CHINA, "%02d:%02d–%02d:%02d", h, mi, (total / 60 + h) % 24, total % 60);
        } catch (Exception e) { return start; }
    }

    /**
     * Reads assets/data/<name>; any IOException, including a missing file, gives "{}", which array
     * turns into an empty list.
     */
    private static String read(Context ctx, String name) {
        try {
            InputStream is = ctx.getAssets().open("data/" + name);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            is.close();
            return os.toString("UTF-8");
        } catch (IOException e) {
            return "{}";
        }
    }

    /**
     * Expects a top-level object holding a "data" array; a bare array, malformed text or a missing
     * key all give an empty array.
     */
    private static JSONArray array(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return o.optJSONArray("data") == null ? new JSONArray() : o.optJSONArray("data");
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * These return null if init has not run yet.
     */
    public static JSONArray courses() { return courses; }
    public static JSONArray products() { return products; }
    public static JSONArray articles() { return articles; }
    public static JSONArray replays() { return replays; }
    public static JSONArray livePlans() { return livePlans; }
    public static JSONArray banners() { return banners; }

    /**
     * optInt yields 0 for a missing or non-numeric id, so course(0) can match such an entry; an
     * unknown id gives null.
     */
    public static JSONObject course(int id) {
        for (int i = 0; i < courses.length(); i++) {
            JSONObject o = courses.optJSONObject(i);
            if (o != null && o.optInt("id") == id) return o;
        }
        return null;
    }

    public static JSONObject product(int id) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject o = products.optJSONObject(i);
            if (o != null && o.optInt("id") == id) return o;
        }
        // This is null only when products is empty.
        return products.optJSONObject(0); // 未知商品回落为列表首项
    }

    /**
     * Compares ids as text, the same way mergeArticles does.
     */
    public static JSONObject article(String id) {
        for (int i = 0; i < articles.length(); i++) {
            JSONObject o = articles.optJSONObject(i);
            if (o != null && String.valueOf(o.opt("id")).equals(id)) return o;
        }
        return null;
    }

    /** 安全取字段 */
    public static String opt(JSONObject o, String key, String dflt) {
        if (o == null) return dflt;
        String v = o.optString(key, dflt);
        // An empty string is treated like a missing key, so dflt is returned.
        return v == null || v.length() == 0 ? dflt : v;
    }

    public static int optInt(JSONObject o, String key, int dflt) {
        if (o == null) return dflt;
        return o.optInt(key, dflt);
    }
}
