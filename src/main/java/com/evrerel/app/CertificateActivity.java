/*
 * Shows a completion certificate as one card per colour theme inside a horizontal swipe pager,
 * lets the user rename the student by tapping the name, and saves the card on screen as a JPEG in
 * the gallery. onCreate builds the theme table first, reads the course name from the intent and
 * the student name from shared preferences, then assembles a top bar with swatches, the pager of
 * cards, a row of dots and a save button. The pager's page callback runs updateChrome, which
 * stores themeIndex and repaints the background, hint, dots and swatches. editName and
 * saveToGallery read themeIndex and rely on pager child i being the card for theme i.
 */
package com.evrerel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * 结业证书：横向滑动切换 6 套配色，点击姓名可修改，可保存到相册。
 */
public class CertificateActivity extends BaseActivity {

    // ── 数据 ──
    private String studentName;
    /**
     * Taken from the "courseName" intent extra, with a fixed default when the extra is null or
     * empty. It is copied into each card's course line when buildCard runs.
     */
    private String courseName;

    // ── UI ──
    private SwipePager pager;
    /**
     * Holds the indicator dots. It is centred, and its top and bottom padding sit between the
     * pager and the save button.
     */
    private LinearLayout dotRow;
    /**
     * Label in the top bar. updateChrome rewrites it with the page position and theme name, and
     * colours it with the theme's sub colour.
     */
    private TextView hint;
    /**
     * Sized for six themes. updateDots indexes it by themes.length, so the two counts must stay
     * equal.
     */
    private View[] dots = new View[6];
    /**
     * One swatch per theme, created in buildTopBar with themes.length entries. Tapping a swatch
     * animates the pager to that page.
     */
    private View[] swatches;
    /**
     * The page the pager last reported through goTo. updateDots, updateSwatches, editName and
     * saveToGallery all compare against it or index with it.
     */
    private int themeIndex = 0;

    // ── 主题模型 ──
    static class Theme {
        /**
         * One colour set for a card. Every colour field is a packed ARGB int, and name is shown in
         * the top hint.
         */
        String name;
        /**
         * bg fills the activity root behind the pager. g1, g2 and g3 are passed to Ui.gradient3
         * for the innermost card background.
         */
        int bg, g1, g2, g3;
        /**
         * primary colours the brand text, the deco lines, the rule under the name, the dashed
         * course rule, the selected dot and the swatch fill. accent colours the centre marks of
         * the deco rows.
         */
        int primary, accent;
        /**
         * text is used for body lines, nameSuf for the word after the name, sub for secondary text
         * and the hint, border for the thin inner frame and the QR outline, and stamp for the
         * seal.
         */
        int text, nameC, nameSuf, sub, border, stamp;
        int[] rings; // 多层边框颜色（由外到内）
        // 标题渐变色（t1 起始, t2 结束）
        int t1, t2;
        // 学生名字渐变（n1, n2）
        int n1, n2;
        // 课程名渐变（c1, c2）
        int c1, c2;
        // swatch 深色
        int darkC;
        boolean dark;

        /**
         * Parameters follow the field order exactly. buildThemes passes every value by position,
         * so inserting or moving a parameter silently shifts every colour after it.
         */
        Theme(String name, int bg, int g1, int g2, int g3, int primary, int accent,
              int text, int nameC, int nameSuf, int sub, int border, int stamp, int[] rings,
              int t1, int t2, int n1, int n2, int c1, int c2, int darkC, boolean dark) {
            this.name = name; this.bg = bg; this.g1 = g1; this.g2 = g2; this.g3 = g3;
            this.primary = primary; this.accent = accent; this.text = text; this.nameC = nameC;
            this.nameSuf = nameSuf; this.sub = sub; this.border = border; this.stamp = stamp;
            this.rings = rings; this.t1 = t1; this.t2 = t2; this.n1 = n1; this.n2 = n2;
            this.c1 = c1; this.c2 = c2; this.darkC = darkC; this.dark = dark;
        }
    }

    /**
     * Filled by buildThemes. Its length sets the pager's page count and bounds the card, dot and
     * swatch loops.
     */
    private Theme[] themes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // A transparent status bar together with the layout-fullscreen flags lets the root draw
        // under the status bar. For that reason buildTopBar adds the status bar height to its own
        // height and to the top offsets of its controls.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // themes must exist before the pager, the top bar's swatches or the dots read its length.
        buildThemes();

        // Read once here, so each card shows the course name passed when the activity started.
        courseName = getIntent().getStringExtra("courseName");
        if (TextUtils.isEmpty(courseName)) courseName = "掌握 Lightroom 高级修片技巧";
        // Reads the same "evrerel" / "nickName" preference that editName writes, so a saved rename
        // shows up on the next launch.
        studentName = getSharedPreferences("evrerel", MODE_PRIVATE).getString("nickName", "李奶奶");

        // The vertical column that holds every section. updateChrome repaints its background with
        // the current theme's bg.
        root = Ui.linear(this, LinearLayout.VERTICAL);
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        // 顶部标题
        root.addView(buildTopBar());

        // 横向分页卡片（手指可滑）
        pager = new SwipePager(this);
        // A height of 0 with weight 1 gives the pager whatever height remains after the top bar,
        // dots and save button. The pager is therefore measured with an EXACTLY height, and each
        // card is sized to that height.
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        // goTo clamps page numbers against this count, so it must be set before any dot, swatch or
        // swipe calls goTo.
        pager.setPageCount(themes.length);
        // goTo calls this listener with the clamped page. The dots, hint and swatches therefore
        // follow every page change, including taps on the dots and swatches.
        pager.setListener(this::updateChrome);
        // Each card is narrowed by twice this amount and shifted right by it. With 18dp, that
        // leaves an 18dp margin at each screen edge and a 36dp gap between neighbouring cards.
        pager.setHorizontalPadding(Ui.dp(this, 18));

        // Cards are added in theme order, so pager child i is theme i. saveToGallery depends on
        // this when it calls getChildAt(themeIndex).
        for (int i = 0; i < themes.length; i++) pager.addView(buildCard(themes[i]));
        root.addView(pager);

        // 分页指示器
        dotRow = Ui.linear(this, LinearLayout.HORIZONTAL);
        dotRow.setGravity(Gravity.CENTER);
        dotRow.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
        for (int i = 0; i < themes.length; i++) {
            View dot = new View(this);
            // 8dp square as the base size. updateDots widens the selected dot to 22dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8));
            lp.setMargins(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
            dot.setLayoutParams(lp);
            final int p = i;
            // p captures the loop index so each dot jumps to its own page. goTo then fires the
            // listener, which refreshes the chrome.
            dot.setOnClickListener(v -> pager.goTo(p, true));
            dots[i] = dot;
            dotRow.addView(dot);
        }
        root.addView(dotRow);

        root.addView(saveButton());
        setContentView(root);
        // Paints the chrome for page 0 straight away, because the pager starts with currentPage 0
        // and does not call the listener until goTo runs.
        updateChrome(0);
    }

    // ── 顶部栏 ──
    private View buildTopBar() {
        // The bar is the status bar height plus 60dp, so its controls sit below the area the
        // transparent status bar overlaps.
        int sb = Ui.statusBarHeight(this);
        FrameLayout bar = new FrameLayout(this);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, sb + Ui.dp(this, 60)));

        // Back control that finishes the activity.
        TextView back = Ui.text(this, "‹ 返回", 15, Color.WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        // Semi-transparent black pill behind the back label so it stays readable on both light and
        // dark theme backgrounds.
        Ui.bg(back, Ui.rounded(this, Color.parseColor("#33000000"), 20));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
        // Pinned to the top-left and pushed down by the status bar height plus 10dp, matching the
        // hint's top padding.
        bp.gravity = Gravity.TOP | Gravity.LEFT;
        bp.leftMargin = Ui.dp(this, 12);
        bp.topMargin = sb + Ui.dp(this, 10);
        back.setLayoutParams(bp);
        back.setOnClickListener(v -> finish());
        bar.addView(back);

        LinearLayout col = Ui.linear(this, LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        // The column fills the whole bar and overlaps the back button, so the hint and swatches
        // centre on the full width rather than on the space beside the button.
        col.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Starts empty; updateChrome sets its text and colour.
        hint = Ui.text(this, "", 16, Ui.SUBTEXT, true);
        hint.setGravity(Gravity.CENTER);
        hint.setTypeface(Typeface.SERIF, Typeface.BOLD);
        hint.setPadding(0, sb + Ui.dp(this, 10), 0, 0);
        col.addView(hint);

        LinearLayout sr = Ui.linear(this, LinearLayout.HORIZONTAL);
        sr.setGravity(Gravity.CENTER);
        sr.setPadding(0, Ui.dp(this, 8), 0, 0);
        // Sized from themes.length, unlike dots, so this array follows the theme count
        // automatically.
        swatches = new View[themes.length];
        for (int i = 0; i < themes.length; i++) {
            View s = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18));
            lp.setMargins(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
            s.setLayoutParams(lp);
            final int p = i;
            s.setOnClickListener(v -> pager.goTo(p, true));
            swatches[i] = s;
            sr.addView(s);
        }
        col.addView(sr);
        bar.addView(col);
        return bar;
    }

    // ── 切换页面时刷新背景、标题、指示器和色块 ──
    private void updateChrome(int index) {
        // Stored first because updateDots and updateSwatches compare each index against
        // themeIndex.
        themeIndex = index;
        Theme t = themes[index];
        // Repaints the whole activity background, including the top bar and the dot row, to match
        // the visible card.
        root.setBackgroundColor(t.bg);
        // The "/6" total is written out here and must match themes.length.
        hint.setText((index + 1) + "/6  " + t.name);
        hint.setTextColor(t.sub);
        updateDots();
        updateSwatches();
    }

    /**
     * Only the selected dot is coloured. For example, with themeIndex 2, dot 2 becomes 22dp wide
     * and filled with theme 2's primary, while the other five stay 8dp wide and grey.
     */
    private void updateDots() {
        for (int i = 0; i < themes.length; i++) {
            Theme t = themes[i];
            boolean sel = i == themeIndex;
            // The existing params are modified and then set again, because setLayoutParams is what
            // makes the width change trigger a new layout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dots[i].getLayoutParams();
            lp.width = Ui.dp(this, sel ? 22 : 8);
            dots[i].setLayoutParams(lp);
            Ui.bg(dots[i], Ui.rounded(this, sel ? t.primary : Color.parseColor("#B0B0B0"), 5));
        }
    }

    /**
     * Each swatch keeps its own theme's primary fill whatever page is showing. Only the swatch for
     * themeIndex gets a 2dp outline in that theme's darkC. A new drawable is built for every
     * swatch on every call, so outlines from earlier pages do not remain.
     */
    private void updateSwatches() {
        for (int i = 0; i < themes.length; i++) {
            Theme t = themes[i];
            GradientDrawable d = Ui.rounded(this, t.primary, 9);
            if (i == themeIndex) d.setStroke(Ui.dp(this, 2), t.darkC);
            Ui.bg(swatches[i], d);
        }
    }

    // ══════════════════════════════════════════════════
    //   6 套主题（字段顺序一致）
    // ══════════════════════════════════════════════════
    private void buildThemes() {
        // Each entry passes, in order: name, bg, g1 to g3, primary, accent, text, nameC, nameSuf,
        // sub, border, stamp, the rings array (outermost first), t1, t2, n1, n2, c1, c2, darkC and
        // dark. The first theme has four rings and the others have two, and buildCard nests one
        // frame per ring.
        themes = new Theme[6];
        // ── ① 金色款 ──
        themes[0] = new Theme("金色款",
                Color.parseColor("#FDF8F0"),
                Color.parseColor("#FDF8F0"), Color.parseColor("#F5EDD8"), Color.parseColor("#FDF8F0"),
                Color.parseColor("#C9A227"), Color.parseColor("#E8C96B"),
                Color.parseColor("#3D2B1F"), Color.parseColor("#3D2B1F"), Color.parseColor("#3D2B1F"),
                Color.parseColor("#A07820"), Color.parseColor("#C9A227"), Color.parseColor("#C9A227"),
                new int[]{0xFFFDF8F0, 0xFFE8C96B, 0xFFFDF8F0, 0xFFA07820},
                // t1 #A07820, t2 #C9A227, n1 #A07820, n2 #E8C96B, c1 #C9A227, c2 #E8C96B, darkC #A07820
                Color.parseColor("#A07820"), Color.parseColor("#C9A227"), Color.parseColor("#A07820"), Color.parseColor("#E8C96B"),
                Color.parseColor("#C9A227"), Color.parseColor("#E8C96B"), Color.parseColor("#A07820"),
                false);
        // ── ② 紫色款 ──
        themes[1] = new Theme("紫色款",
                Color.parseColor("#1A0A2E"),
                Color.parseColor("#1A0A2E"), Color.parseColor("#2D1B4E"), Color.parseColor("#1A0A2E"),
                Color.parseColor("#C77DFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#E6FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#CCC77DFF"), Color.parseColor("#80C77DFF"), Color.parseColor("#E8C96B"),
                new int[]{0xFFC77DFF, 0xFF2D1B4E},
                Color.parseColor("#C77DFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#C77DFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#C77DFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#9D4EDD"),
                false);
        // ── ③ 蓝色款 ──
        themes[2] = new Theme("蓝色款",
                Color.parseColor("#0A1628"),
                Color.parseColor("#0A1628"), Color.parseColor("#0D2137"), Color.parseColor("#0A1628"),
                Color.parseColor("#4FC3F7"), Color.parseColor("#E8C96B"),
                Color.parseColor("#E6FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#CC4FC3F7"), Color.parseColor("#804FC3F7"), Color.parseColor("#E8C96B"),
                new int[]{0xFF4FC3F7, 0xFF0A1628},
                Color.parseColor("#4FC3F7"), Color.parseColor("#E8C96B"),
                Color.parseColor("#4FC3F7"), Color.parseColor("#E8C96B"),
                Color.parseColor("#4FC3F7"), Color.parseColor("#E8C96B"),
                Color.parseColor("#0288D1"),
                false);
        // ── ④ 绿色款 ──
        themes[3] = new Theme("绿色款",
                Color.parseColor("#0D1F16"),
                Color.parseColor("#0D1F16"), Color.parseColor("#1A3A28"), Color.parseColor("#0D1F16"),
                Color.parseColor("#66BB6A"), Color.parseColor("#E8C96B"),
                Color.parseColor("#E6FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#E8C96B"),
                Color.parseColor("#CC66BB6A"), Color.parseColor("#8066BB6A"), Color.parseColor("#E8C96B"),
                new int[]{0xFF66BB6A, 0xFF0D1F16},
                Color.parseColor("#66BB6A"), Color.parseColor("#E8C96B"),
                Color.parseColor("#66BB6A"), Color.parseColor("#E8C96B"),
                Color.parseColor("#66BB6A"), Color.parseColor("#E8C96B"),
                Color.parseColor("#2E7D32"),
                false);
        // ── ⑤ 暗黑款 ──
        themes[4] = new Theme("暗黑款",
                Color.parseColor("#0D0D0D"),
                Color.parseColor("#0D0D0D"), Color.parseColor("#1A1A1A"), Color.parseColor("#0D0D0D"),
                Color.parseColor("#D4AF37"), Color.parseColor("#FFD700"),
                Color.parseColor("#D9FFFFFF"), Color.parseColor("#FFD700"), Color.parseColor("#BFFFFFFF"),
                Color.parseColor("#ABD4AF37"), Color.parseColor("#73D4AF37"), Color.parseColor("#D4AF37"),
                new int[]{0xFFD4AF37, 0xFF0D0D0D},
                Color.parseColor("#D4AF37"), Color.parseColor("#FFF8DC"),
                Color.parseColor("#D4AF37"), Color.parseColor("#FFD700"),
                Color.parseColor("#D4AF37"), Color.parseColor("#FFD700"),
                Color.parseColor("#8B7500"),
                false);
        // ── ⑥ 简洁款 ──
        themes[5] = new Theme("简洁款",
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF"), Color.parseColor("#FDF8FD"), Color.parseColor("#FFFFFF"),
                Color.parseColor("#2D1B4E"), Color.parseColor("#9B6BC4"),
                Color.parseColor("#2D1B4E"), Color.parseColor("#2D1B4E"), Color.parseColor("#6B3FA0"),
                Color.parseColor("#8C2D1B4E"), Color.parseColor("#4D9B6BC4"), Color.parseColor("#9B6BC4"),
                new int[]{0xFFFFFFFF, 0x269B6BC4},
                Color.parseColor("#2D1B4E"), Color.parseColor("#9B6BC4"),
                Color.parseColor("#2D1B4E"), Color.parseColor("#6B3FA0"),
                Color.parseColor("#2D1B4E"), Color.parseColor("#6B3FA0"),
                Color.parseColor("#1A1040"),
                false);
    }

    // ══════════════════════════════════════════════════
    //   构建单张证书卡片
    // ══════════════════════════════════════════════════
    private View buildCard(Theme t) {
        // The outermost frame. It is what the pager holds and what saveToGallery draws.
        FrameLayout card = new FrameLayout(this);

        // 多层边框：每层嵌套一个 FrameLayout，最内层留更宽的边距
        int ringCount = t.rings.length;
        // Walks inward: each pass paints the current frame and then descends into a newly added
        // child frame.
        FrameLayout ring = card;
        for (int i = 0; i < ringCount; i++) {
            // Each level is painted with its ring colour, and its child is inset 4dp on every
            // side, or 8dp for the last one. With two rings, the visible bands are 4dp of rings[0]
            // and 8dp of rings[1]. With four rings, the bands are 4, 4, 4 and 8dp, and the
            // gradient fills what is left.
            Ui.bg(ring, Ui.rounded(this, t.rings[i], 16));
            FrameLayout next = new FrameLayout(this);
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-1, -1);
            int rm = Ui.dp(this, i == ringCount - 1 ? 8 : 4);
            rp.setMargins(rm, rm, rm, rm);
            ring.addView(next, rp);
            ring = next;
        }

        // 内卡片，背景渐变
        Ui.bg(ring, Ui.gradient3(this, t.g1, t.g2, t.g3, 14));

        // 内容容器
        LinearLayout content = Ui.linear(this, LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));

        // ── 极细内框 ──
        Ui.bg(content, Ui.rounded(this, 0x00000000, 12, t.border, 1));
        // The content column fills the innermost ring frame. Its children are moved into a scroll
        // view at the end of this method.
        ring.addView(content, new FrameLayout.LayoutParams(-1, -1));

        // ── Logo ──
        ImageView logoImg = Ui.image(this);
        logoImg.setLayoutParams(Ui.lp(this, Ui.dp(this, 40), Ui.dp(this, 40)));
        Ui.clip(logoImg, 20);
        ImageLoader.load(this, logoImg, "logo");
        // 品牌行
        TextView brandText = Ui.text(this, "芸曦美 · 陪你慢慢学", 13, t.primary, true);
        brandText.setTypeface(Typeface.SERIF);
        brandText.setLetterSpacing(0.05f);
        brandText.setGravity(Gravity.CENTER);
        brandText.setPadding(0, Ui.dp(this, 3), 0, 0);
        LinearLayout brandRow = Ui.linear(this, LinearLayout.VERTICAL);
        brandRow.setGravity(Gravity.CENTER_HORIZONTAL);
        brandRow.addView(logoImg);
        brandRow.addView(brandText);
        content.addView(brandRow);

        // ── 装饰线 ──
        content.addView(deco(t.primary, t.accent, false, '★'));

        // ── 结业证书标题 ──
        GradientTextView certTitle = new GradientTextView(this, "结 业 证 书", 34, t.t1, t.t2, true);
        certTitle.setLetterSpacing(0.28f);
        certTitle.setPadding(0, Ui.dp(this, 4), 0, 0);
        content.addView(certTitle);
        TextView certEn = Ui.text(this, "CERTIFICATE OF COMPLETION", 11, t.sub);
        certEn.setGravity(Gravity.CENTER);
        certEn.setLetterSpacing(0.20f);
        certEn.setPadding(0, Ui.dp(this, 2), 0, 0);
        content.addView(certEn);

        // ── 装饰线2 ──
        content.addView(deco(t.accent, t.primary, true, '◆'));

        // ── 兹证明 ──
        TextView certify = Ui.text(this, "兹 证 明", 15, t.text);
        certify.setGravity(Gravity.CENTER);
        certify.setTypeface(Typeface.SERIF);
        certify.setLetterSpacing(0.40f);
        certify.setPadding(0, Ui.dp(this, 4), 0, 0);
        content.addView(certify);

        // ── 学生名字（渐变，独立一行，点击编辑） ──
        LinearLayout nameRow = Ui.linear(this, LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER);
        // The name is copied into the view here when the card is built. That is why editName
        // rebuilds every card after a rename.
        GradientTextView nameTv = new GradientTextView(this, studentName, 26, t.n1, t.n2, true);
        nameTv.setLetterSpacing(0.20f);
        nameTv.setPadding(Ui.dp(this,4),0,Ui.dp(this,2),0);
        TextView nameSuf = Ui.text(this, "同学", 17, t.nameSuf, true);
        nameSuf.setTypeface(Typeface.SERIF);
        nameRow.addView(nameTv); nameRow.addView(nameSuf);
        // The whole row, including the suffix, is the tap target that opens the rename dialog.
        nameRow.setOnClickListener(v -> editName());
        content.addView(nameRow);

        // ── 名字下方渐变底线 ──
        View line = gradientLine(t.primary);
        LinearLayout.LayoutParams lnp = new LinearLayout.LayoutParams(Ui.dp(this, 110), Ui.dp(this, 2));
        lnp.setMargins(0, Ui.dp(this, 4), 0, 0);
        line.setLayoutParams(lnp);
        content.addView(line);

        // ── 已圆满完成 ──
        TextView done = Ui.text(this, "已圆满完成", 14, t.text);
        done.setGravity(Gravity.CENTER);
        done.setPadding(0, Ui.dp(this, 8), 0, 0);
        content.addView(done);

        // ── 课程名（渐变带引号，独立可省略） ──
        GradientTextView courseTv = new GradientTextView(this, "「" + courseName + "」", 17, t.c1, t.c2, true);
        courseTv.setMaxLines(1); courseTv.setEllipsize(TextUtils.TruncateAt.END);
        courseTv.setGravity(Gravity.CENTER);
        content.addView(courseTv);

        // ── 课程名下方虚线 ──
        View courseLine = new View(this);
        // Drawn as a GradientDrawable stroke with 4dp dashes and 3dp gaps on a view only 1dp tall,
        // which gives a dashed rule 150dp long.
        GradientDrawable courseDash = new GradientDrawable();
        courseDash.setShape(GradientDrawable.RECTANGLE);
        courseDash.setStroke(Ui.dp(this, 1), t.primary, Ui.dp(this, 4), Ui.dp(this, 3));
        courseLine.setBackgroundDrawable(courseDash);
        LinearLayout.LayoutParams courseLineLp = new LinearLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 1));
        courseLineLp.setMargins(0, Ui.dp(this, 6), 0, 0);
        courseLine.setLayoutParams(courseLineLp);
        content.addView(courseLine);

        // ── 全部课程并达标 ──
        TextView courses = Ui.text(this, "全部课程学习，成绩优秀", 14, t.text);
        courses.setGravity(Gravity.CENTER);
        courses.setPadding(0, Ui.dp(this, 8), 0, 0);
        content.addView(courses);

        // ── 特此证 ──
        TextView proof = Ui.text(this, "特发此证，以资鼓励", 18, t.text);
        proof.setGravity(Gravity.CENTER);
        proof.setTypeface(Typeface.SERIF);
        proof.setLetterSpacing(0.30f);
        proof.setPadding(0, Ui.dp(this, 8), 0, 0);
        content.addView(proof);

        // ── 底部信息区 ──
        LinearLayout foot = Ui.linear(this, LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, Ui.dp(this, 6), 0, 0);

        // 左边：颁发机构 + 日期
        LinearLayout fLeft = Ui.linear(this, LinearLayout.VERTICAL);
        LinearLayout orgRow = Ui.linear(this, LinearLayout.HORIZONTAL);
        orgRow.addView(Ui.text(this, "颁发机构：", 12, t.sub));
        orgRow.addView(Ui.text(this, "芸曦美", 12, t.primary, true));
        fLeft.addView(orgRow);
        // The date comes from today() when the card is built, so a card built before midnight
        // keeps the earlier day.
        fLeft.addView(Ui.text(this, "日期：" + today(), 12, t.sub));
        // Weight 1 lets the issuer column take all the spare width, which pushes the seal to the
        // right edge.
        foot.addView(fLeft, Ui.lpWeight(1));

        // 右边：圆形印章
        SealView seal = new SealView(this, t.stamp);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(Ui.dp(this, 85), Ui.dp(this, 85));
        sp.setMargins(Ui.dp(this, 16), 0, 0, 0);
        seal.setLayoutParams(sp);
        // The seal is tilted 15 degrees anticlockwise.
        seal.setRotation(-15f);
        foot.addView(seal);
        content.addView(foot);

        // ── 底部装饰线 ──
        content.addView(deco(t.primary, t.accent, false, '●'));

        // ── 陪伴文字 ──
        TextView tagline = Ui.text(this, "芸曦美 · 教你把生活记录得更美", 11, t.sub);
        tagline.setGravity(Gravity.CENTER);
        tagline.setLetterSpacing(0.15f);
        tagline.setPadding(0, Ui.dp(this, 4), 0, 0);
        content.addView(tagline);

        // ── 二维码 ──
        LinearLayout qrRow = Ui.linear(this, LinearLayout.HORIZONTAL);
        qrRow.setGravity(Gravity.CENTER_VERTICAL);
        qrRow.setPadding(0, Ui.dp(this, 4), 0, 0);
        LinearLayout.LayoutParams qrRowLp = new LinearLayout.LayoutParams(-2, -2);
        qrRowLp.gravity = Gravity.CENTER_HORIZONTAL;
        qrRow.setLayoutParams(qrRowLp);

        ImageView qr = Ui.image(this);
        qr.setLayoutParams(Ui.lp(this, Ui.dp(this, 54), Ui.dp(this, 54)));
        ImageLoader.load(this, qr, "qrcode");
        // 二维码虚线边框
        GradientDrawable qrBd = Ui.rounded(this, 0x00000000, 7, t.border, 1);
        qrBd.setStroke(Ui.dp(this, 1), t.border, Ui.dp(this, 4), Ui.dp(this, 3));
        Ui.bg(qr, qrBd);
        qrRow.addView(qr);

        TextView qrLabel = Ui.text(this, "扫码加入学习", 11, t.sub);
        qrLabel.setLetterSpacing(0f);
        qrLabel.setPadding(Ui.dp(this, 16), 0, 0, 0);
        qrRow.addView(qrLabel);
        content.addView(qrRow);

        // 包一层居中容器
        LinearLayout centered = Ui.linear(this, LinearLayout.VERTICAL);
        centered.setGravity(Gravity.CENTER_HORIZONTAL);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            centered.addView(child);
        }
        // 滚动容器
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches centered to at least the viewport height, so a short card's
        // content is not squeezed against the top.
        scroll.setFillViewport(true);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        scroll.addView(centered);
        content.addView(scroll);

        return card;
    }

    private FrameLayout.LayoutParams cornerLp(int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24));
        lp.gravity = gravity;
        lp.leftMargin = Ui.dp(this, 6);
        lp.topMargin = Ui.dp(this, 6);
        lp.rightMargin = Ui.dp(this, 6);
        lp.bottomMargin = Ui.dp(this, 6);
        return lp;
    }

    /** 角标：用两条线组成 L 形 */
    private View cornerBracket(int color, int gravity, int corner) {
        int L = Ui.dp(this, 20), W = Ui.dp(this, 3);
        int taper = Ui.dp(this, 4);
        boolean left = (corner & Gravity.LEFT) != 0;
        boolean top = (corner & Gravity.TOP) != 0;

        FrameLayout bracket = new FrameLayout(this);
        // 横线
        View h = new View(this);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(L, W,
                (top ? Gravity.TOP : Gravity.BOTTOM) | (left ? Gravity.LEFT : Gravity.RIGHT));
        h.setLayoutParams(hlp);
        h.setBackgroundColor(color);
        h.setTranslationX(left ? taper : -taper);
        h.setTranslationY(top ? taper : -taper);
        bracket.addView(h);
        // 竖线
        View v = new View(this);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(W, L,
                (top ? Gravity.TOP : Gravity.BOTTOM) | (left ? Gravity.LEFT : Gravity.RIGHT));
        v.setLayoutParams(vlp);
        v.setBackgroundColor(color);
        v.setTranslationX(left ? taper : -taper);
        v.setTranslationY(top ? taper : -taper);
        bracket.addView(v);
        return bracket;
    }

    // ── 分割装饰线 ──
    private LinearLayout deco(int lineColor, int mid, boolean wide, char symbol) {
        // The two side lines each take weight 1 and 1dp of height, so they share equally whatever
        // width the centre mark leaves.
        LinearLayout row = Ui.linear(this, LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, wide ? 8 : 6), 0, Ui.dp(this, wide ? 8 : 6));
        // The wide variant spans the full parent width and uses 8dp vertical padding instead of
        // 6dp.
        if (wide) row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 左线
        View l = gradientLine(lineColor);
        row.addView(l, new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1));
        // 中心符号
        if (symbol == '★' || symbol == '●') {
            TextView mark = Ui.text(this, "" + symbol, 12, mid);
            mark.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
            row.addView(mark);
        } else {
            // 对角菱形
            View diamond = new View(this);
            diamond.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6)));
            diamond.setBackgroundColor(mid);
            diamond.setRotation(45f);
            row.addView(diamond);
        }
        // 右线
        View r = gradientLine(lineColor);
        row.addView(r, new LinearLayout.LayoutParams(0, Ui.dp(this, 1), 1));
        return row;
    }

    /**
     * A left-to-right gradient from transparent through color back to transparent, so the line is
     * strongest in the middle and fades at both ends.
     */
    private View gradientLine(int color) {
        View v = new View(this);
        v.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, color, 0x00000000}));
        return v;
    }

    // ── 修改证书姓名 ──
    private void editName() {
        // Pre-filled with the current name, with the cursor placed at the end.
        final EditText input = new EditText(this);
        input.setText(studentName); input.setSelection(studentName.length());
        new AlertDialog.Builder(this)
                .setTitle("修改证书姓名").setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    // Input is trimmed, and empty or all-space input is ignored. In that case the
                    // dialog still closes, and the name and cards stay as they were.
                    String v = input.getText().toString().trim();
                    if (!v.isEmpty()) {
                        studentName = v;
                        // The new name is written to the same preference that onCreate reads.
                        // apply() stores it in the background, so it is kept for the next launch.
                        getSharedPreferences("evrerel", MODE_PRIVATE).edit().putString("nickName", v).apply();
                        // 重建所有卡片
                        while (pager.getChildCount() > 0) pager.removeViewAt(0);
                        // Cards are rebuilt in theme order, so child index still matches theme
                        // index for saveToGallery.
                        for (int i = 0; i < themes.length; i++) pager.addView(buildCard(themes[i]));
                        // Re-applies the chrome for the unchanged page. The pager keeps
                        // currentPage, and its onLayout scrolls back to that page once the new
                        // cards are laid out.
                        updateChrome(themeIndex);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    // ── 保存按钮 ──
    private TextView saveButton() {
        // The button uses the fixed Ui.GOLD colour, so it does not change with the theme.
        TextView s = Ui.text(this, "保存证书到相册", 16, Color.WHITE, true);
        s.setGravity(Gravity.CENTER);
        Ui.bg(s, Ui.rounded(this, Ui.GOLD, 24));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 260), Ui.dp(this, 46));
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.setMargins(0, Ui.dp(this, 6), 0, Ui.dp(this, 14));
        s.setLayoutParams(lp);
        s.setOnClickListener(v -> saveToGallery());
        return s;
    }

    /**
     * Draws the card for themeIndex into a bitmap and writes it as a JPEG through MediaStore. Any
     * exception along the way becomes a failure toast.
     */
    private void saveToGallery() {
        try {
            // 截取当前卡片的证书内容，做成图片
            View card = pager.getChildAt(themeIndex);
            // 隐藏不需要截图的元素（编辑提示）
            View editHint = card.findViewWithTag("editHint");
            // The original visibility is saved so it can be restored after drawing. When no view
            // carries the tag, nothing is hidden or restored.
            int origHintVis = editHint != null ? editHint.getVisibility() : View.VISIBLE;
            if (editHint != null) editHint.setVisibility(View.INVISIBLE);

            // 渲染整张卡片（从根节点重新测量，保证完整）
            card.measure(View.MeasureSpec.makeMeasureSpec(card.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The card is re-measured at its current width with an UNSPECIFIED height, so the
            // ScrollView reports its full content height. The image therefore holds the whole
            // certificate, even the part scrolled out of view. layout at 0,0 then sizes the card
            // to that height.
            int w = card.getMeasuredWidth(), h = card.getMeasuredHeight();
            card.layout(0, 0, w, h);
            // ARGB_8888 uses 4 bytes per pixel. For example, a 1044 by 1900 px card needs 1044 ×
            // 1900 × 4 = 7,934,400 bytes.
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(b);
            card.draw(c);

            // 恢复提示
            if (editHint != null) editHint.setVisibility(origHintVis);
            // Asks for a new layout so the pager places the card back at its page offset and size
            // after the temporary layout at 0,0.
            card.requestLayout();

            // 用 MediaStore 保存到相册
            String fileName = "evrerel_cert_" + System.currentTimeMillis();
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
            cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Files the image under Pictures/EvreRel. IS_PENDING set to 1 keeps the entry hidden
            // from other apps while its bytes are being written.
            cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_PICTURES + "/EvreRel");
            cv.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);

            android.net.Uri uri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // insert returns null when the provider cannot create the entry. That case skips the
            // write and shows the failure toast.
            if (uri != null) {
                java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                // JPEG at quality 92. The format has no alpha, so transparent pixels do not keep
                // their transparency.
                b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, os);
                if (os != null) { os.close(); }
                cv.clear();
                // Clearing IS_PENDING publishes the finished image to the gallery.
                cv.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);
                Toast.makeText(this, "证书已保存到相册", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
            // Frees the bitmap's pixel memory once the image has been written, or once the
            // null-uri case has been handled.
            b.recycle();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ── 今日日期 ──
    private String today() {
        // Calendar months are zero-based, so 1 is added, and month and day are padded to two
        // digits. For example, month index 2 becomes "03" and day 5 becomes "05".
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "年" + String.format("%02d", cal.get(Calendar.MONTH)+1) + "月" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "日";
    }

    // ══════════════════════════════════════════════════
    //   内部类：渐变文字
    // ══════════════════════════════════════════════════
    /** 渐变文字View */
    static class GradientTextView extends TextView {
        /**
         * The two end colours of the diagonal text gradient. The constructor sets them and onDraw
         * reads them.
         */
        private int startColor, endColor;
        /**
         * setTextSize(float) takes sp. The typeface is serif, bold or normal depending on the
         * flag, and the text is centred.
         */
        GradientTextView(Context ctx, String s, float size, int c1, int c2, boolean bold) {
            super(ctx);
            setText(s); setTextSize(size);
            setTypeface(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
            this.startColor = c1; this.endColor = c2;
            setGravity(Gravity.CENTER);
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // Falls back to the width when the height is not yet known, so the gradient still has
            // a non-zero span.
            int h = getHeight(); if (h <= 0) h = getWidth();
            // The shader runs diagonally from the top-left to (width, h). Colours past either end
            // clamp to startColor or endColor.
            getPaint().setShader(new android.graphics.LinearGradient(
                    0, 0, getWidth(), h, startColor, endColor,
                    Shader.TileMode.CLAMP));
            // The shader is attached only for this draw and then removed, so no later use of the
            // shared paint inherits it. A new LinearGradient is created on every draw.
            super.onDraw(canvas);
            getPaint().setShader(null);
        }
    }

    /**
     * Draws a round stamp in a single colour: a dashed outer ring, two solid inner rings and two
     * centred lines of text, each at its own alpha.
     */
    static class SealView extends View {
        private int color;
        SealView(Context ctx, int color) { super(ctx); this.color = color; }
        @Override protected void onDraw(android.graphics.Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            int cx = w/2, cy = h/2;
            android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            p.setStyle(android.graphics.Paint.Style.STROKE);
            // 外环
            float r = Math.min(w, h)/2f - 4;
            // setAlpha comes after setColor because setColor also replaces the alpha. 140 out of
            // 255 gives a partly transparent ring.
            p.setColor(color); p.setStrokeWidth(3f); p.setAlpha(140);
            // Dashes of 8px drawn and 6px skipped along the outer circle.
            p.setPathEffect(new android.graphics.DashPathEffect(new float[]{8, 6}, 0));
            c.drawCircle(cx, cy, r, p);
            // 内环
            p.setPathEffect(null); p.setAlpha(110); p.setStrokeWidth(2f);
            c.drawCircle(cx, cy, r*0.82f, p);
            // 中环
            p.setAlpha(120); p.setStrokeWidth(1.5f);
            c.drawCircle(cx, cy, r*0.7f, p);
            // 文字
            p.setStyle(android.graphics.Paint.Style.FILL);
            // Text is drawn at full opacity. Its size scales with r; at r = 123.5, the two lines
            // are 37.05px and 24.7px, with baselines 4.94px above and 37.05px below the centre.
            p.setAlpha(255);
            p.setTextAlign(android.graphics.Paint.Align.CENTER);
            p.setTypeface(Typeface.SERIF);
            p.setTextSize(r*0.3f);
            c.drawText("芸曦美", cx, cy - r*0.04f, p);
            p.setTextSize(r*0.2f);
            c.drawText("认证", cx, cy + r*0.3f, p);
        }
    }

    // ══════════════════════════════════════════════════
    //   SwipePager —— 横向手指滑动分页（带滚动动画）
    // ══════════════════════════════════════════════════
    static class SwipePager extends ViewGroup {
        /**
         * Receives the clamped page from goTo.
         */
        interface OnPageSelected { void onSelected(int page); }

        /**
         * pageW is the pager's full width and is set in onMeasure. Before the first measure it is
         * 0, so goTo scrolls to 0 and onLayout later aligns to currentPage.
         */
        private int pageCount = 1, pageW = 0, currentPage = 0;
        private int hPad = 0;
        private Scroller scroller;
        private OnPageSelected listener;
        private float downX, downY;
        /**
         * The scroll offset when the finger went down. Drag targets are computed from it rather
         * than added up move by move.
         */
        private float startScrollX;
        /**
         * Set once a horizontal drag has been claimed. While it is true, onLayout does not snap
         * the scroll back to the current page.
         */
        private boolean dragging = false;

        SwipePager(Context ctx) { super(ctx); scroller = new Scroller(ctx); setWillNotDraw(false); }
        void setHorizontalPadding(int px) { hPad = px; }
        void setPageCount(int n) { pageCount = n; }
        void setListener(OnPageSelected l) { listener = l; }

        /**
         * Clamps the page to the range 0 to pageCount − 1. For example, with six pages, 9 becomes
         * 5 and −1 becomes 0. The animated path glides from the current scroll over 300ms. The
         * listener fires immediately, before the glide ends.
         */
        void goTo(int page, boolean anim) {
            page = Math.max(0, Math.min(pageCount - 1, page));
            currentPage = page;
            int scrollX = pageW * page;
            if (anim) { scroller.startScroll(getScrollX(), 0, scrollX - getScrollX(), 0, 300); invalidate(); }
            else scrollTo(scrollX, 0);
            if (listener != null) listener.onSelected(page);
        }

        /**
         * Called on each frame of drawing. While the Scroller is still running, it moves to the
         * next x position and asks for another frame.
         */
        @Override public void computeScroll() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postInvalidate();
            }
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            pageW = MeasureSpec.getSize(wSpec);
            int hMode = MeasureSpec.getMode(hSpec);
            int hSize = MeasureSpec.getSize(hSpec);
            // Each card is measured to the full width minus twice hPad, never below 0. Pages are
            // spaced a full pageW apart, so the gap between cards comes from the padding.
            int hw = MeasureSpec.makeMeasureSpec(Math.max(0, pageW - hPad*2), MeasureSpec.EXACTLY);
            // An UNSPECIFIED parent height is passed down unchanged. Otherwise every card is given
            // exactly the pager's height.
            int childH = hMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY);
            int maxH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(hw, childH);
                maxH = Math.max(maxH, getChildAt(i).getMeasuredHeight());
            }
            // Under UNSPECIFIED height, the pager is as tall as its tallest card. Otherwise, as
            // with the weighted height set in onCreate, it takes the size it is given and each
            // card is measured to that height, so a taller card scrolls inside its ScrollView.
            setMeasuredDimension(pageW, hMode == MeasureSpec.UNSPECIFIED ? maxH : hSize);
        }

        /**
         * Places card i at i × pageW + hPad. For example, with pageW 1080 and hPad 54, card 2
         * spans x 2214 to 3186, and a scroll of 2160 shows it at 54 to 1026 on screen.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                int left = i * pageW + hPad;
                v.layout(left, 0, left + Math.max(0, pageW - hPad*2), b - t);
            }
            // 非拖动时对齐到当前页
            if (!dragging) scrollTo(pageW * currentPage, 0);
        }

        // ── 手势拦截 ──
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            // ACTION_DOWN records the start point and stops any glide, then returns false so the
            // card's scroll view and name row still receive the touch. A move is claimed only once
            // it is more horizontal than vertical and longer than 8dp. After that, onTouchEvent
            // receives the rest of the gesture, and the outer parents are told not to intercept.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY(); startScrollX = getScrollX(); dragging = false;
                    if (!scroller.isFinished()) scroller.abortAnimation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    if (!dragging && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > Ui.dp(getContext(), 8)) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }
            return dragging;
        }

        /**
         * ACTION_DOWN arrives here when no child takes the touch. Returning true keeps the later
         * events of the gesture coming to this view.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY(); startScrollX = getScrollX();
                    if (!scroller.isFinished()) scroller.abortAnimation();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    // The view follows the finger from startScrollX and is clamped between the
                    // first and last page. For example, with pageW 1080, dragging 300px right from
                    // a scroll of 1080 gives 780.
                    int target = (int)(startScrollX - dx);
                    target = Math.max(0, Math.min((pageCount - 1) * pageW, target));
                    scrollTo(target, 0);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Moving more than a quarter of a page changes the page by one, never more.
                    // With pageW 1080 the threshold is 270, so a drag of +300 on page 1 goes to
                    // page 0, and a drag of −200 stays on the current page.
                    float delta = e.getX() - downX;
                    int targetPage = currentPage;
                    if (delta > pageW/4 && currentPage > 0) targetPage--;
                    else if (delta < -pageW/4 && currentPage < pageCount - 1) targetPage++;
                    dragging = false;
                    // Gives interception back to the parents and then settles on the chosen page
                    // with an animation, which also fires the listener.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    goTo(targetPage, true);
                    return true;
            }
            // Actions not listed, such as extra pointers going down, are not consumed.
            return false;
        }
    }
}
