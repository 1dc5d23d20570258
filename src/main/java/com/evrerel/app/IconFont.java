/*
 * Maps icon names to code points of glyphs in a bundled icon font and renders them in TextViews.
 * glyph looks a name up in CODE and turns its hex string into a one-character string. typeface
 * loads the font from assets once and then reuses it. textView combines both with a size in sp and
 * a color. A glyph string is only meaningful when drawn with that typeface; in another font it
 * shows as an unrelated character.
 */
package com.evrerel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * iconfont 图标系统
 * — 字体文件：assets/font/iconfont.ttf
 * — 用法：IconFont.textView(ctx, "kecheng", 16, color) → 返回 TextView
 *   或 label.setTypeface(IconFont.typeface(ctx)); label.setText(IconFont.glyph("kecheng"));
 */
public final class IconFont {

    private IconFont() {}

    // 图标名 → 字符 unicode 十六进制码
    private static final Map<String, String> CODE = new HashMap<>();
    static {
        // Several names appear both bare and with an "icon-" prefix pointing at the same code, so
        // either spelling resolves to the same glyph.
        CODE.put("kefu", "e741");
        CODE.put("icon-kefu", "e741");
        CODE.put("yuedu", "e639");
        CODE.put("tixing", "e716");
        CODE.put("kecheng", "e60c");
        CODE.put("icon-kecheng", "e60c");
        CODE.put("gengxin", "e7d2");
        CODE.put("icon-gengxin", "e7d2");
        CODE.put("aikefu", "e601");
        CODE.put("icon-aikefu", "e601");
        CODE.put("yangsheng", "e60a");
        CODE.put("shuhua", "e980");
        CODE.put("ai-fill", "e766");
        CODE.put("shipin", "e678");
        CODE.put("guoxue", "ea6d");
        CODE.put("warnfill", "e662");
        CODE.put("camerafill", "e664");
        CODE.put("home", "e6b8");
        CODE.put("homefill", "e6bb");
        CODE.put("selectionfill", "e6e1");
        CODE.put("share", "e6f3");
        CODE.put("mobilefill", "e705");
        CODE.put("weixin", "e600");
        CODE.put("zhengshu", "e63f");
        CODE.put("icon-zhengshu", "e63f");
        CODE.put("download", "e658");
        CODE.put("icon-download", "e658");
        CODE.put("creativefill", "e718");
        CODE.put("creative", "e719");
        CODE.put("picfill", "e72c");
        CODE.put("servicefill", "e737");
        CODE.put("backwardfill", "e74d");
        CODE.put("playfill", "e74f");
        CODE.put("stop", "e750");
        CODE.put("my", "e78b");
        CODE.put("myfill", "e78c");
        CODE.put("back_android", "e7ed");
        CODE.put("play_forward_fill", "e7f5");
        CODE.put("icon-sousuo", "e60d");
        CODE.put("sousuo", "e60d");
        CODE.put("icon-liebiao", "e607");
        CODE.put("liebiao", "e607");
    }

    private static Typeface sTypeface;
    private static final Object LOCK = new Object();

    /** 取（懒加载）iconfont Typeface 单例 */
    public static Typeface typeface(Context ctx) {
        // The lock makes concurrent first calls load the font only once; the application context
        // is used so no activity is held by the static field.
        synchronized (LOCK) {
            if (sTypeface == null) {
                try {
                    sTypeface = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), "font/iconfont.ttf");
                } catch (RuntimeException e) {
                    Log.e("IconFont", "iconfont.ttf 加载失败，已降级为默认字体", e);
                    // The fallback is cached as well, so a failed load is not retried and every
                    // later call gets the default typeface.
                    sTypeface = Typeface.DEFAULT;
                }
            }
            return sTypeface;
        }
    }

    /** 给定图标名返回 unicode 字符（用于 TextView.setText）；找不到返回空串 */
    public static String glyph(String fontName) {
        // An unknown name gives an empty string, so the view shows nothing rather than a wrong
        // glyph; e.g. "e60c" parses to 0xE60C and is cast to one char.
        String hex = CODE.get(fontName);
        if (hex == null) return "";
        try {
            return String.valueOf((char) Integer.parseInt(hex, 16));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static boolean has(String fontName) { return CODE.containsKey(fontName); }

    /** 一键构造：用 iconfont 渲染单个图标的 TextView */
    public static TextView textView(Context ctx, String fontName, int sizeSp, int color) {
        TextView tv = new TextView(ctx);
        tv.setTypeface(typeface(ctx));
        // An unknown name still yields a TextView, just with empty text.
        tv.setText(glyph(fontName));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        // Removing the font's extra top and bottom padding keeps the view's height close to the
        // glyph itself.
        tv.setIncludeFontPadding(false);
        return tv;
    }
}
