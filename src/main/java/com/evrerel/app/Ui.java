/*
 * Static helpers that the activities use to build their views in code. dp converts
 * density-independent sizes to pixels, and every radius, stroke and padding argument given in dp
 * passes through it. The text and icon factories return styled TextViews. The lp helpers wrap the
 * MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants. rounded, gradient and circle build
 * GradientDrawable backgrounds, and card and pill combine these pieces. The public int fields are
 * ARGB colours shared across screens.
 */
package com.evrerel.app;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 代码构建界面用的小工具：尺寸换算、文字、布局参数、圆角/渐变背景与配色。 */
public final class Ui {
    private Ui() {}

    // 暖色、易读的配色
    public static final int TEXT = 0xFF2B2320;
    public static final int SUBTEXT = 0xFF6B5D55;
    public static final int MUTED = 0xFF9A8C84;
    public static final int PRIMARY = 0xFFC46B4F;
    public static final int PRIMARY_DARK = 0xFF9E4E36;
    public static final int PINK = 0xFFE0607E;
    public static final int GOLD = 0xFFD9A441;
    public static final int DEEP = 0xFF7A3B2A;
    public static final int BG = 0xFFFAF6F2;
    public static final int LINE = 0xFFEDE3DA;
    public static final int PAPER = 0xFFFFF9F3;
    public static final int TAG_BG = 0xFFF6E7DC;
    public static final int GREEN = 0xFF2E9E5B;

    /**
     * The result is rounded to the nearest pixel. For example, 16 dp at density 2.0 gives 32 px,
     * and 1 dp at density 1.5 rounds 1.5 up to 2 px.
     */
    public static int dp(Context ctx, float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context ctx, String s, int sizeSp, int color) {
        return text(ctx, s, sizeSp, color, false);
    }

    public static TextView text(Context ctx, String s, int sizeSp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        // Sizes are in SP, so the system font-scale setting enlarges the text.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    /** IconFont 图标字形 */
    public static TextView icon(Context ctx, String name, int sizeSp, int color) {
        return IconFont.textView(ctx, name, sizeSp, color);
    }

    /** orientation：0 横向，1 纵向 */
    public static LinearLayout linear(Context ctx, int orientation) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(orientation);
        return l;
    }

    public static ImageView image(Context ctx) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iv;
    }

    public static void bg(View v, Drawable d) { v.setBackground(d); }

    public static GradientDrawable rounded(Context ctx, int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // The radius is converted to pixels here, so callers always pass dp.
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    public static GradientDrawable rounded(Context ctx, int fill, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable d = rounded(ctx, fill, radiusDp);
        // The stroke width is also given in dp, and stroke is its colour.
        d.setStroke(dp(ctx, strokeDp), stroke);
        return d;
    }

    /** 左上到右下的双色渐变 */
    public static GradientDrawable gradient(Context ctx, int c1, int c2, float radiusDp) {
        // TL_BR runs the colours from the top-left corner to the bottom-right one.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    public static GradientDrawable gradient3(Context ctx, int c1, int c2, int c3, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2, c3});
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    public static GradientDrawable circle(Context ctx, int fill, int stroke, float strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        // A strokeDp of 0 or less leaves a plain filled oval with no outline.
        if (strokeDp > 0) d.setStroke(dp(ctx, strokeDp), stroke);
        return d;
    }

    /** 宽高为像素 */
    public static LinearLayout.LayoutParams lp(Context ctx, int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * -1 is MATCH_PARENT and -2 is WRAP_CONTENT. A match row fills its parent's width and wraps
     * its content's height.
     */
    public static LinearLayout.LayoutParams lpMatch() { return new LinearLayout.LayoutParams(-1, -2); }

    public static LinearLayout.LayoutParams lpWrap() { return new LinearLayout.LayoutParams(-2, -2); }

    /**
     * A width of 0 with a weight means the view's width comes only from its share of the leftover
     * space in a horizontal LinearLayout. Two views of weight 1 split that space evenly.
     */
    public static LinearLayout.LayoutParams lpWeight(float w) { return new LinearLayout.LayoutParams(0, -2, w); }

    public static int statusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The system status_bar_height dimension is used when it is found; otherwise 24 dp is
        // used.
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : dp(ctx, 24);
    }

    /** 视图圆角裁剪 */
    public static void clip(View v, float radiusDp) {
        // The radius is converted once, but getOutline reads the view's current size on each call,
        // so the rounded corners follow resizes.
        final int r = dp(v.getContext(), radiusDp);
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
    }

    /** 圆角胶囊文字 */
    public static TextView pill(Context ctx, String s, int sizeSp, int color, int bgColor, float radiusDp) {
        TextView t = text(ctx, s, sizeSp, color, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(ctx, 12), dp(ctx, 4), dp(ctx, 12), dp(ctx, 4));
        bg(t, rounded(ctx, bgColor, radiusDp));
        LinearLayout.LayoutParams lp = lpWrap();
        // Every pill gets a fixed 6 dp top margin and wraps its text in both directions.
        lp.setMargins(0, dp(ctx, 6), 0, 0);
        t.setLayoutParams(lp);
        return t;
    }

    /** 白底圆角发丝边卡片 */
    public static LinearLayout card(Context ctx) {
        LinearLayout c = linear(ctx, LinearLayout.VERTICAL);
        c.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12));
        // A white fill with a 14 dp radius and a 1 dp LINE-coloured border.
        bg(c, rounded(ctx, 0xFFFFFFFF, 14, LINE, 1));
        return c;
    }
}
