/*
 * Resolves an image source either to a bundled drawable or to a bitmap downloaded over HTTP, and
 * sets it on an ImageView. load tries localRes first, then the in-memory LRU cache, and then a
 * four-thread pool that downloads, caches and posts the bitmap back. Each view's tag holds its
 * latest source, so a late download for a reused view is dropped. Sources that are neither local
 * names nor http URLs end on the logo drawable.
 */
package com.evrerel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片加载：本地图片名 -> drawable 资源；http 远程图下载（简易内存缓存） */
public class ImageLoader {
    // 容量按 KB 计
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(Math.max(4, (int) (Runtime.getRuntime().maxMemory() / 1024 / 8))) {
                // The cache holds an eighth of the maximum heap in KB, at least 4; e.g. a
                // 268435456-byte heap gives 268435456 / 1024 / 8 = 32768 KB. Each bitmap counts
                // its byte size in KB, at least 1, so tiny bitmaps still use capacity.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };
    /**
     * At most four downloads run at once; later ones wait in the pool's queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);

    // 本地图片名（含 .jpg/.png 变体）-> R.drawable
    private static final Map<String, Integer> local = new HashMap<String, Integer>();
    static {
        put("snapseed", R.drawable.snapseed);
        put("snapseed-mini", R.drawable.snapseed_mini);
        put("lightroom", R.drawable.lightroom);
        put("lightroom-mini", R.drawable.lightroom_mini);
        put("xingtu", R.drawable.xingtu);
        put("xingtu-mini", R.drawable.xingtu_mini);
        put("knockout", R.drawable.knockout);
        put("knockout-mini", R.drawable.knockout_mini);
        put("jianying", R.drawable.jianying);
        put("jianying-mini", R.drawable.jianying_mini);
        put("jimeng", R.drawable.jimeng);
        put("jimeng-mini", R.drawable.jimeng_mini);
        put("photo-mini", R.drawable.photo_mini);
        put("logo", R.drawable.logo);
        put("xxsy", R.drawable.xxsy);
        put("qrcode", R.drawable.qrcode);
        put("share-cover", R.drawable.share_cover);
        put("deepseek", R.drawable.deepseek);
        put("doubao", R.drawable.doubao);
        put("flowphoto", R.drawable.flowphoto);
        put("pencil", R.drawable.pencil);
    }

    /**
     * Registers each key bare and with .jpg and .png, so "logo", "logo.jpg" and "logo.png" all map
     * to one drawable.
     */
    private static void put(String k, int id) { local.put(k, id); local.put(k + ".jpg", id); local.put(k + ".png", id); }

    /** 同步判断并返回本地资源 id；非本地返回 0 */
    public static int localRes(String src) {
        if (src == null) return 0;
        // The first lookup lowercases the whole source, so a bare name matches regardless of case.
        String k = src.toLowerCase();
        Integer id = local.get(k);
        if (id != null) return id;
        // This check uses the original src and is case-sensitive, so only sources starting with
        // lowercase "http" skip the file-name match.
        if (src.startsWith("http")) return 0;
        // Example: "img\Logo.PNG" splits after the backslash to "Logo.PNG", drops the extension
        // and lowercases to "logo", which matches.
        int s = Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\'));
        String base = s >= 0 ? src.substring(s + 1) : src;
        int dot = base.lastIndexOf('.');
        base = (dot >= 0 ? base.substring(0, dot) : base).toLowerCase();
        Integer r = local.get(base);
        if (r != null) return r;
        Integer r2 = local.get(base + ".jpg");
        return r2 == null ? 0 : r2;
    }

    public static void load(final Context ctx, final ImageView view, final String src) {
        // The view remembers its latest source, so a download for an earlier one is not shown.
        view.setTag(src);
        int resId = localRes(src);
        // A local match returns before any cache or network work.
        if (resId != 0) { view.setImageResource(resId); return; }

        // The logo stays visible until a download succeeds, and it is all that shows for unknown
        // non-http sources.
        view.setImageResource(R.drawable.logo);
        if (src == null || !src.startsWith("http")) return;

        final String url = src;
        Bitmap cached = cache.get(url);
        // A cache hit is applied at once on the calling thread, with no tag check needed.
        if (cached != null) { view.setImageBitmap(cached); return; }

        pool.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setInstanceFollowRedirects(true);
                final Bitmap bm;
                try (InputStream is = conn.getInputStream()) { bm = BitmapFactory.decodeStream(is); }
                finally { conn.disconnect(); }
                if (bm != null) {
                    cache.put(url, bm);
                    // Decoded on a pool thread and set on the UI thread through view.post, unless the
                    // view has been given another source meanwhile. A failure leaves the placeholder.
                    view.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bm); });
                }
            } catch (Exception ignored) {}
        });
    }
}
