package com.evrerel.app;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** 文章数据：DataRepo 的文章 + assets/data/categories.json 的分类。 */
public final class ArticleData {
    private ArticleData() {}

    private static JSONArray cats;

    public static JSONObject get(Context ctx, String id) { DataRepo.init(ctx); return DataRepo.article(id); }

    public static String opt(JSONObject o, String key, String dflt) { return DataRepo.opt(o, key, dflt); }

    public static JSONArray all(Context ctx) { DataRepo.init(ctx); return DataRepo.articles(); }

    /** 分类列表（id, name, desc, icon），读一次后缓存 */
    public static JSONArray categories(Context ctx) {
        if (cats != null) return cats;
        try (InputStream is = ctx.getAssets().open("data/categories.json")) {
            JSONArray a = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next()).optJSONArray("data");
            cats = a != null ? a : new JSONArray();
            return cats;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONArray listByCategory(Context ctx, String catId) {
        JSONArray all = all(ctx), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (a != null && opt(a, "category", "").equals(catId)) out.put(a);
        }
        return out;
    }

    public static String categoryName(Context ctx, String key) { return catField(ctx, key, "name"); }

    public static String categoryIcon(Context ctx, String key) { return catField(ctx, key, "icon"); }

    /** 按分类 id 取字段，未知分类为空串 */
    private static String catField(Context ctx, String key, String field) {
        JSONArray c = categories(ctx);
        for (int i = 0; i < c.length(); i++) {
            JSONObject o = c.optJSONObject(i);
            if (o != null && opt(o, "id", "").equals(key)) return opt(o, field, "");
        }
        return "";
    }
}
