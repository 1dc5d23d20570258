package com.evrerel.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArticleData {
    public static JSONObject get(Context ctx, String id) { return null; }
    public static String opt(JSONObject o, String key, String dflt) { return dflt; }
    public static JSONArray all(Context ctx) { return new JSONArray(); }
    public static JSONArray categories(Context ctx) { return new JSONArray(); }
    public static JSONArray listByCategory(Context ctx, String catId) { return new JSONArray(); }
    public static String categoryName(Context ctx, String key) { return ""; }
    public static String categoryIcon(Context ctx, String key) { return ""; }
}
